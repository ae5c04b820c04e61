/*
 * Tracks the app's update check over a pub/sub hub. One shared instance subscribes itself when it
 * is built. checkForUpdates runs its work on innerExecThreadPool. If the host is unreachable, it
 * reports that only when the check is forced. Otherwise it builds a KeyDataSource, sends each
 * pre-send pair as a data message, then sends an update-download request carrying an
 * ActionPerformer built from that same source. Progress topics received later move updateStage
 * through UpdateStage values, and one extra topic invokes a method looked up by reflection.
 */
package net.peldenex.momiji.app.services

import java.security.MessageDigest
import java.util.Base64

import kotlin.text.Charsets

import net.peldenex.genericactions.ActionPerformer
import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.models.UpdateStage
import net.peldenex.momiji.app.models.actionperformers.MomijiActionPerformer
import net.peldenex.momiji.app.models.actionperformers.TransformerAPerformer
import net.peldenex.momiji.app.models.actionperformers.TransformerCPerformer
import net.peldenex.momiji.app.models.actionperformers.TransformerDPerformer
import net.peldenex.momiji.app.processing.data.DecryptionStringTransformer
import net.peldenex.momiji.utils.innerExecThreadPool
import net.peldenex.momijicore.contracts.KeyDataSource
import net.peldenex.momijicore.models.data.CodePointString
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestUpdateDownloadMessage
import net.peldenex.momijicore.utils.EncryptionUtils
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.pubsub.PubSubBaseMessage
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

/**
 * The private constructor together with the companion's eager instance keeps callers on
 * sharedService rather than building their own subscribers.
 */
class MomijiUpdateService private constructor() : PubSubSubscriber {
    /**
     * Digested and Base64-encoded in getTopicsOfInterest to form the key that decrypts the name of
     * the extra subscribed topic.
     */
    private val localKey = "6605fff83a4c4a9482fe2a55605e1dbae5f1cf5f2cb8"

    /**
     * Subscription happens during construction, so the hub holds this instance from the moment the
     * companion first creates sharedService.
     */
    init {
        setUpSubscriptions()
    }

    companion object {
        /**
         * The JvmName rename keeps this getter from clashing on the JVM with getSharedService
         * below; both return the same instance.
         */
        val sharedService: MomijiUpdateService = MomijiUpdateService()
            @JvmName("sharedServiceProperty") get
        fun getSharedService(): MomijiUpdateService = sharedService
    }

    /**
     * Nests performers: TransformerAPerformer wraps a TransformerDPerformer with the "v0" key, and
     * TransformerCPerformer gets a map of the "v3" to "v6" keys. Each getKeyBy call digests its
     * name again.
     */
    private fun getActionPerformer(keyDataSource: KeyDataSource): ActionPerformer {
        return MomijiActionPerformer(
            TransformerAPerformer(
                TransformerDPerformer(),
                keyDataSource.getKeyBy("v0")
            ),
            TransformerCPerformer(
                mapOf("v3" to keyDataSource.getKeyBy("v3"),
                    "v4" to keyDataSource.getKeyBy("v4"),
                    "v5" to keyDataSource.getKeyBy("v5"),
                    "v6" to keyDataSource.getKeyBy("v6")
                )
            )
        )
    }

    /**
     * Keys are EncryptionUtils.getHashOf results and may be null. CustomPassDataMessage then
     * stores nothing, but the message is still sent.
     */
    private fun getPreSendPairs(keyDataSource: KeyDataSource): List<Pair<String?,Any>> {
        return listOf(
            EncryptionUtils.getHashOf("v1") to keyDataSource.getKeyBy("v1"),
            EncryptionUtils.getHashOf("v2") to keyDataSource.getKeyBy("v2")

        )
    }
    /**
     * Non-forced, so an unreachable host produces no message.
     */
    fun lazyCheckForUpdates() {
        checkForUpdates(false)
    }

