/*
 * Builds the application's main window and routes nearly every user action out as a PubSub
 * message. Construction first takes a single-instance lock; then it builds a toolbar with a search
 * field and buttons, a menu, and a tabbed pane of search results. The menu is either a standard
 * menu bar or a popup opened from a hamburger toolbar button, depending on a saved preference.
 * Components live in nullable fields that lazyInit* methods create on first call and return cached
 * afterwards, so each layout method can fetch the components it anchors to in any order. Exit
 * checks, tab opening and the share popup go to MainWindowController; window size, position and
 * menu style are kept in AppProperties.
 */
package net.peldenex.momiji.app.ui.main

import it.sauronsoftware.junique.AlreadyLockedException
import it.sauronsoftware.junique.JUnique

import java.awt.BorderLayout
import java.awt.Desktop
import java.awt.Dimension
import java.awt.Font
import java.awt.desktop.QuitEvent
import java.awt.desktop.QuitHandler
import java.awt.desktop.QuitResponse
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.awt.event.WindowEvent
import java.awt.event.WindowListener
import java.util.Locale
import java.util.function.IntConsumer

import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JTabbedPane
import javax.swing.JTextField
import javax.swing.JToolBar
import javax.swing.KeyStroke
import javax.swing.SpringLayout
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import javax.swing.event.ChangeEvent
import javax.swing.event.ChangeListener
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.contracts.JurisdictionFeatureDataSource
import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.common.LocaleManager.Companion.getPreferredLocale
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.custom.MessageDialogWindow
import net.peldenex.momiji.app.ui.custom.SearchTextField
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwarePanel
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareTabbedPane
import net.peldenex.momiji.app.ui.themes.Theme
import net.peldenex.momiji.app.ui.util.TextUtils
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.app.ui.util.UIResourceUtil.Companion.getLocaleAwareMenu
import net.peldenex.momiji.app.ui.util.UIResourceUtil.Companion.getLocaleAwareMenuItem
import net.peldenex.momiji.app.ui.util.UIResourceUtil.Companion.getLocalizedText
import net.peldenex.momiji.app.ui.util.UIResourceUtil.Companion.getSvgIcon
import net.peldenex.momiji.app.ui.util.UIResourceUtil.Companion.getUserPreferenceAwareToolBarButton
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubUserDidCloseSearchResultsTabMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToDeleteBookmarkMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToDuplicateSearchResultTabMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToEditBookmarkMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifySearchCriteriaMessage
import net.peldenex.momiji.utils.innerExecThreadPool
import net.peldenex.momijicore.models.jurisdictions.JurisdictionFeature
import net.peldenex.momijicore.models.results.WebResult
import net.peldenex.momijicore.utils.EnvironmentUtils.Companion.isRunningInMacOs
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubMessageSendingMonitor
import net.peldenex.pubsub.PubSubSubscriber

/**
 * Also acts as a PubSub sending monitor, registered with the hub during construction, so it can
 * log failed sends.
 */
class MainWindow(title: String) : JFrame(title), PubSubMessageSendingMonitor {
    /**
     * Assigned only after the single-instance check passes, so no listener that uses it can exist
     * on a second instance.
     */
    val controller: MainWindowController
    var toolBar: JToolBar? = null
    /**
     * Holds a JPopupMenu in hamburger mode or a JMenuBar otherwise; only initMenu replaces it.
     */
    var activeMenuBar: JComponent? = null
        private set
    private var appMenu: JMenu? = null
    private var searchMenu: JMenu? = null
    private var bookmarksMenu: JMenu? = null
    private var editBookmarkMenuItem: JMenuItem? = null
    private var deleteBookmarkMenuItem: JMenuItem? = null
    private var bookmarkViewAllMenuItem: JMenuItem? = null
    private var bookmarksExportMenuItem: JMenuItem? = null
    private var callingCardMenu: JMenu? = null
    private var callingCardAboutMenuItem: JMenuItem? = null
    private var callingCardMineMenuItem: JMenuItem? = null
    private var callingCardViewAccountMenuItem: JMenuItem? = null
    private var callingCardOpenEditorMenuItem: JMenuItem? = null
    private var otherMenu: JMenu? = null
    private var otherVisitMomijiWebsiteMenuItem: JMenuItem? = null
    private var otherViewUserLicenseMenuItem: JMenuItem? = null
    private var otherDonateMenuItem: JMenuItem? = null
    var toolBarHamburgerMenuButton: JButton? = null
    var toolBarNewSearchTabButton: JButton? = null
    var toolBarLocationButton: JButton? = null
    var toolBarShareButton: JButton? = null
    var toolBarSettingsButton: JButton? = null
    var searchTextField: SearchTextField? = null
    var searchResultsTabbedPane: JTabbedPane? = null
    var longProcessProgressView: LongProcessProgressPanel? = null
    /**
     * Setting this enables or disables the Edit and Delete bookmark items to match whether a
     * bookmark is selected.
     */
    var selectedBookmarkResult: WebResult? = null
        set(bookmarkResult) {
            field = bookmarkResult
            // The null menu argument means the getter never attaches the item to a menu here; it
            // only creates the item or returns the cached one so its enabled flag can be set.
            lazyInitEditBookmarkMenuItem(null).isEnabled = selectedBookmarkResult != null
            lazyInitDeleteBookmarkMenuItem(null).isEnabled = selectedBookmarkResult != null
        }
    var jurisdictionFeatureDataSource: JurisdictionFeatureDataSource? = null

