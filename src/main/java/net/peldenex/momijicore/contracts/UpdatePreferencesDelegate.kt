/*
 * Callbacks for after the manifest is processed and after each update file.
 */
package net.peldenex.momijicore.contracts

interface UpdatePreferencesDelegate {
    fun didProcessManifestFile()
    fun didProcessUpdateFile(filePath: String)
}
