/*
 * Holds the state of one bus line and one trip for the screens to observe. loadRoute parses a raw
 * KML resource into the route polyline and its stops, reverses both for the return direction and
 * measures once how far along the route each stop lies. Each GPS fix then goes to updatePosition,
 * which projects the fix onto the route and compares that offset with the stop offsets to find the
 * next stop and set the warnings. consultarCopilotoIA sends the line, speed and next stop to a
 * remote service on a background thread and publishes the answer on the main thread. All LiveData
 * is written with setValue, so these methods must be called on the main thread.
 */
package com.example.somoslineas

import android.app.Application
import android.location.Location
import android.util.Xml

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import com.google.maps.android.SphericalUtil

import java.net.HttpURLConnection
import java.net.URL

import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * Estado de la línea cargada y del trayecto: ruta, paradas, próxima parada, velocidad, avisos y
 * copiloto.
 */
class BusViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The route as ordered points in the direction of travel; empty after the header entry is
     * loaded.
     */
    private val _currentRoute = MutableLiveData<List<LatLng>>()
    val currentRoute: LiveData<List<LatLng>> = _currentRoute
    private val _currentStops = MutableLiveData<List<BusStop>>()
    val currentStops: LiveData<List<BusStop>> = _currentStops
    /**
     * The next stop ahead with its distance along the route in whole metres; null when no stop is
     * ahead, as past the last one.
     */
    private val _nextStopInfo = MutableLiveData<Pair<BusStop, Int>?>()
    val nextStopInfo: LiveData<Pair<BusStop, Int>?> = _nextStopInfo
    private val _speedKmH = MutableLiveData<Int>()
    val speedKmH: LiveData<Int> = _speedKmH
    private val _isOffRoute = MutableLiveData<Boolean>()
    val isOffRoute: LiveData<Boolean> = _isOffRoute
    private val _isApproachingStop = MutableLiveData<Boolean>()
    val isApproachingStop: LiveData<Boolean> = _isApproachingStop
    private val _passengerAnnouncement = MutableLiveData<String>()
    val passengerAnnouncement: LiveData<String> = _passengerAnnouncement
    /**
     * The copilot's reply, or the apology when the request fails.
     */
    private val _iaResponse = MutableLiveData<String>()
    val iaResponse: LiveData<String> = _iaResponse

    /** Names of the stops already spoken on the loaded line. */
    val announcedStops = mutableSetOf<String>()

    /**
     * Sent as the line field of each copilot request.
     */
    private var lineName = ""
    /**
     * The stop last announced, so repeated fixes toward the same stop don't announce it again;
     * reset to null on each load.
     */
    private var announcedNextStop: BusStop? = null
    /** Each stop of the loaded line with its metres along the route, worked out once per load. */
    private var stopOffsets = emptyList<Pair<BusStop, Double>>()

    /**
     * Loads the line's KML: its LineString is the route and each Point placemark a stop, both
     * reversed for the return direction. Resource 0 (the "Línea" header) loads nothing.
     */
    fun loadRoute(name: String, resourceId: Int, reverse: Boolean) {
        val route = mutableListOf<LatLng>()
        val stops = mutableListOf<BusStop>()
        // A zero resource id leaves both lists empty, so the route and stops are cleared and later
        // fixes only update the speed.
        if (resourceId != 0) parseKml(resourceId, route, stops)
        if (reverse) {
            route.reverse()
            stops.reverse()
        }
        lineName = name
        announcedStops.clear()
        announcedNextStop = null
        // Offsets are measured on the route as already reversed, so they grow in the direction of
        // travel; a stop beside the line is placed at its nearest point on it.
        stopOffsets = stops.map { it to offsetAlongRoute(it.position, route).first }
        _currentRoute.value = route
        _currentStops.value = stops
    }

    /**
     * Reads the KML as a stream of start tags without building a tree. name and geometry keep the
     * latest name and geometry tag seen, so a Point's coordinates become a stop named by the
     * closest name element before them, and every LineString's coordinates are appended to the
     * route in document order. use closes the stream even when parsing throws.
     */
    private fun parseKml(resourceId: Int, route: MutableList<LatLng>, stops: MutableList<BusStop>) {
        getApplication<Application>().resources.openRawResource(resourceId).use { input ->
            val parser = Xml.newPullParser()
            parser.setInput(input, null)
            var name = ""
            var geometry = ""
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                when (parser.name) {
                    "name" -> name = parser.nextText().trim()
                    "Point", "LineString" -> geometry = parser.name
                    "coordinates" -> {
                        // Each tuple is "lng,lat[,alt]", tuples separated by white space.
                        val points = parser.nextText().trim().split(Regex("\\s+")).map {
                            // Only longitude and latitude are read; an altitude, when present, is
                            // dropped.
                            val (lng, lat) = it.split(",")
                            LatLng(lat.toDouble(), lng.toDouble())
                        }
                        // A Point keeps only its first tuple.
                        if (geometry == "Point") stops += BusStop(name, points[0]) else route += points
                    }
                }
            }
        }
    }

    /**
     * Publishes the speed, whether the bus is off the route (40 m or more from it, where the
     * screen stops snapping the marker), the nearest stop still ahead along the route with its
     * distance, whether that stop is 400 m away or less, and an announcement when it changes.
     * The two warnings share one TextView on the screen, so each is published only when it changes.
     */
    fun updatePosition(location: Location) {
        // location.speed is in metres per second, so times 3.6 gives km/h: 10 m/s becomes 36.
        _speedKmH.value = (location.speed * 3.6f).roundToInt()
        val route = _currentRoute.value.orEmpty()
        // With fewer than two points there is no segment to project onto, so only the speed is
        // published.
        if (route.size < 2) return
        val (busOffset, fromRoute) = offsetAlongRoute(LatLng(location.latitude, location.longitude), route)
        publishChange(_isOffRoute, fromRoute >= OFF_ROUTE_METERS)
        // Subtracting the bus offset leaves the metres still to go; stops behind turn negative and
        // are dropped, while a stop exactly under the bus (0.0) is kept. The smallest remaining
        // value wins, so a stop that is closer in a straight line but behind never does.
        val next = stopOffsets
            .map { it.first to it.second - busOffset }
            .filter { it.second >= 0.0 }
            .minByOrNull { it.second }
            ?.let { it.first to it.second.roundToInt() }
        _nextStopInfo.value = next
        // No stop ahead counts as not approaching; the rounded distance is compared, so 400.4 m
        // becomes 400 and counts.
        publishChange(_isApproachingStop, next != null && next.second <= APPROACHING_METERS)
        // Nothing is announced when next is null, and announcedNextStop keeps its value.
        if (next != null && next.first != announcedNextStop) {
            announcedNextStop = next.first
            _passengerAnnouncement.value = "Próxima parada: ${next.first.name}"
        }
    }

    /**
     * LiveData notifies observers on every setValue even with an equal value; comparing first
     * skips those. The first call always publishes, since an unset value reads as null.
     */
    private fun publishChange(data: MutableLiveData<Boolean>, value: Boolean) {
        if (data.value != value) data.value = value
    }

    /**
     * Metres along the route to the point of it nearest to pos, and pos's distance from the route.
     * On a tie the earlier segment wins, as in MainActivity.findClosestIndexAndDistance.
     */
    private fun offsetAlongRoute(pos: LatLng, route: List<LatLng>): Pair<Double, Double> {
        // Starts with no distance so the first segment always replaces it; a route of fewer than
        // two points returns this pair unchanged.
        var best = Pair(0.0, Double.MAX_VALUE)
        var travelled = 0.0
        for (i in 0 until route.size - 1) {
            val segment = SphericalUtil.computeDistanceBetween(route[i], route[i + 1])
            val distance = PolyUtil.distanceToLine(pos, route[i], route[i + 1])
            if (distance < best.second) {
                val fromStart = SphericalUtil.computeDistanceBetween(route[i], pos)
                // fromStart is the hypotenuse and distance the leg to the nearest point, so the
                // other leg is how far along the segment that point lies. Before the start,
                // distance equals fromStart and along is 0; past the end, that leg exceeds the
                // segment and min caps it at segment.
                val along = min(segment, sqrt(maxOf(0.0, fromStart * fromStart - distance * distance)))
                best = Pair(travelled + along, distance)
            }
            // Every segment's length is added whether or not it won, so travelled is always the
            // distance to the next segment's start.
            travelled += segment
        }
        return best
    }

    /**
     * Sends the driver's question with the trip's context to the AI copilot service and publishes
     * its reply; when the service fails, a short apology is published instead.
     */
    fun consultarCopilotoIA(question: String) {
        // Built on the calling thread before launching, so the request carries the values as they
        // are at the call.
        val request = JSONObject()
            .put("question", question)
            .put("line", lineName)
            .put("speedKmH", _speedKmH.value ?: 0)
            .put("offRoute", _isOffRoute.value == true)
        _nextStopInfo.value?.let { request.put("nextStop", it.first.name).put("nextStopDistance", it.second) }
        val url = getApplication<Application>().getString(R.string.copilot_url)
        viewModelScope.launch {
            // withContext returns to viewModelScope's main dispatcher before the assignment, so
            // setValue runs on the main thread.
            _iaResponse.value = withContext(Dispatchers.IO) {
                try {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(request.toString().toByteArray()) }
                    // getInputStream throws for error status codes and getString throws when reply
                    // is missing; both end in the catch.
                    JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).getString("reply")
                } catch (e: Exception) {
                    "Lo siento, ahora no puedo consultar al copiloto."
                }
            }
        }
    }

    /**
     * OFF_ROUTE_METERS is compared with the raw distance, APPROACHING_METERS with the rounded Int
     * distance.
     */
    private companion object {
        const val OFF_ROUTE_METERS = 40.0
        const val APPROACHING_METERS = 400
    }
}