    /**
     * Single-instance guard: acquireLock throws AlreadyLockedException when another running
     * process already holds the lock for Constants.appId.
     */
    init {
        var alreadyRunning: Boolean
        try {
            JUnique.acquireLock(Constants.appId)
            alreadyRunning = false
        } catch (ignored: AlreadyLockedException) {
            alreadyRunning = true
        }
        if (alreadyRunning) {
            // The dialog texts come from the localized resources for the preferred locale, with
            // the English strings as fallbacks.
            val locale = LocaleManager.getPreferredLocale()
            val title1 =
                UIResourceUtil.getLocalizedText("text.multiple-instances-running-title", locale, "Momiji")
            val message = UIResourceUtil.getLocalizedText(
                "text.multiple-instances-running-message",
                locale,
                "Momiji is already running.\n\nPlease close the other instance before proceeding."
            )
            val okButtonText =
                UIResourceUtil.getLocalizedText("text.multiple-instances-running-ok-button", locale, "OK")
            MessageDialogWindow(this, title1, message, okButtonText).display()
            // Throwing aborts construction, so a second instance never registers with the hub or
            // builds any UI; the caller must handle this exception.
            throw IllegalStateException("Multiple Momiji instances!")
        }
        // Order matters: the controller must exist before initUI, because the listeners and
        // initResultsPane (through openNewSearchTab) call it.
        controller = MainWindowController(this)
        // Registering with the hub routes every send result to didSend and didFailToSend below.
        PubSubHub.addMessageSendingMonitor(this)
        initUI()
    }

    private fun initUI() {
        // BorderLayout: the toolbar goes to NORTH and the lower section to the default CENTER.
        layout = BorderLayout()
        //Get prefs for window position and size
        val props = AppProperties.lazyLoadProperties()
        val windowPositionAndSize = props.windowPositionAndSize
        // Restores the saved location and size; pack() later sizes the frame from this preferred
        // size, and the 800x600 minimum limits how small the user can drag it.
        setLocation(windowPositionAndSize.location)
        preferredSize = Dimension(windowPositionAndSize.width, windowPositionAndSize.height)
        minimumSize = Dimension(800, 600)
        // Closing the window must not hide or dispose the frame by itself; windowClosing hands the
        // decision to the controller.
        defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        //Set quit handler
        if (Desktop.isDesktopSupported()) {
            val desktop = Desktop.getDesktop()
            try {
                // Handles the platform-level quit request, such as the application menu's Quit on
                // macOS; setQuitHandler can throw where the desktop has no quit support, and that
                // failure is ignored.
                desktop.setQuitHandler(object : QuitHandler {
                    override fun handleQuitRequestWith(
                            evt: QuitEvent?,
                            res: QuitResponse?,
                    ) {
                        // performExitLogic(false) reports whether quitting may go ahead; the
                        // response is then either confirmed or cancelled, and a null response is
                        // skipped.
                        val canExit: Boolean = controller.performExitLogic(false)
                        if (canExit) {
                            res?.performQuit()
                        } else {
                            res?.cancelQuit()
                        }
                    }
                })
            } catch (e: Exception) {
                //Do nothing
            }
        }
        //Set up window listener
        addWindowListener(object : WindowListener {
            override fun windowDeiconified(arg0: WindowEvent?) {}
            override fun windowActivated(arg0: WindowEvent?) {}
            override fun windowClosed(arg0: WindowEvent?) {}
            override fun windowDeactivated(arg0: WindowEvent?) {}
            override fun windowIconified(arg0: WindowEvent?) {}
            override fun windowOpened(arg0: WindowEvent?) {}
            override fun windowClosing(evt: WindowEvent?) {
                // The result is ignored here; because of DO_NOTHING_ON_CLOSE the window stays open
                // unless the controller closes it.
                controller.performExitLogic(true)
            }
        })
        //Load user prefs to determine if hamburger menu is in effect
        val useHamburgerMenu = AppProperties.lazyLoadProperties().useHamburgerMenu
        // initMenu calls lazyInitToolBar itself when it needs the hamburger button, so the next
        // call only returns the cached toolbar.
        initMenu(useHamburgerMenu) //Builds menu
        lazyInitToolBar()
        initLowerSection()
        //Add component listener to detect window size changes for persistence
        addComponentListener(object : ComponentAdapter() {
            // Every resize and move event writes straight to the properties, so the last size and
            // position are saved without any explicit save on exit.
            override fun componentResized(evt: ComponentEvent) {
                val props = AppProperties.lazyLoadProperties()
                props.setWindowSize(size)
            }

            override fun componentMoved(e: ComponentEvent?) {
                val props = AppProperties.lazyLoadProperties()
                props.setWindowPosition(location)
            }
        })
        // pack() runs after all sections are added, so the frame takes the saved preferred size
        // with its contents in place.
        pack()
        // The welcome and setup dialogs are requested only after the window is fully built and
        // packed.
        controller.lazySummonWelcomeDialog()
        controller.lazySummonInitialSetupDialog()
    }

