package com.example.somoslineas

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** BusViewModel's rules on line 480: stops at route points 1, 2 and 3 of 5. */
@RunWith(RobolectricTestRunner::class)
class BusViewModelTest {
    private val model = BusViewModel(RuntimeEnvironment.getApplication())
    private val announcements = mutableListOf<String>()
    private lateinit var route: List<LatLng>

    @Before
    fun load() {
        model.loadRoute("Line 480", R.raw.l_480, false)
        route = model.currentRoute.value!!
        model.passengerAnnouncement.observeForever { announcements += it }
    }

    /** The bus a fraction of the way along segment i, moved north by the given metres. */
    private fun at(i: Int, fraction: Double, north: Double = 0.0) {
        val a = route[i]
        val b = route[i + 1]
        model.updatePosition(Location("gps").apply {
            // north is in metres, and dividing by 111195.0 gives the latitude shift in degrees;
            // speed 10 m/s is what yields 36 km/h below.
            latitude = a.latitude + (b.latitude - a.latitude) * fraction + north / 111195.0
            longitude = a.longitude + (b.longitude - a.longitude) * fraction
            speed = 10f
        })
    }

    private fun next() = model.nextStopInfo.value?.let { it.first.name to it.second }

    @Test
    fun nextStopIsTheNearestAheadAlongTheRouteAndNonePastTheLast() {
        at(0, 0.0)
        // At the start of segment 0 the first stop lies at route point 1, so 339 m is that
        // segment's length.
        assertEquals("Avda. de la Paz" to 339, next())
        assertEquals(36, model.speedKmH.value)
        // 30% past the second stop: it is nearer than the third, but behind.
        at(2, 0.3)
        assertEquals("Pza. de España" to 284, next())
        // Just past route point 3, the last stop, no stop is ahead.
        at(3, 0.1)
        assertNull(model.nextStopInfo.value)
    }

    @Test
    fun offRouteFromFortyMetres() {
        // 39 and 41 m lie either side of the 40 m threshold.
        at(0, 0.5, north = 39.0)
        assertFalse(model.isOffRoute.value!!)
        at(0, 0.5, north = 41.0)
        assertTrue(model.isOffRoute.value!!)
    }

    @Test
    fun approachingWithinFourHundredMetres() {
        // Segment 2 is about 406 m, since 70% of it is 284 m: 1% in, 402 m remain, above 400; 2%
        // in, 398 m remain.
        at(2, 0.01)
        assertFalse(model.isApproachingStop.value!!)
        at(2, 0.02)
        assertTrue(model.isApproachingStop.value!!)
    }

    @Test
    fun eachNextStopIsAnnouncedOnceAndANewLineStartsAgain() {
        at(0, 0.0)
        // Moving within segment 0 keeps the same next stop, so no announcement is added.
        at(0, 0.5)
        at(1, 0.5)
        assertEquals(listOf("Próxima parada: Avda. de la Paz", "Próxima parada: C/ Mayor"), announcements)
        model.announcedStops += "C/ Mayor"
        // Reversed, the first stop ahead is Pza. de España; the load reset announcedNextStop, so
        // it is announced.
        model.loadRoute("Line 480", R.raw.l_480, true)
        assertTrue(model.announcedStops.isEmpty())
        route = model.currentRoute.value!!
        at(0, 0.0)
        assertEquals("Próxima parada: Pza. de España", announcements.last())
    }

    @Test
    fun headerEntryLoadsNothing() {
        // Resource 0 is the header entry.
        model.loadRoute("Línea", 0, false)
        assertEquals(emptyList<LatLng>(), model.currentRoute.value)
        assertEquals(emptyList<BusStop>(), model.currentStops.value)
    }
}
