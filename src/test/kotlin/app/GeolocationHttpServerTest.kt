package app

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.services.GeolocationHttpServer
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyLocationLatitudeSettingMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyLocationLongitudeSettingMessage
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

class GeolocationHttpServerTest {
    /**
     * A concurrent list, so messages can be added from whichever thread delivers them while the
     * test thread reads the list.
     */
    private val received = CopyOnWriteArrayList<PubSubMessage>()
    private val listener = object : PubSubSubscriber {
        override fun setUpSubscriptions() = PubSubHub.add(this)
        override fun getTopicsOfInterest(): Set<PubSubTopic> = setOf(
            PubSubTopics.userDidModifyLocationLatitudeSetting,
            PubSubTopics.userDidModifyLocationLongitudeSetting
        )
        override fun didReceive(message: PubSubMessage): Boolean {
            received.add(message)
            return true
        }
    }
    private val server = GeolocationHttpServer()
    private var port = 0
    /**
     * JUnit makes a new instance for each test, so this holds the locale in force before that
     * test.
     */
    private val savedLocale = Locale.getDefault()
    private var savedLanguageCode = ""

    @BeforeEach
    fun start() {
        AppTestHome.home
        // The pages follow the stored language preference.
        Locale.setDefault(Locale.US)
        val props = AppProperties.lazyLoadProperties()
        // Saved so that stop can restore it after the test switches the language to "ja".
        savedLanguageCode = props.getPreferredLanguageCode()
        props.setPreferredLanguageCode("ja")
        // Subscribed before the server starts, so no message from a request can be missed.
        listener.setUpSubscriptions()
        port = server.start()
    }

    @AfterEach
    fun stop() {
        server.stop()
        PubSubHub.remove(listener)
        AppProperties.lazyLoadProperties().setPreferredLanguageCode(savedLanguageCode)
        Locale.setDefault(savedLocale)
    }

    private fun fetch(pathAndQuery: String): ByteArray {
        val connection = URL("http://127.0.0.1:$port$pathAndQuery").openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        try {
            // A status other than 200 fails here, before the body is read. The 5-second timeouts
            // keep a stalled server from hanging the run.
            assertEquals(200, connection.responseCode)
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The path is relative to the working directory, so these tests expect to run from the project
     * root.
     */
    private fun page(name: String) = File("src/main/resources/text/$name").readBytes()

    @Test
    fun `a request carrying lat and long sends both location messages clamped to the valid range`() {
        val body = fetch("/momiji.html?lat=95.5&long=-200.25")

        assertContentEquals(page("geolocation-retrieval-post-ja.html"), body)
        assertEquals(2, received.size)
        // 95.5 becomes 90.0 and -200.25 becomes -180.0: out-of-range values are clamped, not
        // wrapped, which would have given 159.75 for the longitude.
        assertEquals(90.0, (received[0] as PubSubUserDidModifyLocationLatitudeSettingMessage).value)
        assertEquals(-180.0, (received[1] as PubSubUserDidModifyLocationLongitudeSettingMessage).value)

        received.clear()
        // With the parameters swapped, the latitude message still arrives first.
        fetch("/momiji.html?long=139.7671248&lat=35.6812362")
        assertEquals(35.6812362, (received[0] as PubSubUserDidModifyLocationLatitudeSettingMessage).value)
        assertEquals(139.7671248, (received[1] as PubSubUserDidModifyLocationLongitudeSettingMessage).value)
    }

    @Test
    fun `a request without both lat and long is answered but sends no location`() {
        assertContentEquals(page("geolocation-retrieval-post-ja.html"), fetch("/momiji.html?lat=35.0"))
        // A lat with no value counts as missing, so this request also sends nothing.
        assertContentEquals(page("geolocation-retrieval-post-ja.html"), fetch("/momiji.html?lat&long=1.0"))
        // Without a query the page that asks the browser for the location is served.
        assertContentEquals(page("geolocation-retrieval-pre-ja.html"), fetch("/momiji.html"))
        assertTrue(received.isEmpty())
    }
}
