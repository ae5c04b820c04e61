/*
 * Handles the welcome dialog's published events: it subscribes itself to the hub on construction,
 * and didReceive routes each of its three topics to a handler. Closing clears the stored agreement
 * timestamp and agreeing records the current time, both through the lazily loaded AppProperties.
 * Either one then hides the dialog, which ends its modal wait. Link messages open their URL in a
 * browser.
 */
package net.peldenex.momiji.app.ui.welcome

import java.net.URI

import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubUserDidSelectWelcomeDialogLinkMessage
import net.peldenex.momiji.utils.BrowserUtils
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

class WelcomeDialogController(private val welcomeDialog: WelcomeDialog) : PubSubSubscriber {

    companion object {
        /**
         * Returned by getTopicsOfInterest; didReceive has one branch for each of these three
         * topics.
         */
        val topicsOfInterest = setOf<PubSubTopic>(
            PubSubTopics.userDidElectToCloseMomijiFromWelcomeDialog,
            PubSubTopics.userDidAgreeToUserLicenseFromWelcomeDialog,
            PubSubTopics.userDidSelectWelcomeDialogLink
        )
    }

    init {
        setUpSubscriptions()
    }

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return WelcomeDialogController.topicsOfInterest
    }

    /**
     * Returns true when the topic is one of the three handled here and false for any other topic.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        val topic = message.topic
        when (topic) {
            PubSubTopics.userDidElectToCloseMomijiFromWelcomeDialog -> {
                handleUserDidElectToCloseMomijiFromWelcomeDialog(message)
                return true
            }

            PubSubTopics.userDidAgreeToUserLicenseFromWelcomeDialog -> {
                handleUserDidAgreeToUserLicenseFromWelcomeDialog(message)
                return true
            }

            PubSubTopics.userDidSelectWelcomeDialogLink -> {
                handleUserDidSelectWelcomeDialogLink(message)
                return true
            }

            else -> {
                return false
            }
        }
    }

    private fun handleUserDidElectToCloseMomijiFromWelcomeDialog(message: PubSubMessage) {
        val appProperties = AppProperties.lazyLoadProperties()
        // Null means that no agreement is on record.
        appProperties.userDidAttestToBeingOfMajorityAgeAndDidAgreeToLicenseTimestamp = null
        welcomeDialog.isVisible = false
    }

    private fun handleUserDidAgreeToUserLicenseFromWelcomeDialog(message: PubSubMessage) {
        val appProperties = AppProperties.lazyLoadProperties()
        // Seconds since the epoch with the fraction kept, e.g. 1500 ms becomes 1.5.
        val now = System.currentTimeMillis().toDouble() / 1000.0
        appProperties.userDidAttestToBeingOfMajorityAgeAndDidAgreeToLicenseTimestamp = now
        welcomeDialog.isVisible = false
    }

    private fun handleUserDidSelectWelcomeDialogLink(message: PubSubMessage) {
        // Expects every message on this topic to be the link message type; any other type throws
        // ClassCastException, and a malformed URL string makes URI throw.
        val msg = message as PubSubUserDidSelectWelcomeDialogLinkMessage
        val uri = URI(msg.url)
        BrowserUtils.openInBackground(uri)
    }
}
