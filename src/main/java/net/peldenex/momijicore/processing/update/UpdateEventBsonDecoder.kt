/*
 * Turns a BSON-encoded update message into an UpdateEvent carrying either a Location or a WebPage.
 * decode reads the top-level "_event" document, maps its "_act" number to a PendingUpdateAction,
 * and hands the "_model" document to the decoder chosen by its "_type" tag. Each model decoder
 * accepts only version 1, needs its fields present with exact types, and sanitizes tags against a
 * stop-word set built once at construction. A missing field, a None action, or an unknown type or
 * version yields null rather than a partial object.
 */
package net.peldenex.momijicore.processing.update

import java.util.TreeSet
import java.util.UUID

import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.location.Location
import net.peldenex.momijicore.models.update.PendingUpdateAction
import net.peldenex.momijicore.models.update.UpdateEvent
import net.peldenex.momijicore.models.webpage.WebPage
import net.peldenex.momijicore.utils.UuidUtils
import net.peldenex.tagsanitizer.TagSanitizer

import org.bson.BasicBSONDecoder
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class UpdateEventBsonDecoder {
    private val logger: Logger = LoggerFactory.getLogger(Constants.loggerName)

    /**
     * A TreeSet holding the English and Japanese stop words, with duplicates merged; it is filled
     * once in init and passed to both tag-sanitizing paths.
     */
    private val tagStopWords = TreeSet<String>()
    init {
        initTagStopWords()
    }

    private fun initTagStopWords() {
        tagStopWords.addAll(net.peldenex.tagsanitizer.extras.Constants.basicEnglishStopWords)
        tagStopWords.addAll(net.peldenex.tagsanitizer.extras.Constants.basicJapaneseStopWords)
    }


    /**
     * The casts here sit outside any try block, so an "_event" or "_model" value of another type
     * throws ClassCastException to the caller instead of returning null.
     */
    fun decode(bytes: ByteArray): UpdateEvent? {
        val decoder = BasicBSONDecoder()
        val orig = decoder.readObject(bytes)

        val map = orig.get("_event") ?: return null
        val rawEvent = map as Map<String,Any>
        // When "_act" is present it must be an Int; a missing key falls back to 0, which is then
        // looked up by getById like any other id.
        val action = rawEvent.getOrDefault("_act", 0) as Int
        val pua = PendingUpdateAction.getById(action)
        if(pua == PendingUpdateAction.None) return null

        val model = rawEvent.getOrDefault("_model", null) ?: return null
        val modelMap = model as Map<String,Any>
        val type = modelMap.getOrDefault("_type", null) ?: return null

        // Only "loc" and "web" are recognized; any other tag ends in null.
        if(type == "loc") {
            val location = decodeLocation(modelMap) ?: return null
            return UpdateEvent(pua, location)
        }

        if(type == "web") {
            val webPage = decodeWebPage(modelMap) ?: return null
            return UpdateEvent(pua, webPage)
        }

        return null
    }

    /**
     * The version check compares an Any to 1 with equals, so only an Int 1 matches; a Long 1 falls
     * through to null. Exceptions from the v1 decoder, such as failed casts, are logged and turned
     * into null.
     */
    fun decodeLocation(modelMap: Map<String,Any>): Location? {
        try {
            val modelVersion = modelMap.getOrDefault("_ver", 0)

            if(modelVersion == 1) return decodeLocationV1(modelMap)
        }
        catch(ex: Exception) {
            logger.error("Error decoding location", ex)
        }

        return null
    }

    private fun decodeLocationV1(modelMap: Map<String,Any>): Location? {
        // The UUID must arrive as exactly 16 raw bytes; its string form is then checked for the
        // 36-character hyphenated layout before it is parsed.
        val uuidBytes = modelMap.getOrDefault("uuid", null) as ByteArray?
        if(uuidBytes == null || uuidBytes.size != 16) return null
        val uuidString = UuidUtils.getAsString(uuidBytes)!!
        if(uuidString.length != 36) return null
        val uuid = UUID.fromString(uuidString)

        val titles = modelMap.getOrDefault("titles", null) as Map<String,String>? ?: return null
        val rawTags = modelMap.getOrDefault("tags", null) as List<String>? ?: return null
        val sanitizedTags = TagSanitizer.sanitize(rawTags, false, tagStopWords, true)

        // Coordinates must be stored as doubles; an integer value fails the cast, which
        // decodeLocation catches and reports as null.
        val latitude = modelMap.getOrDefault("lat", null) as Double? ?: return null
        val longitude = modelMap.getOrDefault("long", null) as Double? ?: return null
        // The licence id falls back to 0 for locations, while web pages require "lic".
        val licenseId = modelMap.getOrDefault("lic", 0) as Int

        // The add, mod and rem values are all required and must be Ints.
        val added = modelMap.getOrDefault("add", null) as Int? ?: return null
        val modified = modelMap.getOrDefault("mod", null) as Int? ?: return null
        val removed = modelMap.getOrDefault("rem", null) as Int? ?: return null


        return Location(uuid, titles, sanitizedTags.toList()
            , latitude, longitude, licenseId, added, modified, removed)
    }


    fun decodeWebPage(modelMap: Map<String,Any>): WebPage? {
        try {
            val modelVersion = modelMap.getOrDefault("_ver", 0)

            if(modelVersion == 1) return decodeWebPageV1(modelMap)
        }
        catch(ex: Exception) {
            logger.error("Error decoding web page", ex)
        }

        return null
    }

    private fun decodeWebPageV1(modelMap: Map<String,Any>): WebPage? {
        val uuidBytes = modelMap.getOrDefault("uuid", null) as ByteArray?
        if(uuidBytes == null || uuidBytes.size != 16) return null
        val uuidString = UuidUtils.getAsString(uuidBytes)!!
        if(uuidString.length != 36) return null
        val uuid = UUID.fromString(uuidString)

        val url = modelMap.getOrDefault("url", null) as String? ?: return null
        val titles = modelMap.getOrDefault("titles", null) as Map<String,String>? ?: return null
        val rawTags = modelMap.getOrDefault("tags", null) as List<String>? ?: return null
        val sanitizedTags = TagSanitizer.sanitize(rawTags, false, tagStopWords, true)

        // Values in this map may be null; those entries are dropped below before the map is passed
        // on.
        val objectionableContent = modelMap.getOrDefault("obj", null) as Map<String,Double?>? ?: return null

        val licenseId = modelMap.getOrDefault("lic", null) as Int? ?: return null
        val added = modelMap.getOrDefault("add", null) as Int? ?: return null
        val modified = modelMap.getOrDefault("mod", null) as Int? ?: return null
        val removed = modelMap.getOrDefault("rem", null) as Int? ?: return null

        // Example: {"a": 0.2, "b": null} becomes {"a": 0.2}.
        return WebPage(uuid, url, titles, sanitizedTags.toList(), objectionableContent.filterValues { it != null } as Map<String, Double>
            , licenseId, added, modified, removed)
    }
}
