// Stand-in for the ArcGIS Maps SDK toolkit's Compose MapView: there is no ArcGIS renderer here, so it
// draws no map and lists, as text, the basemap and each operational layer that the map holds.
package com.arcgismaps.toolkit.geoviewcompose

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.arcgismaps.mapping.ArcGISMap

@Composable
fun MapView(arcGISMap: ArcGISMap, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text("Basemap: ${arcGISMap.basemapStyle}")
        arcGISMap.operationalLayers.forEach { Text(it.name) }
    }
}
