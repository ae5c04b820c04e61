package net.peldenex.momiji.app.ui.custom

import javax.swing.JMenuItem

import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

/**
 * A custom JMenuItem that automatically updates its text based on the user's
 * preferred locale and listens for language change notifications via a publish-subscribe mechanism.
 * The menu item starts out disabled.
 *
 * @property location A key used to look up the localized text for this menu item.
 * @property fallBackText A default text to display if the localized text for the given [location] is not found.
 *                        Defaults to "(unspecified fallback text at $location)".
 */
class LocaleAwareMenuItem(
    private val location: String,
    private val fallBackText: String = "(unspecified fallback text at $location)"
) : JMenuItem(), PubSubSubscriber {

    /**
     * Shared by every instance, since the topics do not depend on location.
     */
    companion object {
        // Define which topics this subscriber is interested in.
        // We only care about the "userDidModifyPreferredLanguageSetting" topic.
        val topicsOfInterest: Set<PubSubTopic> = setOf(
            PubSubTopics.userDidModifyPreferredLanguageSetting
        )
    }

    init {
        // Initially, set the text from the localized resource, if available.
        // If no localized text is found, use the fallback text.
        isEnabled = false
        setLocaleAwareText()
        // Subscribing last means the first language-change message arrives after the initial text
        // is already set.
        setUpSubscriptions() // Subscribe to relevant PubSub topics to be notified of language changes.
    }

    /**
     * Registers this subscriber to the PubSubHub.
     */
    override fun setUpSubscriptions() {
        // Adds this item to the shared hub, which keeps a reference to it.
        PubSubHub.add(this)
    }

    /**
     * Returns the set of PubSub topics this subscriber cares about.
     */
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
            // Any message on this topic refreshes the text, and its payload is never read.
            PubSubTopics.userDidModifyPreferredLanguageSetting -> {
                // The user has changed their preferred language, so update the text.
                handleUserDidModifyPreferredLanguageSetting(message)
                // Returning true marks the message as handled; other topics return false.
                return true
            }
            else -> {
                // Not a topic we handle, so ignore.
                return false
            }
        }
    }

    /**
     * Handles the scenario where the user modifies their preferred language setting.
     *
     * This method simply calls [setLocaleAwareText] to refresh the text of the menu item
     * according to the newly selected locale.
     *
     * @param message The PubSubMessage that triggered this handler.
     */
    private fun handleUserDidModifyPreferredLanguageSetting(message: PubSubMessage) {
        setLocaleAwareText()
    }

    /**
     * Updates the menu item's text according to the current locale.
     *
     * It retrieves the user's preferred locale from [LocaleManager] and then attempts to
     * find the localized text for [location]. If not found, it uses [fallBackText].
     */
    private fun setLocaleAwareText() {
        // The locale is read at call time, not cached, so each refresh picks up the current
        // preference.
        val preferredLocale : String = LocaleManager.getPreferredLocale()
        // Get the localized text for this component, using the fallback if needed.
        val localizedText : String = UIResourceUtil.getLocalizedText(location, preferredLocale, fallBackText)
        // Menu text is always set, since getLocalizedText falls back to fallBackText when no
        // translation exists.
        text = localizedText
    }
}
