// Stand-in for the ArcGIS Maps SDK for Kotlin's KML dataset: the path or URL of a KML/KMZ file.
package com.arcgismaps.mapping.kml

class KmlDataset(val uri: String)
