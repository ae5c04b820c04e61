/*
 * Runs after a bookmark save succeeds, and acts only when the saved bookmark's uuid matches the
 * window's selected bookmark result. It builds a new WebResult from the message's bookmark and
 * writes it into the selected row of the selected search results tab. It then refreshes the info
 * panel and the search's stored bookmark result on the tab found for the current search id,
 * followed by the menu and tool bars. Each guard returns early, so nothing changes without a
 * selected pane and row.
 */
package net.peldenex.momiji.app.ui.main

import java.util.LinkedHashSet
import java.util.TreeMap

import javax.swing.DefaultListModel

import net.peldenex.contentlicense.LicenseFactory
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.results.Result
import net.peldenex.momijicore.models.results.WebResult
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidSucceedToSetBookmarkMessage
import net.peldenex.pubsub.PubSubMessage

class HandleAppDidSucceedToSetBookmark(private val message: PubSubMessage, private val controller: MainWindowController) : Runnable {
    override fun run() {
        // The message must be this type, or the cast throws ClassCastException.
        val message = message as PubSubAppDidSucceedToSetBookmarkMessage
        val selectedBookmarkResult = controller.window.selectedBookmarkResult
        // With no selected bookmark, the null on the left compares unequal to the message's uuid,
        // so the handler exits.
        if (selectedBookmarkResult?.uuid != message.bookmark.uuid)
            return

        val titles = TreeMap<String, String>()
        // The bookmark's single title becomes the only entry in the titles map.
        titles[""] = message.bookmark.title
        // A fresh result object is built from the message, so the list row receives a new instance
        // rather than an edited one.
        val bookmarkResult = WebResult(message.bookmark.uuid!!,
            0.0,
            titles,
            message.bookmark.url,
            LinkedHashSet(message.bookmark.tags),
            TreeMap(),
            null,
            false,
            message.bookmark.isPrivate,
            message.bookmark.addedTimestamp,
            message.bookmark.lastModifiedTimestamp,
            Constants.unixMidnight.toInt(),
            LicenseFactory.getLicenseById(0)!!, false)

        val searchResultsTabbedPane = controller.window.searchResultsTabbedPane
        val searchResultPane = searchResultsTabbedPane?.selectedComponent as SearchResultPane?
        if (searchResultPane == null)
            return

        val selectedIndex = searchResultPane.resultsList?.selectedIndex
        // JList reports -1 when no row is selected, so there is no row to replace.
        if (selectedIndex == null || selectedIndex < 0)
            return

        // Put the new bookmark result in the list item at the selected position for the current
        // search results tab.
        searchResultPane.resultsList?.model.let {
            @Suppress("UNCHECKED_CAST")
            val listModel = it as DefaultListModel<Result>
            // DefaultListModel.set fires a contents-changed event, so the list re-renders this row
            // with the new result.
            listModel.set(selectedIndex, bookmarkResult)
            val searchResultId = controller.getCurrentSearchResultsId()
            if (searchResultId != null) {
                val tabIndex = controller.getSearchTabbedPaneIndexForSearchId(searchResultId)
                // A negative index is treated as no tab matching the search id, which skips the
                // panel and bar updates.
                if (tabIndex >= 0) {
                    val newSearchResultsPane = controller.window.searchResultsTabbedPane?.getComponent(tabIndex) as SearchResultPane?
                    if (newSearchResultsPane != null) {
                        // Refresh the info panel for the updated bookmark result.
                        newSearchResultsPane.showInfoPanelFor(bookmarkResult, newSearchResultsPane.search)
                        // Update the bookmark result held by the tab's search.
                        val search = newSearchResultsPane.search
                        search.lazyUpdateBookmarkResult(bookmarkResult)
                    }

                    // The bars are updated from the originally selected pane's search, and only
                    // once a matching tab index was found.
                    controller.updateMenuBar(searchResultPane.search)
                    controller.updateToolBar()
                }
            }
        }
    }
}
