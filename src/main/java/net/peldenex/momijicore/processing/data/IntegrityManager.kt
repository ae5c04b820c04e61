/*
 * Hands out a stored codec key only after checksum checks pass and a back-channel hub is found.
 * Construction compares stored hashes of the EncryptionUtils and MomijiCore class files with fresh
 * ones. It then calls the ActionPerformer with this object as callback, and didPerform holds the
 * outputs just long enough to look up a PubSubHub from them. setUpSubscriptions registers on that
 * hub for the codec-key topic, whose messages replace curatedResultsCodecKey, and getKeyBy returns
 * that key only for a name whose hash matches a constant. Any checksum mismatch publishes
 * appDidSuspectTampering and throws TamperingException.
 */
package net.peldenex.momijicore.processing.data

import net.peldenex.genericactions.ActionCallback
import net.peldenex.genericactions.ActionOutputs
import net.peldenex.genericactions.ActionPerformer
import net.peldenex.momijicore.contracts.KeyDataSource
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.data.CodePointString
import net.peldenex.momijicore.models.exceptions.TamperingException
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.utils.EncryptionUtils
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubHubStore
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class IntegrityManager(actionPerformer: ActionPerformer) : PubSubSubscriber, ActionCallback, KeyDataSource {
    init {
        // Point logback at its configuration file before the logger is created.
        System.setProperty("logback.configurationFile", "logback.xml")
    }

    private val logger: Logger = LoggerFactory.getLogger(Constants.loggerName)

    /**
     * Set only inside didPerform, where lazyGenerateHubId reads it, and reset to null right after.
     */
    private var actionOutputs: ActionOutputs? = null

    /**
     * Cached once found; while it is null, each handleActionOutputFromPerformer call tries the
     * lookup again.
     */
    private var dedicatedBackChannelPubSubHub: PubSubHub? = null

    /**
     * Replaced by handleAppDidSetCuratedResultsCodecKey and returned by getKeyBy.
     */
    private var curatedResultsCodecKey: CodePointString = CodePointString("")

    companion object {
        private val topicsOfInterest = setOf<PubSubTopic>(
            PubSubTopics.appDidSetCuratedResultsCodecKey,
        )
    }

    override fun setUpSubscriptions() {
        // If no hub has been found yet, the ?. call skips registration silently, and this object
        // then receives no messages.
        handleActionOutputFromPerformer()?.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return topicsOfInterest
    }

    override fun didReceive(message: PubSubMessage): Boolean {
        // Handle
        when (message.topic) {
            PubSubTopics.appDidSetCuratedResultsCodecKey -> {
                handleAppDidSetCuratedResultsCodecKey(message)
                return true
            }

            else -> {/* NoOp */
            }
        }
        return false
    }

    /**
     * The self checksum check runs on every call, even when the hub is already cached; the result
     * is the cached hub, a newly found one, or null.
     */
    private fun handleActionOutputFromPerformer(): PubSubHub? {
        // Integrity Of Self Check
        val (expectedIntegrityManagerChecksum, foundIntegrityManagerChecksum) = Pair(
            Constants.integrityManagerClassHash,
            EncryptionUtils.getHashedChecksumOfResource("net/peldenex/momijicore/processing/data/IntegrityManager.class")
        )
        if (expectedIntegrityManagerChecksum != foundIntegrityManagerChecksum) {
            PubSubHub.sendBasicMessage(PubSubTopics.appDidSuspectTampering)
            throw TamperingException()
        }
        // Look up the dedicated back channel hub
        if (dedicatedBackChannelPubSubHub == null) {
            this.lazyGenerateHubId()?.let {
                this.dedicatedBackChannelPubSubHub = PubSubHubStore.getPubSubHub(it.value)
            }
        }
        return this.dedicatedBackChannelPubSubHub
    }

    private fun handleAppDidSetCuratedResultsCodecKey(message: PubSubMessage) {
        val extraInfo = message.extraInfo
        // Only the first entry of extraInfo is read. An empty map or a null value leaves the key
        // unchanged, and a value of any other type throws ClassCastException.
        if(extraInfo.isEmpty()) return
        val inboundKey = extraInfo.keys.first()
        val inboundValue = extraInfo[inboundKey]
        if (inboundValue != null) {
            curatedResultsCodecKey = inboundValue as CodePointString
        }
    }

    private fun lazyGenerateHubId(): CodePointString? {
        // Returns null when no outputs are held; the cast throws if get returns some other type.
        return this.actionOutputs?.get(this) as CodePointString?
    }

    override fun didPerform(caller: Any?, outputs: ActionOutputs?) {
        this.actionOutputs = outputs
        // This call must come while actionOutputs is set, since the hub lookup reads it.
        this.handleActionOutputFromPerformer()
        this.actionOutputs = null
    }

    // region KeyDataSource
    override fun getKeyBy(preHashName: String): CodePointString {
        val hashedNameInReceived = EncryptionUtils.getHashOf(preHashName)
        // Check against curatedResultsCodecKeyHash
        return if (hashedNameInReceived == Constants.curatedResultsCodecKeyHash) {
            curatedResultsCodecKey
        } else {
            CodePointString("")
        }
    }
    // endregion

    init {
        // Integrity Checks
        val (expectedEncryptionUtilsChecksum, foundEncryptionUtilsChecksum) = Pair(
            Constants.encryptionUtilsClassHash,
            EncryptionUtils.getHashedChecksumOfResource("net/peldenex/momijicore/utils/EncryptionUtils.class")
        )
        // Kotlin runs init blocks and property initializers top to bottom, so this block runs
        // after the fields above are set. If it came earlier, their initializers would overwrite
        // the hub and outputs assigned during perform.
        if (expectedEncryptionUtilsChecksum != foundEncryptionUtilsChecksum) {
            PubSubHub.sendBasicMessage(PubSubTopics.appDidSuspectTampering)
            throw TamperingException()
        }
        val (expectedMomijiCoreChecksum, foundMomijiCoreChecksum) = Pair(
            Constants.momijiCoreClassHash,
            EncryptionUtils.getHashedChecksumOfResource("net/peldenex/momijicore/library/MomijiCore.class")
        )
        if (expectedMomijiCoreChecksum != foundMomijiCoreChecksum) {
            PubSubHub.sendBasicMessage(PubSubTopics.appDidSuspectTampering)
            throw TamperingException()
        }

        logger.info("MomijiCore integrity check passed.")
        // Set up dedicated back channel
        actionPerformer.perform(this, null, this)
        // Runs after perform. The hub is present here only if didPerform has already run and found
        // it.
        setUpSubscriptions()
    }
}
