/*
 * Enumerates sort aspects, each pairing a selection code with a location string and fallback text.
 * Stored codes map back to entries through a lookup that falls back to Unassigned.
 */
package net.peldenex.momijicore.models.sort

enum class SortAspect(
    val selectionCode: String,
    val location: String,
    val fallBackText: String
) {
    Unassigned("", "Unassigned", "Unassigned"),
    NameOverlap("name","settings.search.sort-aspect-name", "Name Overlap"),
    Bookmarks("book","settings.search.sort-aspect-bookmarks", "My Bookmarks"),
    IndexedSearch("indexed", "settings.search.sort-aspect-indexed", "Indexed Search Results"),
    Newest("new", "settings.search.sort-aspect-new", "Newest"),
    Alphabetical("alpha","settings.search.sort-aspect-alphabetical", "Unicode / Alphabetical"),
    SiteApp("site-app", "settings.search.sort-aspect-site-app", "Site / App Search"),
    Language("language", "settings.search.sort-aspect-language", "Preferred Language");

    /**
     * True only for Unassigned, the one entry whose selection code is empty.
     */
    val isUnassigned: Boolean
        get() = this.selectionCode == ""

    companion object {
        /**
         * Scans entries one by one; a code that matches none, such as "foo", yields Unassigned
         * rather than null.
         */
        fun getBySelectionCode(selectionCode: String): SortAspect = entries.find { it.selectionCode == selectionCode } ?: Unassigned
        /**
         * Built anew on every read; the linked set keeps the listed order and leaves Unassigned
         * out.
         */
        val inDefaultOrder: Set<SortAspect>
            get() = linkedSetOf(NameOverlap, Bookmarks, IndexedSearch, Newest, Alphabetical, SiteApp, Language)
    }
}
