/*
 * Connects the main search window to the message hub: on construction the controller registers
 * with PubSubHub, and didReceive routes each subscribed topic to one handler. Handlers update
 * tabs, progress bars, menus and the toolbar, show dialogs, open pages in the browser, or turn a
 * user choice into a new message for other subscribers. Each tab is a SearchResultPane holding a
 * Search, found by matching its uuid string with a message's onBehalfOfId. Most UI work runs on
 * the Swing event thread, either in place or queued with invokeLater, and several lookups throw
 * NotInUIThreadException on any other thread. The state shared between handlers is the bookmark
 * count, the delayed-search timer, the hide delegate and the update flag.
 */
package net.peldenex.momiji.app.ui.main

import com.formdev.flatlaf.util.SystemFileChooser

import io.github.g00fy2.versioncompare.Version

import java.io.File
import java.net.URI
import java.util.LinkedHashSet
import java.util.Timer
import java.util.TimerTask
import java.util.TreeMap
import java.util.UUID

import javax.swing.DefaultListModel
import javax.swing.JFrame
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.SwingUtilities

import kotlin.system.exitProcess

import net.peldenex.contentlicense.LicenseFactory
import net.peldenex.momiji.app.Momiji
import net.peldenex.momiji.app.contracts.HideSearchResultDelegate
import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.ui.about.AboutDialog
import net.peldenex.momiji.app.ui.app.update.AppUpdateDialog
import net.peldenex.momiji.app.ui.bookmarks.add.AddBookmarkDialog
import net.peldenex.momiji.app.ui.bookmarks.edit.EditBookmarkDialog
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.custom.ConfirmationDialogWindow
import net.peldenex.momiji.app.ui.custom.MessageDialogWindow
import net.peldenex.momiji.app.ui.report.ReportResultDialog
import net.peldenex.momiji.app.ui.search.SearchSyntaxWindow
import net.peldenex.momiji.app.ui.settings.SettingsWindow
import net.peldenex.momiji.app.ui.util.DateTimeUtils
import net.peldenex.momiji.app.ui.util.SetupUtils
import net.peldenex.momiji.app.ui.util.TextUtils
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.app.ui.welcome.WelcomeDialog
import net.peldenex.momiji.exceptions.NotInUIThreadException
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubAppDidPrepareHideSearchResultDelegateMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidCloseSearchResultsTabMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToAddTagToSearchCriteriaMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToDeleteBookmarkMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToDownloadAppUpdateMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToDuplicateSearchResultTabMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToEditBookmarkMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToHideSearchResultMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToOpenSearchResultMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToOpenSiteSearchDonationPageMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToOpenSiteSearchTermsOfServiceMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToReportSearchResultMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToSkipAppUpdateMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToViewCallingCardMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifySearchCriteriaMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyUseHamburgerMenuSettingMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidSelectSearchResultMessage
import net.peldenex.momiji.utils.BrowserUtils
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.data.LongProcess
import net.peldenex.momijicore.models.results.AppSearchResult
import net.peldenex.momijicore.models.results.CallingCardResult
import net.peldenex.momijicore.models.results.LocationResult
import net.peldenex.momijicore.models.results.Result
import net.peldenex.momijicore.models.results.SiteSearchResult
import net.peldenex.momijicore.models.results.WebResult
import net.peldenex.momijicore.models.search.Search
import net.peldenex.momijicore.models.tags.CountedTag
import net.peldenex.momijicore.models.update.AppManifest
import net.peldenex.momijicore.processing.data.LongProcessManager
import net.peldenex.momijicore.processing.sharing.SharingProcessor
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidCompleteSearchTaskMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDetermineCurrentBookmarkCountMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDetermineInsufficientSpaceForUpdateMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDetermineRandomTagsMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDetermineSearchTaskCountMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDownloadIndexFileMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidFinishSearchMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidParseAppManifestFileMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestBookmarkExportingMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestBookmarkImportingMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestIndexImportMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestSearchMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestToDeleteBookmarkMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidSucceedToDeleteBookmarkMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidSucceedToSetBookmarkMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppWillBeginSearchMessage
import net.peldenex.momijicore.pubsub.messages.PubSubUserDidOpenNewSearchMessage
import net.peldenex.momijicore.pubsub.messages.PubSubUserDidSpecifyIndexLocationMessage
import net.peldenex.momijicore.services.MapOpenerFactory
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

/**
 * Tab lookups cast the selected component, and each component returned by getComponent on
 * window.searchResultsTabbedPane, to SearchResultPane, so that tabbed pane may only hold
 * SearchResultPane instances.
 */
class MainWindowController(val window: MainWindow) : PubSubSubscriber {

    /**
     * Last count from the bookmark-count message. It starts at 0, so the long-process handler
     * keeps the export item disabled until a count above 0 arrives; for example, a count of 3 with
     * no running export enables it.
     */
    private var currentBookmarkCount = 0

    /**
     * Assigned only when the delayed task's run() starts, so it is null until then, and a run that
     * has not started yet is dropped by cancelling searchRequestTimer instead.
     */
    private var searchRequestTimerTask: TimerTask? = null
    /**
     * Holds the Timer for the pending delayed search. Each criteria change cancels it and sets it
     * to null before a new one may be created, so this handler keeps at most one delayed search
     * scheduled.
     */
    private var searchRequestTimer : Timer? = null

    /**
     * Null until the first appDidPrepareHideSearchResultDelegate message arrives, and later
     * delegates are ignored. While it is null, confirming a hide still removes the row from the
     * list but records nothing.
     */
    private var hideSearchResultDelegate : HideSearchResultDelegate? = null

    /**
     * Set to true once the update dialog has been summoned for a newer version; the remind-later,
     * download and skip handlers set it back to false. While it is true, a downloaded index file
     * waits five seconds before its own dialog is shown.
     */
    private var appUpdateAvailable = false

