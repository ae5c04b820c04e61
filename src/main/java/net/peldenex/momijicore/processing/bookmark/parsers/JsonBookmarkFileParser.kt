/*
 * Reads a whole JSON file and walks its nested arrays and objects. Each object that yields href,
 * description, tags, time and shared becomes a Bookmark, which is published on the main hub. A
 * total is announced only when the root is an array. Successful imports are tallied under the
 * "processedCount" key of a TreeMap that the recursive calls share, and parse reads that key back
 * once the walk ends. The tag stop-word set is filled once per instance, in init, and reused by
 * every later parse call.
 */
package net.peldenex.momijicore.processing.bookmark.parsers

import java.io.File
import java.util.TreeMap
import java.util.TreeSet
import net.peldenex.htmlentitydecoder.HtmlEntityDecoder
import net.peldenex.momijicore.models.bookmark.Bookmark
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDetermineCountOfBookmarksToImportMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidImportSingleBookmarkMessage
import net.peldenex.momijicore.utils.DateTimeUtils
import net.peldenex.tagsanitizer.TagSanitizer
import net.peldenex.tagsanitizer.extras.Constants
import org.json.JSONArray
import org.json.JSONObject

class JsonBookmarkFileParser: BookmarkFileParser {

    /**
     * Holds the English and Japanese stop words that TagSanitizer receives for every tagged
     * object.
     */
    private val tagStopWords = TreeSet<String>()

    init {
        initTagStopWords()
    }

    private fun initTagStopWords() {
        tagStopWords.addAll(Constants.basicEnglishStopWords)
        tagStopWords.addAll(Constants.basicJapaneseStopWords)
    }


    override fun parse(filePath: String): Int {
        val fileMap = TreeMap<String, Any>()
        val jsonContent = File(filePath).readText(Charsets.UTF_8)
        // A leading byte-order mark or whitespace would otherwise be the first character, so an
        // array root would be sent to JSONObject.
        val trimmedContent = jsonContent.trimStart { it.isWhitespace() || it == '\uFEFF' }

        // An empty file throws here, because index 0 does not exist; leading whitespace and a
        // byte-order mark are skipped before the first character is checked.
        when (trimmedContent[0]) {
            '[' -> parseJsonNode("", JSONArray(trimmedContent), fileMap)
            else -> parseJsonNode("", JSONObject(trimmedContent), fileMap)
        }


        // The key is written only after a bookmark is published, so a file with no complete object
        // returns 0.
        return fileMap.getOrDefault("processedCount", 0) as Int
    }

    /**
     * Values other than objects and arrays, such as strings, numbers or null, are ignored.
     */
    private fun parseJsonNode(parentLocation: String, jsonNode: Any?, fileMap: TreeMap<String, Any>) {
        if(jsonNode is JSONObject) {
            indexJsonObject(parentLocation, jsonNode, fileMap)
        }
        else if (jsonNode is JSONArray) {
            indexJsonArray(parentLocation, jsonNode, fileMap)
        }
    }

    private fun indexJsonArray(parentLocation: String, jsonArray: JSONArray, fileMap: TreeMap<String, Any>) {
        // Only the root array has an empty location, so the count is announced once and never for
        // nested arrays. It counts every element, whatever its type: for [obj, obj, "x"] the
        // announced count is 3.
        if (parentLocation.isEmpty()) {
            val itemCount = jsonArray.count()
            PubSubAppDidDetermineCountOfBookmarksToImportMessage(itemCount).sendViaMainHub()
        }

        // The root array gets "array" and an array nested inside it gets "array.array".
        val collectionLabelToUse = getNextLocation(parentLocation, "array")

        for (node in jsonArray) {
            if (node is JSONArray) {
                indexJsonArray(collectionLabelToUse, node, fileMap)
            }
            else if (node is JSONObject) {
                indexJsonObject(collectionLabelToUse, node, fileMap)
            }
        }

    }

