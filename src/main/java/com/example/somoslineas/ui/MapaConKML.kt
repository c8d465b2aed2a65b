/*
 * Shows one bundled KML or KMZ asset over a topographic ArcGIS basemap. The map is built once per
 * file name: the API key is set, the asset copied into the cache directory and loaded from there
 * as a KML layer, which MapView draws full screen.
 */
package com.example.somoslineas.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.arcgismaps.ApiKey
import com.arcgismaps.ArcGISEnvironment
import com.arcgismaps.mapping.ArcGISMap
import com.arcgismaps.mapping.BasemapStyle
import com.arcgismaps.mapping.kml.KmlDataset
import com.arcgismaps.mapping.layers.KmlLayer
import com.arcgismaps.toolkit.geoviewcompose.MapView
import com.example.somoslineas.arcGisApiKey
import java.io.File

/**
 * Shows the asset kmlFileName, such as "lines/12.kmz", as a KML layer on an ArcGIS map.
 */
@Composable
fun MapaConKML(kmlFileName: String) {
    val context = LocalContext.current
    // Keyed on kmlFileName, so recompositions reuse the map and the copy, and a new file name
    // builds both again.
    val map = remember(kmlFileName) {
        ArcGISEnvironment.apiKey = ApiKey.create(arcGisApiKey)
        // The KML dataset reads a path, so the asset is copied out to the cache first.
        val file = File(context.cacheDir, kmlFileName)
        // A name with folders, such as lines/12.kmz, needs its cache subfolder created first.
        file.parentFile?.mkdirs()
        context.assets.open(kmlFileName).use { input -> file.outputStream().use { input.copyTo(it) } }
        ArcGISMap(BasemapStyle.ArcGISTopographic).apply {
            operationalLayers.add(KmlLayer(KmlDataset(file.path)))
        }
    }
    MapView(arcGISMap = map, modifier = Modifier.fillMaxSize())
}
