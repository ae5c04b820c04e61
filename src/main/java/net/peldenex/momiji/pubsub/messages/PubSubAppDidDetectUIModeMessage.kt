/*
 * Wraps a detected UIMode for publishing under the appDidDetectUIMode topic, and passes no
 * onBehalfOfId.
 */
package net.peldenex.momiji.pubsub.messages

import net.peldenex.momiji.app.ui.UIMode
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidDetectUIModeMessage(val uiMode: UIMode) :
    PubSubBaseMessage(PubSubTopics.appDidDetectUIMode)
