/*
 * Announces that a Swing JPanel's dimensions were updated, carrying the panel itself as the
 * payload.
 */
package net.peldenex.momiji.pubsub.messages

import javax.swing.JPanel

import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidUpdatePanelDimensionsMessage(val panel: JPanel) :
    PubSubBaseMessage(PubSubTopics.appDidUpdatePanelDimensions)
