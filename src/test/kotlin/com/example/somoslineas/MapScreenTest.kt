/*
 * Drives the whole map screen under Robolectric through its views, the GoogleMap handed to
 * getMapAsync and the Android shadows. start() prepares the host, launches MainActivity from the
 * launcher intent and captures the map; each test then acts through clicks, spinner selections and
 * switches and checks polylines, markers, camera, texts, speech and toasts. Time moves only
 * through the main looper: ticks() and gps() advance its clock, and waitFor() polls with real
 * sleeps for work StandInServer answers on other threads.
 */
package com.example.somoslineas

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

/** The map screen's jobs, through MainActivity started from its launcher entry. */
@RunWith(RobolectricTestRunner::class)
class MapScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var map: GoogleMap

    @Before
    fun start() {
        // The host is prepared before launch, so permissions, the recognition service and
        // StandInServer exist as the activity starts.
        prepareHost()
        activity = launch(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
        // The idle() that follows runs queued main-looper work, such as this callback, before any
        // test reads map.
        activity.findViewById<MapView>(R.id.mapView).getMapAsync { map = it }
        idle()
    }

    @After
    fun stopServices() = StandInServer.stop()

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    /**
     * Each action idles the main looper so its effects show before the next assertion.
     */
    private fun click(id: Int) = view<View>(id).performClick().also { idle() }
    private fun select(id: Int, position: Int) = view<Spinner>(id).setSelection(position).also { idle() }
    private fun check(id: Int, on: Boolean) = view<SwitchCompat>(id).setChecked(on).also { idle() }
    /**
     * single() fails unless exactly one route line is drawn.
     */
    private fun route() = map.polylines.single().points
    /**
     * Stop markers carry titles, so the bus is the only untitled marker.
     */
    private fun bus() = map.markers.single { it.title == null }
    private fun assertBusAt(point: LatLng) {
        assertEquals(point.latitude, bus().position.latitude, 1e-9)
        assertEquals(point.longitude, bus().position.longitude, 1e-9)
    }
    /**
     * Each tick advances the main looper's clock by 125 ms and runs what falls due.
     */
    private fun ticks(count: Int) = repeat(count) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(125)) }
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /**
     * For work finished on other threads: up to 200 rounds of idle and a 25 ms sleep, about five
     * seconds, before failing.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("condition not met")
    }

    /** A GPS fix a fraction of the way from a to b, moved north by the given metres, a second later. */
    private fun gps(a: LatLng, b: LatLng, fraction: Double, north: Double = 0.0, speed: Float = 0f) {
        // The clock moves 1.1 s and the fix is stamped with the current time and elapsed realtime,
        // so each fix is newer than the last.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = a.latitude + (b.latitude - a.latitude) * fraction + north / 111195.0
            longitude = a.longitude + (b.longitude - a.longitude) * fraction
            this.speed = speed
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
    }

    @Test
    fun launcherStartsTheMapScreen() {
        assertEquals(MainActivity::class.java.name, app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className)
        assertEquals(24, view<Spinner>(R.id.line_selector).adapter.count)
        // With no line chosen, the next-stop card is hidden and nothing is drawn.
        assertEquals(View.GONE, view<View>(R.id.card_next_stop).visibility)
        assertTrue(map.polylines.isEmpty())
    }

    @Test
    fun choosingALineDrawsItsRouteAndStopsAndTheHeaderClearsThem() {
        select(R.id.line_selector, 1)
        assertEquals(5, route().size)
        assertEquals(Color.BLUE, map.polylines.single().color)
        assertEquals(listOf("Avda. de la Paz", "C/ Mayor", "Pza. de España"), map.markers.map { it.title })
        assertEquals(route().first(), map.cameraPosition.target)
        select(R.id.line_selector, 0)
        assertTrue(map.polylines.isEmpty() && map.markers.isEmpty())
    }

    @Test
    fun directionSwitchReversesTheLineInMagenta() {
        select(R.id.line_selector, 1)
        val outbound = route()
        check(R.id.direction_switch, true)
        assertEquals(outbound.reversed(), route())
        assertEquals(Color.MAGENTA, map.polylines.single().color)
        // Reversed, the stops come in the opposite order too.
        assertEquals(listOf("Pza. de España", "C/ Mayor", "Avda. de la Paz"), map.markers.map { it.title })
    }

    @Test
    fun simulationWalksTheRouteUntilItsEndOrASecondPress() {
        select(R.id.line_selector, 1)
        val route = route()
        // Position 3 is the 8x speed, at 125 ms per route point.
        select(R.id.speed_multiplier_spinner, 3)
        click(R.id.fab_simulate)
        assertBusAt(route[0])
        assertEquals("Avda. de la Paz", text(R.id.tv_next_stop_name))
        assertEquals("A 339 m", text(R.id.tv_next_stop_distance))
        // At 8x a point takes 125 ms: two more ticks reach the second stop.
        ticks(2)
        assertBusAt(route[2])
        assertEquals("C/ Mayor", text(R.id.tv_next_stop_name))
        // A passed stop's marker is removed and the polyline cut to run from the bus to the end.
        assertFalse(map.markers.any { it.title == "Avda. de la Paz" })
        assertEquals(listOf(route[2], route[4]), route().let { listOf(it.first(), it.last()) })
        ticks(3)
        assertBusAt(route[4])
        // At the end the name reads Fin de trayecto while the card itself is hidden.
        assertEquals("Fin de trayecto", text(R.id.tv_next_stop_name))
        assertEquals(View.GONE, view<View>(R.id.card_next_stop).visibility)

        // Position 0 is slower; two presses start and stop at once, and three more seconds must
        // not move the bus.
        select(R.id.speed_multiplier_spinner, 0)
        click(R.id.fab_simulate)
        click(R.id.fab_simulate)
        val stoppedAt = bus().position
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(stoppedAt, bus().position)
        assertEquals(View.GONE, view<View>(R.id.card_next_stop).visibility)
    }

    @Test
    fun navigationFollowsGpsFixesWithWarningsAndAnnouncements() {
        select(R.id.line_selector, 1)
        val route = route()
        check(R.id.navigate_switch, true)
        // 50 m before the first stop and 20 m north of the line: the marker snaps onto it.
        gps(route[0], route[1], 0.853, north = 20.0, speed = 10f)
        assertEquals("36", text(R.id.tv_speed_value))
        assertEquals("Avda. de la Paz", text(R.id.tv_next_stop_name))
        assertEquals("A 50 m", text(R.id.tv_next_stop_distance))
        // Matching route[0]'s latitude shows that snapping removed the 20 m northward shift.
        assertEquals(route[0].latitude, bus().position.latitude, 1e-7)
        assertEquals(bus().position, map.cameraPosition.target)
        // At 50 m the stop is within 400 m and the bus is on route, so the shared warning view
        // shows the approach text.
        assertEquals("⚠️ ATENCIÓN: SALIDA PRÓXIMA", text(R.id.tv_off_route_warning))
        assertEquals(View.VISIBLE, view<View>(R.id.tv_off_route_warning).visibility)
        assertTrue(ShadowToast.showedToast("Megafonía: Próxima parada: Avda. de la Paz"))
        gps(route[0], route[1], 0.9)
        // After the next fix, speech holds a spoken form of the stop name and then the
        // announcement.
        assertEquals(listOf("avenida de la paz", "Próxima parada: Avda. de la Paz"), spoken())
        // 100 m off the line: the raw fix is shown and the warning says so.
        gps(route[0], route[1], 0.9, north = 100.0)
        assertEquals("⚠️ FUERA DE RUTA", text(R.id.tv_off_route_warning))
        assertEquals(route[0].latitude + 100 / 111195.0, bus().position.latitude, 1e-7)
    }

    @Test
    fun navigationStartsOnceThePermissionIsGrantedAndStopsWithTheScreen() {
        select(R.id.line_selector, 1)
        val route = route()
        // Denied first, so turning navigation on must request the permission; the grant and its
        // result are then delivered by hand.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        check(R.id.navigate_switch, true)
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        gps(route[0], route[1], 0.5, speed = 10f)
        assertEquals("36", text(R.id.tv_speed_value))
        // The recreated screen navigates again from its restored switch: only its request stays.
        activity.recreate()
        idle()
        // Exactly one location listener remains after recreation.
        assertEquals(1, shadowOf(app.getSystemService(LocationManager::class.java)).locationUpdateListeners.size)
    }

    @Test
    fun darkModeRestylesTheMapAndCardsAndBack() {
        check(R.id.dark_mode_switch, true)
        // Both ways, the map style JSON is replaced and the cards and texts recoloured.
        assertTrue(map.style!!.json.contains("#212121"))
        assertEquals(activity.getColor(R.color.dark_surface), view<CardView>(R.id.card_switches).cardBackgroundColor.defaultColor)
        assertEquals(Color.WHITE, view<TextView>(R.id.dark_mode_switch).currentTextColor)
        check(R.id.dark_mode_switch, false)
        assertTrue(map.style!!.json.contains("#f5f5f5"))
        assertEquals(Color.WHITE, view<CardView>(R.id.card_switches).cardBackgroundColor.defaultColor)
        assertEquals(Color.BLACK, view<TextView>(R.id.tv_next_stop_distance).currentTextColor)
    }

    @Test
    fun myLocationMovesTheCameraToTheLastFixOrAsksForThePermission() {
        // With the permission granted, the button centres the last known GPS fix at zoom 18.5;
        // without it, the button asks for the permission.
        assertTrue(map.isMyLocationEnabled)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.3; longitude = -3.7 })
        click(R.id.fab_my_location)
        assertEquals(LatLng(40.3, -3.7), map.cameraPosition.target)
        assertEquals(18.5f, map.cameraPosition.zoom)
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        click(R.id.fab_my_location)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun zoomButtonsZoomAndTheFollowCameraKeepsTheUsersZoom() {
        select(R.id.line_selector, 1)
        check(R.id.navigate_switch, true)
        val route = route()
        gps(route[0], route[1], 0.5)
        // The follow camera starts at 18.5; each zoom button moves one level, and a later fix
        // recentres on the bus without undoing the user's zoom.
        assertEquals(18.5f, map.cameraPosition.zoom)
        click(R.id.fab_zoom_in)
        assertEquals(19.5f, map.cameraPosition.zoom)
        gps(route[0], route[1], 0.6)
        assertEquals(19.5f, map.cameraPosition.zoom)
        assertEquals(bus().position, map.cameraPosition.target)
        click(R.id.fab_zoom_out)
        click(R.id.fab_zoom_out)
        assertEquals(17.5f, map.cameraPosition.zoom)
    }

    private fun tapStop(name: String) {
        select(R.id.line_selector, 1)
        val stop = map.markers.first { it.title == name }
        map.markerClickListener!!.onMarkerClick(stop)
        assertEquals(name, text(R.id.tv_detail_stop_name))
        assertEquals(View.VISIBLE, view<View>(R.id.card_stop_detail).visibility)
    }

    @Test
    fun tappingAStopShowsItsStreetViewPhotoAndOpensStreetView() {
        tapStop("C/ Mayor")
        val photo = view<ImageView>(R.id.iv_stop_photo)
        // The photo arrives from StandInServer on another thread, so waitFor polls until a
        // 600-pixel-wide bitmap is set.
        waitFor { ((photo.drawable as? BitmapDrawable)?.bitmap?.width) == 600 }
        val position = map.markers.first { it.title == "C/ Mayor" }.position
        click(R.id.btn_open_streetview)
        val intent = shadowOf(activity).nextStartedActivity
        // The intent carries the stop marker's coordinates and names the maps app's package;
        // opening it hides the card.
        assertEquals("google.streetview:cbll=${position.latitude},${position.longitude}", intent.dataString)
        assertEquals("com.google.android.apps.maps", intent.`package`)
        assertEquals(View.GONE, view<View>(R.id.card_stop_detail).visibility)
        tapStop("C/ Mayor")
        click(R.id.btn_close_photo)
        assertEquals(View.GONE, view<View>(R.id.card_stop_detail).visibility)
    }

    @Test
    fun stopPhotoFallsBackToTheNoImageIconWithTheServiceDown() {
        StandInServer.stop()
        tapStop("C/ Mayor")
        val photo = view<ImageView>(R.id.iv_stop_photo)
        // With the server down, the photo falls back to the platform's report-image icon.
        waitFor { shadowOf(photo.drawable).createdFromResId == android.R.drawable.ic_menu_report_image }
    }

    /** Asks the copilot by voice and returns the reply once the button is enabled again. */
    private fun askCopilot(question: String): String {
        val fab = view<View>(R.id.fab_ia)
        click(R.id.fab_ia)
        // The button stays disabled while a question is pending.
        assertFalse(fab.isEnabled)
        // The recognised text is delivered through the shadow of the latest SpeechRecognizer, as a
        // recognition service would.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(question))
        })
        waitFor { fab.isEnabled }
        val reply = spoken().last()
        // The reply is both spoken and shown as a toast.
        assertTrue(ShadowToast.showedToast("Copiloto: $reply"))
        return reply
    }

    @Test
    fun copilotSpeaksTheServicesAnswerToTheRecognisedQuestion() {
        select(R.id.line_selector, 1)
        val reply = askCopilot("¿Cuánto falta?")
        // The reply contains the question and the loaded line's name, so both reached the request.
        assertTrue(reply, reply.contains("¿Cuánto falta?") && reply.contains("Line 480"))
    }

    @Test
    fun copilotApologisesWhenTheServiceIsDown() {
        StandInServer.stop()
        val reply = askCopilot("¿Cuánto falta?")
        // With no service, consultarCopilotoIA publishes its apology.
        assertTrue(reply, reply.startsWith("Lo siento"))
    }

    /**
     * Opens the exit dialog and clicks the item at index in its list.
     */
    private fun exitDialogItem(index: Int) {
        click(R.id.exit_button)
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(null, index, index.toLong())
        idle()
    }

    @Test
    fun linksOpenTheUnionPageDialTheSaeAndTheExitDialogsItems() {
        fun started(): Intent = shadowOf(activity).nextStartedActivity
        // The logo opens the union page and the SAE button dials its number.
        click(R.id.union_logo)
        assertEquals("https://union.example/", started().dataString)
        click(R.id.fab_sae)
        assertEquals(Intent.ACTION_DIAL to "tel:600000000", started().let { it.action to it.dataString })
        val pages = listOf("https://union.example/afiliate/", "https://www.paypal.com/ncp/payment/PAYMENT_ID",
            "https://www.appcreator24.com/APP_ID")
        // Items 0 to 2 each open a page and leave the activity running; item 3 finishes it.
        pages.forEachIndexed { index, page ->
            exitDialogItem(index)
            assertEquals(page, started().dataString)
        }
        assertFalse(activity.isFinishing)
        exitDialogItem(3)
        assertTrue(activity.isFinishing)
    }
}