    /**
     * The lock covers only submitting the Runnable. Its body runs later on a pool thread outside
     * the lock, so two submitted checks may run at the same time.
     */
    @Synchronized
    fun checkForUpdates(force: Boolean = false) {
        innerExecThreadPool.submit(Runnable {
            //Here we determine if we can even reach our server, and if not and it's forced, we'll
            // send a message that we cannot.
            if(!EnvironmentUtils.canReachPath10Host()) {
                // Only forced checks announce the unreachable host.
                if (force) {
                    PubSubHub.sendBasicMessage(PubSubTopics.appDidDeterminePath10HostIsUnreachableWhenNeeded)
                }
            }
            //Otherwise, we're practically free to go!
            else {
                //No error says we're good to go! Load up the current action performer (not needed till later, but just nice to get ti ready)
                val kds = getKeyDataSource()
                // Built before the data messages are sent, and attached to the request message
                // afterwards.
                val actionPerformer = getActionPerformer(kds)
                //As part of this, we'll pass any conditional data along to use
                for( item in getPreSendPairs(kds)) {
                    // Each pair goes out, in list order, before the request message is sent.
                    CustomPassDataMessage(item.first, item.second).sendViaMainHub()
                }
                //Make our message here
                val msg = PubSubAppDidRequestUpdateDownloadMessage(force)
                // The performer travels in extraInfo under the Constants key, for whichever
                // subscriber handles the download request.
                msg.extraInfo[Constants.indexUpdateFileImportRequestPreHash] = actionPerformer
                //...and set in motion!
                msg.sendViaMainHub()

            }
        })
    }

    /**
     * A data message carrying at most one extraInfo entry; a null or empty key leaves extraInfo
     * untouched.
     */
    class CustomPassDataMessage(key: String?, value: Any): PubSubBaseMessage(PubSubTopics.appIsPassingData) {
        init {
            if(!key.isNullOrEmpty())
                extraInfo[key] = value
        }
    }

    /**
     * Returns a fresh KDS on each call, so each check gets its own lazily created digest.
     */
    private fun getKeyDataSource(): KeyDataSource {
        class KDS : KeyDataSource {
            private var md: MessageDigest? = null
            /**
             * Creates the digest for Constants.algorithmConstants[2] on first use and reuses it on
             * later calls.
             */
            private fun lazyGetMd() : MessageDigest {
                if ( this.md == null) {
                    this.md = MessageDigest.getInstance(Constants.algorithmConstants[2]);
                }
                // Unwrap to get it!
                return this.md!!;
            }

            // Resolves a key by the hash of its name
            override fun getKeyBy(preHashName: String): CodePointString {
                // The name is encoded as UTF-8, digested, and Base64-encoded. The result is
                // compared with each literal in turn, and the first match returns its value. Some
                // branches return Constants entries instead of literals.
                val data = preHashName.toByteArray(Charsets.UTF_8)
                val bytesOfData = lazyGetMd().digest(data) // This hashes it
                val base64Encoded = String(Base64.getEncoder().encode(bytesOfData))
                if (base64Encoded == "mrzePFhGKKAmIL95be4SBA==") {
                    return CodePointString("NmJjNGRmZjEtMjQyYi00NDQ3LTg3M2EtNmFjODY3OTg5ZTBj")
                }
                else if (base64Encoded == "Q6AymaPD/tPYznuCDzrKgQ==") {
                    return CodePointString(Constants.seasonings[2])
                }
                else if (base64Encoded == "XtOj/45cKZeVArkDDoUY4A==") {
                    return CodePointString(Constants.algorithmConstants[3])
                }
                else if (base64Encoded == "Y2I3NTAxMjMyMTI3YjZjNWI1YzllMjI5ODdjYjE4MDA=") {
                    return CodePointString("SG93IGFib3V0IG5hdHVyYWwgaW50ZWxsaWdlbmNlPw==")
                }
                else if (base64Encoded == "S23wGUb0kZo/WvjB8PnDxQ==") {
                    return CodePointString("2")
                }
                else if (base64Encoded == "NzAwZjQ1MmNjYzJiM2NlZjYwMTkxODZhNTdjM2Y4MjQ=") {
                    return CodePointString("Q3JpdGljYWwgdGhpbmtpbmc=")
                }
                else if (base64Encoded == "ZlTHNMyrj0QP8IJetEPcfw==") {
                    return CodePointString(Constants.algorithmConstants[1])
                }
                else if (base64Encoded == "GyZ2GcSBLMRu4oF0eITKUA==") {
                    return CodePointString(Constants.algorithmConstants[0])
                }
                else if (base64Encoded == "ODFkM2FlZTM5Y2MzNGYzOTE3MWQyNWJjMDc3NTAyYTY=") {
                    return CodePointString(Constants.algorithmConstants[2])
                }
                // Returned for any name whose encoded digest matches none of the branches above.
                return CodePointString("Tm8gdXNlIGZvciB0aGlzIGhlcmU=");
            }
        }
        return KDS()
    }

