// Stand-in for the ArcGIS Maps SDK for Kotlin's map model: a basemap style and its operational layers.
package com.arcgismaps.mapping

import com.arcgismaps.mapping.layers.Layer

enum class BasemapStyle {
    ArcGISTopographic
}

class ArcGISMap(val basemapStyle: BasemapStyle) {
    val operationalLayers = mutableListOf<Layer>()
}