    /**
     * Each field is read in its own try block, so a bad field only leaves its key unset. That
     * object then fails the completeness check below and is skipped silently, with no failure
     * message. Children of the object are never walked.
     */
    private fun indexJsonObject(parentLocation: String, jsonObject: JSONObject, fileMap: TreeMap<String, Any>){
        val bookmarkMap = TreeMap<String, Any>()

        try {
            if (jsonObject.has("href") && !jsonObject.isNull("href")) {
                bookmarkMap["url"] = jsonObject.getString("href")
            }
        }
        catch (_: Exception) {}

        try {
            if (jsonObject.has("description") && !jsonObject.isNull("description")) {
                var title = jsonObject.getString("description")
                // Entities are decoded before trimming, so whitespace produced by decoding is also
                // removed.
                title = HtmlEntityDecoder.decode(title).trim()

                bookmarkMap["title"] = title
            }
        }
        catch (_: Exception) {}

        try {
            if (jsonObject.has("tags") && !jsonObject.isNull("tags")) {
                val tagsAsString = jsonObject.getString("tags")
                val sanitizedTags = TagSanitizer.sanitize(tagsAsString, false, tagStopWords, true)


                bookmarkMap["tags"] = sanitizedTags
            }
        }
        catch (_: Exception) {}

        try {
            if (jsonObject.has("time") && !jsonObject.isNull("time")) {
                val timeAsString = jsonObject.getString("time")
                val timestamp = DateTimeUtils.parseISO8601DateTime(timeAsString)
                // A single "time" field supplies both timestamps, so they are always set together
                // and are equal.
                val minuteTimestamp = DateTimeUtils.getMinutePrecisionTimestamp(timestamp)
                bookmarkMap["addedTimestamp"] = minuteTimestamp
                bookmarkMap["lastModifiedTimestamp"] = minuteTimestamp
            }
        }
        catch (_: Exception) {}

        try {
            if (jsonObject.has("shared") && !jsonObject.isNull("shared")) {
                val string = jsonObject.getString("shared")
                // The bookmark is private only when shared is "no" after trimming and ignoring
                // case, so " No " gives true. Any other value, such as "yes", gives false.
                bookmarkMap["private"] = string.lowercase().trim() == "no"
            }
        }
        catch (_: Exception) {}

        // All six keys must be present. A missing or failed href, description, tags, time or
        // shared drops the object.
        if(bookmarkMap.containsKey("url") &&
            bookmarkMap.containsKey("title") &&
            bookmarkMap.containsKey("tags") &&
            bookmarkMap.containsKey("private") &&
            bookmarkMap.containsKey("addedTimestamp") &&
            bookmarkMap.containsKey("lastModifiedTimestamp")
        ) {

            val url = bookmarkMap["url"] as String
            val title = bookmarkMap["title"] as String
            val tags = bookmarkMap["tags"] as Set<String>
            val private = bookmarkMap["private"] as Boolean
            val addedTimestamp = bookmarkMap["addedTimestamp"] as Int
            val lastModifiedTimestamp = bookmarkMap["lastModifiedTimestamp"] as Int

            val bookmark = Bookmark(
                null,
                title = title,
                url = url,
                tags = ArrayList(tags),
                isPrivate = private,
                addedTimestamp = addedTimestamp,
                lastModifiedTimestamp = lastModifiedTimestamp
            )

            PubSubAppDidImportSingleBookmarkMessage(bookmark).sendViaMainHub()

            // The read, increment and write all go through fileMap, so the tally persists across
            // recursive calls.
            var processedCount = fileMap.getOrDefault("processedCount", 0) as Int
            processedCount += 1
            fileMap["processedCount"] = processedCount
        }
    }


    /**
     * Joins the parent and new segment with a dot, then lowercases and trims the result. For
     * example, ("", "array") gives "array" and ("array", "array") gives "array.array".
     */
    private fun getNextLocation(parentLocation: String, addLocation: String): String {
        var updatedLocation = StringBuilder()

        if (parentLocation.isNotEmpty()) {
            updatedLocation.append(parentLocation)
            updatedLocation.append('.')
        }

        updatedLocation.append(addLocation)

        return updatedLocation.toString().lowercase().trim()
    }
}