    /**
     * Written only by didReceive; stays null until the first progress topic arrives.
     */
    var updateStage: UpdateStage? = null
    private set

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }
    /**
     * Nine fixed topics, plus one whose name is decrypted each time this method runs. Its key is
     * the Base64 digest of localKey, used together with Constants.seasonings[3].
     */
    override fun getTopicsOfInterest() = setOf(
        PubSubTopics.appWillDownloadDataManifestFile,
        PubSubTopics.appDidDownloadDataManifestFile,
        PubSubTopics.appDidFailToDownloadDataManifestFile,
        PubSubTopics.appWillDownloadIndexFile,
        PubSubTopics.appDidDownloadIndexFile,
        PubSubTopics.appDidFailToDownloadIndexFile,
        PubSubTopics.appWillBeginUpdateImporting,
        PubSubTopics.appDidFinishUpdateImporting,
        PubSubTopics.appDidDetermineIndexIsUpToDate,
        PubSubTopic(DecryptionStringTransformer(
            Base64.getEncoder().encodeToString(
                MessageDigest.getInstance(Constants.algorithmConstants[2]).digest(localKey.toByteArray(Charsets.UTF_8))),
            Constants.seasonings[3])
            .transform("""
                unJ5SiBcUczs9McxDmfKKgCSnvvaSjipr810+ZK+c32NAxJSaLxIK5YIkq6C3rjQd8t/Kg==
            """.trimIndent()))
    )
    override fun didReceive(message: PubSubMessage): Boolean {
        val topic = message.topic
        // Topics outside the nine listed, which here means the decrypted topic, reach else. That
        // branch looks up a declared no-argument method whose name is a Base64 literal and invokes
        // it on this instance.
        when (topic) {
            PubSubTopics.appWillDownloadDataManifestFile -> updateStage = UpdateStage.CheckingForUpdates
            PubSubTopics.appDidDownloadDataManifestFile -> updateStage = UpdateStage.DidDownloadManifestFile
            PubSubTopics.appDidFailToDownloadDataManifestFile -> updateStage = UpdateStage.DidFailToDownloadManifestFile
            PubSubTopics.appWillDownloadIndexFile -> updateStage = UpdateStage.WillDownloadIndexFile
            PubSubTopics.appDidDownloadIndexFile -> updateStage = UpdateStage.DidDownloadIndexFile
            PubSubTopics.appDidFailToDownloadIndexFile -> updateStage = UpdateStage.DidFailToDownloadIndexFile
            PubSubTopics.appWillBeginUpdateImporting -> updateStage = UpdateStage.Updating
            // Finishing an import and finding the index up to date both reset the stage to None.
            PubSubTopics.appDidFinishUpdateImporting -> updateStage = UpdateStage.None
            PubSubTopics.appDidDetermineIndexIsUpToDate -> updateStage = UpdateStage.None
            else -> this::class.java.getDeclaredMethod(String(Base64.getDecoder().decode("bGF6eUNoZWNrRm9yVXBkYXRlcw==")))(this)
        }
        // Returns true for every topic, whichever branch ran.
        return true
    }
}
