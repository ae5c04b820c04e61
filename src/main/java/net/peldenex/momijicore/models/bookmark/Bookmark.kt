package net.peldenex.momijicore.models.bookmark

import java.util.UUID

import net.peldenex.momijicore.utils.DateTimeUtils

/**
 * Stores the url of a website for a user.
 * Creation time stamp and last modified time can be retrieved.
 * It is highly recommended to specify tags as precise as possible
 *
 * @property uuid uuid of this bookmark
 * @property title of the website
 * @property url of the website
 * @property tags to describe the characteristics/description of the website like ["dictionary", "word", "cross-referencing", "English"]
 * @property addedTimestamp set when created
 * @property lastModifiedTimestamp when the record was last modified
 * @property isPrivate whether this bookmark is private
 *
 */
class Bookmark(
    uuid: UUID?,
    val title: String,
    val url: String,
    val tags: ArrayList<String>,
    @set:JvmName("setIsPrivate")
    var isPrivate: Boolean,
    var addedTimestamp: Int = DateTimeUtils.getNowWithMinutePrecision(),
    var lastModifiedTimestamp: Int = DateTimeUtils.getNowWithMinutePrecision(),
) :
    Comparable<Bookmark> {

    /**
     * The uuid may be null at construction but can only be replaced with a non-null value through
     * setUuid.
     */
    var uuid: UUID? = uuid
        private set

    fun setUuid(uuid: UUID) {
        this.uuid = uuid
    }

    /**
     * Bookmarks order by url alone, so two bookmarks with the same url compare as equal even if
     * title or tags differ.
     */
    override fun compareTo(other: Bookmark) = this.url.compareTo(other.url)

    /**
     * Only the url is included, so titles and tags never appear in logs built from this.
     */
    override fun toString(): String {
        val sb = StringBuffer()

        sb.append("<Bookmark ")
        sb.append("url: $url")
        sb.append(">")

        return sb.toString()
    }

}
