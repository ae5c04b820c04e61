package app

import java.io.File
import java.util.Properties

import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

import net.peldenex.genericactions.ActionInputs
import net.peldenex.momiji.app.processing.storage.MomijiStorage
import net.peldenex.momiji.app.processing.storage.StorageFactory
import net.peldenex.momiji.app.properties.GeolocationProperties
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyUseMyLocationSettingMessage
import net.peldenex.momiji.pubsub.setup.PubSubSetUpPerformer

/**
 * On Linux the program keeps its secrets in a properties file in the per-user data folder rather
 * than in a desktop keyring, so the storage is exercised directly on the file.
 */
class MomijiStorageTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun useTemporaryHome() {
            AppTestHome.home
        }
    }

    /**
     * Reads the file directly, bypassing any storage instance, so the assertions see exactly what
     * was written to disk.
     */
    private fun storedProperties(): Properties =
        Properties().also { props -> File(AppTestHome.dataFolder, ".secure.properties").inputStream().use { props.load(it) } }

    @Test
    fun `on Linux the factory hands out one file-backed storage whose values outlive the instance`() {
        val storage = StorageFactory.getStorage()
        assertTrue(storage is MomijiStorage)
        // The factory returns the same instance on every call.
        assertSame(storage, StorageFactory.getStorage())

        storage.set("location-test", "35.6812362")
        assertEquals("35.6812362", storedProperties().getProperty("location-test"))
        // A new instance has nothing in memory, so this value can only come from the file.
        assertEquals("35.6812362", MomijiStorage().get("location-test"))

        // An empty or missing value cannot be told from an absent key.
        storage.set("location-test", null)
        assertNull(MomijiStorage().get("location-test"))
        // Deleting removes the key from the file itself, not just from memory.
        storage.delete("location-test")
        assertNull(storedProperties().getProperty("location-test"))
    }

    @Test
    fun `with the set-up performer's transformers values are stored encrypted and read back in plain`() {
        val storage = MomijiStorage()
        // The program hands the storage over as the inputs of the set-up performer.
        PubSubSetUpPerformer().perform(null, object : ActionInputs {
            override fun get(caller: Any?): Any? = storage
        }, null)

        storage.set("token-test", "1")
        val stored = storedProperties().getProperty("token-test")
        // The file must not hold the plain value, or the transformers did nothing on the way in.
        assertNotEquals("1", stored)
        assertEquals("1", storage.get("token-test"))
        // Storage without the transformers sees only the stored form.
        assertEquals(stored, MomijiStorage().get("token-test"))
    }

    @Test
    fun `stored coordinates are dropped when the user turns off use of their location`() {
        val geolocation = GeolocationProperties.getSingleton()
        // The setters on the singleton write through to the storage, which is what lets new
        // instances below read the values.
        geolocation.setLatitude(35.6812362)
        geolocation.setLongitude(139.7671248)
        // A new instance has no cache and reads the storage.
        assertEquals(139.7671248, GeolocationProperties().getLongitude())

        // Turning the setting on must keep the stored coordinates.
        PubSubUserDidModifyUseMyLocationSettingMessage(true).sendViaMainHub()
        assertEquals(35.6812362, GeolocationProperties().getLatitude())

        PubSubUserDidModifyUseMyLocationSettingMessage(false).sendViaMainHub()
        // Turning it off clears the singleton's cached value as well as the stored one.
        assertNull(geolocation.getLatitude())
        assertNull(GeolocationProperties().getLatitude())
        assertNull(GeolocationProperties().getLongitude())
    }
}
