/*
 * Keeps the user's latitude and longitude in memory and persists them as text under two fixed keys
 * in the storage returned by StorageFactory. Getters return the cached value first and otherwise
 * parse the stored string, setters update both cache and storage, and deletes clear both. The
 * singleton subscribes to the hub while it is being constructed and wipes both coordinates when a
 * message reports that the use-my-location setting was turned off.
 */
package net.peldenex.momiji.app.properties

import net.peldenex.momiji.app.contracts.Storage
import net.peldenex.momiji.app.processing.storage.StorageFactory
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyUseMyLocationSettingMessage
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

class GeolocationProperties : PubSubSubscriber {

    companion object {

        // Declared before the instance so that it is set when the instance subscribes
        private val topicsOfInterest = setOf<PubSubTopic>(
            PubSubTopics.userDidModifyUseMyLocationSetting
        )
        /**
         * Created eagerly when the companion initializes, so the subscription in init runs as part
         * of class loading.
         */
        private val instance = GeolocationProperties()

        fun getSingleton(): GeolocationProperties {
            return instance
        }
    }

    private var storage: Storage? = null
    private var latitude: Double? = null
    private var longitude: Double? = null

    init {
        setUpSubscriptions()
    }

    @Synchronized
    private fun lazyInitStorage(): Storage {
        if (storage == null) {
            storage = StorageFactory.getStorage()
        }
        return storage!!
    }

    fun getLatitude(): Double? {
        if (latitude != null) {
            return latitude
        }
        val tokenKey = "location-latitude"
        // A missing key returns null. A stored string that does not parse as a double also returns
        // null and leaves the cache empty, so the next call reads storage again.
        val value = lazyInitStorage().get(tokenKey) ?: run {
            latitude = null
            return null
        }
        try {
            latitude = value.toDouble()
            return this.latitude
        } catch (ex: Exception) {
            return null
        }
    }

    fun setLatitude(value: Double) {
        this.latitude = value
        val tokenKey = "location-latitude"
        // The cache keeps the exact double while storage holds the formatted text, which is parsed
        // back only after the cache has been cleared.
        val innerValue = AppProperties.format(value, 7)
        lazyInitStorage().set(tokenKey, innerValue)
    }

    fun getLongitude(): Double? {
        if (longitude != null) {
            return longitude
        }
        val tokenKey = "location-longitude"
        val value = lazyInitStorage().get(tokenKey) ?: return null
        try {
            longitude = value.toDouble()
            return longitude
        } catch (ex: Exception) {
            return null
        }
    }

    fun setLongitude(value: Double) {
        this.longitude = value
        val tokenKey = "location-longitude"
        val innerValue = AppProperties.format(value, 7)
        lazyInitStorage().set(tokenKey, innerValue)
    }

    fun deleteLatitude() {
        this.latitude = null
        val tokenKey = "location-latitude"
        lazyInitStorage().delete(tokenKey)
    }

    fun deleteLongitude() {
        this.longitude = null
        val tokenKey = "location-longitude"
        lazyInitStorage().delete(tokenKey)
    }

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return topicsOfInterest
    }

    override fun didReceive(message: PubSubMessage): Boolean {
        val topic = message.topic
        // Returns true only for the one topic it handles, so every other topic is reported as
        // unhandled.
        if (topic == PubSubTopics.userDidModifyUseMyLocationSetting) {
            handleUserDidModifyUseMyLocationSetting((message))
            return true
        }
        return false
    }

    private fun handleUserDidModifyUseMyLocationSetting(message: PubSubMessage) {
        val msg = message as PubSubUserDidModifyUseMyLocationSettingMessage
        // Only false clears the coordinates; any other value leaves them in place.
        if (msg.value == false) {
            deleteLatitude()
            deleteLongitude()
        }
    }
}
