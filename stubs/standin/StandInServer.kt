// Stand-in for the two outside services that the app calls over HTTP and that can't be had here: the
// Street View static image service and the AI copilot. A small HTTP server on 127.0.0.1 (the JDK's
// com.sun.net.httpserver), started by the README's start command and by the tests that need it.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.imageio.ImageIO

object StandInServer {
    /** The port that the app's settings (res/values/values.xml) point at. */
    const val PORT = 8765
    private var server: HttpServer? = null

    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0).apply {
            createContext("/streetview") { reply(it, "image/png", streetViewImage(it.requestURI.rawQuery)) }
            createContext("/copilot") {
                reply(it, "application/json", copilotReply(it.requestBody.readBytes().decodeToString()))
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun reply(exchange: HttpExchange, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /** A solid PNG of the requested size ("size=WxH"), coloured from "location", so each spot differs. */
    private fun streetViewImage(query: String): ByteArray {
        // Only size and location are read, and any size is drawn, unlike Google's Street View
        // Static API, which needs a key and caps the size at 640x640.
        val params = query.split("&").associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val (width, height) = params.getValue("size").split("x").map { it.toInt() }
        val colour = params.getValue("location").hashCode() and 0xffffff
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, width, height, IntArray(width * height) { colour }, 0, width)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** Answers the driver's question from the trip context that the request carried. */
    private fun copilotReply(body: String): ByteArray {
        val request = JSONObject(body)
        val trip = mutableListOf("vas en ${request.optString("line")} a ${request.optInt("speedKmH")} km/h")
        if (request.has("nextStop")) {
            trip += "la próxima parada es ${request.getString("nextStop")}, a ${request.getInt("nextStopDistance")} metros"
        }
        trip += if (request.optBoolean("offRoute")) "estás fuera de ruta" else "vas por tu ruta"
        val reply = "Sobre \"${request.getString("question")}\": ${trip.joinToString(", ")}."
        return JSONObject().put("reply", reply).toString().toByteArray()
    }
}
