/*
 * Sets up storage encryption for the integrity-check action. With null inputs it reports a map
 * from the will-check topic id to the did-check topic id through the callback and returns the
 * momijicore app-started topic id. With inputs it takes the Storage stored under the will-check
 * topic id and installs a matching pair of encrypting and decrypting string transformers. Both
 * transformers share one key built from a resource checksum.
 */
package net.peldenex.momiji.pubsub.setup

import java.util.Base64

import kotlin.text.Charsets

import net.peldenex.genericactions.ActionCallback
import net.peldenex.genericactions.ActionInputs
import net.peldenex.genericactions.ActionPerformer
import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.contracts.Storage
import net.peldenex.momiji.app.models.actioninputs.MomijiActionOutputs
import net.peldenex.momiji.app.processing.data.DecryptionStringTransformer
import net.peldenex.momiji.app.processing.data.EncryptionStringTransformer
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momijicore.models.data.CodePointString
import net.peldenex.momijicore.utils.EncryptionUtils

class PubSubSetUpPerformer: ActionPerformer {
    override fun perform(caller: Any?, inputs: ActionInputs?, callback: ActionCallback?): Any? {
        // A null inputs object takes the reporting branch and returns early, so nothing below runs
        // and no storage transformers are installed on that call.
        inputs ?: kotlin.run {
            // no inputs given? ok, just say start action is done.
            val monitor = mapOf(
                    PubSubTopics.appWillPerformIntegrityCheck.id to
                            CodePointString(PubSubTopics.appDidPerformIntegrityCheck.id))
            callback?.didPerform(
                    this,
                    MomijiActionOutputs(monitor))
            return CodePointString(net.peldenex.momijicore.pubsub.PubSubTopics.appDidStart.id)
        }
        // the key that encrypts the stored history is derived
        // from the checksum of a bundled resource file.
        val storage = inputs.get(PubSubTopics.appWillPerformIntegrityCheck.id) as Storage

        // The resource path is kept Base64-encoded and decoded as UTF-8 text before the checksum
        // lookup.
        val resource = String(Base64.getDecoder().decode("aWNvbnMvcGF0aDEwLWljb24uc3Zn"), Charsets.UTF_8)

        // A null checksum result becomes an empty string here, so this line does not throw.
        val key = EncryptionUtils.getHashedChecksumOfResource(resource).orEmpty()

        // The setter and getter use the same key and Constants.koshou, so stored strings can only
        // be read back while both transformers stay paired.
        storage.setSetStringTransformer(EncryptionStringTransformer(key, Constants.koshou))
        storage.setGetStringTransformer(DecryptionStringTransformer(key, Constants.koshou))

        // This branch returns null, while the no-input branch returns a topic id.
        return null
    }
}
