/*
 * Shows a bus line on a Google map and follows a bus along it, from live GPS fixes or from a
 * simulated walk, announcing stops by speech. Picking a line or direction asks viewModel to load a
 * route; LiveData observers then redraw the polyline and stop markers and fill the next-stop card.
 * Each location fix goes through updateBusPosition, which snaps the bus to the route, trims the
 * drawn line and passed markers, and moves the camera, before viewModel.updatePosition. A
 * microphone button sends recognised Spanish speech to viewModel.consultarCopilotoIA, and the
 * answer comes back through iaResponse to be spoken.
 */
package com.example.somoslineas

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.maps.android.PolyUtil

import java.io.IOException
import java.net.URL
import java.util.Locale

import kotlin.math.cos

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The map arrives asynchronously through onMapReady, so every map call uses googleMap?. and does
 * nothing while the map is not ready. Text to speech reports readiness through onInit.
 */
class MainActivity : AppCompatActivity(), OnMapReadyCallback, TextToSpeech.OnInitListener {

    /**
     * Holds the loaded route, stops, next-stop data, speed and copilot replies. This activity only
     * observes them and calls its load and update methods.
     */
    internal val viewModel: BusViewModel by viewModels()

    private lateinit var mapView: MapView
    private var googleMap: GoogleMap? = null
    /**
     * The drawn route. actualizarRutaYParadas rewrites its points as the bus advances, and the
     * currentRoute observer replaces it on each new route.
     */
    private var currentPolyline: Polyline? = null
    /**
     * Stop markers for the current line. They are removed here both when the stop list changes and
     * when the bus passes them, so this list must stay the only holder of them.
     */
    private val currentMarkers = mutableListOf<Marker>()

    /**
     * Key under which the MapView's own saved state is nested in the activity bundle, written in
     * onSaveInstanceState and read back in onCreate.
     */
    private val MAPVIEW_BUNDLE_KEY = "MapViewBundleKey"
    private lateinit var tts: TextToSpeech

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback

    private lateinit var lineSpinner: Spinner
    private lateinit var directionSwitch: SwitchCompat
    private lateinit var navigateSwitch: SwitchCompat
    private lateinit var darkModeSwitch: SwitchCompat
    private lateinit var fabMyLocation: FloatingActionButton
    private lateinit var fabSimulate: FloatingActionButton
    private lateinit var fabSae: FloatingActionButton
    private lateinit var unionLogo: ImageView
    private lateinit var exitButton: Button

    private lateinit var fabZoomIn: FloatingActionButton
    private lateinit var fabZoomOut: FloatingActionButton
    private lateinit var fabIa: FloatingActionButton
    private lateinit var speedMultiplierSpinner: Spinner
    private lateinit var tvSpeedValue: TextView
    private lateinit var tvSpeedUnit: TextView

    private lateinit var cardNextStop: CardView
    private lateinit var tvNextStopName: TextView
    private lateinit var tvNextStopDistance: TextView
    private lateinit var tvOffRouteWarning: TextView

    private lateinit var cardSwitches: CardView
    private lateinit var cardSpeed: CardView
    private lateinit var cardLineSelector: CardView
    private lateinit var cardBottomBar: CardView

    // Interfaz Streetview
    private lateinit var cardStopDetail: CardView
    internal lateinit var ivStopPhoto: ImageView
    private lateinit var tvDetailStopName: TextView
    private lateinit var btnClosePhoto: ImageButton
    private lateinit var btnOpenStreetview: Button

    private var speechRecognizer: SpeechRecognizer? = null
    private lateinit var speechRecognizerIntent: Intent
    /**
     * True from onReadyForSpeech until the end, an error, a result or a manual stop. The
     * microphone button reads it to choose between starting and stopping.
     */
    private var isSpeechListening = false

    /**
     * Mirrors the navigate switch. The location callback and the warning observers act only while
     * it is true.
     */
    private var isNavigating = false
    /**
     * The running simulation coroutine, or null. isActive on it is how other code tells whether a
     * simulation is running.
     */
    private var simulationJob: Job? = null
    /**
     * The moving bus icon, created on the first position update and then only moved. It has no
     * title, so the marker click handler ignores it.
     */
    private var busMarker: Marker? = null
    
