/*
 * Wraps bookmark results as ActionOutputs. get ignores its caller and returns a map keyed
 * "bookmarks", "filename" and "search", and the last of these may be null.
 */
package net.peldenex.momijicore.processing.search

import net.peldenex.genericactions.ActionOutputs
import net.peldenex.momijicore.models.bookmark.Bookmark
import net.peldenex.momijicore.models.search.Search

class BookmarksActionOutputs(val bookmarks: List<Bookmark>, val filename: String, val search: Search?) : ActionOutputs {
    override fun get(caller: Any?): Any {
        return mapOf(
            Pair("bookmarks", bookmarks),
            Pair("filename", filename),
            Pair("search", search),
        )
    }
}