    /**
     * Registration happens inside the constructor, so the hub may call didReceive as soon as this
     * object exists.
     */
    init {
        setUpSubscriptions()
    }

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    /**
     * Returns the companion set, which all instances share.
     */
    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return topicsOfInterest
    }

    /**
     * Compares the topic with each known topic in turn, calls the first handler that matches and
     * returns true; an unknown topic falls through to false. Topics written with the full
     * net.peldenex.momijicore path come from the core library's topic object, and the rest come
     * from this app's PubSubTopics, so a new branch must use the right one. Handlers run on
     * whichever thread delivers the message.
     */
    override fun didReceive(message: PubSubMessage): Boolean {

        val topic = message.topic

        if(topic == PubSubTopics.userDidSelectAboutAppMenuItem) {
            handleUserDidSelectAboutAppMenuItem(message)
            return true
        }

        if(topic == PubSubTopics.userDidSelectAppSettingsMenuItem) {
            handleUserDidSelectAppSettingsMenuItem(message)
            return true
        }

        if(topic == PubSubTopics.userDidSelectNewSearchTabMenuItem) {
            handleUserDidSelectNewSearchTabMenuItem()
            return true
        }

        if(topic == PubSubTopics.userDidSelectSearchSyntaxMenuItem) {
            handleUserDidSelectSearchSyntaxMenuItem()
            return true
        }

        if(topic == PubSubTopics.userDidSelectViewAllBookmarksMenuItem) {
            handleUserDidSelectViewAllBookmarksMenuItem()
            return true
        }

        if(topic == PubSubTopics.userDidElectToViewCallingCard) {
            handleUserDidElectToViewCallingCard(message)
            return true
        }

        if(topic == PubSubTopics.userDidSelectImportBookmarksFromFileMenuItem) {
            handleUserDidSelectImportBookmarksFromFileMenuItem()
            return true
        }

        if(topic == PubSubTopics.userDidSelectExportBookmarksMenuItem) {
            handleUserDidSelectExportBookmarksFromFileMenuItem()
            return true
        }

        if(topic == PubSubTopics.userDidSelectLocationSettingsToolbarButton) {
            handleUserDidSelectLocationSettingsToolbarButton(message)
            return true
        }

        if(topic == PubSubTopics.userDidModifyUseHamburgerMenuSetting) {
            handleUserDidModifyUseHamburgerMenuSetting(message)
            return true
        }

        if(topic == PubSubTopics.userDidModifySearchCriteria) {
            handleUserDidModifySearchCriteria(message)
            return true
        }

        if(topic == PubSubTopics.userDidElectToAddTagToSearchCriteria) {
            handleUserDidElectToAddTagToSearchCriteria(message)
            return true
        }

        if(topic == PubSubTopics.userDidElectToDuplicateSearchResultTab) {
            handleUserDidElectToDuplicateSearchResultTab(message)
            return true
        }

        if(topic == PubSubTopics.userDidSelectSearchResultsTab) {
            handleUserDidSelectSearchResultsTab()
            return true
        }

        if(topic == PubSubTopics.userDidCloseSearchResultsTab) {
            handleUserDidCloseSearchResultsTab(message)
            return true
        }

        if(topic == PubSubTopics.userDidSelectAddBookmarkMenuItem) {
            handleUserDidSelectAddBookmarkMenuItem()
            return true
        }

        if(topic == PubSubTopics.userDidSelectCallingCardAboutMenuItem) {
            handleUserDidSelectCallingCardAboutMenuItem()
            return true
        }

        if(topic == PubSubTopics.userDidSelectOtherVisitMomijiWebsiteMenuItem) {
            handleUserDidSelectOtherVisitMomijiWebsiteMenuItem()
            return true
        }

        if(topic == PubSubTopics.userDidRequestToVisitMomijiHomePage) {
            handleUserDidRequestToVisitMomijiHomePage(message)
            return true
        }

        if(topic == PubSubTopics.userDidSelectOtherViewUserLicenseMenuItem) {
            handleUserDidSelectOtherViewUserLicenseMenuItem()
            return true
        }

        if(topic == PubSubTopics.userDidSelectSearchResult) {
            handleUserDidSelectSearchResult(message)
            return true
        }

        if(topic == PubSubTopics.userDidElectToOpenSearchResult) {
            handleUserDidElectToOpenSearchResult(message)
            return true
        }

        if(topic == PubSubTopics.userDidElectToOpenSiteSearchTermsOfService) {
            handleUserDidElectToOpenSiteSearchTermsOfService(message)
            return true
        }

        if(topic == PubSubTopics.userDidElectToOpenSiteSearchDonationPage) {
            handleUserDidElectToOpenSiteSearchDonationPage(message)
            return true
        }

        if(topic == PubSubTopics.userDidElectToEditBookmark) {
            handleUserDidElectToEditBookmark(message)
            return true
        }

        if(topic == PubSubTopics.userDidElectToDeleteBookmark) {
            handleUserDidElectToDeleteBookmark(message)
            return true
        }

        if(topic == PubSubTopics.userDidModifyPreferredLanguageSetting) {
            handleUserDidModifyPreferredLanguageSetting(message)
            return true
        }

        if(topic == PubSubTopics.userDidElectToReportSearchResult) {
            handleUserDidElectToReportSearchResult(message)
            return true
        }

        if(topic == PubSubTopics.userDidElectToDownloadAppUpdate) {
            handleUserDidElectToDownloadAppUpdate(message)
            return true
        }

        if(topic == PubSubTopics.userDidElectToBeRemindedLaterAboutAppUpdate) {
            handleUserDidElectToBeRemindedLaterAboutAppUpdate(message)
            return true
        }

        if(topic == PubSubTopics.userDidElectToSkipAppUpdate) {
            handleUserDidElectToSkipAppUpdate(message)
            return true
        }

        if(topic == net.peldenex.momijicore.pubsub.PubSubTopics.appDidSuspectTampering) {
            handleAppDidSuspectTampering(message)
            return true
        }

        if(topic == net.peldenex.momijicore.pubsub.PubSubTopics.appDidDetermineCurrentBookmarkCount) {
            handleAppDidDetermineCurrentBookmarkCount(message)
            return true
        }

        if(topic == net.peldenex.momijicore.pubsub.PubSubTopics.appDidDetermineRandomTags) {
            handleAppDidDetermineRandomTags(message)
            return true
        }

        if(topic == net.peldenex.momijicore.pubsub.PubSubTopics.appDidFailSearchConditionValidation) {
            handleAppDidFailSearchConditionValidation(message)
            return true
        }

        if(topic == net.peldenex.momijicore.pubsub.PubSubTopics.appWillBeginSearch) {
            handleAppWillBeginSearch(message)
            return true
        }

        if(topic == net.peldenex.momijicore.pubsub.PubSubTopics.appDidDetermineSearchTaskCount) {
            handleAppDidDetermineSearchTaskCount(message)
            return true
        }

        if(topic == net.peldenex.momijicore.pubsub.PubSubTopics.appDidCompleteSearchTask) {
            handleAppDidCompleteSearchTask(message)
            return true
        }

        if(topic == net.peldenex.momijicore.pubsub.PubSubTopics.appDidFinishSearch) {
            handleAppDidFinishSearch(message)
            return true
        }

        if(topic == net.peldenex.momijicore.pubsub.PubSubTopics.appDidSucceedToSetBookmark) {
            handleAppDidSucceedToSetBookmark(message)
            return true
        }

        if(topic == net.peldenex.momijicore.pubsub.PubSubTopics.appDidSucceedToDeleteBookmark) {
            handleAppDidSucceedToDeleteBookmark(message)
            return true
        }

        if(topic == net.peldenex.momijicore.pubsub.PubSubTopics.appDidUpdateLongProcessState) {
            handleAppDidUpdateLongProcessState(message)
            return true
        }

        if(topic == PubSubTopics.appDidPrepareHideSearchResultDelegate) {
            handleAppDidPrepareHideSearchResultDelegate(message)
            return true
        }

        if(topic == PubSubTopics.userDidElectToHideSearchResult) {
            handleUserDidElectToHideSearchResult(message)
            return true
        }

        if(topic == net.peldenex.momijicore.pubsub.PubSubTopics.appDidDeterminePath10HostIsUnreachableWhenNeeded) {
            handleAppDidDeterminePath10HostIsUnreachableWhenNeeded()
            return true
        }

        if(topic == net.peldenex.momijicore.pubsub.PubSubTopics.appDidDetermineInsufficientSpaceForUpdate) {
            handleAppDidDetermineInsufficientSpaceForUpdate(message)
            return true
        }

        if(topic == net.peldenex.momijicore.pubsub.PubSubTopics.appDidDownloadIndexFile) {
            handleAppDidDownloadIndexFile(message)
            return true
        }

        if(topic == net.peldenex.momijicore.pubsub.PubSubTopics.appDidParseAppManifestFile) {
            handleAppDidParseAppManifestFile(message)
            return true
        }

        if(topic == net.peldenex.momijicore.pubsub.PubSubTopics.userDidElectToViewPath10CallingCard) {
            handleUserDidElectToViewPath10CallingCard()
            return true
        }

        if(topic == PubSubTopics.userDidElectToDonateToPath10) {
            handleUserDidElectToDonateToPath10()
            return true
        }

        return false
    }
    /**
     * Asks for confirmation, then records the result with the hide delegate and removes the
     * selected row of the currently selected tab. After the removal it clears the info panel of
     * the tab whose search id is onBehalfOfId and refreshes the menu bar and toolbar. The dialog
     * is always built on the event thread: from any other thread the whole sequence is queued with
     * invokeLater, and on the event thread it runs in place. onBehalfOfId must be non-null.
     */
    private fun handleUserDidElectToHideSearchResult(message: PubSubMessage) {
        val msg = message as PubSubUserDidElectToHideSearchResultMessage

        // The texts are resolved before the thread check, so both branches show the same wording;
        // each call passes a resource key, the locale and an English text.
        val preferredLocale = LocaleManager.getPreferredLocale()
        val yes = UIResourceUtil.getLocalizedText("dialog.confirm-hide-search-result.yes-button", preferredLocale, "Yes")
        val no = UIResourceUtil.getLocalizedText("dialog.confirm-hide-search-result.no-button", preferredLocale, "No")
        val title = UIResourceUtil.getLocalizedText("dialog.confirm-hide-search-result.title", preferredLocale, "Hide Search Result")
        val question = UIResourceUtil.getLocalizedText("dialog.confirm-hide-search-result.question", preferredLocale, "Are you certain you want to hide this search result?")
        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                val confirmationDialog = ConfirmationDialogWindow((window as JFrame), title, question, yes, no)
                confirmationDialog.display()
                // didConfirm is read after display returns. Declining leaves both the list and the
                // delegate unchanged.
                val didConfirm = confirmationDialog.didConfirm()
                if (didConfirm) {
                    hideSearchResultDelegate?.add(msg.result)
                    val resultsTabbedPane = window.searchResultsTabbedPane
                    // The selection is read from the tabbed pane when the queued block runs, not
                    // when the message arrived.
                    val searchResultPane = resultsTabbedPane?.selectedComponent as SearchResultPane?
                    if (searchResultPane != null) {
                        val selectedIndex = searchResultPane.resultsList?.getSelectedIndex()
                        // A selected index of -1, meaning nothing is selected, skips both the
                        // removal and the refresh.
                        if (selectedIndex != null && selectedIndex >= 0) {
                            val model = searchResultPane.resultsList?.getModel() as DefaultListModel<Result>
                            model.remove(selectedIndex)
                            //update the search results pane...
                            val index = getSearchTabbedPaneIndexForSearchId(msg.onBehalfOfId!!)
                            if (index >= 0) {
                                val tab = window.searchResultsTabbedPane?.getComponent(index) as SearchResultPane?
                                tab?.showInfoPanelFor(null, tab.search)
                                updateMenuBar(searchResultPane.search)
                                updateToolBar()
                            }
                        }
                    }
                }
            }
        } else {
            // Runs the same steps as the queued block, in place, because the caller is already on
            // the event thread.
            val confirmationDialog = ConfirmationDialogWindow(window, title, question, yes, no)
            confirmationDialog.display()
            val didConfirm = confirmationDialog.didConfirm()
            if (didConfirm) {
                hideSearchResultDelegate?.add(msg.result)
                val resultsTabbedPane = window.searchResultsTabbedPane
                val searchResultPane = resultsTabbedPane?.selectedComponent as SearchResultPane?
                if (searchResultPane != null) {
                    val selectedIndex = searchResultPane.resultsList?.getSelectedIndex()
                    if (selectedIndex != null && selectedIndex >= 0) {
                        val model = searchResultPane.resultsList?.getModel() as DefaultListModel<Result>
                        model.remove(selectedIndex)
                        //update the search results pane...
                        val index = getSearchTabbedPaneIndexForSearchId(msg.onBehalfOfId!!)
                        if (index >= 0) {
                            val tab = window.searchResultsTabbedPane?.getComponent(index) as SearchResultPane?
                            tab?.showInfoPanelFor(null, tab.search)
                            updateMenuBar(searchResultPane.search)
                            updateToolBar()
                        }
                    }

                }
            }//end if
        }
    }

    /**
     * Shows a single-button message dialog on the calling thread and changes no state.
     */
    private fun handleAppDidDeterminePath10HostIsUnreachableWhenNeeded() {
        val locale = LocaleManager.getPreferredLocale()
        val title = UIResourceUtil.getLocalizedText("dialog.no-internet-when-needed.title", locale, "No internet?")
        val message = UIResourceUtil.getLocalizedText("dialog.no-internet-when-needed.message", locale, "Momiji failed to contact Northbeam servers.  Please check your internet connection and try again.")
        val okButton = UIResourceUtil.getLocalizedText("dialog.no-internet-when-needed.ok-button", locale, "OK")
        summonMessageDialog(title, message, okButton)
    }

    private fun handleAppDidDetermineInsufficientSpaceForUpdate(message: PubSubMessage) {
        val msg = message as PubSubAppDidDetermineInsufficientSpaceForUpdateMessage
        val locale = LocaleManager.getPreferredLocale()
        val title = UIResourceUtil.getLocalizedText("dialog.insufficient-space-for-update.title", locale, "Insufficient Storage")
        val requiredSpace = TextUtils.getNaturalStorageSpaceText(msg.spaceRequired)
        val spaceRemaining = TextUtils.getNaturalStorageSpaceText(msg.spaceRemaining)
        // The text carries the <variable-a> and <variable-b> placeholders. The first is filled
        // with the formatted spaceRequired and the second with spaceRemaining, each using the same
        // value for both English and Japanese.
        val message = UIResourceUtil.getLocalizedText("dialog.insufficient-space-for-update.message", locale, "Momiji requires <variable-a> to download and apply one of the index updates but there is only <variable-b> remaining in storage.  Please consider deleting unneeded files and try again.",
            mapOf("<variable-a>" to mapOf(Constants.languageEnglish to requiredSpace, Constants.languageJapanese to requiredSpace),
                "<variable-b>" to mapOf(Constants.languageEnglish to spaceRemaining, Constants.languageJapanese to spaceRemaining))
            )
        val okButton = UIResourceUtil.getLocalizedText("dialog.insufficient-space-for-update.ok-button", locale, "OK")
        summonMessageDialog(title, message, okButton)
    }

    /**
     * An auto-apply download goes straight to an index import request with no dialog. Otherwise,
     * when an app-update prompt has been raised, this thread sleeps before asking whether to apply
     * the file now.
     */
    private fun handleAppDidDownloadIndexFile(message: PubSubMessage) {
        val msg = message as PubSubAppDidDownloadIndexFileMessage

        if(msg.autoApply) {
            PubSubAppDidRequestIndexImportMessage(msg.filename).sendViaMainHub()
            return
        }

        if(appUpdateAvailable) {
            // Blocks the thread that delivered the message for 5000 ms, that is 5 s.
            Thread.sleep(5000)
        }

        summonDataUpdateAvailableConfirmationDialog(msg.filename)
    }

    /**
     * Picks the manifest entry for the running OS. The platforms are checked in the order Linux,
     * macOS, Windows, so at most one flag is true, and with none of them or no entry the method
     * returns. The remote version is compared with the local app version through the
     * versioncompare library, so 2.10.0 ranks above 2.9.3, which plain string order would not do.
     */
    private fun handleAppDidParseAppManifestFile(message: PubSubMessage) {
        val msg = message as PubSubAppDidParseAppManifestFileMessage

        val localVersion = Momiji.getAppVersion()
        val isLinux = EnvironmentUtils.isRunningInLinux()
        val isMacOs = !isLinux && EnvironmentUtils.isRunningInMacOs()
        val isWindows = !isLinux && !isMacOs && EnvironmentUtils.isRunningInWindows()

        var osEntry : AppManifest.OsEntry? = null
        if(isLinux)
            osEntry = msg.manifest.getOs("linux")
        else if(isMacOs)
            osEntry = msg.manifest.getOs("macos")
        else if(isWindows)
            osEntry = msg.manifest.getOs("windows")

        if(osEntry == null)
            return

        val remoteVersion = Version(osEntry.version)
        val localVersionObj = Version(localVersion)

        // Only a strictly newer remote version is offered; an equal or older one does nothing.
        val isUpgrade = remoteVersion > localVersionObj

        if(isUpgrade) {
            val properties = AppProperties.lazyLoadProperties()
            val versionToSkip = properties.skipAppUpdateVersion

            // The skip check is an exact string match on the stored version: skipping 2.1.0
            // suppresses a 2.1.0 manifest, but a later 2.1.1 is offered again.
            if(versionToSkip != null && versionToSkip == osEntry.version) {
                return
            }

            // The flag is set before the dialog is shown, so it already holds when any later
            // index-download message is handled.
            appUpdateAvailable = true
            summonAppUpdateAvailableConfirmationDialog(osEntry)
        }// isUpgrade
    }//end fun

    /**
     * Re-publishes the request as a calling-card view with the Path10 calling-card id. It
     * therefore ends up in handleUserDidElectToViewCallingCard and opens a new tab like any other
     * calling card.
     */
    private fun handleUserDidElectToViewPath10CallingCard() {
        PubSubUserDidElectToViewCallingCardMessage(Constants.path10CallingCardId).sendViaMainHub()
    }

    /**
     * Opens a fixed donation page through BrowserUtils and changes no state.
     */
    private fun handleUserDidElectToDonateToPath10() {
        val uri = URI("https://donate.northbeam.example/")
        BrowserUtils.openInBackground(uri)
    }

    @Synchronized
    private fun handleAppDidPrepareHideSearchResultDelegate(message: PubSubMessage) {
        val msg = message as PubSubAppDidPrepareHideSearchResultDelegateMessage
        if(hideSearchResultDelegate == null) {
            hideSearchResultDelegate = msg.delegate
        }
    }

    /**
     * Reached from the hub directly and also through the visit-website menu item, which
     * republishes this topic. The message content is not used.
     */
    private fun handleUserDidRequestToVisitMomijiHomePage(message: PubSubMessage) {
        val uri = URI("https://www.northbeam.example/momiji/")
        BrowserUtils.openInBackground(uri)
    }

    /**
     * After a bookmark is saved, rebuilds the displayed result only when the saved bookmark's uuid
     * equals the uuid of window.selectedBookmarkResult, so saving any other bookmark leaves the
     * view untouched. The rebuilt WebResult copies the uuid, title, url, tags, privacy flag and
     * both timestamps from the bookmark. Off the event thread the whole block is queued; on it,
     * the block runs in place.
     */
    private fun handleAppDidSucceedToSetBookmark(message: PubSubMessage) {
        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                val msg = message as PubSubAppDidSucceedToSetBookmarkMessage
                if(window.selectedBookmarkResult?.uuid == msg.bookmark.uuid) {
                    val titles = TreeMap<String, String>()
                    titles[""] = msg.bookmark.title
                    val bookmarkResult = WebResult(msg.bookmark.uuid!!, 0.0,  titles,
                        msg.bookmark.url, LinkedHashSet(msg.bookmark.tags), TreeMap(), null, false,
                        msg.bookmark.isPrivate, msg.bookmark.addedTimestamp, msg.bookmark.lastModifiedTimestamp,
                        Constants.unixMidnight.toInt(), LicenseFactory.getLicenseById(0)!!,
                        false )

                    val searchResultsTabbedPane = window.searchResultsTabbedPane
                    val searchResultPane = searchResultsTabbedPane?.selectedComponent as SearchResultPane?
                    if (searchResultPane != null) {
                        val selectedIndex = searchResultPane.resultsList?.selectedIndex
                        if (selectedIndex != null && selectedIndex >= 0) {
                            val model = searchResultPane.resultsList?.getModel() as DefaultListModel<Result>
                            // Replaces the selected row in place, so the result keeps its position
                            // in the list.
                            model.set(selectedIndex, bookmarkResult)
                            val searchId = getCurrentSearchResultsId()
                            if(searchId != null) {
                                // Here the tab is looked up from the selected tab's own id, so the
                                // refreshed info panel belongs to the same tab as the row replaced
                                // above.
                                val index = getSearchTabbedPaneIndexForSearchId(searchId)
                                if (index >= 0) {
                                    val tab = window.searchResultsTabbedPane?.getComponent(index) as SearchResultPane?
                                    tab?.showInfoPanelFor(bookmarkResult, tab.search)
                                    // The rebuilt result goes to the tab's Search as well as to
                                    // its view.
                                    tab?.search?.lazyUpdateBookmarkResult(bookmarkResult)
                                    updateMenuBar(searchResultPane.search)
                                    updateToolBar()
                                }
                            }
                        }//end if
                    }//end if
                }//end if
            }
        } else {
            // Runs the same sequence in place on the event thread.
            val msg = message as PubSubAppDidSucceedToSetBookmarkMessage
            if(window.selectedBookmarkResult?.uuid == msg.bookmark.uuid) {
                val titles = TreeMap<String, String>()
                titles[""] = msg.bookmark.title
                val bookmarkResult = WebResult(msg.bookmark.uuid!!, 0.0,  titles,
                    msg.bookmark.url, LinkedHashSet(msg.bookmark.tags), TreeMap(), null, false,
                    msg.bookmark.isPrivate, msg.bookmark.addedTimestamp, msg.bookmark.lastModifiedTimestamp,
                    Constants.unixMidnight.toInt(), LicenseFactory.getLicenseById(0)!!,
                    false )

                val searchResultsTabbedPane = window.searchResultsTabbedPane
                val searchResultPane = searchResultsTabbedPane?.selectedComponent as SearchResultPane?
                if (searchResultPane != null) {
                    val selectedIndex = searchResultPane.resultsList?.selectedIndex
                    if (selectedIndex != null && selectedIndex >= 0) {
                        val model = searchResultPane.resultsList?.getModel() as DefaultListModel<Result>
                        model.set(selectedIndex, bookmarkResult)
                        val searchId = getCurrentSearchResultsId()
                        if(searchId != null) {
                            val index = getSearchTabbedPaneIndexForSearchId(searchId)
                            if (index >= 0) {
                                val tab = window.searchResultsTabbedPane?.getComponent(index) as SearchResultPane?
                                tab?.showInfoPanelFor(bookmarkResult, tab.search)
                                tab?.search?.lazyUpdateBookmarkResult(bookmarkResult)
                                updateMenuBar(searchResultPane.search)
                                updateToolBar()
                            }
                        }
                    }//end if
                }//end if
            }//end if
        }
    }

    /**
     * Removes the selected row of the selected tab and clears window.selectedBookmarkResult. It
     * then clears the info panel and passes the deleted uuid to the Search of the tab for
     * onBehalfOfId. As in the hide handler, the row removed is the current selection, and
     * onBehalfOfId must be non-null.
     */
    private fun handleAppDidSucceedToDeleteBookmark(message: PubSubMessage) {
        val msg = message as PubSubAppDidSucceedToDeleteBookmarkMessage
        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                val searchResultsTabbedPane = window.searchResultsTabbedPane
                val searchResultPane = searchResultsTabbedPane?.selectedComponent as SearchResultPane?
                if (searchResultPane != null) {
                    val selectedIndex = searchResultPane.resultsList?.selectedIndex
                    if (selectedIndex != null && selectedIndex >= 0) {
                        val model = searchResultPane.resultsList?.getModel() as DefaultListModel<Result>
                        model.remove(selectedIndex)
                        window.selectedBookmarkResult = null
                        val index = getSearchTabbedPaneIndexForSearchId(msg.onBehalfOfId!!)
                        if (index >= 0) {
                            val tab = window.searchResultsTabbedPane?.getComponent(index) as SearchResultPane?
                            tab?.showInfoPanelFor(null, tab.search)
                            tab?.search?.lazyDeleteBookmarkResult(msg.uuid)
                            updateMenuBar(searchResultPane.search)
                            updateToolBar()
                        }
                    }
                }//end if
            }
        } else {
            val searchResultsTabbedPane = window.searchResultsTabbedPane
            val searchResultPane = searchResultsTabbedPane?.selectedComponent as SearchResultPane?
            if (searchResultPane != null) {
                val selectedIndex = searchResultPane.resultsList?.selectedIndex
                if (selectedIndex != null && selectedIndex >= 0) {
                    val model = searchResultPane.resultsList?.getModel() as DefaultListModel<Result>
                    model.remove(selectedIndex)
                    window.selectedBookmarkResult = null
                    val index = getSearchTabbedPaneIndexForSearchId(msg.onBehalfOfId!!)
                    if (index >= 0) {
                        val tab = window.searchResultsTabbedPane?.getComponent(index) as SearchResultPane?
                        tab?.showInfoPanelFor(null, tab.search)
                        tab?.search?.lazyDeleteBookmarkResult(msg.uuid)
                        updateMenuBar(searchResultPane.search)
                        updateToolBar()
                    }
                }
            }//end if
        }
    }

    private fun handleAppDidUpdateLongProcessState(message: PubSubMessage) {
        val lpm = LongProcessManager.sharedManager
        val bookmarkExports = lpm.getProcessesOfType(LongProcess.Type.BookmarkExport)
        // An empty or null list of running exports re-enables the export item when there are
        // bookmarks to export; while any run it is disabled, so only one export runs at a time.
        setMenuBookmarksExportEnabled(bookmarkExports.isNullOrEmpty() && currentBookmarkCount > 0)
        // Import is enabled only while no import process is listed, and the bookmark count plays
        // no part for import.
        val bookmarkImports = lpm.getProcessesOfType(LongProcess.Type.BookmarkImport)
        setMenuBookmarksImportEnabled(bookmarkImports.isNullOrEmpty())
    }

    /**
     * Looks the item up by key in window.activeMenuBar at each call; if no item has that key,
     * nothing changes. From any thread other than the event thread, the change is queued. The
     * export setter below works the same way.
     */
    private fun setMenuBookmarksImportEnabled(enabled: Boolean) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                UIResourceUtil.findMenuItem(window.activeMenuBar, "menu.bookmarks.import")?.isEnabled = enabled
            }
        } else {
            UIResourceUtil.findMenuItem(window.activeMenuBar, "menu.bookmarks.import")?.isEnabled = enabled
        }
    }

    private fun setMenuBookmarksExportEnabled(enabled: Boolean) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                UIResourceUtil.findMenuItem(window.activeMenuBar, "menu.bookmarks.export")?.isEnabled = enabled
            }
        } else {
            UIResourceUtil.findMenuItem(window.activeMenuBar, "menu.bookmarks.export")?.isEnabled = enabled
        }
    }

    /**
     * Opens the result in the browser according to its type. Each branch returns, so the first
     * matching type wins, and a result of any other type is ignored. Only the WebResult branch
     * passes true as the second argument to openInBackground.
     */
    private fun handleUserDidElectToOpenSearchResult(message: PubSubMessage) {
        val msg = message as PubSubUserDidElectToOpenSearchResultMessage
        val result = msg.result

        if(result is WebResult) {
            val resultWebResult = result
            val uri = URI(resultWebResult.url)
            BrowserUtils.openInBackground(uri, true)
            return
        }

        if(result is LocationResult) {
            // The preferred map opener id is parsed as a UUID and looked up; UUID.fromString
            // throws on a malformed id. When no opener is found, or the opener yields no URL,
            // nothing opens.
            val mapOpenerId = AppProperties.lazyLoadProperties().preferredMapOpenerId
            val mapOpener = MapOpenerFactory.getMapOpener(UUID.fromString(mapOpenerId))
            val url = mapOpener?.getUrlToOpen(result)
            if(url != null) {
                val uri = URI(url)
                BrowserUtils.openInBackground(uri)
            }
            return
        }

        if(result is SiteSearchResult) {
            val uri = URI(result.url)
            BrowserUtils.openInBackground(uri)
            return
        }

        if(result is AppSearchResult) {
            val uri = URI(result.url)
            BrowserUtils.openInBackground(uri)
            return
        }

        // Collects each home-page URL keyed by its language code, then asks getPreferredText for
        // the entry that matches the language closest to the preferred locale.
        if(result is CallingCardResult) {
            val urls = TreeMap<String, String>()

            for((code,page) in result.homePage) {
                urls[code] = page.url
            }

            val locale = LocaleManager.getPreferredLocale()
            val languageCode = EnvironmentUtils.getClosestSupportedLanguage(locale)
            val url = net.peldenex.momijicore.utils.TextUtils.getPreferredText(urls, languageCode)
            val uri = URI(url)
            BrowserUtils.openInBackground(uri)
            return
        }
    }

    /**
     * Both site-search links open the URL carried by the message; a malformed URL makes the URI
     * constructor throw URISyntaxException before anything opens.
     */
    private fun handleUserDidElectToOpenSiteSearchTermsOfService(message: PubSubMessage) {
        val msg = message as PubSubUserDidElectToOpenSiteSearchTermsOfServiceMessage
        val uri = URI(msg.url)
        BrowserUtils.openInBackground(uri)
    }

    private fun handleUserDidElectToOpenSiteSearchDonationPage(message: PubSubMessage) {
        val msg = message as PubSubUserDidElectToOpenSiteSearchDonationPageMessage
        val uri = URI(msg.url)
        BrowserUtils.openInBackground(uri)
    }

    private fun handleUserDidElectToEditBookmark(message: PubSubMessage) {
        val msg = message as PubSubUserDidElectToEditBookmarkMessage
        summonEditBookmarkDialog(msg.bookmarkResult)
    }

    /**
     * Sends a delete request carrying the bookmark uuid as a string and the id of the requesting
     * search. The row leaves the list only when the success message reaches
     * handleAppDidSucceedToDeleteBookmark.
     */
    private fun handleUserDidElectToDeleteBookmark(message: PubSubMessage) {
        val msg = message as PubSubUserDidElectToDeleteBookmarkMessage
        // When confirmation is turned off the deletion request is sent without asking.
        val confirmDeletion = AppProperties.lazyLoadProperties().getPreferToConfirmBeforeDeletingBookmarks()
        if(confirmDeletion) {
            val preferredLocale = LocaleManager.getPreferredLocale()
            val yes = UIResourceUtil.getLocalizedText("dialog.confirm-delete-bookmark.yes-button", preferredLocale, "Yes")
            val no = UIResourceUtil.getLocalizedText("dialog.confirm-delete-bookmark.no-button", preferredLocale, "No")
            val title = UIResourceUtil.getLocalizedText("dialog.confirm-delete-bookmark.title", preferredLocale, "Delete Bookmark")
            val question = UIResourceUtil.getLocalizedText("dialog.confirm-delete-bookmark.question", preferredLocale, "Are you certain you want to delete this bookmark?")
            if(!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater {
                    val confirmationDialog = ConfirmationDialogWindow((window as JFrame), title, question, yes, no)
                    confirmationDialog.display()
                    val didConfirm = confirmationDialog.didConfirm()
                    if (didConfirm) {
                        // onBehalfOfId must be non-null here, as in the other two send paths.
                        PubSubAppDidRequestToDeleteBookmarkMessage(msg.bookmarkUuid.toString(), msg.onBehalfOfId!!).sendViaMainHub()
                    }
                }
            } else {
                val confirmationDialog = ConfirmationDialogWindow(window, title, question, yes, no)
                confirmationDialog.display()
                val didConfirm = confirmationDialog.didConfirm()
                if (didConfirm) {
                    PubSubAppDidRequestToDeleteBookmarkMessage(msg.bookmarkUuid.toString(), msg.onBehalfOfId!!).sendViaMainHub()
                }
            }
        } else {
            PubSubAppDidRequestToDeleteBookmarkMessage(msg.bookmarkUuid.toString(), msg.onBehalfOfId!!).sendViaMainHub()
        }
    }

    /**
     * Shows the chosen result's details in the tab whose search id matches; an unknown id returns
     * before the toolbar is touched. Only a non-curated WebResult becomes
     * window.selectedBookmarkResult, which the bookmark-save handler compares against; any other
     * result clears it.
     */
    private fun handleUserDidSelectSearchResult(message: PubSubMessage) {
        val msg = message as PubSubUserDidSelectSearchResultMessage
        val result = msg.result

        val index = getSearchTabbedPaneIndexForSearchId(msg.onBehalfOfId!!)
        if(index < 0) return
        val tab = window.searchResultsTabbedPane?.getComponent(index)
        val searchResultPane = tab as SearchResultPane?
        searchResultPane?.showInfoPanelFor(result, searchResultPane.search)

        if(result is WebResult && !result.isCurated) {
            window.selectedBookmarkResult = result
        } else {
            window.selectedBookmarkResult = null
        }

        updateToolBar()
    }

    /**
     * Only retitles tabs; no other text is refreshed here.
     */
    private fun handleUserDidModifyPreferredLanguageSetting(message: PubSubMessage) {
        updateLanguageOnTabs()
    }

    /**
     * Results whose uuid string SetupUtils marks as Path10-related are never reported; the handler
     * just returns.
     */
    private fun handleUserDidElectToReportSearchResult(message: PubSubMessage) {
        val msg = message as PubSubUserDidElectToReportSearchResultMessage
        val uuid = msg.result.uuid.toString()
        if(SetupUtils.isPath10RelatedUuid(uuid)) {
            return
        }
        summonReportSearchResultDialog(msg.result)
    }

    /**
     * Only clears the flag and stores no version, so the next manifest with the same version
     * prompts again.
     */
    private fun handleUserDidElectToBeRemindedLaterAboutAppUpdate(message: PubSubMessage) {
        appUpdateAvailable = false
    }

    /**
     * Opens the download location in the browser, then clears the flag; a malformed path makes the
     * URI constructor throw before the flag is cleared.
     */
    private fun handleUserDidElectToDownloadAppUpdate(message: PubSubMessage) {
        val msg = message as PubSubUserDidElectToDownloadAppUpdateMessage
        val uri = URI(msg.updateDownloadPath)
        BrowserUtils.openInBackground(uri, true)
        appUpdateAvailable = false
    }

    /**
     * Stores the version string that the manifest handler compares against, then clears the flag.
     */
    private fun handleUserDidElectToSkipAppUpdate(message: PubSubMessage) {
        val msg = message as PubSubUserDidElectToSkipAppUpdateMessage
        val properties = AppProperties.lazyLoadProperties()
        properties.skipAppUpdateVersion = msg.versionToSkip
        appUpdateAvailable = false
    }

    /**
     * Offers to open the download page; Cancel does nothing further and the app keeps running. The
     * dialog is built on the event thread, queued there when needed.
     */
    private fun handleAppDidSuspectTampering(message: PubSubMessage) {
        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                val locale = LocaleManager.getPreferredLocale()
                val title = UIResourceUtil.getLocalizedText("text.tampering-confirmation.title", locale, "Momiji Validation Failure")
                val message = UIResourceUtil.getLocalizedText("text.tampering-confirmation.message", locale, "Momiji may have been tampered with.  For your security, it is advised to download Momiji anew.")
                val downloadButton = UIResourceUtil.getLocalizedText("text.tampering-confirmation.download-button", locale, "Download...")
                val cancelButton = UIResourceUtil.getLocalizedText("text.tampering-confirmation.cancel-button", locale, "Cancel")
                val confirmation = ConfirmationDialogWindow((window as JFrame), title, message, downloadButton, cancelButton)
                confirmation.display()
                if(confirmation.didConfirm()) {
                    val uri = URI("https://www.northbeam.example/momiji/index.html")
                    BrowserUtils.openInBackground(uri, true)
                }
            }
        } else {
            val locale = LocaleManager.getPreferredLocale()
            val title = UIResourceUtil.getLocalizedText("text.tampering-confirmation.title", locale, "Momiji Validation Failure")
            val message = UIResourceUtil.getLocalizedText("text.tampering-confirmation.message", locale, "Momiji may have been tampered with.  For your security, it is advised to download Momiji anew.")
            val downloadButton = UIResourceUtil.getLocalizedText("text.tampering-confirmation.download-button", locale, "Download...")
            val cancelButton = UIResourceUtil.getLocalizedText("text.tampering-confirmation.cancel-button", locale, "Cancel")
            val confirmation = ConfirmationDialogWindow(window, title, message, downloadButton, cancelButton)
            confirmation.display()
            if(confirmation.didConfirm()) {
                val uri = URI("https://www.northbeam.example/momiji/index.html")
                BrowserUtils.openInBackground(uri, true)
            }
        }
    }

    /**
     * Stores the count for the long-process handler, then enables View All and Export only when
     * the count is above 0, so a count of 0 disables both items.
     */
    private fun handleAppDidDetermineCurrentBookmarkCount(message: PubSubMessage) {
        val msg = message as PubSubAppDidDetermineCurrentBookmarkCountMessage
        currentBookmarkCount = msg.count

        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                window.lazyInitBookmarkViewAllMenuItem(null).isEnabled = currentBookmarkCount > 0
                window.lazyInitBookmarksExportMenuItem(null).isEnabled = currentBookmarkCount > 0
            }
        } else {
            window.lazyInitBookmarkViewAllMenuItem(null).isEnabled = currentBookmarkCount > 0
            window.lazyInitBookmarksExportMenuItem(null).isEnabled = currentBookmarkCount > 0
        }
    }

    /**
     * Acts only when the selected tab shows the same Search as the message; Kotlin's != here calls
     * Search's equals. When the search has no available tags, each random tag is added to that
     * same collection as a CountedTag built with 1 for both numbers, so the Search keeps them.
     * Tags that already exist are shown unchanged.
     */
    private fun handleAppDidDetermineRandomTags(message: PubSubMessage) {
        val msg = message as PubSubAppDidDetermineRandomTagsMessage

        val tabIndex = window.searchResultsTabbedPane?.getSelectedIndex() ?: -1
        if(tabIndex < 0) return

        val tab = window.searchResultsTabbedPane?.getComponent(tabIndex)
        val pane = tab as SearchResultPane
        val openSearch = pane.search

        if(openSearch != msg.search)
            return

        var tags = msg.search.availableTags
        if(tags.isEmpty()) {
            for(tag in msg.randomTags) {
                val countedTag = CountedTag(1, tag, tag, 1)
                tags.add(countedTag)
            }
        }
        
        pane.updateTagsCollectionView(tags, true)
    }

    /**
     * Shows a plain message dialog on the event thread; the search itself is not changed.
     */
    private fun handleAppDidFailSearchConditionValidation(message: PubSubMessage) {
        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                val locale = LocaleManager.getPreferredLocale()
                val title = UIResourceUtil.getLocalizedText("text.invalid-search-query.title", locale, "Invalid Search Query")
                val message = UIResourceUtil.getLocalizedText("text.invalid-search-query.message", locale, "Search query must contain at least one positive condition.")
                MessageDialogWindow((window as JFrame), title, message).display()
            }
        } else {
            val locale = LocaleManager.getPreferredLocale()
            val title = UIResourceUtil.getLocalizedText("text.invalid-search-query.title", locale, "Invalid Search Query")
            val message = UIResourceUtil.getLocalizedText("text.invalid-search-query.message", locale, "Search query must contain at least one positive condition.")
            MessageDialogWindow(window, title, message).display()
        }
    }

    /**
     * Finds the tab by the search uuid. If the tab has been closed, the lookup returns null and
     * the update is skipped. The bar becomes visible and stays indeterminate until a task count
     * arrives.
     */
    private fun handleAppWillBeginSearch(message: PubSubMessage) {
        val msg = message as PubSubAppWillBeginSearchMessage
        val onBehalfOfId = msg.search.uuid.toString()

        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                val pane = getSearchResultPane(onBehalfOfId)
                val progessBar = pane?.searchProgressBar
                progessBar?.isVisible = true
                progessBar?.setIndeterminate(true)
            }
        } else {
            val pane = getSearchResultPane(onBehalfOfId)
            val progessBar = pane?.searchProgressBar
            progessBar?.isVisible = true
            progessBar?.setIndeterminate(true)
        }
    }

    /**
     * Switches the bar to determinate with the task count as its maximum. Each completed task then
     * adds 1, so with a count of 4 the bar is full after the fourth completion.
     */
    private fun handleAppDidDetermineSearchTaskCount(message: PubSubMessage) {
        val msg = message as PubSubAppDidDetermineSearchTaskCountMessage
        val onBehalfOfId = msg.search.uuid.toString()

        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                val pane = getSearchResultPane(onBehalfOfId)
                val progessBar = pane?.searchProgressBar
                progessBar?.isVisible = true
                progessBar?.setIndeterminate(false)
                progessBar?.setMaximum(msg.count)
            }
        } else {
            val pane = getSearchResultPane(onBehalfOfId)
            val progessBar = pane?.searchProgressBar
            progessBar?.isVisible = true
            progessBar?.setIndeterminate(false)
            progessBar?.setMaximum(msg.count)
        }
    }

    /**
     * Reads the current value and adds 1. Both branches do this on the event thread, so two
     * increments never interleave.
     */
    private fun handleAppDidCompleteSearchTask(message: PubSubMessage) {
        val msg = message as PubSubAppDidCompleteSearchTaskMessage
        val onBehalfOfId = msg.search.uuid.toString()

        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                val pane = getSearchResultPane(onBehalfOfId)
                val progessBar = pane?.searchProgressBar
                progessBar?.isVisible = true
                progessBar?.setValue(progessBar.getValue() + 1)
            }
        } else {
            val pane = getSearchResultPane(onBehalfOfId)
            val progessBar = pane?.searchProgressBar
            progessBar?.isVisible = true
            progessBar?.setValue(progessBar.getValue() + 1)
        }

    }

    /**
     * Fills the tab from the finished Search, then hides the bar and sets it back to indeterminate
     * with value 0, so the next search starts from an empty bar. onBehalfOfId must be non-null.
     */
    private fun handleAppDidFinishSearch(message: PubSubMessage) {
        val msg = message as PubSubAppDidFinishSearchMessage
        val onBehalfOfId = msg.onBehalfOfId!!

        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                setViewToReflectSearch(msg.search, onBehalfOfId)
                val pane = getSearchResultPane(onBehalfOfId)
                val progessBar = pane?.searchProgressBar
                progessBar?.setIndeterminate(true)
                progessBar?.isVisible = false
                progessBar?.setValue(0)
            }
        } else {
            setViewToReflectSearch(msg.search, onBehalfOfId)
            val pane = getSearchResultPane(onBehalfOfId)
            val progessBar = pane?.searchProgressBar
            progessBar?.setIndeterminate(true)
            progessBar?.isVisible = false
            progessBar?.setValue(0)
        }
    }

    /**
     * Delegates to summonAboutDialog, which does its own thread check, so the hop here only adds
     * one more queued step.
     */
    private fun handleUserDidSelectAboutAppMenuItem(message: PubSubMessage) {
        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                summonAboutDialog()
            }
        } else {
            summonAboutDialog()
        }
    }

    /**
     * Opens settings at the default section; the location toolbar handler below opens
     * SettingsWindow.locationSection instead.
     */
    private fun handleUserDidSelectAppSettingsMenuItem(message: PubSubMessage) {
        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                try {
                    val settingsWindow = SettingsWindow(window as JFrame)
                    settingsWindow.setVisible(true)
                } catch (ex: IllegalStateException) {
                    //this is okay
                }
            }
        } else {
            try {
                val settingsWindow = SettingsWindow(window)
                settingsWindow.setVisible(true)
            } catch (ex: IllegalStateException) {
                //this is okay
            }
        }
    }

    /**
     * Always queues, even on the event thread. The inner invokeLater runs only after the outer
     * block returns, so focus moves from the tab strip to the search field once the new tab has
     * been added and selected.
     */
    private fun handleUserDidSelectNewSearchTabMenuItem() {
        SwingUtilities.invokeLater {
            openNewSearchTab()
            SwingUtilities.invokeLater {
                window.searchResultsTabbedPane?.transferFocus()
                window.searchTextField?.grabFocus()
            }
        }
    }

    private fun handleUserDidSelectSearchSyntaxMenuItem() {
        summonSearchSyntaxDialog()
    }

    /**
     * Opens a selected tab that is not for general search, which disables the search field and
     * sends no new-search message. It then flags the Search as all-bookmarks, marks the tab as
     * searching and requests the search; the results arrive through handleAppDidFinishSearch.
     */
    private fun handleUserDidSelectViewAllBookmarksMenuItem() {
        val search = openNewSearchTab(selectIt = true, forGeneralSearch = false)
        search.setIsForAllBookmarks(true)

        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                updateSearchStatusAndResultsForSearchStart(search.uuid.toString())
            }
        } else {
            updateSearchStatusAndResultsForSearchStart(search.uuid.toString())
        }

        PubSubAppDidRequestSearchMessage(search).sendViaMainHub()
    }

    /**
     * Follows the same flow as View All but flags the Search for the calling card whose uuid the
     * message carries. A malformed uuid makes UUID.fromString throw after the tab is open but
     * before any search request is sent.
     */
    private fun handleUserDidElectToViewCallingCard(message: PubSubMessage) {
        val msg = message as PubSubUserDidElectToViewCallingCardMessage
        val search = openNewSearchTab(selectIt = true, forGeneralSearch = false)
        search.setIsForCallingCard(true, UUID.fromString(msg.callingCardUuid))

        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                updateSearchStatusAndResultsForSearchStart(search.uuid.toString())
            }
        } else {
            updateSearchStatusAndResultsForSearchStart(search.uuid.toString())
        }

        PubSubAppDidRequestSearchMessage(search).sendViaMainHub()
    }

    /**
     * Shows a native open dialog filtered to html, json and xml, then sends the chosen absolute
     * path; cancelling sends nothing. While the import runs as a long process, the long-process
     * handler disables the import item.
     */
    private fun handleUserDidSelectImportBookmarksFromFileMenuItem() {
        val fc = SystemFileChooser()
        val preferredLocale = LocaleManager.getPreferredLocale()
        val description = UIResourceUtil.getLocalizedText("text.file-chooser-bookmark-files-open", preferredLocale, "Bookmark Files (html, json, xml)")
        fc.addChoosableFileFilter(
            SystemFileChooser.FileNameExtensionFilter(description, "html", "json", "xml")
        )
        // The main window is the parent, and only APPROVE_OPTION leads to a request.
        val returnValue = fc.showOpenDialog(window)
        if(returnValue == SystemFileChooser.APPROVE_OPTION) {
            val file = fc.getSelectedFile()
            val filePath = file?.absolutePath
            if(filePath != null) {
                PubSubAppDidRequestBookmarkImportingMessage(filePath).sendViaMainHub()
            }
        }
    }

    private fun handleUserDidSelectExportBookmarksFromFileMenuItem() {
        val preferredLocale = LocaleManager.getPreferredLocale()
        val description = UIResourceUtil.getLocalizedText("text.file-chooser-bookmark-files-save", preferredLocale, "Bookmark Files (html)")
        val fc = SystemFileChooser()
        fc.addChoosableFileFilter(
            SystemFileChooser.FileNameExtensionFilter(description, "html")
        )

        // Seconds since the epoch as a Double, for example 1500 ms gives 1.5. DateTimeUtils turns
        // it into the date-time part of the suggested momiji-export-<date-time>.html name.
        val currentDateTime = System.currentTimeMillis() / 1000.0
        val dateTimePortion = DateTimeUtils.getFilenameDateTime(currentDateTime)
        val defaultFilename = "momiji-export-${dateTimePortion}.html"
        fc.setSelectedFile(File(defaultFilename))

        // Confirming the save dialog sends the absolute path; the chosen name is used exactly as
        // the chooser returns it.
        val returnValue = fc.showSaveDialog(window)
        if(returnValue == SystemFileChooser.APPROVE_OPTION) {
            val file = fc.getSelectedFile()
            val filePath = file?.absolutePath
            if(filePath != null) {
                PubSubAppDidRequestBookmarkExportingMessage(filePath).sendViaMainHub()
            }
        }
    }

    /**
     * Requires the event thread, and a tab with this id must be open, because the index is passed
     * straight to getComponent.
     */
    private fun getSearchForSearchId(searchId: String) : Search {
        if(!SwingUtilities.isEventDispatchThread()) throw NotInUIThreadException()

        val paneId = getSearchTabbedPaneIndexForSearchId(searchId)

        val p = window.searchResultsTabbedPane?.getComponent(paneId) as SearchResultPane
        return p.search
    }

    private fun handleUserDidSelectLocationSettingsToolbarButton(message: PubSubMessage) {
        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                try {
                    val settingsWindow = SettingsWindow(window as JFrame, SettingsWindow.locationSection)
                    settingsWindow.setVisible(true)
                } catch (ex: IllegalStateException) {
                    //this is okay
                }
            }
        } else {
            try {
                val settingsWindow = SettingsWindow(window, SettingsWindow.locationSection)
                settingsWindow.setVisible(true)
            } catch (ex: IllegalStateException) {
                //this is okay
            }
        }
    }

    /**
     * Must be delivered on the event thread; on any other thread it throws NotInUIThreadException
     * and the menu is not switched.
     */
    private fun handleUserDidModifyUseHamburgerMenuSetting(message: PubSubMessage) {
        val msg = message as PubSubUserDidModifyUseHamburgerMenuSettingMessage

        if(!SwingUtilities.isEventDispatchThread()) {
            throw NotInUIThreadException()
        }

        if(msg.enabled) {
            window.lazySwitchToHamburgerMenu()
        } else {
            window.lazySwitchToStandardMenu()
        }
    }

    /**
     * Requires the event thread, because updateSearchResultPane and getSearchForSearchId both
     * throw on any other thread. It retitles the tab, stores the criteria on the tab's Search,
     * drops any pending delayed search, then searches at once or after 5000 ms. Typing at 0 s and
     * again at 2 s leaves a single search firing at 7 s, because the second change cancels the
     * first timer.
     */
    private fun handleUserDidModifySearchCriteria(message: PubSubMessage) {
        val msg = message as PubSubUserDidModifySearchCriteriaMessage
        val onBehalfOfId = msg.onBehalfOfId!!

        updateSearchResultPane(msg)
        val search = getSearchForSearchId(onBehalfOfId)
        search.searchCriteria = msg.searchCriteria

        // cancel any pending delayed search request
        searchRequestTimerTask?.cancel()
        searchRequestTimerTask = null
        searchRequestTimer?.cancel()
        searchRequestTimer = null

        if(!msg.performDelayedSearch) {
            // request search immediately
            if(!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater {
                    updateSearchStatusAndResultsForSearchStart(onBehalfOfId)
                }
            } else {
                updateSearchStatusAndResultsForSearchStart(onBehalfOfId)
            }
            PubSubAppDidRequestSearchMessage(search).sendViaMainHub()
        } else {
            // A new Timer is created for each delay because a cancelled java.util.Timer cannot
            // schedule again.
            searchRequestTimer = Timer()
            // schedule with a delay of 5000 runs the task once after 5 s, not repeatedly.
            searchRequestTimer?.schedule(object : TimerTask() {
                // Runs on the Timer's own thread, so the status update always takes the
                // invokeLater branch, while the request message is sent from the timer thread.
                override fun run() {
                    searchRequestTimerTask = this

                    if(!SwingUtilities.isEventDispatchThread()) {
                        SwingUtilities.invokeLater {
                            updateSearchStatusAndResultsForSearchStart(onBehalfOfId)
                        }
                    } else {
                        updateSearchStatusAndResultsForSearchStart(onBehalfOfId)
                    }

                    // The captured Search is the tab's own object, so the request carries whatever
                    // criteria it holds when the timer fires.
                    PubSubAppDidRequestSearchMessage(search).sendViaMainHub()
                }//end run
            }, 5000)
        }

    }//end fun

    /**
     * Appends the tag to the field text with one space and trims, so "cats" plus "tabby" gives
     * "cats tabby" and an empty field gives "tabby". The new text is normalised by
     * getNaturalSearchQuery and sent as a criteria change for the selected tab, with the delay
     * turned off.
     */
    private fun handleUserDidElectToAddTagToSearchCriteria(message: PubSubMessage) {
        val msg = message as PubSubUserDidElectToAddTagToSearchCriteriaMessage
        val newTag = msg.tag

        // print tag in UI to search criteria
        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                val searchField = this.window.searchTextField
                if(searchField != null) {
                    // document events are suppressed while the text is replaced
                    searchField.handlesDocumentEvents = false
                    val searchId = getCurrentSearchResultsId()
                    if(searchId != null) {
                        val currentCriteria = this.window.searchTextField?.text?.trim() ?: ""
                        val newCriteria = "$currentCriteria $newTag".trim()
                        searchField.text = newCriteria
                        val searchCriteria = TextUtils.getNaturalSearchQuery(searchField.text)
                        // With performDelayedSearch false, the criteria handler searches at once
                        // instead of waiting 5000 ms.
                        val message = PubSubUserDidModifySearchCriteriaMessage(searchCriteria, false, searchId)
                        PubSubHub.send(message)
                    }//end if
                    // Document events are turned back on even when no tab is selected, so the flag
                    // never stays off.
                    searchField.handlesDocumentEvents = true
                }//end if
            }//end UI thread
        } else {
            val searchField = window.searchTextField
            if(searchField != null) {
                // document events are suppressed while the text is replaced
                searchField.handlesDocumentEvents = false
                val searchId = getCurrentSearchResultsId()
                if(searchId != null) {
                    val currentCriteria = window.searchTextField?.text?.trim() ?: ""
                    val newCriteria = "$currentCriteria $newTag".trim()
                    searchField.text = newCriteria
                    val searchCriteria = TextUtils.getNaturalSearchQuery(searchField.getText())
                    val message = PubSubUserDidModifySearchCriteriaMessage(searchCriteria, false, searchId)
                    PubSubHub.send(message)
                }//end if
                searchField.handlesDocumentEvents = true
            }//end if
        }
    }//end fun

    /**
     * Opens and selects a copy of the message's Search. Because a base search is given, no
     * new-search message is sent, and the copied results are shown at once.
     */
    private fun handleUserDidElectToDuplicateSearchResultTab(message: PubSubMessage) {
        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                val msg = message as PubSubUserDidElectToDuplicateSearchResultTabMessage
                openNewSearchTab(msg.search)
            }
        } else {
            val msg = message as PubSubUserDidElectToDuplicateSearchResultTabMessage
            openNewSearchTab(msg.search)
        }
    }

    /**
     * The selected pane is read on the calling thread, before any hop. All-bookmarks and
     * calling-card tabs clear and disable the search field, while other tabs restore their
     * criteria and enable it. The selected row then sets window.selectedBookmarkResult, as in
     * handleUserDidSelectSearchResult.
     */
    private fun handleUserDidSelectSearchResultsTab() {
        val searchResultsTabbedPane = window.searchResultsTabbedPane
        val searchResultPane = searchResultsTabbedPane?.selectedComponent as SearchResultPane?
        if (searchResultPane == null) return

        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                val search = searchResultPane.search
                if (search.isForAllBookmarks || search.isForCallingCard)  {
                    window.searchTextField?.text = ""
                    window.searchTextField?.isEnabled = false
                } else {
                    val searchCriteria = searchResultPane.search.searchCriteria
                    window.searchTextField?.text = searchCriteria
                    window.searchTextField?.isEnabled = true
                }

                updateMenuBar(searchResultPane.search)
                updateToolBar()
                val selectedResult = searchResultPane.resultsList?.selectedValue as Result?
                if (selectedResult is WebResult && !selectedResult.isCurated) {
                    window.selectedBookmarkResult = selectedResult
                } else {
                    window.selectedBookmarkResult = null
                }
            }
        } else {
            val search = searchResultPane.search
            if (search.isForAllBookmarks || search.isForCallingCard)  {
                window.searchTextField?.text = ""
                window.searchTextField?.isEnabled = false
            } else {
                val searchCriteria = searchResultPane.search.searchCriteria
                window.searchTextField?.text = searchCriteria
                window.searchTextField?.isEnabled = true
            }

            updateMenuBar(searchResultPane.search)
            updateToolBar()
            val selectedResult = searchResultPane.resultsList?.selectedValue as Result?
            if (selectedResult is WebResult && !selectedResult.isCurated) {
                window.selectedBookmarkResult = selectedResult
            } else {
                window.selectedBookmarkResult = null
            }
        }//end if
    }

    /**
     * Closes the tab at the index the message carries, on the event thread.
     */
    private fun handleUserDidCloseSearchResultsTab(message: PubSubMessage) {
        val msg = message as PubSubUserDidCloseSearchResultsTabMessage
        val tabIndex = msg.tabIndex

        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                closeSearchTab(tabIndex)
            }
        } else {
            closeSearchTab(tabIndex)
        }
    }

    private fun handleUserDidSelectAddBookmarkMenuItem() {
        summonAddBookmarkDialog()
    }

    private fun handleUserDidSelectCallingCardAboutMenuItem() {
        summonCallingCardAboutDialog()
    }

    /**
     * Republishes as userDidRequestToVisitMomijiHomePage, which this controller also subscribes
     * to, so that handler opens the browser.
     */
    private fun handleUserDidSelectOtherVisitMomijiWebsiteMenuItem() {
        PubSubHub.sendBasicMessage(PubSubTopics.userDidRequestToVisitMomijiHomePage)
    }

    private fun handleUserDidSelectOtherViewUserLicenseMenuItem() {
        val htmlBytes = UIResourceUtil.getTextResource("user-license-en.html")

        if(htmlBytes.isNotEmpty()) {
            if(EnvironmentUtils.isRunningInWindows()) {
                val file = File.createTempFile("momiji-user-license-",".html")
                file.writeBytes(htmlBytes)
                val uri = file.toURI()
                BrowserUtils.openInBackground(uri)
            } else if(EnvironmentUtils.isRunningInLinux()) {
                val homeFolder = EnvironmentUtils.getUserHomeFolderAbsolutePath()
                var filename = "$homeFolder/momiji-user-license.html"
                val file = File(filename)
                file.deleteOnExit()
                file.writeBytes(htmlBytes)
                filename = "file://${file.absolutePath}"
                val uri = URI(filename)
                BrowserUtils.openInBackground(uri)
            } else {
                val file = File.createTempFile("momiji-user-license-",".html")
                file.writeBytes(htmlBytes)
                val filename = "file://${file.absolutePath}"
                val uri = URI(filename)
                BrowserUtils.openInBackground(uri)
            }
        }
    }

    /**
     * Returns the uuid string of the selected tab's Search, or null when no tab is selected.
     */
    fun getCurrentSearchResultsId() : String? {
        val searchResultsTabbedPane = window.searchResultsTabbedPane
        val currentPane = searchResultsTabbedPane?.selectedComponent as SearchResultPane?
        if(currentPane == null) {
            return null
        }

        return currentPane.search.uuid.toString()
    }

    /**
     * Adds a tab titled with the localized "New" text that holds a fresh Search. With a base
     * search it copies the criteria, available tags, results map and sorted list, then fills the
     * view at once. Only a fresh general search publishes PubSubUserDidOpenNewSearchMessage.
     */
    fun openNewSearchTab(basedOnSearch: Search?=null, selectIt : Boolean=true, forGeneralSearch: Boolean=true) : Search {
        val search = Search()
        val searchResultPane = SearchResultPane(search)

        val preferredLocale = LocaleManager.getPreferredLocale()
        val newText = UIResourceUtil.getLocalizedText("tab.main-window.results-pane.tab.new", preferredLocale, "New")

        window.searchResultsTabbedPane?.addTab(newText, null, searchResultPane, null)

        if(basedOnSearch != null) {
            search.searchCriteria = basedOnSearch.searchCriteria

            search.availableTags.addAll(basedOnSearch.availableTags)

            // Results are copied entry by entry into the new map, so both Search objects share the
            // same Result instances.
            search.getResults().putAll(basedOnSearch.getResults())
            search.setSortedResults(basedOnSearch.getSortedResults())

            setViewToReflectSearch(search, search.uuid.toString())
        }

        updateMenuBar(search)
        updateToolBar()

        val tabbedPane = window.searchResultsTabbedPane

        if(selectIt) {
            // The new tab is the last one, so its index is the tab count minus 1; after a third
            // tab is added, that index is 2.
            tabbedPane?.setSelectedIndex((window.searchResultsTabbedPane?.getTabCount() ?: 1) - 1)
            if(!forGeneralSearch) {
                window.searchTextField?.isEnabled = false
            } else {
                window.searchTextField?.isEnabled = true
            }
        }

        // Tabs are closable only while more than one exists: 2 tabs gives true and 1 gives false.
        tabbedPane?.putClientProperty("JTabbedPane.tabClosable", tabbedPane.getTabCount() > 1)

        if(basedOnSearch == null && forGeneralSearch) {
            PubSubUserDidOpenNewSearchMessage(search, 100).sendViaMainHub()
        }

        return search
    }

    /**
     * Only tabs whose criteria are blank after trimming show "New", so only those are retitled;
     * tabs titled with criteria or counts keep their titles.
     */
    private fun updateLanguageOnTabs() {
        val preferredLocale = LocaleManager.getPreferredLocale()
        val newText = UIResourceUtil.getLocalizedText("tab.main-window.results-pane.tab.new", preferredLocale, "New")

        val tabCount = window.searchResultsTabbedPane?.getTabCount() ?: 0
        for(tabIndex in 0 .. tabCount-1) {
            val searchResultPane = window.searchResultsTabbedPane?.getComponent(tabIndex) as SearchResultPane?
            val search = searchResultPane?.search
            if(search != null && search.searchCriteria.trim().isEmpty()) {
                window.searchResultsTabbedPane?.setTitleAt(tabIndex, newText)
            }
        }
    }

    /**
     * Closability is recomputed after the removal, so going from 2 tabs to 1 makes the remaining
     * tab non-closable.
     */
    private fun closeSearchTab(tabIndex: Int) {
        val tabbedPane = window.searchResultsTabbedPane
        tabbedPane?.removeTabAt(tabIndex)
        tabbedPane?.putClientProperty("JTabbedPane.tabClosable", tabbedPane.getTabCount() > 1)
    }

    /**
     * Requires the event thread. It finds the tab whose Search uuid equals onBehalfOfId, stores
     * the criteria and titles the tab with the criteria, or with the localized "New" when they are
     * empty. It then refreshes the menu and toolbar. The loop stops at the first match, and an
     * unknown id changes nothing.
     */
    fun updateSearchResultPane(message: PubSubUserDidModifySearchCriteriaMessage) {
        if(!SwingUtilities.isEventDispatchThread()) {
            throw NotInUIThreadException()
        }

        val preferredLocale = LocaleManager.getPreferredLocale()
        val newText = UIResourceUtil.getLocalizedText("tab.main-window.results-pane.tab.new", preferredLocale, "New")

        val tabCount = window.searchResultsTabbedPane?.getTabCount() ?: 0
        for(tabIndex in 0 .. tabCount-1) {
            val searchResultPane = window.searchResultsTabbedPane?.getComponent(tabIndex) as SearchResultPane?
            val searchResults = searchResultPane?.search
            if(searchResults != null && searchResults.uuid.toString() == message.onBehalfOfId) {
                searchResults.searchCriteria = message.searchCriteria
                var textToDisplay = message.searchCriteria

                if(textToDisplay.isEmpty())
                    textToDisplay = newText

                window.searchResultsTabbedPane?.setTitleAt(tabIndex, textToDisplay)
                updateMenuBar(searchResults)
                updateToolBar()
                break
            }//end if
        }//end for
    }

    /**
     * Requires the event thread. It scans every tab in order, comparing uuid strings, and returns
     * the first matching index. It returns -1 when nothing matches or when any exception is raised
     * during the scan, after printing its stack trace.
     */
    internal fun getSearchTabbedPaneIndexForSearchId(searchId: String) : Int {
        if(!SwingUtilities.isEventDispatchThread()) {
            throw NotInUIThreadException()
        }

        try {
            val tabCount = window.searchResultsTabbedPane?.getTabCount() ?: 0
            for(tabIndex in 0 .. tabCount-1) {
                val searchResultPane = window.searchResultsTabbedPane?.getComponent(tabIndex) as SearchResultPane?
                val searchResults = searchResultPane?.search
                if(searchResults != null && searchResults.uuid.toString() == searchId) {
                    return tabIndex
                }
            }
            return -1
        } catch(ex: Exception) {
            ex.printStackTrace()
            return -1
        }
    }

    /**
     * The duplicate-tab item is enabled for any non-empty criteria, including whitespace such as "
     * "; only an empty string disables it.
     */
    internal fun updateMenuBar(forSearch: Search) {
        val hasSearchCriteria = forSearch.searchCriteria.isNotEmpty()

        UIResourceUtil.findMenuItem(window.activeMenuBar, "menu.search.duplicate-tab")
            ?.isEnabled = hasSearchCriteria
    }

    /**
     * Starts with the share button disabled and enables it only for a selected, non-null result
     * that is not a CallingCardResult. No tab, no pane, or a model that rejects the index (for
     * example -1 when nothing is selected) leaves it disabled, because the exception is caught.
     */
    internal fun updateToolBar() {
        window.toolBarShareButton?.isEnabled = false

        try {
            val index = window.searchResultsTabbedPane?.getSelectedIndex()
            if (index != null && index  > -1) {
                val tab = window.searchResultsTabbedPane?.getComponent(index) as SearchResultPane?
                if (tab != null) {
                    val selectedIndex = tab.resultsList?.selectedIndex
                    if (selectedIndex != null) {
                        val result = tab.resultsList!!.model.getElementAt(selectedIndex)
                        if (result != null && result !is CallingCardResult) {
                            window.toolBarShareButton?.isEnabled = true
                        }
                    }
                }
            }
        } catch(ex: Exception) {
            //this is okay...
        }
    }

    /**
     * Has the same precondition as getSearchForSearchId: it must run on the event thread, and a
     * tab with this id must be open.
     */
    fun getSearchTermForSearchId(searchId: String) : String {
        val search = getSearchForSearchId(searchId)
        val result = search.searchCriteria
        return result
    }

    /**
     * Requires the event thread through the index lookup. It sets the tab title to the criteria
     * followed by " ...", so "cats" gives "cats ..." and empty criteria give "..." after trimming.
     * It then puts the localized "Searching..." text into the status label. setViewToReflectSearch
     * later replaces the title with one that includes the result count.
     */
    fun updateSearchStatusAndResultsForSearchStart(onBehalfOfId : String) {
        val tabIndex = getSearchTabbedPaneIndexForSearchId(onBehalfOfId)
        val searchResultPane =  window.searchResultsTabbedPane?.getComponent(tabIndex) as SearchResultPane?
        val nextTitle = "${searchResultPane?.search?.searchCriteria} ...".trim()
        window.searchResultsTabbedPane?.setTitleAt(tabIndex, nextTitle)

        val preferredLocale = LocaleManager.getPreferredLocale()
        val newText = UIResourceUtil.getLocalizedText("tab.main-window.results-pane.searching", preferredLocale, "Searching...")

        searchResultPane?.searchStatusLabel?.text = newText
    }

    /**
     * A count below 1 shows the "No matches found" label and hides the list; otherwise the list is
     * shown and the label is left unchanged.
     */
    fun updateSearchStatusAndResultsForNoMatchesFound(resultCount: Int, searchResultPane: SearchResultPane) {
        if(resultCount < 1) {
            val preferredLocale = LocaleManager.getPreferredLocale()
            val noMatchesText = UIResourceUtil.getLocalizedText("tab.main-window.results-pane.no-matches", preferredLocale, "No matches found")
            searchResultPane.searchStatusLabel?.text = noMatchesText
            searchResultPane.resultsListScrollPane?.hide()
        } else {
            searchResultPane.resultsListScrollPane?.show()
        }
    }

    /**
     * Runs setup only when no index location is stored, that is when it is null or empty. An
     * existing shared index leads to the offer to use it; otherwise the user chooses between a
     * personal and a shared index. A failed setup stores an empty location, so the next call asks
     * again.
     */
    fun lazySummonInitialSetupDialog() {
        val appProperties = AppProperties.lazyLoadProperties()
        val indexLocation = appProperties.getIndexLocation()
        if(indexLocation.isNullOrEmpty()) {
            val isSharedIndexSetUp = SetupUtils.isSharedIndexSetUp()

            if(isSharedIndexSetUp) {
                summonUseSharedMomijiDialog()
            } else {
                summonInitialSetupDialog()
            }
        }
    }

    /**
     * Builds the report dialog for the result, with the main frame as its parent.
     */
    fun summonReportSearchResultDialog(result: Result) {
        val dialog = ReportResultDialog(window as JFrame, result)
    }

    /**
     * The confirm button stands for the shared index, and "shared" is stored before the folder is
     * checked. If the folder is missing, the user is told an OS password prompt will follow; if
     * initSystemLevelMomijiDataFolder then fails, the location is reset to empty, so
     * lazySummonInitialSetupDialog asks again. Declining stores "local". Every path that succeeds
     * publishes the chosen location.
     */
    fun summonUseSharedMomijiDialog() {
        val locale = LocaleManager.getPreferredLocale()
        val title = UIResourceUtil.getLocalizedText("text.initial-secondary-setup-title", locale, "Initial Setup")
        val message = UIResourceUtil.getLocalizedText("text.initial-secondary-setup-message", locale, "There appears to be an existing Momiji Index on this device shareable by all users.\n\nWould you like to use it also?")
        val singleButton = UIResourceUtil.getLocalizedText("text.initial-secondary-setup-single-button", locale, "Use my own index")
        val sharedButton = UIResourceUtil.getLocalizedText("text.initial-secondary-setup-shared-button", locale, "Use the shared index")
        val confirm = ConfirmationDialogWindow((window as JFrame), title, message, sharedButton, singleButton)
        confirm.display()

        if(confirm.didConfirm()) {
            val appProperties = AppProperties.lazyLoadProperties()
            appProperties.setIndexLocation("shared")
            val isSharedIndexSetUp = SetupUtils.isSharedIndexSetUp()
            if(isSharedIndexSetUp) {
                PubSubUserDidSpecifyIndexLocationMessage("shared").sendViaMainHub()
            } else {
                val locale = LocaleManager.getPreferredLocale()
                val title = UIResourceUtil.getLocalizedText("text.shared-index-setup-title", locale, "Shared Momiji Index")
                val message = UIResourceUtil.getLocalizedText("text.shared-index-setup-message", locale, "Momiji will now attempt to create the shared Momiji Index.  The OS will directly prompt you, as an admin of this device, for your password.")
                MessageDialogWindow(window as JFrame, title, message, "OK").display()

                if(!SetupUtils.initSystemLevelMomijiDataFolder()) {
                    appProperties.setIndexLocation("")
                } else {
                    PubSubUserDidSpecifyIndexLocationMessage("shared").sendViaMainHub()
                }
            }
        } else {
            val appProperties = AppProperties.lazyLoadProperties()
            appProperties.setIndexLocation("local")
            PubSubUserDidSpecifyIndexLocationMessage("local").sendViaMainHub()
        }
    }

    /**
     * Skipped once the attestation timestamp is stored. From any thread other than the event
     * thread, invokeAndWait blocks until the dialog code returns, so the timestamp is read again
     * only afterwards; if it is still null, the process exits with status 0.
     */
    fun lazySummonWelcomeDialog() {
        val appProperties = AppProperties.lazyLoadProperties()
        val timestamp = appProperties.userDidAttestToBeingOfMajorityAgeAndDidAgreeToLicenseTimestamp
        if (timestamp != null) { return }

        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeAndWait {
                WelcomeDialog((window as JFrame))
            }
        } else {
            WelcomeDialog((window as JFrame))
        }

        // exit program if user failed to confirm form...
        val nextTimestamp = appProperties.userDidAttestToBeingOfMajorityAgeAndDidAgreeToLicenseTimestamp
        if (nextTimestamp == null) { exitProcess(0) }

    }//end fun

    /**
     * Unlike the shared-index offer, this stores "shared" only after the system-level folder has
     * been created; a failure stores an empty location. Choosing to use the index alone stores
     * "local". The location message is published only on success or for "local".
     */
    private fun summonInitialSetupDialog() {
        val locale = LocaleManager.getPreferredLocale()
        val title = UIResourceUtil.getLocalizedText("text.initial-setup-title", locale, "Initial Setup")
        val message = UIResourceUtil.getLocalizedText("text.initial-setup-message", locale, "Will you be using Momiji by yourself or also with other users of this device?\n\nYou must be an admin of this device to share the Momiji Index.")
        val singleButton = UIResourceUtil.getLocalizedText("text.initial-setup-single-button", locale, "Just by myself")
        val sharedButton = UIResourceUtil.getLocalizedText("text.initial-setup-shared-button", locale, "With all users of this device")
        val confirm = ConfirmationDialogWindow((window as JFrame), title, message, sharedButton, singleButton)
        confirm.display()

        if(confirm.didConfirm()) {
            val appProperties = AppProperties.lazyLoadProperties()
            if (!SetupUtils.initSystemLevelMomijiDataFolder()) {
                appProperties.setIndexLocation("")
            } else {
                appProperties.setIndexLocation("shared")
                PubSubUserDidSpecifyIndexLocationMessage("shared").sendViaMainHub()
            }
        } else {
            val appProperties = AppProperties.lazyLoadProperties()
            appProperties.setIndexLocation("local")
            PubSubUserDidSpecifyIndexLocationMessage("local").sendViaMainHub()
        }
    }//end fun

    /**
     * Shows the update dialog for the OS entry. The download, remind-later and skip handlers are
     * the ones that set appUpdateAvailable back to false afterwards.
     */
    private fun summonAppUpdateAvailableConfirmationDialog(osEntry: AppManifest.OsEntry) {
        val _dialog = AppUpdateDialog((window as JFrame), osEntry)
        _dialog.display()
    }

    /**
     * Confirming with the apply-now button publishes an import request for the file. Choosing
     * later publishes nothing, and the file name is not kept here.
     */
    private fun summonDataUpdateAvailableConfirmationDialog(filename: String) {

        val locale = LocaleManager.getPreferredLocale()

        val title = UIResourceUtil.getLocalizedText("dialog.notify-index-update-title", locale, "Momiji Index Update")

        val message = UIResourceUtil.getLocalizedText(
            "dialog.notify-index-update-message", locale,
            "Momiji just downloaded index updates.\n\nDo you want to apply these now?"
        )

        val laterButton = UIResourceUtil.getLocalizedText(
            "dialog.notify-index-update-later-button", locale, "I'll do it later")

        val nowButton = UIResourceUtil.getLocalizedText(
            "dialog.notify-index-update-now-button", locale, "Apply Now")

        val confirm = ConfirmationDialogWindow((window as JFrame), title, message, nowButton, laterButton)
        confirm.display()

        if (confirm.didConfirm()) {
            PubSubAppDidRequestIndexImportMessage(filename).sendViaMainHub()
        }

    }

    /**
     * Constructing the dialog is the whole call, and it is always done on the event thread, queued
     * there when needed. The search-syntax, add-bookmark, edit-bookmark and calling-card about
     * helpers below follow the same pattern.
     */
    private fun summonAboutDialog() {
        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                val _dialog = AboutDialog((window as JFrame))
            }
        } else {
            val _dialog = AboutDialog((window as JFrame))
        }
    }

    private fun summonSearchSyntaxDialog() {
        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                val _window = SearchSyntaxWindow((window as JFrame))
            }
        } else {
            val _window = SearchSyntaxWindow((window as JFrame))
        }
    }

    private fun summonAddBookmarkDialog() {
        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                val _dialog = AddBookmarkDialog((window as JFrame))
            }
        } else {
            val _dialog = AddBookmarkDialog((window as JFrame))
        }
    }

    private fun summonEditBookmarkDialog(bookmarkResult: WebResult) {
        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                val _dialog = EditBookmarkDialog((window as JFrame), bookmarkResult)
            }
        } else {
            val _dialog = EditBookmarkDialog((window as JFrame), bookmarkResult)
        }
    }

    /**
     * The data source is read from the window before the hop, so the dialog receives the value
     * that was current at call time.
     */
    private fun summonCallingCardAboutDialog() {

        val jurisdictionFeatureDataSource = window.jurisdictionFeatureDataSource

        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                val _dialog = net.peldenex.momiji.app.ui.callingcard.about.AboutDialog((window as JFrame), jurisdictionFeatureDataSource)
            }
        } else {
            val _dialog = net.peldenex.momiji.app.ui.callingcard.about.AboutDialog((window as JFrame), jurisdictionFeatureDataSource)
        }
    }

    /**
     * Returns null when no tab has the id, which the progress handlers rely on to ignore messages
     * for tabs that have been closed.
     */
    private fun getSearchResultPane(onBehalfOfId : String) : SearchResultPane? {
        val index = getSearchTabbedPaneIndexForSearchId(onBehalfOfId)
        if(index < 0) return null
        val tab = window.searchResultsTabbedPane?.getComponent(index)
        val pane = tab as SearchResultPane?
        return pane
    }

    /**
     * Asks for confirmation only while LongProcessManager lists ongoing processes, and returns
     * false if the user declines. Otherwise it publishes appWillQuitSoon. With handleInternally it
     * waits 3000 ms and exits with status 0, so true is returned only when the caller does the
     * exiting.
     */
    fun performExitLogic(handleInternally: Boolean = true) : Boolean {
        val processes = LongProcessManager.sharedManager.getOngoingProcesses()
        if (processes.isNotEmpty()) {
            val locale = LocaleManager.getPreferredLocale()
            val title = UIResourceUtil.getLocalizedText("dialog.confirm-exit.title", locale, "Exit Momiji?")
            val confirmationMessage = UIResourceUtil.getLocalizedText("dialog.confirm-exit.question", locale, "Momiji is currently performing long-running processes.  Are you sure you want to exit?")
            val confirmButtonText = UIResourceUtil.getLocalizedText("dialog.confirm-exit.yes-button", locale, "Yes, exit")
            val cancelButtonText = UIResourceUtil.getLocalizedText("dialog.confirm-exit.no-button", locale,"No")
            val confirm = ConfirmationDialogWindow((window as JFrame), title, confirmationMessage, confirmButtonText, cancelButtonText)
            confirm.display()
            val confirmed = confirm.didConfirm()
            if (!confirmed) {
                return false
            }
        }
        PubSubHub.sendBasicMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appWillQuitSoon)
        if(handleInternally) {
            Thread.sleep(3000)
            exitProcess(0)
        }
        return true
    }

    /**
     * Requires the event thread. It replaces the tab's list model with a new DefaultListModel of
     * the sorted results, which keeps the other handlers' casts to DefaultListModel valid. The
     * title becomes "All Bookmarks (n)", the plain calling-card text, or the criteria plus the
     * count, such as "cats (3)".
     */
    private fun setViewToReflectSearch(search: Search, onBehalfOfId: String) {
        if(!SwingUtilities.isEventDispatchThread()) throw NotInUIThreadException()

        val resultCount = search.getSortedResults().size
        val items = search.getSortedResults()
        val index = getSearchTabbedPaneIndexForSearchId(onBehalfOfId)
        if(index >= 0) {
            val tab = window.searchResultsTabbedPane?.getComponent(index)
            val searchResultPane = tab as SearchResultPane?

            if (searchResultPane != null) {
                searchResultPane.updateTagsCollectionView(search.availableTags)
                searchResultPane.resultsList?.model = DefaultListModel<Result>().also {
                    it.addAll(items)
                }
                searchResultPane.enable()

                updateSearchStatusAndResultsForNoMatchesFound(resultCount, searchResultPane)

                var searchCriteria = search.searchCriteria

                // - reset viewport back to top when search requests are completed
                searchResultPane.resultsListScrollPane?.verticalScrollBar?.value = 0

                if (search.isForAllBookmarks) {
                    val locale = LocaleManager.getPreferredLocale()
                    val allBookmarksText = UIResourceUtil.getLocalizedText("tab.main-window.results-pane.tab.all-bookmarks", locale, "All Bookmarks")
                    val nextTitle = "${allBookmarksText} ($resultCount)"
                    window.searchResultsTabbedPane?.setTitleAt(index, nextTitle)
                } else if (search.isForCallingCard) {
                    val locale = LocaleManager.getPreferredLocale()
                    val callingCardText = UIResourceUtil.getLocalizedText("tab.main-window.results-pane.tab.calling-card", locale, "Calling Card")
                    val nextTitle = callingCardText
                    window.searchResultsTabbedPane?.setTitleAt(index, nextTitle)
                } else {
                    val nextTitle = "${searchResultPane.search.searchCriteria} ($resultCount)"
                    window.searchResultsTabbedPane?.setTitleAt(index, nextTitle)
                }

                // - reset any visible screens involving results with stale data...
                searchResultPane.showInfoPanelFor(null, search)

                searchCriteria = TextUtils.getNaturalSearchQuery(searchCriteria)
                // The field is rewritten only when the normalised criteria differ from its text,
                // and document events are off during the replacement, as in the add-tag handler.
                if (searchCriteria != window.searchTextField?.text) {
                    window.searchTextField?.handlesDocumentEvents = false
                    window.searchTextField?.text = searchCriteria
                    window.searchTextField?.handlesDocumentEvents = true
                }
            }//end if
        }//end if
    }

    /**
     * Single-button dialog used for the unreachable-host and insufficient-space notices.
     */
    private fun summonMessageDialog(title: String, message: String, okButton: String) {
        val dialog = MessageDialogWindow((window as JFrame), title, message, okButton)
        dialog.display()
    }

    /**
     * Builds a popup listing every available sharer for the selected result and shows it at x, y
     * relative to the window. A private, non-curated bookmark needs confirmation first, and
     * declining shows no menu. The method returns early when there is no selected tab, pane or
     * index. Each item carries a 15 by 15 SVG icon in the current theme's toolbar colour when the
     * sharer names one, plus a listener bound to the sharer, result and language code.
     */
    fun openSharePopupMenuAt(x: Int, y: Int) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                val index = window.searchResultsTabbedPane?.getSelectedIndex()
                // Inside the queued lambda, return@invokeLater leaves only the lambda.
                if (index == null) return@invokeLater

                val tab = window.searchResultsTabbedPane?.getComponent(index) as SearchResultPane?
                if (tab == null) return@invokeLater

                val selectedIndex = tab.resultsList?.selectedIndex
                if (selectedIndex == null) return@invokeLater

                val preferredLocale = LocaleManager.getPreferredLocale()
                val languageCode = EnvironmentUtils.getClosestSupportedLanguage(preferredLocale)

                val menu = JPopupMenu()

                var canShare = true
                val result = tab.resultsList!!.model.getElementAt(selectedIndex)

                if (result is WebResult && !result.isCurated && result.isPrivate) {
                    val title = UIResourceUtil.getLocalizedText("dialog.confirm-share-private-bookmark.title", preferredLocale, "Share Private Bookmark")
                    val message = UIResourceUtil.getLocalizedText("dialog.confirm-share-private-bookmark.question", preferredLocale, "Are you sure you want to share this private bookmark?")
                    val yesButton = UIResourceUtil.getLocalizedText("dialog.confirm-share-private-bookmark.yes-button", preferredLocale, "Yes")
                    val noButton = UIResourceUtil.getLocalizedText("dialog.confirm-share-private-bookmark.no-button", preferredLocale, "No")

                    val dialog = ConfirmationDialogWindow((window as JFrame), title, message, yesButton, noButton)
                    dialog.display()
                    canShare = dialog.didConfirm()
                }

                if (canShare) {
                    val sharingProcessor = SharingProcessor()
                    val availableSharers = sharingProcessor.getAvailableSharers()

                    for (sharer in availableSharers) {
                        val iconResourceName = sharer.iconResourceName
                        val name = sharer.getNameFor(result!!, languageCode)

                        val menuItem = if(iconResourceName == null) {
                            JMenuItem(name)
                        } else {
                            val uiMode = UIModeManager.getUIMode()
                            val iconColor = UIModeManager.getTheme().getToolbarForegroundColor(uiMode)
                            val icon = UIResourceUtil.getSvgIcon(iconResourceName, 15, 15, iconColor)
                            JMenuItem(name, icon)
                        }

                        menuItem.addActionListener(OpenSharePopupMenuListener(sharer, result, languageCode))
                        menu.add(menuItem)
                    }

                    menu.show(window, x, y)
                }
            }
        } else {
            // Runs the same steps in place on the event thread.
            val index = window.searchResultsTabbedPane?.getSelectedIndex()
            if (index == null) return

            val tab = window.searchResultsTabbedPane?.getComponent(index) as SearchResultPane?
            if (tab == null) return

            val selectedIndex = tab.resultsList?.selectedIndex
            if (selectedIndex == null) return

            val preferredLocale = LocaleManager.getPreferredLocale()
            val languageCode = EnvironmentUtils.getClosestSupportedLanguage(preferredLocale)

            val menu = JPopupMenu()

            var canShare = true
            val result = tab.resultsList!!.model.getElementAt(selectedIndex)


            if (result is WebResult && !result.isCurated && result.isPrivate) {
                val title = UIResourceUtil.getLocalizedText("dialog.confirm-share-private-bookmark.title", preferredLocale, "Share Private Bookmark")
                val message = UIResourceUtil.getLocalizedText("dialog.confirm-share-private-bookmark.question", preferredLocale, "Are you sure you want to share this private bookmark?")
                val yesButton = UIResourceUtil.getLocalizedText("dialog.confirm-share-private-bookmark.yes-button", preferredLocale, "Yes")
                val noButton = UIResourceUtil.getLocalizedText("dialog.confirm-share-private-bookmark.no-button", preferredLocale, "No")

                val dialog = ConfirmationDialogWindow(window, title, message, yesButton, noButton)
                dialog.display()
                canShare = dialog.didConfirm()
            }

            if (canShare) {
                val sharingProcessor = SharingProcessor()
                val availableSharers = sharingProcessor.getAvailableSharers()

                for (sharer in availableSharers) {
                    val iconResourceName = sharer.iconResourceName
                    val name = sharer.getNameFor(result!!, languageCode)

                    val menuItem = if(iconResourceName == null) {
                        JMenuItem(name)
                    } else {
                        val uiMode = UIModeManager.getUIMode()
                        val iconColor = UIModeManager.getTheme().getToolbarForegroundColor(uiMode)
                        val icon = UIResourceUtil.getSvgIcon(iconResourceName, 15, 15, iconColor)
                        JMenuItem(name, icon)
                    }

                    menuItem.addActionListener(OpenSharePopupMenuListener(sharer, result, languageCode))
                    menu.add(menuItem)
                }

                menu.show(window, x, y)
            }
        }
    }//end fun

    companion object {
        /**
         * Lists the topics from both the app-level and the core PubSubTopics, the same set that
         * didReceive tests, so a new handler needs both an entry here and a branch there.
         */
        private val topicsOfInterest = setOf(
            PubSubTopics.userDidSelectAboutAppMenuItem,
            PubSubTopics.userDidSelectAppSettingsMenuItem,
            PubSubTopics.userDidSelectNewSearchTabMenuItem,
            PubSubTopics.userDidSelectSearchSyntaxMenuItem,
            PubSubTopics.userDidSelectViewAllBookmarksMenuItem,
            PubSubTopics.userDidSelectImportBookmarksFromFileMenuItem,
            PubSubTopics.userDidSelectExportBookmarksMenuItem,
            PubSubTopics.userDidSelectLocationSettingsToolbarButton,
            PubSubTopics.userDidModifyUseHamburgerMenuSetting,
            PubSubTopics.userDidModifySearchCriteria,
            PubSubTopics.userDidElectToAddTagToSearchCriteria,
            PubSubTopics.userDidElectToDuplicateSearchResultTab,
            PubSubTopics.userDidSelectSearchResultsTab,
            PubSubTopics.userDidCloseSearchResultsTab,
            PubSubTopics.userDidSelectAddBookmarkMenuItem,
            PubSubTopics.userDidSelectCallingCardAboutMenuItem,
            PubSubTopics.userDidSelectOtherVisitMomijiWebsiteMenuItem,
            PubSubTopics.userDidSelectOtherViewUserLicenseMenuItem,
            PubSubTopics.userDidElectToOpenSearchResult,
            PubSubTopics.userDidElectToHideSearchResult,
            PubSubTopics.userDidElectToOpenSiteSearchTermsOfService,
            PubSubTopics.userDidElectToOpenSiteSearchDonationPage,
            PubSubTopics.userDidSelectSearchResult,
            PubSubTopics.userDidElectToEditBookmark,
            PubSubTopics.userDidElectToDeleteBookmark,
            PubSubTopics.userDidModifyPreferredLanguageSetting,
            PubSubTopics.userDidRequestToVisitMomijiHomePage,
            PubSubTopics.appDidPrepareHideSearchResultDelegate,
            PubSubTopics.userDidElectToReportSearchResult,
            PubSubTopics.userDidElectToDownloadAppUpdate,
            PubSubTopics.userDidElectToBeRemindedLaterAboutAppUpdate,
            PubSubTopics.userDidElectToSkipAppUpdate,
            PubSubTopics.userDidElectToViewCallingCard,
            net.peldenex.momijicore.pubsub.PubSubTopics.appDidSuspectTampering,
            net.peldenex.momijicore.pubsub.PubSubTopics.appDidDetermineCurrentBookmarkCount,
            net.peldenex.momijicore.pubsub.PubSubTopics.appDidDetermineRandomTags,
            net.peldenex.momijicore.pubsub.PubSubTopics.appDidFailSearchConditionValidation,
            net.peldenex.momijicore.pubsub.PubSubTopics.appWillBeginSearch,
            net.peldenex.momijicore.pubsub.PubSubTopics.appDidDetermineSearchTaskCount,
            net.peldenex.momijicore.pubsub.PubSubTopics.appDidCompleteSearchTask,
            net.peldenex.momijicore.pubsub.PubSubTopics.appDidFinishSearch,
            net.peldenex.momijicore.pubsub.PubSubTopics.appDidSucceedToSetBookmark,
            net.peldenex.momijicore.pubsub.PubSubTopics.appDidSucceedToDeleteBookmark,
            net.peldenex.momijicore.pubsub.PubSubTopics.appDidUpdateLongProcessState,
            net.peldenex.momijicore.pubsub.PubSubTopics.appDidDeterminePath10HostIsUnreachableWhenNeeded,
            net.peldenex.momijicore.pubsub.PubSubTopics.appDidDetermineInsufficientSpaceForUpdate,
            net.peldenex.momijicore.pubsub.PubSubTopics.appDidDownloadIndexFile,
            net.peldenex.momijicore.pubsub.PubSubTopics.appDidParseAppManifestFile,
            net.peldenex.momijicore.pubsub.PubSubTopics.userDidElectToViewPath10CallingCard,
            PubSubTopics.userDidElectToDonateToPath10,
            )//end setOf
    }//end companion
}//end class
