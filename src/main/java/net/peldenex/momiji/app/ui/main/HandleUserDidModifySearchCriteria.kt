/*
 * Starts the controller's search status and results update for the given search id.
 */
package net.peldenex.momiji.app.ui.main

class HandleUserDidModifySearchCriteria(
    private val controller: MainWindowController,
    private val onBehalfOfId: String
) : Runnable {

    override fun run() {
        controller.updateSearchStatusAndResultsForSearchStart(onBehalfOfId)
    }
}