    /**
     * Time of the last manual zoom in epoch milliseconds. It starts at 0, so the first automatic
     * camera move never counts as recent.
     */
    private var lastUserZoomTime: Long = 0
    /**
     * Window in milliseconds after a manual zoom during which updateBusPosition keeps the user's
     * zoom and tilt.
     */
    private val USER_ZOOM_OVER_DURATION = 10000 // 10 segundos
    
    /**
     * Last heading reported by a fix. Fixes without a bearing reuse it, so the icon and camera
     * keep their direction while stopped.
     */
    internal var lastValidBearing: Float = 0f
    internal var simulationSpeedMultiplier: Int = 1

    /**
     * The spinner position is the index into this list. Entry 0 is a header with resource id 0,
     * and it is still passed to viewModel.loadRoute like any other line.
     */
    private val busLines = listOf(
        BusLine("Línea", 0),
        BusLine("Line 480", R.raw.l_480),
        BusLine("Line 488", R.raw.l_488),
        BusLine("Line 481", R.raw.l_481),
        BusLine("Line 482", R.raw.l_482),
        BusLine("Line 483", R.raw.l_483),
        BusLine("Line 484", R.raw.l_484),
        BusLine("Line 485", R.raw.l_485),
        BusLine("Line 486", R.raw.l_486),
        BusLine("Line 487", R.raw.l_487),
        BusLine("Line 491", R.raw.l_491),
        BusLine("Line 492", R.raw.l_492),
        BusLine("Line 493", R.raw.l_493),
        BusLine("Line 495", R.raw.l_495),
        BusLine("Line 495a", R.raw.l_495a),
        BusLine("Line 496", R.raw.l_496),
        BusLine("Line 497", R.raw.l_497),
        BusLine("Line 498", R.raw.l_498),
        BusLine("Line 499", R.raw.l_499),
        BusLine("Line 498a", R.raw.l_498a),
        BusLine("Line 802", R.raw.l_802),
        BusLine("Line 803", R.raw.l_803),
        BusLine("Line 804", R.raw.l_804),
        BusLine("Line 808", R.raw.l_808)
    )

    /**
     * Order matters here. The map must receive onCreate before getMapAsync, and views must be
     * bound in setupUI before controls, observers and callbacks touch them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        tts = TextToSpeech(this, this)

        // The map state is restored from a bundle nested under MAPVIEW_BUNDLE_KEY, matching what
        // onSaveInstanceState writes.
        var mapViewBundle: Bundle? = null
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY)
        }

        mapView = findViewById(R.id.mapView)
        mapView.onCreate(mapViewBundle)
        mapView.getMapAsync(this)

        setupUI()
        setupControls()
        setupLocationCallback()
        setupObservers()
        setupSpeechRecognizer()
    }

    private fun setupUI() {
        lineSpinner = findViewById(R.id.line_selector)
        directionSwitch = findViewById(R.id.direction_switch)
        navigateSwitch = findViewById(R.id.navigate_switch)
        darkModeSwitch = findViewById(R.id.dark_mode_switch)
        fabMyLocation = findViewById(R.id.fab_my_location)
        fabSimulate = findViewById(R.id.fab_simulate)
        fabSae = findViewById(R.id.fab_sae)
        fabIa = findViewById(R.id.fab_ia)
        fabIa.setImageResource(android.R.drawable.ic_dialog_info)

        unionLogo = findViewById(R.id.union_logo)
        exitButton = findViewById(R.id.exit_button)

        fabZoomIn = findViewById(R.id.fab_zoom_in)
        fabZoomOut = findViewById(R.id.fab_zoom_out)
        speedMultiplierSpinner = findViewById(R.id.speed_multiplier_spinner)
        tvSpeedValue = findViewById(R.id.tv_speed_value)
        tvSpeedUnit = findViewById(R.id.tv_speed_unit)

        cardNextStop = findViewById(R.id.card_next_stop)
        tvNextStopName = findViewById(R.id.tv_next_stop_name)
        tvNextStopDistance = findViewById(R.id.tv_next_stop_distance)
        tvOffRouteWarning = findViewById(R.id.tv_off_route_warning)

        cardSwitches = findViewById(R.id.card_switches)
        cardSpeed = findViewById(R.id.card_speed)
        cardLineSelector = findViewById(R.id.card_line_selector)
        cardBottomBar = findViewById(R.id.card_bottom_bar)
        
        cardStopDetail = findViewById(R.id.card_stop_detail)
        ivStopPhoto = findViewById(R.id.iv_stop_photo)
        tvDetailStopName = findViewById(R.id.tv_detail_stop_name)
        btnClosePhoto = findViewById(R.id.btn_close_photo)
        btnOpenStreetview = findViewById(R.id.btn_open_streetview)
    }

    /**
     * Observers are tied to this activity's lifecycle, so they deliver only while it is started
     * and stop when it is destroyed.
     */
    private fun setupObservers() {
        viewModel.currentRoute.observe(this) { points ->
            currentPolyline?.remove()
            if (points.isNotEmpty()) {
                // The line's colour shows the chosen direction: magenta when the direction switch
                // is on, blue otherwise.
                val routeColor = if (directionSwitch.isChecked) Color.MAGENTA else Color.BLUE
                currentPolyline = googleMap?.addPolyline(
                    PolylineOptions()
                        .addAll(points)
                        .width(15f)
                        .color(routeColor)
                )
                // The camera jumps to the route start only when nothing is following the bus.
                // During navigation or simulation, updateBusPosition owns the camera.
                if (!isNavigating && !(simulationJob?.isActive ?: false)) {
                    val startPos = points.first()
                    googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(startPos, 18.5f))
                }
            }
        }

