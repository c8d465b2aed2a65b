/*
 * Tests the line list and KML map activities under Robolectric through their Compose semantics
 * trees. The list is checked for its order and for the intent a row tap starts. MapActivity is
 * checked for copying the chosen asset and setting the ArcGIS key, and for composing nothing
 * without its extra.
 */
package com.example.somoslineas.ui

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.arcgismaps.ArcGISEnvironment
import com.example.somoslineas.arcGisApiKey
import com.example.somoslineas.idle
import com.example.somoslineas.launch
import com.example.somoslineas.nodeTexts
import com.example.somoslineas.semanticsNodes
import com.example.somoslineas.semanticsRoot
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LineListTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun listsTheKmzLinesSortedAndOpensTheTappedOne() {
        val activity = launch(MainActivity::class.java)
        val root = semanticsRoot(activity)!!
        // Sorted as strings, so 2 comes after 12.
        assertEquals(listOf("10", "12", "2"), nodeTexts(root))
        // The clickable row whose only text is 12; its OnClick action is invoked as a tap would.
        val row = semanticsNodes(root).first { it.config.getOrNull(SemanticsActions.OnClick) != null && nodeTexts(it) == listOf("12") }
        row.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MapActivity::class.java.name, intent.component!!.className)
        // The asset path travels in EXTRA_KML_FILE.
        assertEquals("lines/12.kmz", intent.getStringExtra(MapActivity.EXTRA_KML_FILE))
    }

    @Test
    fun mapHoldsTheChosenKmzAsAKmlLayer() {
        val intent = Intent(app, MapActivity::class.java).putExtra(MapActivity.EXTRA_KML_FILE, "lines/12.kmz")
        val texts = nodeTexts(semanticsRoot(launch(MapActivity::class.java, intent))!!)
        // MapActivity shows KML: followed by the copy's path; the copy must match the asset byte
        // for byte.
        val copy = File(texts.single { it.startsWith("KML: ") }.removePrefix("KML: "))
        assertArrayEquals(app.assets.open("lines/12.kmz").readBytes(), copy.readBytes())
        assertEquals(arcGisApiKey, ArcGISEnvironment.apiKey!!.value)
    }

    @Test
    fun mapWithoutTheExtraComposesNothing() {
        val activity = launch(MapActivity::class.java, Intent(app, MapActivity::class.java))
        // Without the extra, the root holds no text.
        assertEquals(emptyList<String>(), nodeTexts(semanticsRoot(activity)!!))
    }
}
