/*
 * Holds the fields shared by every search result and supplies default text checks that compare a
 * lowercased query against titles, ignoring case. Subclasses override type and the text checks.
 * The ranking can be read from outside but only changes by adding to it. A single placeholder
 * result is built once in the companion and handed out through invalid.
 */
package net.peldenex.momijicore.models.results

import java.util.TreeMap
import java.util.UUID

import net.peldenex.contentlicense.LicenseFactory
import net.peldenex.contentlicense.models.License
import net.peldenex.momijicore.models.media.ContentType
import net.peldenex.momijicore.tokenization.MomijiTokenContentFormatter

open class Result(
    val uuid: UUID,

    ranking: Double,

    val titles: TreeMap<String, String>,
    val contentType: ContentType,
    val isCurated: Boolean,

    val firstAddedTimestamp: Int,
    val lastModifiedTimestamp: Int,
    val removedTimestamp: Int,

    val license: License,

    val owner:Map<String, String>? = null
    ) {

    open val type:ResultType get() = ResultType.Unassigned

    /**
     * With no titles every check returns false; an empty query is contained in, begins and ends
     * any title, but only matches an empty one.
     */
    open fun containsText(text: String): Boolean {
        val comparableText = text.lowercase()
        titles.values.forEach { value: String ->
            if (value.contains(comparableText, true)) return true
        }
        return false
    }

    open fun matchesText(text: String): Boolean {
        val comparableText = text.lowercase()
        titles.values.forEach { value: String ->
            if (value.equals(comparableText, true)) return true
        }
        return false
    }

    open fun beginsWithText(text: String): Boolean {
        val comparableText = text.lowercase()
        titles.values.forEach { value: String ->
            if (value.indexOf(comparableText, ignoreCase = true) == 0) return true
        }
        return false
    }

    open fun endsWithText(text: String): Boolean {
        val comparableText = text.lowercase()
        titles.values.forEach { value: String ->
            if (value.endsWith(comparableText, ignoreCase = true)) return true
        }
        return false
    }

    companion object {
        /**
         * The token store's own formatter, shared by the subclasses' text checks so that they see
         * texts the way the token store does (case, accents, hiragana and katakana alike).
         */
        internal val momijiTokenContentFormatter = MomijiTokenContentFormatter()
        private val invalidUuid = "80238822-22b4-4e4d-ae9e-07d2c4a2e7c6"
        /**
         * Built when the companion initializes, so a null license for id 0 makes the !! throw at
         * that point.
         */
        private val Invalid = Result(
            uuid = UUID.fromString(this.invalidUuid),
            ranking= 0.0,
            titles= TreeMap(),
            contentType = ContentType.Unassigned,
            isCurated = false,
            firstAddedTimestamp = 0,
            lastModifiedTimestamp = 0,
            removedTimestamp = 0,
            license = LicenseFactory.getLicenseById(0)!!,
            owner = null
        )

        /**
         * Each access returns the same instance, so calling addToRanking on it changes the ranking
         * that every holder sees.
         */
        val invalid:Result get() {
            return Invalid
        }
    }

    var ranking: Double = ranking
        private set

    /**
     * For example, a ranking of 1.5 reads 1.75 after addToRanking(0.25); a negative addition
     * lowers it.
     */
    fun addToRanking(addition: Double) {
        ranking += addition
    }
}
