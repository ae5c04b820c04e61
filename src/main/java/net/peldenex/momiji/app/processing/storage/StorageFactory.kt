/*
 * Hands out one Storage per process, creating it on the first request. It picks MomijiStorage on
 * Linux and CredentialStorage elsewhere, since CredentialStorage refuses to be constructed on
 * Linux.
 */
package net.peldenex.momiji.app.processing.storage

import net.peldenex.momiji.app.contracts.Storage
import net.peldenex.momijicore.utils.EnvironmentUtils

class StorageFactory {

    companion object {

        private var cachedStorage : Storage? = null

        /**
         * The choice is cached in the companion object, so every later getStorage call returns
         * that same instance.
         */
        private  fun lazyInitStorage(): Storage {
            if (this.cachedStorage == null) {
                if (EnvironmentUtils.isRunningInLinux()) {
                    this.cachedStorage = MomijiStorage()
                } else {
                    this.cachedStorage = CredentialStorage()
                }
            }
            return this.cachedStorage!!
        }


        fun getStorage() : Storage {
            return lazyInitStorage()
        }
    }
}
