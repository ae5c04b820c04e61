/*
 * Runs a small embedded HTTP server that lets a browser on another device send its coordinates to
 * the application. start binds an OS-chosen port and routes two paths to one handler, and stop
 * shuts the server down and clears the port. A request without a query gets a localized page. A
 * request with lat and long parameters publishes both values as hub messages and gets a second
 * localized page. /icon.png returns the app icon.
 */
package net.peldenex.momiji.app.services

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.util.TreeMap
import kotlin.math.max
import kotlin.math.min

import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyLocationLatitudeSettingMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyLocationLongitudeSettingMessage
import net.peldenex.momijicore.utils.EnvironmentUtils

class GeolocationHttpServer {

    /**
     * Shared by both contexts, so it tells requests apart by query string first and looks at the
     * path only when the query is absent.
     */
    private class RetrievalHandler : HttpHandler {

        override fun handle(exchange: HttpExchange?) {
            try {
                exchange ?: return
                val query = exchange.getRequestURI().getQuery()
                // Any non-empty query takes this branch whatever the path, so /icon.png with a
                // query also gets the post page.
                if (query.isNullOrEmpty() == false) {
                    val params = query.split("&")
                    val map = TreeMap<String, String>()
                    for (param in params) {
                        // Only parts that split into exactly two pieces are kept, so "a=b=c" or a
                        // bare "flag" is dropped, and a repeated key keeps its last value.
                        val pair = param.split("=")
                        if (pair.size == 2) {
                            map.put(pair.first(), pair.last())
                        }
                    }
                    // Both keys must be present for anything to be published; otherwise the post
                    // page is still sent.
                    if (map.containsKey("lat") && map.containsKey("long")) {
                        val latString = map.getOrDefault("lat", "0.0")
                        var latitude = latString.toDouble()
                        latitude = min(max(latitude, -90.0), 90.0)
                        val longString = map.getOrDefault("long", "0.0")
                        var longitude = longString.toDouble()
                        longitude = min(max(longitude, -180.0), 180.0)

                        PubSubUserDidModifyLocationLatitudeSettingMessage(latitude).sendViaMainHub()
                        PubSubUserDidModifyLocationLongitudeSettingMessage(longitude).sendViaMainHub()
                    }

                    val locale = LocaleManager.getPreferredLocale()
                    val languageCode = EnvironmentUtils.getClosestSupportedLanguage(locale)
                    val filename = "geolocation-retrieval-post-$languageCode.html"
                    val response = UIResourceUtil.getTextResource(filename)
                    // The declared length is the byte count of the page, and the headers must be
                    // sent before the body is written.
                    exchange.sendResponseHeaders(200, response.size.toLong())
                    val os = exchange.getResponseBody()
                    os.write(response)
                    os.close()
                }
                else {
                    val request = exchange.getRequestURI()
                    val requestPath = request.path
                    if (requestPath == "/momiji.html") {
                        val locale = LocaleManager.getPreferredLocale()
                        val languageCode = EnvironmentUtils.getClosestSupportedLanguage(locale)
                        val filename = "geolocation-retrieval-pre-$languageCode.html"
                        val response = UIResourceUtil.getTextResource(filename)
                        exchange.sendResponseHeaders(200, response.size.toLong())
                        val os = exchange.getResponseBody()
                        os.write(response)
                        os.close()
                    }
                    else if (requestPath == "/icon.png") {
                        val response = UIResourceUtil.getIconResource("app-icon.png")
                        // A null icon is declared with length 0.
                        exchange.sendResponseHeaders(200, response?.size?.toLong() ?: 0)
                        val os = exchange.getResponseBody()
                        os.write(response)
                        os.close()
                    }
                }
            }
            catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    private var server: HttpServer? = null
    var port: Int? = null
        private set

    fun start(): Int {

        // Bound to every interface, so a phone on the same network reaches it at this machine's
        // host name, where the QR code points. Port 0 lets the OS choose a free port, which is
        // read back after start.
        val address = InetSocketAddress(0)
        // A backlog of 0 leaves the connection queue size to the system default.
        val server = HttpServer.create(address, 0)
        val handler = RetrievalHandler()
        server.createContext("/momiji.html", handler)
        server.createContext("/icon.png", handler)
        server.executor =  null // creates a default executor
        server.start();

        this.server = server
        this.port = server.address.port

        return this.port!!
    }

    fun stop() {
        // A delay of 0 stops without waiting for exchanges in progress, and calling stop before
        // start does nothing.
        this.server?.stop(0)
        this.server= null
        this.port = null
    }
}
