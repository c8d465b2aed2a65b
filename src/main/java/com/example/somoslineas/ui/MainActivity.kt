/*
 * Launch screen that shows the bus line list. Picking a line starts MapActivity and passes the
 * chosen asset path under MapActivity's extra key.
 */
package com.example.somoslineas.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.somoslineas.ui.theme.SomosLineasTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SomosLineasTheme {
                BusLineList(onLineSelected = this::navigateToMapView)
            }
        }
    }

    /**
     * The path is a full asset path such as "lines/12A.kmz", not a bare file name.
     */
    fun navigateToMapView(kmlFileName: String) {
        val intent = Intent(this, MapActivity::class.java).apply {
            putExtra(MapActivity.EXTRA_KML_FILE, kmlFileName)
        }
        startActivity(intent)
    }

}
