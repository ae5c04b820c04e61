/*
 * Holds a web page record and orders pages by UUID alone, so two pages with equal UUIDs compare as
 * equal whatever their other fields hold.
 */
package net.peldenex.momijicore.models.webpage

import java.util.LinkedHashSet
import java.util.TreeMap
import java.util.UUID

class WebPage(val uuid: UUID, val url: String, titles: Map<String, String>, tags: List<String>,
              objectionableContentRatings: Map<String, Double>, var licenseId: Int,
              var firstAddedTimestamp: Int, var lastModifiedTimestamp: Int,
              var removedTimestamp: Int, var isAssociatedToCallingCard: Boolean = false): Comparable<WebPage>{
    val titles = TreeMap<String, String>()
    val tags = LinkedHashSet<String>()
    val objectionableContentRatings = TreeMap<String, Double>()
    /**
     * Copies the arguments into the page's own collections: titles and ratings end up sorted by
     * key, and duplicate tags collapse to their first position.
     */
    init {
        this.titles.putAll(titles)
        this.tags.addAll(tags)
        this.objectionableContentRatings.putAll(objectionableContentRatings)
    }


    override fun compareTo(other: WebPage): Int {
        return this.uuid.compareTo(other.uuid)
    }
}
