/*
 * Represents a place as a search result with coordinates, tags and a flag for calling-card
 * association, and passes its common fields on to Result. Its text checks replace the base ones:
 * titles and tags are run through the shared token formatter once and cached. Each check then
 * compares these cached texts against the formatted query, ignoring case.
 */
package net.peldenex.momijicore.models.results

import java.util.LinkedHashSet
import java.util.TreeMap
import java.util.UUID

import net.peldenex.contentlicense.models.License
import net.peldenex.momijicore.models.media.ContentType

class LocationResult(
    uuid: UUID,
    ranking: Double,

    titles: TreeMap<String, String>,
    val tags: LinkedHashSet<String>,
    val latitude:Double,
    val longitude:Double,
    contentType: ContentType = ContentType.GenericLocation,
    isCurated: Boolean,
    firstAddedTimestamp: Int,
    lastModifiedTimestamp: Int,
    removedTimestamp: Int,
    license: License,

    val isAssociatedToCallingCard: Boolean,

    owner: Map<String, String>
) : Result(
    uuid= uuid,
    ranking= ranking,
    titles= titles,
    contentType= contentType,
    isCurated= isCurated,
    firstAddedTimestamp= firstAddedTimestamp,
    lastModifiedTimestamp= lastModifiedTimestamp,
    removedTimestamp= removedTimestamp,
    license= license,
    owner = owner
) {
    /**
     * Starts at 0.0 and keeps that value until some caller assigns one, since nothing in this
     * class computes it.
     */
    var distanceFromUser: Double = 0.0

    override val type:ResultType get() = ResultType.Location

    override fun toString(): String {
        val sb = StringBuilder("<LocationResult ").append("").append(">")

        return sb.toString()
    }

    /**
     * Built on the first text check and reused afterwards, so tags added to the set later are not
     * searched.
     */
    private var internalTexts: ArrayList<String>? = null
    private fun getInternalTexts(): List<String> {
        if (internalTexts == null) {
            val result = ArrayList<String>()

            result.addAll(this.titles.values)

            result.addAll(this.tags)

            // The same formatter is applied to the query in each check, so both sides are compared
            // in one form.
            internalTexts = ArrayList(result.map { momijiTokenContentFormatter.format(it) })
        }
        return internalTexts as ArrayList<String>
    }

    override fun containsText(text: String): Boolean {
        val comparableText = momijiTokenContentFormatter.format(text)
        getInternalTexts().forEach { value: String ->
            if (value.contains(comparableText, true)) return true
        }
        return false
    }


    override fun matchesText(text: String): Boolean {
        val comparableText = momijiTokenContentFormatter.format(text)
        getInternalTexts().forEach { value: String ->
            if (value.equals(comparableText, true)) return true
        }
        return false
    }

    /**
     * An index of 0 is a prefix match on any title or tag.
     */
    override fun beginsWithText(text: String): Boolean {
        val comparableText = momijiTokenContentFormatter.format(text)
        getInternalTexts().forEach { value: String ->
            if (value.indexOf(comparableText, ignoreCase = true) == 0) return true
        }
        return false
    }

    override fun endsWithText(text: String): Boolean {
        val comparableText = momijiTokenContentFormatter.format(text)
        getInternalTexts().forEach { value: String ->
            if (value.endsWith(comparableText, ignoreCase = true)) return true
        }
        return false
    }
}
