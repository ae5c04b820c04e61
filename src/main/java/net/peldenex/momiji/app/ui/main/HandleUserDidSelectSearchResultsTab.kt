package net.peldenex.momiji.app.ui.main

import net.peldenex.momijicore.models.results.Result
import net.peldenex.momijicore.models.results.WebResult

/**
 * Performs the post-selection activities relating to view state setting in conjunction with the
 * selection of a tab.
 */
class HandleUserDidSelectSearchResultsTab(
    private val searchResultPane: SearchResultPane,
    private val controller: MainWindowController) : Runnable {

    override fun run() {
        val search = searchResultPane.search;
        // All-bookmarks and calling-card searches have no typed query, so the field is cleared and
        // disabled for them.
        if (!search.isForAllBookmarks && !search.isForCallingCard) {
            val searchCriteria = searchResultPane.search.searchCriteria
            val textField = controller.window.searchTextField
            textField?.text = searchCriteria
            textField?.isEnabled = true
        } else {
            val textField = controller.window.searchTextField
            textField?.text = ""
            textField?.isEnabled = false
        }

        controller.updateMenuBar(searchResultPane.search)
        controller.updateToolBar()

        // Null when the new pane has no selected row.
        val result = searchResultPane.resultsList?.selectedValue as Result?

        // Transcribe the selected result from the new search result pane to the main window selected result property (if a bookmark result).
        if (result is WebResult && !result.isCurated)
            controller.window.selectedBookmarkResult = result
        else
            controller.window.selectedBookmarkResult = null // no bookmark result associated w/ the new results pane, clear the existing value for the window property.
    }
}
