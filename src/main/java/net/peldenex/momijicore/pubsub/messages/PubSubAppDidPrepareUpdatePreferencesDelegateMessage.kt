/*
 * Carries an UpdatePreferencesDelegate, exposed as delegate, in a message whose topic is fixed to
 * appDidPrepareUpdatePreferencesDelegate.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.contracts.UpdatePreferencesDelegate
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidPrepareUpdatePreferencesDelegateMessage(val delegate: UpdatePreferencesDelegate): PubSubBaseMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appDidPrepareUpdatePreferencesDelegate) {
}
