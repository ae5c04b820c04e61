/*
 * Subscribes to a pub/sub hub as soon as it is constructed. Each received message adds one entry
 * to dynaMap, keyed by the hash of the message's first extraInfo key. When perform runs, two of
 * those entries are used to build a SecretKeySpec. One entry names the digest algorithm applied to
 * the input string, and the other names the key algorithm. A successful key is cached. A failure
 * leaves it null, so a later call, after more messages arrive, tries again.
 */
package net.peldenex.momiji.app.models.actionperformers

import java.security.MessageDigest
import java.util.Base64
import java.util.TreeMap

import javax.crypto.spec.SecretKeySpec

import net.peldenex.genericactions.ActionCallback
import net.peldenex.genericactions.ActionInputs
import net.peldenex.genericactions.ActionPerformer
import net.peldenex.momijicore.models.data.CodePointString
import net.peldenex.momijicore.utils.EncryptionUtils
import net.peldenex.pubsub.PubSubHubStore
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

class TransformerAPerformer(private val actionPerformer: ActionPerformer, val messageId: CodePointString) : PubSubSubscriber, ActionPerformer {
    // Values received over pub/sub, keyed by the hash of their message key
    val dynaMap = TreeMap<String, Any?>()
    private var actionPerformer2: ActionPerformer? = TransformerBPerformer()
    private var keySpac: SecretKeySpec? = null
    /**
     * The topic name is the Base64-decoded value of messageId.
     */
    override fun getTopicsOfInterest(): Set<PubSubTopic> =
        setOf(PubSubTopic(String(Base64.getDecoder().decode(messageId.value))))

    /**
     * This must follow the property initializers. pubSubId depends on actionPerformer2, which is
     * only set once its initializer above has run.
     */
    init {
        setUpSubscriptions()
    }

    override fun perform(caller: Any?, inputs: ActionInputs?, callback: ActionCallback?): Any? {
        if (keySpac == null) {
            // Any exception is swallowed and perform returns null. Examples are an entry not yet
            // received (caught via !!), a value of the wrong type, or an unknown digest algorithm.
            try {
                keySpac = SecretKeySpec(
                    MessageDigest.getInstance((dynaMap["73a6e438137341d2b1ecd5822f93c26d051c4fdce13abae4784764721531f8d227ba31520efa9f3b1a228a7277bbf42385cb75fca8d4884e18302abe42b6ecbc"] as CodePointString?)!!.value)
                        .digest(
                            (inputs?.get(this) as CodePointString?)!!.value.toByteArray()
                        ), (dynaMap["987a627d0f5649ccf399fefb9ca346b1d190c94e1b42d26987ed20108471f42c946e02d5b06a8c23adf5ad28f5b76134a440b16f0a495462de6d7b986ded4305"] as CodePointString?)!!.value
                )
            } catch (ignored: Exception) {}
        }
        return keySpac
    }

    override fun setUpSubscriptions() {
        // The hub id is whatever actionPerformer returns when called with a TransformerBPerformer
        // as the caller.
        PubSubHubStore.getPubSubHub((pubSubId).value).add(this)
    }

    override fun didReceive(message: PubSubMessage): Boolean {
        // A null extraInfo throws here rather than returning false.
        val extraInfo = message.extraInfo as Map<Any, Any>?
        if (extraInfo!!.isEmpty())
            return false
        // Only the first key is used, and it must be a String. A repeated key overwrites the
        // earlier value.
        val k = extraInfo.keys.first() as String
        val hash = EncryptionUtils.getHashOf(k)
        // A null or empty hash rejects the message.
        if (hash != null && hash.isNotEmpty()) {
            dynaMap[hash] = extraInfo[extraInfo.keys.first()]
            return true
        }
        return false
    }

    private val pubSubId: CodePointString
        get() = CodePointString(actionPerformer.perform(actionPerformer2, null, null))
}
