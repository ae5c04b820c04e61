/*
 * Message pairing an update file's name with a FailToVerifyUpdateInformationError that gives the
 * reason the verification failed.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.models.update.FailToVerifyUpdateInformationError
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidFailToVerifyUpdateInformationMessage(val fileName: String, val error: FailToVerifyUpdateInformationError) : PubSubBaseMessage(PubSubTopics.appDidFailToVerifyUpdateInformation)
