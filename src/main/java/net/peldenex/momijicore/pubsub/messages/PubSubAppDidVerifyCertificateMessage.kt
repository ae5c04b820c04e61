/*
 * Carries a java.security.cert.Certificate under the verify-certificate topic, with no
 * onBehalfOfId argument.
 */
package net.peldenex.momijicore.pubsub.messages

import java.security.cert.Certificate

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidVerifyCertificateMessage(val certificate: Certificate) :
    PubSubBaseMessage(PubSubTopics.appDidVerifyCertificate)
