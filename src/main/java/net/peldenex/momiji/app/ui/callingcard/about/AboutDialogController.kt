/*
 * Routes pub-sub events about the calling-card about dialog into calls on a single AboutDialog.
 * Constructing the controller registers it with PubSubHub. didReceive maps each of its three
 * topics to one dialog action: show the tiers panel, show the basics panel, or dispose the dialog.
 * It returns true for those topics and false for any other.
 */
package net.peldenex.momiji.app.ui.callingcard.about

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momijicore.pubsub.PubSubTopics as PubSubMomijiCoreTopics
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

class AboutDialogController(private val aboutDialog: AboutDialog): PubSubSubscriber {
    init {
        // Registration runs in init, so every constructed controller is subscribed without a
        // separate call.
        setUpSubscriptions()
    }

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return AboutDialogController.topicsOfInterest
    }

    override fun didReceive(message: PubSubMessage): Boolean {
        return when (message.topic) {
            PubSubTopics.userDidElectToSeeCallingCardTiers -> {
                handleUserDidElectToSeeCallingCardTiers(message)
                true
            }
            PubSubTopics.userDidElectToSeeCallingCardBasics -> {
                handleUserDidElectToSeeCallingCardBasics(message)
                true
            }
            // This topic comes from the core topic set rather than the app set, and it closes the
            // dialog instead of switching panels.
            PubSubMomijiCoreTopics.userDidElectToViewPath10CallingCard -> {
                handleUserDidElectToViewPath10CallingCard()
                true
            }
            else -> false
        }
    }

    private fun handleUserDidElectToViewPath10CallingCard() {
        aboutDialog.dispose()
    }

    private fun handleUserDidElectToSeeCallingCardTiers(message: PubSubMessage) {
        aboutDialog.showTiersPanel()
    }

    private fun handleUserDidElectToSeeCallingCardBasics(message: PubSubMessage) {
        aboutDialog.showBasicsPanel()
    }

    companion object {
        /**
         * These must match the branches in didReceive. A topic listed here without a branch there
         * makes didReceive return false for it.
         */
        private val topicsOfInterest: Set<PubSubTopic> = setOf(
            PubSubTopics.userDidElectToSeeCallingCardTiers,
            PubSubTopics.userDidElectToSeeCallingCardBasics,
            PubSubMomijiCoreTopics.userDidElectToViewPath10CallingCard,
        )
    }
}
