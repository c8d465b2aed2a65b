// Stand-in for the ArcGIS Maps SDK for Kotlin's layers: a KML layer keeps its dataset.
package com.arcgismaps.mapping.layers

import com.arcgismaps.mapping.kml.KmlDataset

abstract class Layer(val name: String)

class KmlLayer(val dataset: KmlDataset) : Layer("KML: ${dataset.uri}")
