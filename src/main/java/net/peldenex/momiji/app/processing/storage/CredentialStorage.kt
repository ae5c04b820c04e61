/*
 * Keeps string values in the operating system's secure token store through the credentialstorage
 * library, and refuses to be constructed on Linux. The store is opened lazily on first use. Values
 * pass through a replaceable set transformer before they are saved as tokens and through a get
 * transformer after they are read; both start as BaseStringTransformer. set and get swallow and
 * print any failure, while delete lets exceptions reach the caller.
 */
package net.peldenex.momiji.app.processing.storage

import com.microsoft.credentialstorage.SecretStore
import com.microsoft.credentialstorage.StorageProvider
import com.microsoft.credentialstorage.model.StoredToken
import com.microsoft.credentialstorage.model.StoredTokenType

import net.peldenex.momiji.app.contracts.Storage
import net.peldenex.momiji.app.contracts.StringTransformer
import net.peldenex.momiji.app.models.BaseStringTransformer
import net.peldenex.momijicore.utils.EnvironmentUtils

class CredentialStorage : Storage {

    /**
     * Throws during construction on Linux, so no instance can exist there. StorageFactory chooses
     * MomijiStorage on that platform instead.
     */
    init {
        if (EnvironmentUtils.isRunningInLinux()) {
            val ex = IllegalStateException("CredentialStorage is not compatible with Linux")
            throw ex
        }
    }

    private var tokenStorage: SecretStore<StoredToken>? = null

    /**
     * Opens the store the first time set, get or delete needs it, asking for it with
     * SecureOption.REQUIRED, and then reuses it.
     */
    private fun lazyInitTokenStorage() : SecretStore<StoredToken> {
        if (this.tokenStorage == null) {
            this.tokenStorage = StorageProvider.getTokenStorage(
                true,
                StorageProvider.SecureOption.REQUIRED
            )
        }
        return this.tokenStorage!!
    }

    private var setStringTransformer : StringTransformer = BaseStringTransformer()
    private var getStringTransformer : StringTransformer = BaseStringTransformer()

    override fun set(key: String, value: String?) {
        try {
            // A null value is saved as the transformed empty string, so a later get returns that
            // string and not null.
            val safeSavedValue = value?:""
            val saveValueAfterTransformation = this.setStringTransformer.transform(safeSavedValue)
            val valueAsCharArray = saveValueAfterTransformation.toCharArray()
            val storedToken = StoredToken(valueAsCharArray, StoredTokenType.PERSONAL)
            this.lazyInitTokenStorage().add(key, storedToken)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    override fun get(key: String): String? {
        try {
            // A missing key returns null straight away, without running the get transformer.
            val storedToken = this.lazyInitTokenStorage().get(key) ?: return null
            // If a token has no value, this assertion throws inside the try, and get then prints
            // the error and returns null.
            val valueAsCharArray = storedToken.value!!
            val getValueAfterTransformation = String(valueAsCharArray)
            return this.getStringTransformer.transform(getValueAfterTransformation)
        } catch (ex: Exception) {
            ex.printStackTrace()
            return null
        }
    }

    override fun delete(key: String) {
        this.lazyInitTokenStorage().delete(key)
    }

    /**
     * Replacing a transformer affects only later calls; values already in the store are not
     * re-encoded.
     */
    override fun setSetStringTransformer(setStringTransformer: StringTransformer) {
        this.setStringTransformer = setStringTransformer
    }

    override fun setGetStringTransformer(getStringTransformer: StringTransformer) {
        this.getStringTransformer = getStringTransformer
    }
}