        viewModel.currentStops.observe(this) { stops ->
            currentMarkers.forEach { it.remove() }
            currentMarkers.clear()
            stops.forEach { stop ->
                googleMap?.addMarker(
                    MarkerOptions()
                        .position(stop.position)
                        .title(stop.name)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
                )?.let { currentMarkers.add(it) }
            }
        }

        viewModel.nextStopInfo.observe(this) { info ->
            if (info != null) {
                tvNextStopName.text = info.first.name
                tvNextStopDistance.text = "A ${info.second} m"
                // Each next-stop update also gives checkTtsAnuncio a chance to speak the stop once
                // the bus is close enough.
                checkTtsAnuncio(info.first, info.second)
            } else {
                // A null info means there is no stop left ahead.
                tvNextStopName.text = "Fin de trayecto"
                tvNextStopDistance.text = ""
            }
        }

        viewModel.speedKmH.observe(this) { speed ->
            tvSpeedValue.text = "$speed"
        }

        viewModel.isOffRoute.observe(this) { isOff ->
            if (isNavigating) {
                // This observer and isApproachingStop write the same label, so whichever updates
                // later sets both its text and its visibility.
                tvOffRouteWarning.text = "⚠️ FUERA DE RUTA"
                tvOffRouteWarning.visibility = if (isOff) View.VISIBLE else View.GONE
            }
        }
        
        viewModel.isApproachingStop.observe(this) { falta400m ->
            if (isNavigating) {
                tvOffRouteWarning.text = "⚠️ ATENCIÓN: SALIDA PRÓXIMA"
                tvOffRouteWarning.visibility = if (falta400m) View.VISIBLE else View.GONE
            }
        }
        
