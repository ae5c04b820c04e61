/*
 * Runs startup checks and relays values between the pub-sub hub and a downstream action performer.
 * Construction compares a checksum of the Momiji class resource with a stored constant and
 * broadcasts a tampering-suspected topic on a mismatch. It then asks the downstream performer for
 * a value, builds its single subscription topic from that value and t1, subscribes, and creates
 * the data folders. A message on that topic triggers a reflective read of a static field and a
 * method call on it, and the result goes downstream. perform answers callers with a one-entry map
 * whose key is decrypted from a fixed string.
 */
package net.peldenex.momiji.app.processing

import java.io.File
import java.util.TreeMap
import net.peldenex.genericactions.ActionCallback
import net.peldenex.genericactions.ActionInputs
import net.peldenex.genericactions.ActionOutputs
import net.peldenex.genericactions.ActionPerformer
import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.models.actioninputs.MomijiActionOutputs
import net.peldenex.momiji.app.processing.data.DecryptionStringTransformer
import net.peldenex.momiji.app.processing.data.Tokens
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momijicore.models.data.CodePointString
import net.peldenex.momijicore.utils.EncryptionUtils
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

class AppIntegrityManager(private val downstream: ActionPerformer?): PubSubSubscriber, ActionCallback, ActionPerformer {
    private val topics = HashSet<PubSubTopic>()
    /**
     * This hash is the key material for every DecryptionStringTransformer in this class.
     */
    private val hashCode = CodePointString(EncryptionUtils.getHashOf(Constants.integrityHashId))
    /**
     * Only didPerform sets this; it stays null until a downstream performer calls back.
     */
    private var t1: CodePointString? = null

    override fun didPerform(caller: Any?, outputs: ActionOutputs?) {
        // Null outputs or a missing entry make t1 null; a value of another type throws.
        val values = outputs?.get(this) as Map<*, *>?
        t1 = values?.get(PubSubTopics.appWillPerformIntegrityCheck.id) as CodePointString?
    }

    override fun perform(caller: Any?, inputs: ActionInputs?, callback: ActionCallback?): Any? {
        val outputs = MomijiActionOutputs()
        // If the outputs carry no map, perform returns null without calling back.
        val values = outputs.get(this) as TreeMap<String, String>? ?: return null
        val encoded = "O5oiO6X0/W5lCkkx1iLkJMity/SRVNVUhSJNmGbhRK2/ugAk9IXD99RkBULVp6g62YlzuQ=="
        val key = DecryptionStringTransformer(hashCode.value, Constants.shio).transform(encoded)
        // The key is decrypted again on every call, and its value is the entry at index 0 of
        // Tokens.
        values[key] = Tokens.getValueAt(0)
        callback?.didPerform(caller = this, outputs = outputs)
        return null
    }

    init {
        // The property initializers above run first, so hashCode and topics exist when init runs;
        // subscription happens before the folders are created.
        init()
        doFoldersCheck()
    }

    private fun doFoldersCheck() {
        // Each folder is tried separately, so a failure on the system folder does not stop the
        // per-user one; exceptions and mkdirs' false result are both ignored.
        try {
            val systemFolderPath: String = EnvironmentUtils.getSystemLevelMomijiDataFolderPath()
            File(systemFolderPath).let {
                it.mkdirs()
            }
        } catch (e: Exception) {
            // do nothing
        }

        try {
            val userFolderPath: String = EnvironmentUtils.getPerUserMomijiDataFolderPath()
            File(userFolderPath).let {
                it.mkdirs()
            }
        } catch (e: Exception) {
            // do nothing
        }
    }

    private fun init() {
        val momijiHash = EncryptionUtils.getHashedChecksumOfResource("net/peldenex/momiji/app/Momiji.class")
        // A mismatch only publishes a message, and construction continues either way.
        if (momijiHash != Constants.momijiClassHash) {
            PubSubHub.sendBasicMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appDidSuspectTampering)
        }
        // t1 is read after this call, so a synchronous callback from downstream can set it first;
        // otherwise the template renders "null" for that part.
        val t2 = this.downstream?.perform(this, null, this) as CodePointString?
        val topic = "${t1?.value}-${t2?.value}"
        topics.add(PubSubTopic(topic))

        setUpSubscriptions()
    }

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return topics
    }

    override fun didReceive(message: PubSubMessage): Boolean {
        // Every delivered message is handled because the only subscribed topic is the one built in
        // init; exceptions from handleMessage are not caught here.
        handleMessage(message)
        return true
    }

    private fun handleMessage(message: PubSubMessage) {
        // Wraps the result of the reflective call so it can be handed downstream
        class Ai(private val result: Any) : ActionInputs {
            override fun get(caller: Any?): Any? {
                return result
            }
        }

        val deTransformer = DecryptionStringTransformer(hashCode.value, Constants.shio)
        val v1 = deTransformer.transform("ZshkduTw7TN5XgJY+opwuPyISRDtjH2NUV6v")
        val v2 = deTransformer.transform("S8J9KPX/8DQmKSrqjqeeSbTFbhRYrDGw9g==")
        // v3 and v4 must be present as CodePointString values in extraInfo, or the cast throws.
        val v3 = message.extraInfo["v3"] as CodePointString
        val v4 = message.extraInfo["v4"] as CodePointString
        // The class name is the decrypted prefix v1 joined with v3, and v2 names a field of that
        // class.
        val targetClass = Class.forName(v1 + v3.value).getDeclaredField(v2)

        val i = targetClass.also {
            // The field is made accessible so a private field can be read; get(null) requires the
            // field to be static.
            it.isAccessible = true
        }.get(null)
        // The nested class named v2, written with the JVM's $ separator, must declare the
        // no-argument method named v4.
        val cl = Class.forName(v1 + v3.value + "$" + v2)
        // The reflective call runs only when a downstream performer exists, and its result,
        // wrapped in Ai, becomes that performer's inputs.
        downstream?.let {
            it.perform(this,
                Ai(cl.getDeclaredMethod(v4.value).invoke(i)),
                this)
        }
    }
}
