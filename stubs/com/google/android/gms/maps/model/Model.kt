// Stand-in for Google Play services' map model classes (see ../Maps.kt): plain values that the
// stand-in map keeps. LatLng's coordinates are JVM fields, as PolyUtil (android-maps-utils) reads them.
package com.google.android.gms.maps.model

import android.content.Context
import android.graphics.Bitmap

/**
 * Coordinates are kept as given, unlike Play services, which clamps latitude to -90..90 and wraps
 * longitude into -180..180.
 */
data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)

/**
 * Any tilt and bearing are kept, unlike Play services, which rejects a tilt outside 0..90 and
 * brings bearing into 0..360.
 */
data class CameraPosition(val target: LatLng, val zoom: Float, val tilt: Float, val bearing: Float) {
    class Builder {
        private var target = LatLng(0.0, 0.0)
        private var zoom = 0f
        private var tilt = 0f
        private var bearing = 0f

        fun target(target: LatLng) = apply { this.target = target }
        fun zoom(zoom: Float) = apply { this.zoom = zoom }
        fun tilt(tilt: Float) = apply { this.tilt = tilt }
        fun bearing(bearing: Float) = apply { this.bearing = bearing }
        fun build() = CameraPosition(target, zoom, tilt, bearing)
    }
}

class BitmapDescriptor internal constructor(val bitmap: Bitmap?, val hue: Float?)

object BitmapDescriptorFactory {
    const val HUE_AZURE = 210f

    fun defaultMarker(hue: Float) = BitmapDescriptor(null, hue)

    fun fromBitmap(bitmap: Bitmap) = BitmapDescriptor(bitmap, null)
}

class MarkerOptions {
    var position = LatLng(0.0, 0.0)
        private set
    var title: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(position: LatLng) = apply { this.position = position }
    fun title(title: String?) = apply { this.title = title }
    fun icon(icon: BitmapDescriptor?) = apply { this.icon = icon }
    // Flatness and anchor only matter to a renderer, which this stand-in doesn't have.
    fun flat(flat: Boolean) = this
    fun anchor(u: Float, v: Float) = this
}

/** A marker on the stand-in map; removing it takes it out of the map's list. */
class Marker internal constructor(private val onMap: MutableList<Marker>, options: MarkerOptions) {
    var position = options.position
    var rotation = 0f
    val title = options.title
    val icon = options.icon

    fun remove() {
        onMap.remove(this)
    }
}

class PolylineOptions {
    val points = mutableListOf<LatLng>()
    var width = 10f
        private set
    var color = 0xff000000.toInt()
        private set

    fun addAll(points: Iterable<LatLng>) = apply { this.points += points }
    fun width(width: Float) = apply { this.width = width }
    fun color(color: Int) = apply { this.color = color }
}

/** A polyline on the stand-in map; removing it takes it out of the map's list. */
class Polyline internal constructor(
    private val onMap: MutableList<Polyline>,
    points: List<LatLng>,
    val width: Float,
    val color: Int
) {
    var points: List<LatLng> = points.toList()

    fun remove() {
        onMap.remove(this)
    }
}

/** A map style: the JSON text of the style. */
class MapStyleOptions(val json: String) {
    companion object {
        @JvmStatic
        fun loadRawResourceStyle(context: Context, resourceId: Int) =
            MapStyleOptions(context.resources.openRawResource(resourceId).bufferedReader().use { it.readText() })
    }
}