        viewModel.iaResponse.observe(this) { msg ->
            if (msg.isNotEmpty()) {
                // QUEUE_FLUSH drops anything still queued, so the copilot reply is spoken at once.
                // The button disabled in startListeningToMic is enabled again here.
                tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null, "IA")
                fabIa.isEnabled = true
                fabIa.setImageResource(android.R.drawable.ic_dialog_info)
                Toast.makeText(this, "Copiloto: $msg", Toast.LENGTH_LONG).show()
            }
        }

        viewModel.passengerAnnouncement.observe(this) { msg ->
            if (msg.isNotEmpty()) {
                // Announcements are queued behind current speech instead of cutting it off.
                tts.speak(msg, TextToSpeech.QUEUE_ADD, null, "PASSENGER")
                Toast.makeText(this, "Megafonía: $msg", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun setupControls() {
        // The spinner shows the names from busLines in the same order, so selectedItemPosition
        // indexes busLines directly.
        lineSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, busLines.map { it.name }).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        lineSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                loadSelectedRoute()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        val speeds = listOf("1x", "2x", "4x", "8x")
        speedMultiplierSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, speeds).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        speedMultiplierSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Maps spinner positions to factors. For example, position 2 ("4x") stores 4, and
                // anything unexpected falls back to 1.
                simulationSpeedMultiplier = when(position) {
                    1 -> 2; 2 -> 4; 3 -> 8; else -> 1
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Any change of direction reloads the same line with the other direction flag, through the
        // same path as picking a line.
        directionSwitch.setOnCheckedChangeListener { _, _ -> loadSelectedRoute() }
        navigateSwitch.setOnCheckedChangeListener { _, isChecked -> toggleNavigation(isChecked) }
        darkModeSwitch.setOnCheckedChangeListener { _, isChecked -> setMapStyle(isChecked) }
        fabMyLocation.setOnClickListener { goToMyLocation() }
        fabSimulate.setOnClickListener { toggleSimulation() }

        fabZoomIn.setOnClickListener { 
            // Recording the time makes updateBusPosition keep the user's zoom for the next 10
            // seconds instead of resetting it.
            lastUserZoomTime = System.currentTimeMillis()
            googleMap?.animateCamera(CameraUpdateFactory.zoomIn()) 
        }
        fabZoomOut.setOnClickListener { 
            lastUserZoomTime = System.currentTimeMillis()
            googleMap?.animateCamera(CameraUpdateFactory.zoomOut()) 
        }

        unionLogo.setOnClickListener { abrirUrl("https://union.example/") }
        exitButton.setOnClickListener { showExitDialog() }
        fabSae.setOnClickListener { abrirLlamada("600000000") }
        
        btnClosePhoto.setOnClickListener { cardStopDetail.visibility = View.GONE }

        fabIa.setOnClickListener {
            // With microphone permission the button toggles listening. Without it, the permission
            // is requested and the launcher starts listening only if it is granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                if (isSpeechListening) stopListeningToMic() else startListeningToMic()
            } else {
                requestRecordAudioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }

    private fun setupSpeechRecognizer() {
        // When recognition is unavailable, the recognizer stays null and startListeningToMic
        // returns without doing anything.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) return
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this)
        speechRecognizer?.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) { 
                isSpeechListening = true
                fabIa.setImageResource(android.R.drawable.ic_btn_speak_now)
                Toast.makeText(this@MainActivity, "Escuchando...", Toast.LENGTH_SHORT).show()
            }
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() { isSpeechListening = false }
            override fun onError(error: Int) { 
                isSpeechListening = false
                fabIa.setImageResource(android.R.drawable.ic_dialog_info)
                fabIa.isEnabled = true
                Log.e("STT", "Error: $error")
            }
            // The first match goes to the copilot and the button stays disabled until a reply
            // arrives through iaResponse. An empty result enables the button again at once.
            override fun onResults(results: Bundle?) {
                isSpeechListening = false
                fabIa.setImageResource(android.R.drawable.ic_dialog_info)
                val matches = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                if (!matches.isNullOrEmpty()) viewModel.consultarCopilotoIA(matches[0]) else fabIa.isEnabled = true
            }
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        // Asks for a single free-form transcription in Spanish (Spain), matching the language set
        // for speech output in onInit.
        speechRecognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-ES")
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }
    }

    private fun startListeningToMic() {
        // The recognizer is created lazily here as well, because setupSpeechRecognizer returns
        // early when recognition is unavailable. Without a recognizer the button stays enabled.
        if (speechRecognizer == null) setupSpeechRecognizer()
        if (speechRecognizer == null) return
        fabIa.isEnabled = false
        speechRecognizer?.startListening(speechRecognizerIntent)
    }
    /**
     * Stopping by hand resets the flag, the icon and the enabled state together, so the button is
     * ready for a new request.
     */
    private fun stopListeningToMic() { speechRecognizer?.stopListening(); isSpeechListening = false; fabIa.setImageResource(android.R.drawable.ic_dialog_info); fabIa.isEnabled = true }
    private fun loadSelectedRoute() {
        // The simulation is stopped first because it walks the route it was started with. The stop
        // photo card is hidden because it belongs to the previous line.
        stopSimulation(); cardStopDetail.visibility = View.GONE
        val line = busLines[lineSpinner.selectedItemPosition]
        viewModel.loadRoute(line.name, line.resourceId, directionSwitch.isChecked)
    }
    private fun toggleNavigation(isActive: Boolean) {
        // The screen stays on only while navigating. Turning navigation off also hides any warning
        // and stops GPS updates.
        isNavigating = isActive; mapView.keepScreenOn = isActive
        if (isActive) { cardNextStop.visibility = View.VISIBLE; startLocationUpdates() }
        else { cardNextStop.visibility = View.GONE; tvOffRouteWarning.visibility = View.GONE; stopLocationUpdates() }
    }
    private fun setMapStyle(isDarkMode: Boolean) {
        val styleId = if (isDarkMode) R.raw.map_style_dark else R.raw.map_style_light
        // Traffic is enabled again on each style change along with the new style. The card and
        // text colours below follow the same dark or light choice.
        googleMap?.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, styleId)); googleMap?.isTrafficEnabled = true
        val cardBg = if (isDarkMode) ContextCompat.getColor(this, R.color.dark_surface) else Color.WHITE
        val textColor = if (isDarkMode) Color.WHITE else Color.BLACK
        val somosGreenDark = ContextCompat.getColor(this, R.color.somos_green_dark)
        
        listOf(cardSwitches, cardNextStop, cardLineSelector, cardBottomBar, cardStopDetail).forEach { it.setCardBackgroundColor(cardBg) }
        
        // The next-stop name keeps the brand green in both modes. Only the other texts switch
        // between white and black.
        tvNextStopName.setTextColor(somosGreenDark)
        tvDetailStopName.setTextColor(textColor)
        tvNextStopDistance.setTextColor(textColor)
        
        listOf(directionSwitch, navigateSwitch, darkModeSwitch).forEach { it.setTextColor(textColor) }
    }
    private fun toggleSimulation() { if (simulationJob?.isActive == true) stopSimulation() else startSimulation() }
    /**
     * Walks the loaded route one point per tick through runSimulation, from its first point to its
     * last. An empty route gives an empty walk, and the simulation stops at once.
     */
    private fun startSimulation() {
        // The route is captured once here, so a route loaded later does not reach a running
        // simulation. loadSelectedRoute stops the simulation for that reason.
        val route = viewModel.currentRoute.value ?: return
        fabSimulate.setImageResource(android.R.drawable.ic_media_pause)
        mapView.keepScreenOn = true; cardNextStop.visibility = View.VISIBLE
        // Launched in lifecycleScope, so the walk is cancelled when the activity is destroyed,
        // besides stopSimulation.
        simulationJob = lifecycleScope.launch { runSimulation(route) }
    }
    fun stopSimulation() {
        // Cancelling and clearing the job makes isActive checks elsewhere read as not simulating.
        // The screen lock and next-stop card are reset even if navigation is still on.
        simulationJob?.cancel(); simulationJob = null; fabSimulate.setImageResource(android.R.drawable.ic_media_play)
        mapView.keepScreenOn = false; cardNextStop.visibility = View.GONE
    }
    
    /**
     * Returns the initial bearing from start to end in degrees east of true north, in the range
     * -180 to 180, as Location.bearingTo computes it.
     */
    fun calculateBearing(start: LatLng, end: LatLng): Float {
        val startLocation = Location("")
        startLocation.latitude = start.latitude; startLocation.longitude = start.longitude
        val endLocation = Location("")
        endLocation.latitude = end.latitude; endLocation.longitude = end.longitude
        return startLocation.bearingTo(endLocation)
    }

    /**
     * Called for live fixes and for simulated positions. It snaps the position, moves and rotates
     * the bus marker, trims the route and, if shouldAnimate is true, follows with the camera.
     */
    fun updateBusPosition(location: Location, shouldAnimate: Boolean) {
        var pos = LatLng(location.latitude, location.longitude)
        val route = viewModel.currentRoute.value ?: emptyList()
        
        if (route.isNotEmpty()) {
            // idx is the start of the nearest segment. It is at most route.size - 2, so
            // route[idx+1] exists whenever dist is finite. A one-point route gives -1 and an
            // infinite distance and is never snapped.
            val (idx, dist) = findClosestIndexAndDistance(pos, route)
            // Snapping applies only within 40 metres of the route. A bus further away is drawn
            // where the fix says, for example 60 metres off in a detour.
            if (dist < 40.0) pos = getClosestPointOnSegment(pos, route[idx], route[idx+1])
        }

        if (busMarker == null) {
            // The drawable is drawn into a 200 by 200 pixel bitmap. flat(true) with a centre
            // anchor makes the icon rotate with the map around its middle.
            busMarker = googleMap?.addMarker(
                MarkerOptions().position(pos)
                    .icon(bitmapDescriptorFromVector(this, R.drawable.ic_green_bus))
                    .flat(true)
                    .anchor(0.5f, 0.5f)
            )
        } else {
            busMarker?.position = pos
        }

        if (location.hasBearing()) {
            lastValidBearing = location.bearing
        }
        busMarker?.rotation = lastValidBearing
        
        // Route trimming uses the snapped position, so the drawn line starts exactly under the bus
        // icon.
        actualizarRutaYParadas(pos)

        if (shouldAnimate) {
            val isSimulating = simulationJob?.isActive ?: false
            val timeSinceLastZoom = System.currentTimeMillis() - lastUserZoomTime
            
            var targetZoom = 18.5f
            var targetTilt = 0f
            
            // After the zoom window expires, a real fix at 50 km/h or more zooms out and tilts.
            // For example, speed 15 m/s gives 15 × 3.6 = 54 km/h, so zoom becomes 16.5 and tilt
            // 45. Simulated positions always use 18.5 and 0.
            if (timeSinceLastZoom > USER_ZOOM_OVER_DURATION) {
                if (!isSimulating && (location.speed * 3.6f) >= 50f) {
                    targetZoom = 16.5f
                    targetTilt = 45f
                }
            } else {
                // Within 10 seconds of a manual zoom, the current zoom and tilt are reused so the
                // camera only follows position and bearing.
                googleMap?.cameraPosition?.let { targetZoom = it.zoom }
                googleMap?.cameraPosition?.let { targetTilt = it.tilt }
            }

            googleMap?.animateCamera(CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder().target(pos).zoom(targetZoom).bearing(lastValidBearing).tilt(targetTilt).build()
            ))
        }
    }

    /**
     * Projects the three points onto a local flat plane, with x as longitude times cos(latitude)
     * and y as latitude, both in radians. It returns the point on segment a–b nearest to p.
     */
    private fun getClosestPointOnSegment(p: LatLng, a: LatLng, b: LatLng): LatLng {
        val pLat = Math.toRadians(p.latitude); val pLng = Math.toRadians(p.longitude)
        val aLat = Math.toRadians(a.latitude); val aLng = Math.toRadians(a.longitude)
        val bLat = Math.toRadians(b.latitude); val bLng = Math.toRadians(b.longitude)
        
        // dx and dy are the segment's extent in the flat plane. A zero-length segment returns a at
        // once, which avoids dividing by zero.
        val dx = (bLng * cos(bLat)) - (aLng * cos(aLat)); val dy = bLat - aLat
        if (dx == 0.0 && dy == 0.0) return a
        
        // t is the position of p's projection along a–b, clamped to 0..1 below. For example, a =
        // (0°, 0°), b = (0°, 0.002°) and p = (0.001°, 0.001°) give t = 0.5 and the point (0°,
        // 0.001°).
        val t = ((pLng * cos(pLat) - aLng * cos(aLat)) * dx + (pLat - aLat) * dy) / (dx * dx + dy * dy)
        if (t < 0) return a; if (t > 1) return b
        // The longitude is recovered by dividing the plane's x by cos of the new latitude, which
        // inverts the projection used above.
        val latRad = aLat + t * dy; val lngRad = (aLng * cos(aLat) + t * dx) / cos(latRad)
        return LatLng(Math.toDegrees(latRad), Math.toDegrees(lngRad))
    }

    private fun actualizarRutaYParadas(snappedPos: LatLng) {
        // Needs both a loaded route and a drawn polyline. Before the map draws the route there is
        // nothing to trim.
        val route = viewModel.currentRoute.value ?: return; if (route.isEmpty() || currentPolyline == null) return
        val (closestIndex) = findClosestIndexAndDistance(snappedPos, route)
        
        // With closestIndex 3 on a 10-point route, the line becomes the bus position followed by
        // points 4 to 9, for 7 points in all.
        if (closestIndex >= 0 && closestIndex < route.size - 1) {
            val newPointsList = mutableListOf<LatLng>()
            newPointsList.add(snappedPos)
            newPointsList.addAll(route.subList(closestIndex + 1, route.size))
            currentPolyline?.points = newPointsList
            
            // A stop whose nearest segment lies behind the bus's segment counts as passed. It is
            // removed from the map and from currentMarkers, so the next stop-list refresh does not
            // try to remove it again.
            val iterator = currentMarkers.iterator()
            while (iterator.hasNext()) {
                val m = iterator.next()
                val (mIdx) = findClosestIndexAndDistance(m.position, route)
                if (mIdx < closestIndex) { m.remove(); iterator.remove() }
            }
        }
    }

    /**
     * Returns the index of the segment i to i+1 nearest to pos and its distance in metres from
     * PolyUtil.distanceToLine. A route with fewer than two points gives (-1, Double.MAX_VALUE). On
     * a tie the earlier segment wins, because the comparison is strict.
     */
    private fun findClosestIndexAndDistance(pos: LatLng, route: List<LatLng>): Pair<Int, Double> {
        var minDistance = Double.MAX_VALUE; var closestIndex = -1
        for (i in 0 until route.size - 1) {
            val dist = PolyUtil.distanceToLine(pos, route[i], route[i + 1])
            if (dist < minDistance) { minDistance = dist; closestIndex = i }
        }
        return Pair(closestIndex, minDistance)
    }

    private fun goToMyLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The last known location can be null, for example with no recent fix. The camera then
            // stays where it is.
            fusedLocationClient.lastLocation.addOnSuccessListener { if (it != null) googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.latitude, it.longitude), 18.5f)) }
        } else requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun checkTtsAnuncio(stop: BusStop, distance: Int) {
        // Speaks only within 75 metres and only when announcedStops.add returns true. The
        // viewModel's collection therefore decides whether a stop already announced is spoken
        // again.
        if (distance < 75 && viewModel.announcedStops.add(stop.name)) {
            // Example: "Av. de la Constitución-Pza" becomes "av de la constitución pza" after
            // lowercasing, turning . - / and non-breaking spaces into spaces, and collapsing runs
            // of spaces.
            var cleanName = stop.name.lowercase().replace("\u00a0", " ").replace(".", " ").replace("-", " ").replace("/", " ").replace(Regex("\\s+"), " ").trim()
            val expansions = mapOf("av" to "avenida", "avda" to "avenida", "c" to "calle", "cl" to "calle", "ctra" to "carretera", "car" to "carretera", "pº" to "paseo", "po" to "paseo", "pza" to "plaza", "gta" to "glorieta", "urb" to "urbanización")
            // Only whole words are expanded, so the example above is spoken as "avenida de la
            // constitución plaza", while "cava" is left as it is.
            cleanName = cleanName.split(" ").joinToString(" ") { expansions[it] ?: it }
            tts.speak(cleanName, TextToSpeech.QUEUE_ADD, null, null)
        }
    }

    private fun startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without permission, this only requests it. The permission launcher calls this method
            // again if access is granted while still navigating.
            requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION); return
        }
        // High-accuracy fixes about every 1000 ms, delivered on the main looper so the callback
        // can update views directly.
        fusedLocationClient.requestLocationUpdates(LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000).build(), locationCallback, Looper.getMainLooper())
    }
    private fun stopLocationUpdates() { fusedLocationClient.removeLocationUpdates(locationCallback) }
    /**
     * Only the newest fix of each batch is used, and fixes arriving after navigation was turned
     * off are ignored.
     */
    private fun setupLocationCallback() { locationCallback = object : LocationCallback() { override fun onLocationResult(res: LocationResult) { res.lastLocation?.let { if (isNavigating) { updateBusPosition(it, true); viewModel.updatePosition(it) } } } } }

    override fun onMapReady(map: GoogleMap) {
        // The style and dark-mode colours are applied here because setMapStyle needs googleMap,
        // which is null until this point.
        googleMap = map; map.isTrafficEnabled = true; setMapStyle(darkModeSwitch.isChecked); enableMyLocation()
        
        googleMap?.setOnMarkerClickListener { marker ->
            val title = marker.title
            if (title != null && title != "") mostrarDetalleParada(title, marker.position)
            // Returning true consumes the click, so the map does not open its own info window or
            // recentre on the marker.
            true
        }
    }

    private fun mostrarDetalleParada(name: String, pos: LatLng) {
        tvDetailStopName.text = name
        cardStopDetail.visibility = View.VISIBLE
        // A placeholder shows until the download finishes. A failed download shows the report
        // image instead.
        ivStopPhoto.setImageResource(android.R.drawable.ic_menu_gallery)

        // The network fetch runs on the IO dispatcher, because a URL stream on the main thread
        // would throw. The bitmap is set back on the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            val bitmap = downloadStreetViewImage(pos)

            withContext(Dispatchers.Main) {
                if (bitmap != null) {
                    ivStopPhoto.setImageBitmap(bitmap)
                } else {
                    ivStopPhoto.setImageResource(android.R.drawable.ic_menu_report_image)
                }
            }
        }

        // The listener is replaced on every opening, so the button always uses the position of the
        // stop shown last.
        btnOpenStreetview.setOnClickListener {
            cardStopDetail.visibility = View.GONE
            val gmmIntentUri = Uri.parse("google.streetview:cbll=${pos.latitude},${pos.longitude}")
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri).apply {
                setPackage("com.google.android.apps.maps")
            }
            startActivity(mapIntent)
        }
    }

    /**
     * The blue my-location dot needs fine location permission. Without it, the permission is
     * requested and the launcher calls this again on grant.
     */
    private fun enableMyLocation() { if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) googleMap?.isMyLocationEnabled = true else requestPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION) }
    /**
     * Spanish (Spain) is set only if the engine started. Otherwise the failure is only logged.
     */
    override fun onInit(status: Int) { if (status == TextToSpeech.SUCCESS) tts.language = Locale("es", "ES") else Log.e("TTS", "Error TTS") }
    
    private fun bitmapDescriptorFromVector(context: Context, vectorResId: Int): BitmapDescriptor? { 
        // Returns null if the drawable cannot be loaded. Otherwise the drawable is scaled to fill
        // the 200 by 200 bitmap.
        return ContextCompat.getDrawable(context, vectorResId)?.run { 
            val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            setBounds(0, 0, 200, 200)
            draw(canvas) 
            BitmapDescriptorFactory.fromBitmap(bitmap) 
        } 
    }
    
    private fun abrirUrl(url: String) { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    /**
     * ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to the
     * user.
     */
    private fun abrirLlamada(num: String) { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$num"))) }
    private fun showExitDialog() {
        val options = arrayOf("Afíliate", "Invítame a un café", "Descargar App Ejemplo", "Salir")
        val urls = mapOf(0 to "https://union.example/afiliate/", 1 to "https://www.paypal.com/ncp/payment/PAYMENT_ID", 2 to "https://www.appcreator24.com/APP_ID")
        // Option 3 closes the activity, and options 0 to 2 open the matching link from urls.
        AlertDialog.Builder(this).setTitle("descárgate App Ejemplo").setItems(options) { _, which -> if (which == 3) finish() else urls[which]?.let { abrirUrl(it) } }.setCancelable(true).show()
    }

    /**
     * Location updates stop and speech engines are released before the map view is destroyed.
     */
    override fun onDestroy() { stopLocationUpdates(); tts.stop(); tts.shutdown(); speechRecognizer?.destroy(); mapView.onDestroy(); super.onDestroy() }
    override fun onResume() { super.onResume(); mapView.onResume() }; override fun onPause() { super.onPause(); mapView.onPause() }; override fun onStart() { super.onStart(); mapView.onStart() }; override fun onStop() { mapView.onStop(); super.onStop() }; override fun onLowMemory() { super.onLowMemory(); mapView.onLowMemory() }
    /**
     * Reuses the nested bundle if one already exists, so the MapView writes its state under the
     * key that onCreate reads.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); var mapViewBundle = outState.getBundle(MAPVIEW_BUNDLE_KEY); if (mapViewBundle == null) { mapViewBundle = Bundle(); outState.putBundle(MAPVIEW_BUNDLE_KEY, mapViewBundle) }; mapView.onSaveInstanceState(mapViewBundle) }

    /**
     * Fetches the Street View static image for pos from the service in the settings; null when the
     * request or the decoding fails.
     */
    private fun downloadStreetViewImage(pos: LatLng): Bitmap? = try {
        // Asks for a 600 by 300 image at the stop's coordinates, with the key and base address
        // taken from string resources.
        val query = "size=600x300&location=${pos.latitude},${pos.longitude}&key=${getString(R.string.streetview_api_key)}"
        // Blocking network read, only called from the IO dispatcher in mostrarDetalleParada.
        // BitmapFactory.decodeStream returns null for data that is not an image.
        URL("${getString(R.string.streetview_url)}?$query").openStream().use { BitmapFactory.decodeStream(it) }
    } catch (e: IOException) {
        null
    }

    /**
     * Registered as a property, so registration happens before the activity starts, as
     * registerForActivityResult requires. On grant it enables the location dot and restarts
     * updates if navigation is on.
     */
    private val requestPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) { enableMyLocation(); if (isNavigating) startLocationUpdates() } else Toast.makeText(this, "Permiso ubicación denegado", Toast.LENGTH_SHORT).show() }
    /**
     * On grant, listening starts at once, so the user does not have to press the button again.
     */
    private val requestRecordAudioPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) startListeningToMic() else Toast.makeText(this, "Permiso micrófono denegado", Toast.LENGTH_SHORT).show() }
}
