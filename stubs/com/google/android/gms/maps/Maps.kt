// Stand-in for Google Play services' map (MapView, GoogleMap, camera): Play services and its map
// renderer are not on this host. The map keeps its polylines, markers, style and camera as plain
// state and draws nothing; only the members that the app calls are here.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

fun interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}

class MapView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val map = GoogleMap()

    /** Hands the map to the callback on the main looper, after the caller returns. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        post { callback.onMapReady(map) }
    }

    /**
     * These lifecycle calls are empty, unlike Play services' MapView, so nothing is created,
     * paused or released here.
     */
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
    fun onLowMemory() {}
    fun onSaveInstanceState(outState: Bundle) {}
}

class GoogleMap internal constructor() {
    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    val polylines = mutableListOf<Polyline>()
    val markers = mutableListOf<Marker>()
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f, 0f, 0f)
        private set
    var style: MapStyleOptions? = null
        private set
    var markerClickListener: OnMarkerClickListener? = null
        private set
    var isTrafficEnabled = false
    var isMyLocationEnabled = false

    fun addPolyline(options: PolylineOptions) =
        Polyline(polylines, options.points, options.width, options.color).also { polylines += it }

    fun addMarker(options: MarkerOptions) = Marker(markers, options).also { markers += it }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.apply(cameraPosition)
    }

    /**
     * Moves the camera at once, while Play services animates the move over time.
     */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    /**
     * Always returns true without reading the JSON, unlike Play services, which returns false when
     * the style can't be parsed.
     */
    fun setMapStyle(style: MapStyleOptions?): Boolean {
        this.style = style
        return true
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }
}

class CameraUpdate internal constructor(internal val apply: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) =
        CameraUpdate { CameraPosition(latLng, zoom, it.tilt, it.bearing) }

    fun newCameraPosition(position: CameraPosition) = CameraUpdate { position }

    fun zoomIn() = CameraUpdate { CameraPosition(it.target, it.zoom + 1, it.tilt, it.bearing) }

    fun zoomOut() = CameraUpdate { CameraPosition(it.target, it.zoom - 1, it.tilt, it.bearing) }
}
