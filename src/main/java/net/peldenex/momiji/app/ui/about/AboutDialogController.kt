/*
 * Subscribes itself to the pub-sub hub as soon as it is built and turns two about-dialog topics
 * into browser launches. One topic opens a fixed essay address, and the other opens whatever URL
 * its selection message carries. The topic set in the companion lists exactly these two topics.
 */
package net.peldenex.momiji.app.ui.about

import java.net.URI

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubUserDidSelectAboutDialogLinkMessage
import net.peldenex.momiji.utils.BrowserUtils
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

/**
 * Handles events related to the about dialog.
 */
class AboutDialogController(aboutDialog: AboutDialog) : PubSubSubscriber {
    init {
        setUpSubscriptions()
    }

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return topicsOfInterest
    }

    /**
     * Returns true only after one of the two handlers has run; any other topic gets false and
     * nothing happens.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        return when (message.topic) {
            PubSubTopics.userDidRequestToOpenAboutDialogLocalFirstLink -> {
                handleUserDidRequestToOpenAboutDialogLocalFirstLink(message)
                true
            }
            PubSubTopics.userDidSelectAboutDialogLink -> {
                handleUserDidSelectAboutDialogLink(message)
                true
            }
            else -> false
        }
    }

    private fun handleUserDidRequestToOpenAboutDialogLocalFirstLink(message: PubSubMessage?) {
        val uri = URI("https://www.inkandswitch.com/essay/local-first/")
        BrowserUtils.openInBackground(uri)
    }

    private fun handleUserDidSelectAboutDialogLink(message: PubSubMessage?) {
        // The cast throws ClassCastException if a message on this topic is not the link-selection
        // type, and URI throws URISyntaxException on a malformed url before the browser is asked
        // to open it.
        val msg: PubSubUserDidSelectAboutDialogLinkMessage = message as PubSubUserDidSelectAboutDialogLinkMessage
        val uri = URI(msg.url)
        BrowserUtils.openInBackground(uri)
    }

    companion object {
        private val topicsOfInterest: Set<PubSubTopic> = setOf(
            PubSubTopics.userDidRequestToOpenAboutDialogLocalFirstLink,
            PubSubTopics.userDidSelectAboutDialogLink
        )
    }
}