    /**
     * Rebuilds the whole menu for the given mode: queued work first tears down the old menus, then
     * builds the new ones into a fresh popup or menu bar.
     */
    private fun initMenu(useHamburgerMenu: Boolean) {
        if (activeMenuBar != null) activeMenuBar = null
        //Start from scratch with menu items
        SwingUtilities.invokeLater {
            // The old container is found through searchMenu's parent; on the first call searchMenu
            // is null, so every remove is skipped.
            val menuBar = searchMenu?.parent
            // On macOS the app menu is left in place; everywhere else it is removed and rebuilt.
            if (!isRunningInMacOs()) {
                menuBar?.remove(appMenu)
                appMenu = null
            }
            menuBar?.remove(searchMenu)
            searchMenu = null
            menuBar?.remove(bookmarksMenu)
            bookmarksMenu = null
            editBookmarkMenuItem = null
            deleteBookmarkMenuItem = null
            bookmarkViewAllMenuItem = null
            bookmarksExportMenuItem = null
            menuBar?.remove(callingCardMenu)
            callingCardMenu = null
            callingCardAboutMenuItem = null
            callingCardMineMenuItem = null
            callingCardViewAccountMenuItem = null
            callingCardOpenEditorMenuItem = null
            menuBar?.remove(otherMenu)
            otherMenu = null
            otherVisitMomijiWebsiteMenuItem = null
            otherViewUserLicenseMenuItem = null
            otherDonateMenuItem = null
            revalidate()
            repaint()
        }
        //The hamburger menu is a popup shown from the toolbar button; otherwise a normal menu bar is used.
        var menuBar: JComponent
        // Hamburger mode: the menus go into a popup that the toolbar's hamburger button shows.
        if (useHamburgerMenu) {
            menuBar = JPopupMenu()
            activeMenuBar = menuBar
            val toolBar = lazyInitToolBar()
            // The toolbar's only child is the SpringLayout panel built in lazyInitToolBar.
            val box = toolBar.getComponent(0) as JPanel
            val hamburgerMenuToolBarButton: JButton? = lazyInitHamburgerMenuToolbarButton(box)
            val window: MainWindow = this
            hamburgerMenuToolBarButton?.addMouseListener(object : MouseListener {
                override fun mouseClicked(evt: MouseEvent?) {
                    // Turns the click point into window coordinates: the click offset inside the
                    // button, plus the button's screen origin, minus the window's screen origin.
                    // Example: button at screen x 300, window at screen x 100, click at x 5 in the
                    // button gives x = 205.
                    val x = evt!!.x + (hamburgerMenuToolBarButton!!.locationOnScreen.x - window.x)
                    val y = evt.y + (hamburgerMenuToolBarButton!!.locationOnScreen.y - window.y)
                    (menuBar as JPopupMenu).show(window, x, y)
                }

                override fun mousePressed(arg0: MouseEvent?) {}
                override fun mouseReleased(arg0: MouseEvent?) {}
                override fun mouseEntered(arg0: MouseEvent?) {}
                override fun mouseExited(arg0: MouseEvent?) {}
            })
        } else {
            // Standard mode installs the bar as the frame's own JMenuBar.
            menuBar = JMenuBar()
            activeMenuBar = menuBar
            jMenuBar = menuBar
        }
        // menuBar is a var, so a fixed copy is taken for use inside the queued lambda.
        val finalMenuBar: JComponent = menuBar
        // Builds the menus in display order on the event thread, after the teardown queued above.
        SwingUtilities.invokeLater {
            optionallyInitAppMenu(finalMenuBar)
            lazyInitSearchMenu(finalMenuBar)
            lazyInitBookmarksMenu(finalMenuBar)
            lazyInitCallingCardMenu(finalMenuBar)
            lazyInitOtherMenu(finalMenuBar)
            activeMenuBar?.revalidate()
            activeMenuBar?.repaint()
            // Sent only after every menu, including the bookmark items, has been added.
            PubSubHub.sendBasicMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appDidRequestCurrentBookmarkCount)
        }
    }

    private fun optionallyInitAppMenu(menuBar: JComponent) {
        // On macOS with a real menu bar no app menu is built and appMenu is left unset; in
        // hamburger mode it is built on every platform.
        if (isRunningInMacOs() && menuBar is JMenuBar) return
        appMenu = getLocaleAwareMenu("menu.momiji", "Momiji", true)
        var item = getLocaleAwareMenuItem("menu.momiji.about-momiji", "About Momiji...", true)
        item.addActionListener {
            // The message is sent from innerExecThreadPool so that the subscribers' work does not
            // run on the event thread.
            innerExecThreadPool.submit {
                PubSubHub.sendBasicMessage(PubSubTopics.userDidSelectAboutAppMenuItem)
            }
        }
        appMenu!!.add(item)
        item = getLocaleAwareMenuItem("menu.momiji.settings", "Settings...", true)
        item.addActionListener {
            innerExecThreadPool.submit {
                PubSubHub.sendBasicMessage(PubSubTopics.userDidSelectAppSettingsMenuItem)
            }
        }
        appMenu!!.add(item)
        appMenu!!.addSeparator()
        item = getLocaleAwareMenuItem("menu.momiji.quit", "Quit Momiji", true)
        item.addActionListener {
            // Quit runs the controller's exit logic directly on the event thread, using that
            // method's default argument.
            controller.performExitLogic()
        }
        appMenu!!.add(item)
        menuBar.add(appMenu)
    }

    /**
     * Builds the Search menu once; while searchMenu stays set, later calls return it without
     * adding it to menuBar again.
     */
    private fun lazyInitSearchMenu(menuBar: JComponent): JMenu {
        if (searchMenu == null) {
            // Shortcuts use Command on macOS and Ctrl elsewhere, e.g. Cmd+T or Ctrl+T for a new
            // tab.
            val keyModifier = if (isRunningInMacOs()) InputEvent.META_DOWN_MASK else InputEvent.CTRL_DOWN_MASK
            var menu = getLocaleAwareMenu("menu.search", "Search", true)
            var searchMenuItem: JMenuItem = getLocaleAwareMenuItem("menu.search.new-tab", "New Tab", true)
            searchMenuItem.addActionListener { e ->
                innerExecThreadPool.submit {
                    PubSubHub.sendBasicMessage(PubSubTopics.userDidSelectNewSearchTabMenuItem)
                }
            }
            // Accelerators are set only for a real menu bar; items in the hamburger popup get no
            // keyboard shortcut.
            if (menuBar is JMenuBar) {
                searchMenuItem.accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_T, keyModifier)
            }
            menu.add(searchMenuItem)
            val duplicateMenuItem =
                getLocaleAwareMenuItem("menu.search.duplicate-tab", "Duplicate Tab")
            menu.add(duplicateMenuItem)
            // Duplicates the selected tab's search. When no tab is selected, or the selected
            // component is not a SearchResultPane, nothing is sent.
            duplicateMenuItem.addActionListener { e ->
                val currentResultsPane =
                    searchResultsTabbedPane?.selectedComponent as SearchResultPane?
                if (currentResultsPane != null) {
                    PubSubUserDidElectToDuplicateSearchResultTabMessage(currentResultsPane.search)
                        .sendViaMainHub()
                }
            }
            menu.addSeparator()
            searchMenuItem = getLocaleAwareMenuItem("menu.search.search-syntax", "Search Syntax...", true)
            searchMenuItem.addActionListener { e ->
                innerExecThreadPool.submit {
                    PubSubHub.sendBasicMessage(PubSubTopics.userDidSelectSearchSyntaxMenuItem)
                }
            }
            menu.add(searchMenuItem)
            menuBar.add(menu)
            searchMenu = menu
        }
        return searchMenu!!
    }

    /**
     * Builds the Bookmarks menu: Add, Edit, Delete and View All, then an Import submenu and
     * Export.
     */
    private fun lazyInitBookmarksMenu(menuBar: JComponent): JMenu {
        if (bookmarksMenu == null) {
            val keyModifier = if (isRunningInMacOs()) InputEvent.META_DOWN_MASK else InputEvent.CTRL_DOWN_MASK
            val menu = getLocaleAwareMenu("menu.bookmarks", "Bookmarks", true)
            val bookmarkMenuItem = getLocaleAwareMenuItem("menu.bookmarks.add-bookmark", "Add Bookmark...", true)
            if (menuBar is JMenuBar) {
                // Cmd+D on macOS, Ctrl+D elsewhere, and only in menu-bar mode.
                bookmarkMenuItem.accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_D, keyModifier)
            }
            bookmarkMenuItem.addActionListener { e ->
                innerExecThreadPool
                    .submit {
                        PubSubHub.sendBasicMessage(
                            PubSubTopics.userDidSelectAddBookmarkMenuItem
                        )
                    }
            }
            menu.add(bookmarkMenuItem)
            // Edit and Delete are made through their lazy getters so the selectedBookmarkResult
            // setter and this menu share the same item instances.
            lazyInitEditBookmarkMenuItem(menu)
            lazyInitDeleteBookmarkMenuItem(menu)
            lazyInitBookmarkViewAllMenuItem(menu)
            menu.addSeparator()
            val importMenu = getLocaleAwareMenu("menu.bookmarks.import", "Import", true)
            menu.add(importMenu)
            val importFromFileMenuItem = getLocaleAwareMenuItem("menu.bookmarks.import.file", "From File...", true)
            // Unlike most items, this one sends its message directly on the event thread.
            importFromFileMenuItem.addActionListener { PubSubHub.sendBasicMessage(PubSubTopics.userDidSelectImportBookmarksFromFileMenuItem) }
            importMenu.add(importFromFileMenuItem)
            val importFromPinboardMenuItem =
                getLocaleAwareMenuItem("menu.bookmarks.import.pinboard", "From Pinboard... (Coming soon!)", false)
            importMenu.add(importFromPinboardMenuItem)
            lazyInitBookmarksExportMenuItem(menu)
            menuBar.add(menu)
            bookmarksMenu = menu
        }
        return bookmarksMenu!!
    }

    /**
     * Creates the Edit Bookmark item once, enabled only when a bookmark is selected at that
     * moment; later changes come from the selectedBookmarkResult setter.
     */
    private fun lazyInitEditBookmarkMenuItem(menu: JMenu?): JMenuItem {
        if (editBookmarkMenuItem == null) {
            val editBookmarkMenuItem = getLocaleAwareMenuItem(
                    "menu.bookmarks.edit-bookmark", "Edit Bookmark...",selectedBookmarkResult != null
            )
            editBookmarkMenuItem.addActionListener { e ->
                innerExecThreadPool.submit {
                    // The selection is checked again on the pool thread, because it can change
                    // between the click and the time this task runs.
                    if (selectedBookmarkResult != null) {
                        val selectedTab = searchResultsTabbedPane?.selectedIndex
                        if (selectedTab != null) {
                            // The component at the selected index is cast to SearchResultPane; a
                            // null result skips sending.
                            val tab = searchResultsTabbedPane?.getComponent(selectedTab) as SearchResultPane?
                            if (tab != null) {
                                // The edit message carries the bookmark together with the search
                                // tab's id as a string.
                                val searchId = tab.search.uuid.toString()
                                PubSubUserDidElectToEditBookmarkMessage(
                                        selectedBookmarkResult!!, searchId
                                ).sendViaMainHub()
                            }
                        }
                    }
                }
            }
            menu?.add(editBookmarkMenuItem)
            this.editBookmarkMenuItem = editBookmarkMenuItem
        }
        return editBookmarkMenuItem!!
    }

    /**
     * Same pattern as the edit item, but the message carries only the bookmark's uuid and the
     * tab's search id.
     */
    private fun lazyInitDeleteBookmarkMenuItem(menu: JMenu?): JMenuItem {
        if (deleteBookmarkMenuItem == null) {
            val deleteBookmarkMenuItem = getLocaleAwareMenuItem(
                    "menu.bookmarks.delete-bookmark", "Delete Bookmark",selectedBookmarkResult != null
            )
            deleteBookmarkMenuItem.addActionListener { e ->
                innerExecThreadPool.submit {
                    if (selectedBookmarkResult != null) {
                        val selectedTab = searchResultsTabbedPane?.selectedIndex
                        if (selectedTab != null) {
                            val tab = searchResultsTabbedPane?.getComponent(selectedTab) as SearchResultPane?
                            if (tab != null) {
                                val bookmarkId = selectedBookmarkResult!!.uuid
                                val searchId = tab.search.uuid.toString()
                                PubSubUserDidElectToDeleteBookmarkMessage(bookmarkId, searchId).sendViaMainHub()
                            }
                        }
                    }
                }
            }
            menu?.add(deleteBookmarkMenuItem)
            this.deleteBookmarkMenuItem = deleteBookmarkMenuItem
        }
        return deleteBookmarkMenuItem!!
    }

    /**
     * Public lazy getter; the item starts disabled and nothing in this class enables it.
     */
    fun lazyInitBookmarkViewAllMenuItem(menu: JMenu?): JMenuItem {
        if (bookmarkViewAllMenuItem == null) {
            bookmarkViewAllMenuItem = getLocaleAwareMenuItem("menu.bookmarks.view-all-bookmarks", "View All Bookmarks", false)
                bookmarkViewAllMenuItem?.addActionListener { e ->
                    PubSubHub.sendBasicMessage(PubSubTopics.userDidSelectViewAllBookmarksMenuItem)
                }
            menu?.add(bookmarkViewAllMenuItem)
        }

        return bookmarkViewAllMenuItem!!
    }

    /**
     * Synchronized on the window instance, so two threads cannot both see a null field and each
     * build an Export item; the item starts disabled.
     */
    @Synchronized
    fun lazyInitBookmarksExportMenuItem(menu: JMenu?): JMenuItem {
        if (bookmarksExportMenuItem == null) {
            bookmarksExportMenuItem = getLocaleAwareMenuItem("menu.bookmarks.export", "Export...", false)

            bookmarksExportMenuItem?.addActionListener { e ->
                PubSubHub.sendBasicMessage(PubSubTopics.userDidSelectExportBookmarksMenuItem)
            }
            menu?.add(bookmarksExportMenuItem)
        }
        return bookmarksExportMenuItem!!
    }

    /**
     * Which items follow the About entry depends on the saved calling card client id: when it is
     * empty, only the 'mine' item is added, otherwise the account and editor items.
     */
    private fun lazyInitCallingCardMenu(menuBar: JComponent): JMenu {
        if (callingCardMenu == null) {
            val callingCardClientUuid = AppProperties.lazyLoadProperties().callingCardClientUuid
            callingCardMenu = getLocaleAwareMenu("menu.calling-card", "Calling Cards", true)
            lazyInitCallingCardAboutMenuItem(callingCardMenu)
            callingCardMenu!!.addSeparator()
            if (callingCardClientUuid.isEmpty()) {
                lazyInitCallingCardMineMenuItem(callingCardMenu)
            } else {
                lazyInitCallingCardViewAccountMenuItem(callingCardMenu)
                lazyInitCallingCardOpenEditorMenuItem(callingCardMenu)
            }
            menuBar.add(callingCardMenu)
        }
        return callingCardMenu!!
    }

    private fun lazyInitCallingCardAboutMenuItem(menu: JMenu?): JMenuItem {
        if (callingCardAboutMenuItem == null) {
            callingCardAboutMenuItem = getLocaleAwareMenuItem("menu.calling-card.about", "About...", true)
            callingCardAboutMenuItem?.addActionListener { e ->
                PubSubHub.sendBasicMessage(
                        PubSubTopics.userDidSelectCallingCardAboutMenuItem
                )
            }
            menu?.add(callingCardAboutMenuItem)
        }

        return callingCardAboutMenuItem!!
    }

    /**
     * Scans the jurisdiction features for entries that match the JVM default locale and the
     * calling card registration feature id; an Off entry keeps the item disabled. When no data
     * source is set, the scan is skipped.
     */
    private fun lazyInitCallingCardMineMenuItem(menu: JMenu?): JMenuItem {
        if (callingCardMineMenuItem == null) {
            var enable = false
            // Matching uses Locale.getDefault(), not the preferred locale used for the UI texts.
            val locale = Locale.getDefault()

            jurisdictionFeatureDataSource?.getJurisdictionFeatures()?.forEach { jf ->
                if (jf.locale == locale && jf.featureId == net.peldenex.momijicore.extra.Constants.callingCardRegistrationFeatureId) {
                    if (jf.type == JurisdictionFeature.Type.Off) {
                        enable = false
                        return@forEach
                    }
                }
            }
            callingCardMineMenuItem = getLocaleAwareMenuItem("menu.calling-card.mine", "My Calling Card... (Coming soon)", enable)
            callingCardMineMenuItem?.addActionListener { e -> }
            menu?.add(callingCardMineMenuItem)
        }

        return callingCardMineMenuItem!!
    }

    private fun lazyInitCallingCardViewAccountMenuItem(menu: JMenu?): JMenuItem {
        if (callingCardViewAccountMenuItem == null) {
            callingCardViewAccountMenuItem = getLocaleAwareMenuItem("menu.calling-card.view-account", "View Account...", true)

            callingCardViewAccountMenuItem?.addActionListener { e -> }
            menu?.add(callingCardViewAccountMenuItem)
        }

        return callingCardViewAccountMenuItem!!
    }

    private fun lazyInitCallingCardOpenEditorMenuItem(menu: JMenu?): JMenuItem {
        if (callingCardOpenEditorMenuItem == null) {
            callingCardOpenEditorMenuItem = getLocaleAwareMenuItem("menu.calling-card.open-editor", "Open Calling Card Editor...", true)

            callingCardOpenEditorMenuItem?.addActionListener { e -> }
            menu?.add(callingCardOpenEditorMenuItem)
        }

        return callingCardOpenEditorMenuItem!!
    }

    /**
     * The Other menu holds the website and license items, a separator and the donate item.
     */
    private fun lazyInitOtherMenu(menuBar: JComponent): JMenu {
        if (otherMenu == null) {
            otherMenu = getLocaleAwareMenu("menu.other", "Other", true)
            lazyInitOtherVisitMomijiWebsiteMenuItem(otherMenu)
            lazyInitOtherViewUserLicenseMenuItem(otherMenu)
            otherMenu!!.addSeparator()
            lazyInitDonateMenuItem(otherMenu)
            menuBar.add(otherMenu)
        }

        return otherMenu!!
    }

    private fun lazyInitOtherVisitMomijiWebsiteMenuItem(menu: JMenu?): JMenuItem {
        if (otherVisitMomijiWebsiteMenuItem == null) {
            otherVisitMomijiWebsiteMenuItem =
                getLocaleAwareMenuItem("menu.other.visit-momiji-website", "Visit Momiji Website...", true)
            otherVisitMomijiWebsiteMenuItem?.addActionListener { e ->
                PubSubHub.sendBasicMessage(
                        PubSubTopics.userDidSelectOtherVisitMomijiWebsiteMenuItem
                )
            }
            menu?.add(otherVisitMomijiWebsiteMenuItem)
        }

        return otherVisitMomijiWebsiteMenuItem!!
    }

    private fun lazyInitOtherViewUserLicenseMenuItem(menu: JMenu?): JMenuItem {
        if (otherViewUserLicenseMenuItem == null) {
            otherViewUserLicenseMenuItem =
                getLocaleAwareMenuItem("menu.other.view-user-license", "View User License...", true)
            otherViewUserLicenseMenuItem?.addActionListener {
                PubSubHub.sendBasicMessage(PubSubTopics.userDidSelectOtherViewUserLicenseMenuItem)
            }
            menu?.add(otherViewUserLicenseMenuItem)
        }

        return otherViewUserLicenseMenuItem!!
    }

    private fun lazyInitDonateMenuItem(menu: JMenu?): JMenuItem {
        if (otherDonateMenuItem == null) {
            otherDonateMenuItem = getLocaleAwareMenuItem("menu.other.donate", "Donate to Fernhill Studio...", true)
            otherDonateMenuItem?.addActionListener { e ->
                PubSubHub.sendBasicMessage(PubSubTopics.userDidElectToDonateToPath10)
            }
            menu?.add(otherDonateMenuItem)
        }

        return otherDonateMenuItem!!
    }

    /**
     * Builds the toolbar once: a fixed 50-pixel-high bar whose single child is a SpringLayout
     * panel holding every toolbar control.
     */
    private fun lazyInitToolBar(): JToolBar {
        if (toolBar == null) {
            toolBar = JToolBar()
            toolBar?.minimumSize = Dimension(50, 50)
            toolBar?.preferredSize = Dimension(50, 50)
            toolBar?.border = null

            val toolBarLayout = SpringLayout()
            val box = UserPreferenceAwarePanel(Theme.Label.ToolbarBackground)
            box.layout = toolBarLayout
            box.minimumSize = Dimension(50, 50)
            box.preferredSize = Dimension(50, 50)
            // The hamburger button is created first so the search field can anchor to it; each
            // lazyInit also fetches its own anchors, so the remaining order does not affect the
            // layout.
            lazyInitHamburgerMenuToolbarButton(box)
            lazyInitSearchTextField(box)
            lazyInitNewSearchTabToolbarButton(box)
            lazyInitToolbarLocationButton(box)
            lazyInitToolbarShareButton(box)
            lazyInitToolbarSettingsButton(box)
            lazyInitLongProcessProgressPanel(box)

            toolBar?.add(box)
            // Placed in the frame's NORTH region above the results section.
            this.add(toolBar, BorderLayout.NORTH)
        }

        return toolBar!!
    }

    /**
     * Builds the search field: themed icon and colors, the preferred font at 13 points,
     * look-and-feel client properties, a SpringLayout position, and listeners for live and
     * Enter-driven searches.
     */
    private fun lazyInitSearchTextField(parent: JPanel): JTextField {
        if (searchTextField == null) {
            val locale = getPreferredLocale()
            val searchPlaceholderText =
                getLocalizedText("text.main-window.search-pane.search-placeholder", locale, "Search")
            val uiMode = UIModeManager.getUIMode()
            val theme = UIModeManager.getTheme()
            val regularLabelForegroundColor = theme.getRegularLabelForegroundColor(uiMode)
            // The icon is tinted with the theme's regular label color for the current UI mode, so
            // it matches the field's text color.
            val searchIcon = getSvgIcon("search.svg", 15, 15, regularLabelForegroundColor)
            searchTextField = SearchTextField()
            searchTextField?.minimumSize = Dimension(300, 20)
            searchTextField?.preferredSize = Dimension(300, 30)
            searchTextField?.isFocusable = true
            searchTextField?.foreground = regularLabelForegroundColor
            val preferredFont = FontManager.getPreferredFont()
            searchTextField?.setFont(Font(preferredFont, Font.PLAIN, 13))
            // These client property keys are read by the look and feel for the leading icon, clear
            // button, placeholder and rounded shape.
            searchTextField?.putClientProperty("JTextField.leadingIcon", searchIcon)
            searchTextField?.putClientProperty("TextField.iconTextGap", 20)
            searchTextField?.putClientProperty("JTextField.showClearButton", true)
            searchTextField?.putClientProperty("JTextField.placeholderText", searchPlaceholderText)
            searchTextField?.putClientProperty("JComponent.roundRect", java.lang.Boolean.TRUE)
            val layout = parent.layout as SpringLayout
            val hamburgerMenuButton = lazyInitHamburgerMenuToolbarButton(parent)
            // Sits 10 pixels right of the hamburger button when that button exists, otherwise 10
            // pixels in from the panel's left edge.
            if (hamburgerMenuButton != null) {
                layout.putConstraint(SpringLayout.WEST, searchTextField, 10, SpringLayout.EAST, hamburgerMenuButton)
            } else {
                layout.putConstraint(SpringLayout.WEST, searchTextField, 10, SpringLayout.WEST, parent)
            }
            layout.putConstraint(
                SpringLayout.VERTICAL_CENTER,
                searchTextField,
                0,
                SpringLayout.VERTICAL_CENTER,
                parent
            )
            // Sends a live search as the user types; insert and remove events trigger it unless
            // the field's handlesDocumentEvents flag is off.
            class DL(private val searchField: SearchTextField) : DocumentListener {

                fun send() {
                    val currentResultsId: String? = controller.getCurrentSearchResultsId()
                    // With no current results tab, nothing is sent.
                    if (currentResultsId != null) {
                        val existingSearchTerm: String? = controller.getSearchTermForSearchId(currentResultsId)
                        // Empty text, or text equal to the tab's existing term, sends nothing;
                        // this avoids blank searches and repeats of the same query.
                        if (searchField.text == null || searchField.text.isEmpty()) {
                            return
                        }
                        if (searchField.text == existingSearchTerm) {
                            return
                        }
                        // The raw text goes through getNaturalSearchQuery before being sent for
                        // the current tab.
                        val modifiedText = TextUtils.getNaturalSearchQuery(searchField.text)
                        val message = PubSubUserDidModifySearchCriteriaMessage(
                                modifiedText, onBehalfOfId = currentResultsId
                        )
                        PubSubHub.send(message)
                    }
                }

                // Attribute changes do not alter the text, so they never trigger a search.
                override fun changedUpdate(e: DocumentEvent) {
                }

                override fun removeUpdate(e: DocumentEvent) {
                    if (searchField.handlesDocumentEvents) {
                        send()
                    }
                }

                override fun insertUpdate(e: DocumentEvent) {
                    if (searchField.handlesDocumentEvents) {
                        send()
                    }
                }
            }

            searchTextField?.document?.addDocumentListener(DL(searchTextField!!))
            // Enter sends the normalized query for the current tab even when it matches the
            // existing term.
            searchTextField?.addActionListener { e ->
                val currentResultsId = controller.getCurrentSearchResultsId()
                if (currentResultsId != null) {
                    var modifiedText = TextUtils.getNaturalSearchQuery(searchTextField!!.text)
                    if (!modifiedText.contentEquals(searchTextField!!.text)) {
                        // Document events are suppressed while the field's text is replaced with
                        // the normalized query. Setting the text fires remove and insert events,
                        // and without the suppression DL would send extra messages ahead of this
                        // one.
                        searchTextField!!.handlesDocumentEvents = false
                        searchTextField!!.text = modifiedText
                        searchTextField!!.handlesDocumentEvents = true
                    }
                    val message =
                            PubSubUserDidModifySearchCriteriaMessage(modifiedText, false, currentResultsId)
                    PubSubHub.send(message)
                }
            }
            parent.add(searchTextField)
        }

        return searchTextField!!
    }

    /**
     * Builds the share button, placed 10 pixels right of the location button.
     */
    private fun lazyInitToolbarShareButton(box: JPanel): JButton {
        if (toolBarShareButton == null) {
            toolBarShareButton = getUserPreferenceAwareToolBarButton(
                    "share.svg", "tooltip.main-window.toolbar.share-button", "Share..."
            )
            val window: MainWindow = this
            // Handled with a mouse listener rather than an action listener so the popup can open
            // at the click point, passed in window coordinates as for the hamburger menu.
            toolBarShareButton?.addMouseListener(object : MouseListener {
                override fun mouseClicked(evt: MouseEvent?) {
                    // Mouse listeners get no enabled check of their own, so a disabled share
                    // button is ignored here.
                    if (!toolBarShareButton!!.isEnabled) return
                    val x = evt!!.x + (toolBarShareButton!!.locationOnScreen.x - window.x)
                    val y = evt.y + (toolBarShareButton!!.locationOnScreen.y - window.y)
                    controller.openSharePopupMenuAt(x, y)
                }

                override fun mousePressed(arg0: MouseEvent?) {}
                override fun mouseReleased(arg0: MouseEvent?) {}
                override fun mouseEntered(arg0: MouseEvent?) {}
                override fun mouseExited(arg0: MouseEvent?) {}
            })
            val locationButton = lazyInitToolbarLocationButton(box)
            val layout = box.layout as SpringLayout
            layout.putConstraint(
                    SpringLayout.WEST, toolBarShareButton, 10, SpringLayout.EAST, locationButton
            )
            layout.putConstraint(
                    SpringLayout.VERTICAL_CENTER,
                    toolBarShareButton,
                    0,
                    SpringLayout.VERTICAL_CENTER,
                    box
            )
            box.add(toolBarShareButton)
        }

        return toolBarShareButton!!
    }

    /**
     * The location button is centered horizontally in the toolbar; the new-tab and share buttons
     * are placed relative to it.
     */
    private fun lazyInitToolbarLocationButton(box: JPanel): JButton {
        if (toolBarLocationButton == null) {
            toolBarLocationButton = getUserPreferenceAwareToolBarButton(
                    "location.svg", "tooltip.main-window.toolbar.location-button", "Location...", true
            )
            toolBarLocationButton?.addActionListener { e ->
                innerExecThreadPool.submit {
                    PubSubHub.sendBasicMessage(PubSubTopics.userDidSelectLocationSettingsToolbarButton)
                }
            }

            val layout = box.layout as SpringLayout
            layout.putConstraint(
                    SpringLayout.HORIZONTAL_CENTER, toolBarLocationButton, 0, SpringLayout.HORIZONTAL_CENTER, box
            )
            layout.putConstraint(
                    SpringLayout.VERTICAL_CENTER,
                    toolBarLocationButton,
                    0,
                    SpringLayout.VERTICAL_CENTER,
                    box
            )
            box.add(toolBarLocationButton)
        }

        return toolBarLocationButton!!
    }

    /**
     * The settings button sits 10 pixels in from the toolbar's right edge and sends the same
     * message as the app menu's Settings item.
     */
    private fun lazyInitToolbarSettingsButton(box: JPanel): JButton {
        if (toolBarSettingsButton == null) {
            toolBarSettingsButton = getUserPreferenceAwareToolBarButton(
                    "settings.svg", "tooltip.main-window.toolbar.settings-button", "Settings...", true
            )
            toolBarSettingsButton!!.addActionListener { e ->
                innerExecThreadPool.submit {
                    PubSubHub.sendBasicMessage(PubSubTopics.userDidSelectAppSettingsMenuItem)
                }
            }

            val layout = box.layout as SpringLayout
            layout.putConstraint(SpringLayout.EAST, toolBarSettingsButton, -10, SpringLayout.EAST, box)
            layout.putConstraint(
                    SpringLayout.VERTICAL_CENTER, toolBarSettingsButton, 0, SpringLayout.VERTICAL_CENTER, box
            )
            box.add(toolBarSettingsButton)
        }

        return toolBarSettingsButton!!
    }

    /**
     * The progress panel is given the toolbar panel as its parent and placed 20 pixels left of the
     * settings button.
     */
    private fun lazyInitLongProcessProgressPanel(parent: JPanel): LongProcessProgressPanel {
        if (longProcessProgressView == null) {
            longProcessProgressView = LongProcessProgressPanel(parent)

            val settingsButton = lazyInitToolbarSettingsButton(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(
                    SpringLayout.EAST, longProcessProgressView, -20, SpringLayout.WEST, settingsButton
            )
            layout.putConstraint(
                    SpringLayout.VERTICAL_CENTER,
                    longProcessProgressView,
                    0,
                    SpringLayout.VERTICAL_CENTER,
                    parent
            )
            parent.add(longProcessProgressView)
        }

        return longProcessProgressView!!
    }

    /**
     * Switches to hamburger mode on the event thread. lazyInitHamburgerMenuToolbarButton returns
     * null unless the saved preference is already on, so the preference must be set before calling
     * this.
     */
    fun lazySwitchToHamburgerMenu() {
        SwingUtilities.invokeLater {
            val toolBar = lazyInitToolBar()
            val box = toolBar.getComponent(0) as JPanel
            val hamburgerMenuButton = lazyInitHamburgerMenuToolbarButton(box)
            val layout = box.layout as SpringLayout
            if (hamburgerMenuButton != null) {
                val searchField = lazyInitSearchTextField(box)
                // The search field is moved to anchor on the new button instead of the panel's
                // left edge.
                layout.putConstraint(SpringLayout.WEST, searchField, 10, SpringLayout.EAST, hamburgerMenuButton)
            }
            // initMenu queues its own teardown and rebuild, so those run after this task ends.
            initMenu(true)
            box.revalidate()
            box.repaint()
        }
    }

    fun lazySwitchToStandardMenu() {
        // With no hamburger button there is nothing to remove.
        if (toolBarHamburgerMenuButton == null) return  //Nothing to do; already using standard menu
        SwingUtilities.invokeLater {
            // The button is removed and its field cleared, so a later switch back to hamburger
            // mode creates a fresh button.
            val box = toolBarHamburgerMenuButton!!.parent as JPanel
            box.remove(toolBarHamburgerMenuButton)
            toolBarHamburgerMenuButton = null
            val layout = box.layout as SpringLayout
            val searchField = lazyInitSearchTextField(box)
            // With the button gone, the search field is re-anchored 10 pixels in from the panel's
            // left edge.
            layout.putConstraint(SpringLayout.WEST, searchField, 10, SpringLayout.WEST, box)
            initMenu(false)
            box.revalidate()
            box.repaint()
        }
    }

    /**
     * Returns null whenever the saved preference is off, even if a button was built earlier;
     * otherwise creates the button once, at the panel's left edge, and returns it.
     */
    private fun lazyInitHamburgerMenuToolbarButton(parent: JPanel): JButton? {
        val useHamburgerMenu = AppProperties.lazyLoadProperties().useHamburgerMenu
        if (!useHamburgerMenu) return null
        if (toolBarHamburgerMenuButton == null) {
            toolBarHamburgerMenuButton = getUserPreferenceAwareToolBarButton(
                    "burger-menu.svg", "tooltip.main-window.toolbar.hamburger-menu-button", "Menu"
            )
            toolBarHamburgerMenuButton?.isEnabled = true
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.WEST, toolBarHamburgerMenuButton, 5, SpringLayout.WEST, parent)
            layout.putConstraint(
                    SpringLayout.VERTICAL_CENTER, toolBarHamburgerMenuButton, 0, SpringLayout.VERTICAL_CENTER,
                    parent
            )
            parent.add(toolBarHamburgerMenuButton)
        }

        return toolBarHamburgerMenuButton!!
    }

    /**
     * The new-tab button sits 10 pixels left of the location button and sends the same message as
     * the Search menu's New Tab item.
     */
    private fun lazyInitNewSearchTabToolbarButton(parent: JPanel): JButton {
        if (toolBarNewSearchTabButton == null) {
            toolBarNewSearchTabButton = getUserPreferenceAwareToolBarButton(
                    "plus-small.svg", "tooltip.main-window.toolbar.new-tab", "New Tab"
            )
            toolBarNewSearchTabButton?.isEnabled = true
            toolBarNewSearchTabButton?.addActionListener { e ->
                innerExecThreadPool.submit {
                    PubSubHub.sendBasicMessage(PubSubTopics.userDidSelectNewSearchTabMenuItem)
                }
            }

            val location = lazyInitToolbarLocationButton(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.EAST, toolBarNewSearchTabButton, -10, SpringLayout.WEST, location)
            layout.putConstraint(
                    SpringLayout.VERTICAL_CENTER,
                    toolBarNewSearchTabButton,
                    0,
                    SpringLayout.VERTICAL_CENTER,
                    parent
            )
            parent.add(toolBarNewSearchTabButton)
        }

        return toolBarNewSearchTabButton!!
    }

    /**
     * The lower section uses a horizontal BoxLayout; it is added without a constraint, so it takes
     * the BorderLayout CENTER.
     */
    private fun initLowerSection() {
        val lowerSection = UserPreferenceAwarePanel()
        val layout = BoxLayout(lowerSection, BoxLayout.X_AXIS)
        lowerSection.layout = layout

        initResultsPane(lowerSection)

        this.add(lowerSection)
    }

    /**
     * Builds the results area: a 400x400 minimum panel holding the tabbed pane of search results,
     * then opens the first tab.
     */
    private fun initResultsPane(parent: JPanel) {
        val resultsPane = UserPreferenceAwarePanel(Theme.Label.ToolbarBackground)
        resultsPane.layout = BoxLayout(resultsPane, BoxLayout.Y_AXIS)
        resultsPane.minimumSize = Dimension(400, 400)
        resultsPane.preferredSize = Dimension(400, 400)

        // Create an instance of the custom UserPreferenceAwareTabbedPane
        searchResultsTabbedPane = UserPreferenceAwareTabbedPane(foregroundColorLabel = Theme.Label.RegularLabelForeground)
        val pane = searchResultsTabbedPane as UserPreferenceAwareTabbedPane
        // Every change of tab selection is broadcast, with no payload, so subscribers can read the
        // new selection themselves.
        pane.addChangeListener(ChangeListener { evt: ChangeEvent? ->
            PubSubHub.sendBasicMessage(PubSubTopics.userDidSelectSearchResultsTab)
        })
        // The look and feel calls this with the index of the tab whose close button was clicked.
        pane.putClientProperty(
            "JTabbedPane.tabCloseCallback",
        IntConsumer { tabIndex: Int ->
                        if (pane.tabCount > 1) {
                            PubSubUserDidCloseSearchResultsTabMessage(tabIndex).sendViaMainHub()
                        }
                    })

        resultsPane.add(pane)
        searchResultsTabbedPane = pane
        // openNewSearchTab needs searchResultsTabbedPane already assigned, so it runs only after
        // the pane is built and stored.
        controller.openNewSearchTab()
        parent.add(resultsPane)
    }

    /**
     * Successful sends need no handling.
     */
    override fun didSend(
        message: PubSubMessage,
        toSubscriber: PubSubSubscriber,
        inSeconds: Double,
    ) {
    }

    override fun didFailToSend(
        message: PubSubMessage,
        toSubscriber: PubSubSubscriber?,
        dueToException: Exception?,
    ) {
        // A failed send only prints the exception's stack trace when one is given; the message is
        // not sent again.
        dueToException?.printStackTrace()
    }
}
