/*
 * Keeps string values in a properties file named ".secure.properties" in the per-user data folder.
 * The file is loaded into memory once, and the whole file is rewritten after every set or delete.
 * Values are passed through a set transformer before they are saved and a get transformer when
 * they are read. The object also serves as an ActionCallback, so an action can replace either
 * transformer. Replacing a transformer drops the in-memory copy, so the next access reloads the
 * file.
 */
package net.peldenex.momiji.app.processing.storage

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

import net.peldenex.genericactions.ActionCallback
import net.peldenex.genericactions.ActionOutputs
import net.peldenex.momiji.app.contracts.Storage
import net.peldenex.momiji.app.contracts.StringTransformer
import net.peldenex.momiji.app.models.BaseStringTransformer
import net.peldenex.momijicore.utils.EnvironmentUtils

class MomijiStorage : Storage, ActionCallback {

    private var innerProperties: Properties? = null

    /**
     * Synchronized so that concurrent first callers do not load the file twice. If the file is
     * missing, an empty one is created so that loading succeeds on a first run.
     */
    @Synchronized
    private fun lazyInitInnerProperties(): Properties {
        if (this.innerProperties == null) {
            val props = Properties()
            val folderPath = EnvironmentUtils.getPerUserMomijiDataFolderPath()
            val file = File(folderPath, ".secure.properties")
            if (!file.exists()) {
                file.createNewFile()
            }
            val fis = FileInputStream(file)
            fis.use { props.load(it) }
            this.innerProperties = props
        }
        return this.innerProperties!!
    }

    private var setStringTransformer : StringTransformer = BaseStringTransformer()
    private var getStringTransformer : StringTransformer = BaseStringTransformer()

    override fun set(key: String, value: String?) {
        try {
            // A null value becomes "" before it is transformed and saved.
            val value = value?:""
            setString(key, value)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun get(key: String): String? {
        try {
            val result = getString(key, "")
            // An empty result counts as absent. For example, set("a", null) followed by get("a")
            // returns null whenever the get transformer maps the stored string back to "".
            return if (result.isEmpty()) null else result
        } catch (ex: Exception) {
            ex.printStackTrace()
            return null
        }
    }

    override fun delete(key: String) {
        remove(key)
    }

    override fun setSetStringTransformer(setStringTransformer: StringTransformer) {
        this.setStringTransformer = setStringTransformer
        // Clearing the cache makes the next call reload from disk through lazyInitInnerProperties.
        this.innerProperties = null
    }

    override fun setGetStringTransformer(getStringTransformer: StringTransformer) {
        this.getStringTransformer = getStringTransformer
        this.innerProperties = null
    }

    private fun getString(key: String, defaultValue: String): String {
        val props = lazyInitInnerProperties()
        return try {
            // A missing key, or a get transformer that throws, yields defaultValue rather than an
            // exception.
            props.getProperty(key, null)?.let {
                this.getStringTransformer.transform(it)
            }?:defaultValue
        } catch (e: Exception) {
            defaultValue
        }
    }

    private fun setString(key: String, value: String) {
        val props = lazyInitInnerProperties()
        try {
            // The value is transformed first, so the file and the in-memory properties hold the
            // transformed string, not the original.
            val saveValueAfterTransformation = this.setStringTransformer.transform(value)
            props.setProperty(key, saveValueAfterTransformation)
            // The whole property set is written back on every change, so each set costs a full
            // rewrite of the file.
            persistProperties(props)
        } catch (e: Exception) {

        }
    }

    private fun remove(key: String) {
        val props = lazyInitInnerProperties()
        try {
            // Removing a key that is absent still rewrites the file.
            props.remove(key)
            persistProperties(props)
        } catch (e: Exception) {

        }
    }

    private fun persistProperties(props: Properties) {
        val folderPath = EnvironmentUtils.getPerUserMomijiDataFolderPath()
        val file = File(folderPath, ".secure.properties")
        if (!file.exists()) {
            file.createNewFile()
        }
        // Opened without append, so the stream truncates the file and store writes every current
        // property into it, together with its comment and timestamp header.
        val fos = FileOutputStream(file)
        fos.use { props.store(it, "") }
    }

    /**
     * Acts only when caller is the string "set" or "get" and outputs is a StringTransformer, and
     * it routes to the matching setter. Any other combination is ignored.
     */
    override fun didPerform(caller: Any?, outputs: ActionOutputs?) {
        if (caller is String && outputs is StringTransformer) {
            if (caller == "set") {
                this.setSetStringTransformer(outputs)
            } else if (caller == "get") {
                this.setGetStringTransformer(outputs)
            }
        }
    }
}
