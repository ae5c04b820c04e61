/*
 * Keeps one process-wide sorted map from hidden search result UUIDs to their titles and mirrors it
 * to a JSON file in the per-user data folder. The single instance loads the file in its
 * initializer, so earlier entries are present before any query. Each add or remove rewrites the
 * whole file while holding the instance lock.
 */
package net.peldenex.momiji.app.processing.data

import java.io.File
import java.nio.file.Files
import java.util.TreeMap

import net.peldenex.momiji.app.contracts.HideSearchResultDelegate
import net.peldenex.momijicore.models.results.Result
import net.peldenex.momijicore.processing.search.contracts.HideSearchResultIdDataSource
import net.peldenex.momijicore.utils.EnvironmentUtils

import org.json.JSONArray
import org.json.JSONObject

class HideSearchResultIdManager private constructor(): HideSearchResultIdDataSource, HideSearchResultDelegate {
    /**
     * Values are the titles given to add, or whatever values were read back from the file.
     */
    private val hiddenSearchResults = TreeMap<String, Any?>()

    companion object {
        private val sharedManager = HideSearchResultIdManager()
        fun getSharedManager(): HideSearchResultIdManager = sharedManager
    }

    init {
        lazyLoadHiddenSearchResultsFile()
    }

    /**
     * Returns the map's live key set rather than a copy, so later add or remove calls show through
     * it.
     */
    override fun getSearchResultIdsToHide(): Set<String> {
        synchronized(this) {
            return hiddenSearchResults.keys
        }
    }

    /**
     * clone makes a shallow copy, so changes to the returned map don't reach the stored one, but
     * nested maps read from the file stay shared.
     */
    override fun getHiddenSearchResults(): Map<String, Any> {
        synchronized(this) {
            return hiddenSearchResults.clone() as Map<String, Any>
        }
    }

    @Synchronized
    override fun add(result: Result) {
        // Adding the same UUID again replaces its titles instead of creating a second entry.
        hiddenSearchResults[result.uuid.toString()] = result.titles
        persist()
    }

    @Synchronized
    override fun remove(uuid: String) {
        hiddenSearchResults.remove(uuid)
        persist()
    }

    private fun getPreferredFilename(): String {
        // A leading dot hides the file on Linux and macOS
        return if(EnvironmentUtils.isRunningInLinux() || EnvironmentUtils.isRunningInMacOs()) ".2d731a24-5f97-4d3a-9014-3ad2ab23b771.json"
        else "2d731a24-5f97-4d3a-9014-3ad2ab23b771.json"
    }

    private fun persist() {
        val filePath = "${EnvironmentUtils.getPerUserMomijiDataFolderPath()}/${getPreferredFilename()}"
        val jsonObject = JSONObject(hiddenSearchResults as Map<*, *>?)
        val jsonContent = jsonObject.toString()
        val file = File(filePath)
        // Windows can refuse to overwrite a hidden file, so the attribute is cleared before
        // writing and set again afterwards. A file that doesn't exist yet has no attribute to
        // clear.
        if(EnvironmentUtils.isRunningInWindows() && file.exists()){
           Files.setAttribute(file.toPath(), "dos:hidden", false)
        }
        file.writeText(jsonContent)
        if(EnvironmentUtils.isRunningInWindows()){
           Files.setAttribute(file.toPath(), "dos:hidden", true)
        }
    }

    @Synchronized
    private fun lazyLoadHiddenSearchResultsFile() {
        val filePath = "${EnvironmentUtils.getPerUserMomijiDataFolderPath()}/${getPreferredFilename()}"
        val file = File(filePath)
        if (file.exists()) {
            val jsonContent = file.readText(Charsets.UTF_8)
            val jsonNode =  JSONObject(jsonContent)
            parseJsonNode("", jsonNode, hiddenSearchResults)
        }
    }

    private fun parseJsonNode(parentLocation: String, jsonNode: Any?, fileMap: TreeMap<String, Any?>){
        if(jsonNode !=null){
            if(jsonNode is JSONObject) parseJsonObject(parentLocation, jsonNode, fileMap)
            else if(jsonNode is JSONArray) parseJsonArray(parentLocation, jsonNode, fileMap)
        }
    }

    /**
     * Plain values inside arrays are skipped. Only nested arrays and objects are walked, and their
     * entries go into the same fileMap.
     */
    private fun parseJsonArray(parentLocation: String, jsonArray: JSONArray, fileMap: TreeMap<String, Any?>) {
        val location = getNextLocation(parentLocation, "array")
        for(objectNode in jsonArray){
            if(objectNode is JSONArray) parseJsonArray(location, objectNode, fileMap)
            else if(objectNode is JSONObject) parseJsonObject(location, objectNode, fileMap)
        }
    }

    private fun parseJsonObject(parentLocation: String, jsonObject: JSONObject, fileMap: TreeMap<String, Any?>) {
        val keysIterator = jsonObject.keys()
        while(keysIterator.hasNext()){
            val key = keysIterator.next()
            when(val valueNode = jsonObject[key]){
                is JSONObject ->  {
                    val map = TreeMap<String, Any?>()
                    fileMap[key] = map
                    parseJsonNode(key, valueNode, map)

                }
                else -> {
                    fileMap[key] = valueNode
                }
            }
        }
    }
    /**
     * For example, parent "Root" with "array" gives "root.array", while an empty parent gives just
     * "array".
     */
    private fun getNextLocation(parentLocation: String, addLocation: String): String {
        val updatedLocation = StringBuilder()
        if(parentLocation.isNotEmpty()){
            updatedLocation.append(parentLocation).append('.')
        }
        updatedLocation.append(addLocation)
        return updatedLocation.toString().lowercase().trim()
    }
}
