/*
 * Starts the app under Robolectric and reads what it shows. prepareHost grants permissions,
 * registers a speech recognition service and starts StandInServer; launch then starts an activity
 * from a launcher intent and idles the main looper. StartApp uses both to print the screen's texts
 * and save a screenshot, and the other tests reuse them. The view, semantics and text helpers walk
 * the view hierarchy depth first and, through the first Compose root found, the Compose semantics
 * tree.
 */
package com.example.somoslineas

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.speech.RecognitionService
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer

/**
 * The app's start, with Robolectric as its host (see README.md): the map screen with
 * `mvn -q test -Dtest=StartApp`, the line list with `-Dactivity=list` added. It starts the activity
 * as the launcher would, prints the texts that the screen shows and writes target/<activity>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        prepareHost()
        // Any other value, or no property, starts the map screen.
        val list = System.getProperty("activity") == "list"
        // ui.MainActivity is the line list; the package's own MainActivity is the map screen.
        val activity: Activity = if (list) launch(com.example.somoslineas.ui.MainActivity::class.java) else launch(MainActivity::class.java)
        screenTexts(activity).forEach { println(it) }
        val root = activity.window.decorView
        // GraphicsMode NATIVE makes draw produce real pixels, and launch has already laid out the
        // decor view, so its size is known.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/${if (list) "list" else "map"}.png")
        // Quality 100 has no effect on PNG, which is lossless.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }
}

/** The host's part: the user's permissions, a speech recognition service and the stand-in services. */
fun prepareHost() {
    val app = RuntimeEnvironment.getApplication()
    // Location for navigation and my-location, audio for the copilot's speech input.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
    val recognizer = ComponentName("com.example.recognizer", "com.example.recognizer.Recognizer")
    // A service answering RecognitionService.SERVICE_INTERFACE lets the speech recognizer find a
    // recognition service.
    shadowOf(app.packageManager).addServiceIfNotPresent(recognizer)
    shadowOf(app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    StandInServer.start()
}

/** Starts the activity from its launcher entry and lets the main looper settle. */
fun <T : Activity> launch(activity: Class<T>, intent: Intent? = null): T {
    val app = RuntimeEnvironment.getApplication()
    // Without an intent, a MAIN/LAUNCHER intent aimed at the class is built.
    val launcher = intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, activity)
    // setup() takes the activity through create, start, resume and becoming visible.
    return Robolectric.buildActivity(activity, launcher).setup().get().also { idle() }
}

/**
 * Runs the tasks already due on the main looper without advancing its clock.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Pre-order: each view comes before its children.
 */
private fun views(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/**
 * The first view that is a Compose root supplies its unmerged tree, so merged descendants still
 * appear separately; null when the screen has no Compose content.
 */
fun semanticsRoot(activity: Activity): SemanticsNode? =
    views(activity.window.decorView).filterIsInstance<ViewRootForTest>().firstOrNull()?.semanticsOwner?.unmergedRootSemanticsNode

fun semanticsNodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { semanticsNodes(it) }

/**
 * A node's Text holds a list of strings; nodes without text add none.
 */
fun nodeTexts(node: SemanticsNode) =
    semanticsNodes(node).flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }

/** The texts that the screen shows: its visible TextViews, then its Compose texts. */
fun screenTexts(activity: Activity): List<String> =
    views(activity.window.decorView).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString()?.takeIf(String::isNotEmpty) } +
        (semanticsRoot(activity)?.let { nodeTexts(it) } ?: emptyList())
