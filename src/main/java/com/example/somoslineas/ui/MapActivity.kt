/*
 * Shows the map for a single line whose asset path arrives in the launching intent under
 * EXTRA_KML_FILE.
 */
package com.example.somoslineas.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.somoslineas.ui.theme.SomosLineasTheme

class MapActivity : ComponentActivity() {
    companion object {
        const val EXTRA_KML_FILE = "extra_kml_file"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val kmlFileName = intent.getStringExtra(EXTRA_KML_FILE)

        setContent {

            SomosLineasTheme {
                // Without the extra, the theme renders with no content, leaving a blank screen.
                kmlFileName?.let {
                    MapaConKML(kmlFileName)
                }
            }
        }
    }
}
