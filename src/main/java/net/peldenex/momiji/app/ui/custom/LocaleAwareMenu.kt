package net.peldenex.momiji.app.ui.custom

import javax.swing.JMenu

import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

/**
 * A locale-aware JMenu that listens for language changes using a PubSub system
 * and updates its text based on the preferred locale.
 * The menu starts out disabled.
 *
 * @property location The resource key for the menu's localized text.
 * @property fallBackText The default text to display if the localized text is not found.
 */
class LocaleAwareMenu(
    private val location: String,
    private val fallBackText: String = "(unspecified fallback text at $location)"
) : JMenu(), PubSubSubscriber {

    /**
     * Starts disabled, gets its localized text, then subscribes so later language changes retitle
     * it.
     */
    init {
        isEnabled = false
        setLocaleAwareText()
        setUpSubscriptions()
    }

    /**
     * Registers this subscriber with the [PubSubHub] to receive messages.
     */
    override fun setUpSubscriptions() {
        // The shared hub keeps a reference to this menu once it has been added.
        PubSubHub.add(this)
    }

    /**
     * Returns the set of PubSub topics this subscriber listens to.
     */
    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return topicsOfInterest
    }

    /**
     * Handles incoming PubSub messages.
     *
     * When the user changes the preferred language, the menu's text
     * is updated to match the current locale.
     *
     * @param message The received message.
     * @return `true` if the message was handled, `false` otherwise.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        when (message.topic) {
            // The message payload goes unused; the new locale is read back from LocaleManager.
            PubSubTopics.userDidModifyPreferredLanguageSetting -> {
                handleUserDidModifyPreferredLanguageSetting(message)
                return true
            }
            else -> return false
        }
    }

    /**
     * Updates the menu text when the user changes their preferred language.
     */
    private fun handleUserDidModifyPreferredLanguageSetting(message: PubSubMessage) {
        setLocaleAwareText()
    }

    /**
     * Updates the menu's text to match the current locale.
     *
     * It retrieves the localized text using preferred locale,
     * falling back to [fallBackText] if no translation is found.
     */
    private fun setLocaleAwareText() {
        val preferredLocale: String = LocaleManager.getPreferredLocale()
        // When no translation exists for location, fallBackText is shown; by default it holds the
        // key so a missing entry is visible.
        val localizedText: String = UIResourceUtil.getLocalizedText(location, preferredLocale, fallBackText)
        text = localizedText
    }

    companion object {
        /**
         * Specifies the PubSub topic this subscriber is interested in.
         */
        val topicsOfInterest: Set<PubSubTopic> = setOf(
            PubSubTopics.userDidModifyPreferredLanguageSetting
        )
    }
}
