/*
 * Holds the app-wide UI mode and active theme in one lazily created instance that listens on
 * PubSubHub. The instance is created on the first init or getTheme call. Creating it loads the
 * theme from the preferred theme code in AppProperties and subscribes to two topics. After that,
 * appDidDetectUIMode messages overwrite the stored mode. userDidModifyPreferredThemeSetting
 * messages replace the theme with a Theme or AutumnTheme chosen by the message's code.
 */
package net.peldenex.momiji.app.ui.common

import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.ui.UIMode
import net.peldenex.momiji.app.ui.themes.Theme
import net.peldenex.momiji.app.ui.themes.ThemeFactory
import net.peldenex.momiji.app.ui.themes.bundled.AutumnTheme
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubAppDidDetectUIModeMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyPreferredThemeSettingMessage
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

class UIModeManager private constructor() : PubSubSubscriber {
    /**
     * Stays Light until an appDidDetectUIMode message arrives.
     */
    private var uiMode: UIMode = UIMode.Light
    private var theme: Theme? = null

    init {
        // The theme is loaded before subscribing, so the first theme comes from saved properties
        // and later messages replace it.
        lazyInitTheme()
        setUpSubscriptions()
    }

    /**
     * Reads properties only while theme is null. Once construction or a message has set it, later
     * calls return the held theme. ThemeFactory.OS maps to a base Theme and ThemeFactory.autumn to
     * AutumnTheme.
     */
    private fun lazyInitTheme(): Theme {
        if (this.theme == null) {
            val themeCode = AppProperties.lazyLoadProperties().getPreferredThemeCode()

            if (themeCode == ThemeFactory.OS) {
                this.theme = Theme()
            } else if (themeCode == ThemeFactory.autumn) {
                this.theme = AutumnTheme()
            }
        }

        return this.theme!!
    }

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return UIModeManager.topicsOfInterest
    }

    override fun didReceive(message: PubSubMessage): Boolean {
        return when (message.topic) {
            PubSubTopics.appDidDetectUIMode -> {
                handleAppDidDetectUIMode(message)
                true
            }
            PubSubTopics.userDidModifyPreferredThemeSetting -> {
                handleUserDidModifyPreferredThemeSetting(message)
                true
            }
            else -> false
        }
    }

    private fun handleAppDidDetectUIMode(message: PubSubMessage) {
        // Assumes messages on this topic are PubSubAppDidDetectUIModeMessage; any other type
        // throws ClassCastException.
        val msg = message as PubSubAppDidDetectUIModeMessage
        this.uiMode = msg.uiMode
    }

    private fun handleUserDidModifyPreferredThemeSetting(message: PubSubMessage) {
        val msg = message as PubSubUserDidModifyPreferredThemeSettingMessage
        val themeCode = msg.themeCode

        // A code matching neither constant leaves the current theme in place.
        if (themeCode == ThemeFactory.OS) {
            this.theme = Theme()
        } else if (themeCode == ThemeFactory.autumn){
            this.theme = AutumnTheme()
        }
    }

    companion object {
        /**
         * Null until init or getTheme first runs; after that, every companion call shares this
         * instance.
         */
        private var singleton: UIModeManager? = null
        private val topicsOfInterest: Set<PubSubTopic> = setOf(
            PubSubTopics.appDidDetectUIMode,
            PubSubTopics.userDidModifyPreferredThemeSetting
        )

        fun init() {
            lazyInitSingleton()
        }

        private fun lazyInitSingleton(): UIModeManager {
            if (singleton == null) {
                singleton = UIModeManager()
            }

            return singleton!!;
        }

        public fun getUIMode(): UIMode {
            // Reads the instance without creating it, so calls made before init return Light.
            return singleton?.uiMode ?: UIMode.Light
        }

        public fun getTheme(): Theme {
            // A first call here creates the instance, which also subscribes it to the hub.
            return lazyInitSingleton().lazyInitTheme()
        }

        // The windows read these as properties.
        val uiMode: UIMode get() = getUIMode()
        /**
         * Its default JVM getter would be getUIMode, the same signature as the function above, so
         * JvmName renames it. uiMode needs no rename because its getter is getUiMode.
         */
        val uIMode: UIMode @JvmName("uIModeProperty") get() = getUIMode()
        /**
         * Renamed for the same reason: the default getter getTheme would clash with the getTheme
         * function.
         */
        val theme: Theme @JvmName("themeProperty") get() = getTheme()
    }
}
