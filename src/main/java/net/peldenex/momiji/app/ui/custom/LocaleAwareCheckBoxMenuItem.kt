package net.peldenex.momiji.app.ui.custom

import javax.swing.JCheckBoxMenuItem

import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

/**
 * A custom JCheckBoxMenuItem that automatically updates its text based on the user's
 * preferred locale and listens for language change notifications via a publish-subscribe mechanism.
 * The item starts out disabled.
 *
 * @property location A key used to look up the localized text for this menu item.
 * @property fallBackText A default text to display if the localized text for the given [location] is not found.
 *                        Defaults to "(unspecified fallback text at $location)".
 */
class LocaleAwareCheckBoxMenuItem(
    private val location: String,
    private val fallBackText: String = "(unspecified fallback text at $location)"
) : JCheckBoxMenuItem(), PubSubSubscriber {
    /**
     * Text is set before subscribing, so it reflects the locale at creation and is refreshed by
     * each later language change.
     */
    init {
        // Starts disabled; whoever owns the item has to enable it.
        isEnabled = false
        setLocaleAwareText()
        setUpSubscriptions()
    }

    override fun setUpSubscriptions() {
        // Registers with the shared hub, which from here on holds a reference to this item.
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return topicsOfInterest
    }

    /**
     * Called when a message is received that matches one of the topics of interest.
     *
     * Specifically, this method handles messages with topic:
     *  [PubSubTopics.userDidModifyPreferredLanguageSetting]
     *
     * When such a message is received, it invokes [handleUserDidModifyPreferredLanguageSetting]
     * to update the text of this component.
     *
     * @param message The PubSubMessage that was received.
     * @return true if the message was handled, false otherwise.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        // Check if the message topic matches what we are interested in.
        when (message.topic) {
            // Any message on this topic triggers a refresh; the message contents are not read.
            PubSubTopics.userDidModifyPreferredLanguageSetting -> {
                // The user has changed their preferred language, so update the text.
                handleUserDidModifyPreferredLanguageSetting(message)
                // True tells the hub this subscriber handled the message; every other topic gives
                // false.
                return true
            }
            else -> {
                // Not a topic we handle, so ignore.
                return false
            }
        }
    }

    /**
     * Handles the user modifying their preferred language setting.
     * Updates the menu item's text according to the new locale.
     *
     * @param message The message containing details about the language change.
     */
    private fun handleUserDidModifyPreferredLanguageSetting(message: PubSubMessage) {
        setLocaleAwareText()
    }

    /**
     * Updates the menu item's text to match the localized text for the current locale.
     * If no localized text is found, it uses [fallBackText].
     */
    private fun setLocaleAwareText() {
        val preferredLocale : String = LocaleManager.getPreferredLocale()
        // Looked up afresh on every call, so the latest preferred locale is used; fallBackText
        // applies when the key has no translation.
        val localizedText : String = UIResourceUtil.getLocalizedText(location, preferredLocale, fallBackText)
        text = localizedText
    }

    companion object {
        /**
         * The set of PubSub topics this subscriber is interested in.
         * Here it only handles:
         *  [PubSubTopics.userDidModifyPreferredLanguageSetting]
         */
        val topicsOfInterest: Set<PubSubTopic> = setOf(
            PubSubTopics.userDidModifyPreferredLanguageSetting
        )
    }
}
