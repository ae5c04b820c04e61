/*
 * Boots the desktop app on the Swing event dispatch thread. It sets look-and-feel defaults and
 * creates the core library object, passing itself as the ActionPerformer. It then publishes
 * prepared data sources, providers and settings as pub/sub messages on the main hub. Once the
 * light FlatLaf theme is installed, it builds the main window and wires per-platform icons and
 * macOS menu handlers. A follow-up phase publishes hidden-result, integrity, geolocation and
 * update objects, checks a class resource hash and finally announces that the app started. Queries
 * from an IntegrityManager caller are answered by handing a stored hash back through the callback.
 */
package net.peldenex.momiji.app

import com.formdev.flatlaf.FlatDarkLaf
import com.formdev.flatlaf.FlatLightLaf
import com.formdev.flatlaf.util.SystemInfo
import com.jthemedetecor.OsThemeDetector

import java.awt.Color
import java.awt.Desktop
import java.awt.Image
import java.awt.Taskbar
import java.awt.desktop.QuitEvent
import java.awt.desktop.QuitHandler
import java.awt.desktop.QuitResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.net.URL
import java.util.Properties

import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import javax.swing.UIManager

import kotlin.jvm.JvmStatic

import net.peldenex.genericactions.ActionCallback
import net.peldenex.genericactions.ActionInputs
import net.peldenex.genericactions.ActionOutputs
import net.peldenex.genericactions.ActionPerformer
import net.peldenex.momiji.app.models.MomijiGeolocationInfoProvider
import net.peldenex.momiji.app.models.MomijiLanguageSearchFilterDataSource
import net.peldenex.momiji.app.models.MomijiMaxResultCountDataSource
import net.peldenex.momiji.app.models.MomijiObjectionableContentSearchFilterDataSource
import net.peldenex.momiji.app.models.actioninputs.MomijiActionInputs
import net.peldenex.momiji.app.processing.AppEventProcessor
import net.peldenex.momiji.app.processing.AppIntegrityManager
import net.peldenex.momiji.app.processing.UpdateProcessor
import net.peldenex.momiji.app.processing.data.HideSearchResultIdManager
import net.peldenex.momiji.app.processing.data.IntegrityProviderSource
import net.peldenex.momiji.app.processing.jurisdiction.JurisdictionFeatureManager
import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.properties.AppVersionDataSource
import net.peldenex.momiji.app.properties.GeolocationProperties
import net.peldenex.momiji.app.services.MomijiIndexLocationDataSource
import net.peldenex.momiji.app.ui.UIMode
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.main.MainWindow
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.pubsub.messages.PubSubAppDidDetectUIModeMessage
import net.peldenex.momiji.pubsub.messages.PubSubAppDidPrepareHideSearchResultDelegateMessage
import net.peldenex.momiji.pubsub.setup.PubSubSetUpPerformer
import net.peldenex.momijicore.library.MomijiCore
import net.peldenex.momijicore.models.data.CodePointString
import net.peldenex.momijicore.processing.data.IntegrityManager
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDetermineSortAspectsMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareGeolocationInfoProviderMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareHideSearchResultIdDataSourceMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareIndexLocationDataSourceMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareJurisdictionFeaturesMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareLanguageSearchFilterDataSourceMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareMaxSearchResultsDataSourceMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareObjectionableContentSearchFilterDataSourceMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareUpdatePreferencesDataSourceMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareUpdatePreferencesDelegateMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidSetUserPreferredLanguageMessage
import net.peldenex.momijicore.services.GeolocationInfoProvider
import net.peldenex.momijicore.utils.EncryptionUtils
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.pubsub.PubSubBaseMessage
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubTopic

/**
 * Serves as the ActionPerformer given to MomijiCore; perform reacts only to an IntegrityManager
 * caller.
 */
class Momiji : ActionPerformer {
    companion object {
        /**
         * Shared by all instances; stays null until initMetadata loads it.
         */
        private var metadata: Properties? = null

        @JvmStatic
        fun main(args: Array<String>) {
            // Set before any AWT window is created, so macOS shows this name for the application.
            System.setProperty("apple.awt.application.name", Constants.appName)
            // AWT takes GTK 3, the one FlatLaf's system file chooser loads, so the two never meet
            // in one process.
            System.setProperty("jdk.gtk.version", "3")
            // main returns once init has queued its work on the event dispatch thread; startup
            // continues there.
            val mainApp = Momiji()
            mainApp.init()
        }

        /**
         * Read from AppVersionDataSource; used in the startup log line.
         */
        fun getAppVersion() = AppVersionDataSource.lazyLoad().version
    }

    /**
     * Memoized result of isRunningInJar; null means not yet computed.
     */
    private var _cachedIsRunningInJarResult: Boolean? = null

    /**
     * Each of these is created by a lazyInit or lazyPublish helper and kept, so repeat calls reuse
     * the same instance.
     */
    private var momijiCore: MomijiCore? = null
    private var appIntegrityManager: AppIntegrityManager? = null
    private var appEventProcessor: AppEventProcessor? = null
    private var jurisdictionFeatureManager: JurisdictionFeatureManager? = null
    private var hideSearchResultIdManager: HideSearchResultIdManager? = null
    private var updateProcessor: UpdateProcessor? = null

    /**
     * Swing UI work belongs on the event dispatch thread. From another thread innerInit is queued
     * and init returns at once; on the EDT it runs synchronously.
     */
    fun init() {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                innerInit()
            }
        } else {
            innerInit()
        }
    }

    private fun innerInit() {
        // Values put into UIManager sit above look-and-feel defaults, so they remain in effect
        // after the FlatLaf setup in initUIMode.
        UIManager.put("Button.arc", 10)
        UIManager.put("ScrollPane.borderWidth", 0)
        UIManager.put("ScrollPane.TextComponent.arc", 5)

        // Created before any publish step runs; it receives this object as its ActionPerformer.
        momijiCore = MomijiCore(this)

        // Runs before the window exists, so its data-source messages are sent before MainWindow is
        // constructed.
        initCommon()
        initMacOsSpecific()

        // The starting mode is always Light here, whatever the OS theme.
        val initialUIMode = UIMode.Light
        initUIMode(initialUIMode)

        // Read after initUIMode because UIModeManager.init runs there.
        val focusColor = UIModeManager.theme.getSelectionBackgroundColor(initialUIMode)
        UIManager.put("Component.focusColor", focusColor)

        // Alpha 0 makes the colour fully transparent, hiding the tab underline in its normal,
        // inactive and disabled states.
        val blank = Color(0f, 0f, 0f, 0f)
        UIManager.put("TabbedPane.underlineColor", blank)
        UIManager.put("TabbedPane.inactiveUnderlineColor", blank)
        UIManager.put("TabbedPane.disabledUnderlineColor", blank)

        // Only IllegalStateException is caught, and it ends the process with exit code 1. In that
        // case nothing after this block runs.
        try {
            val appWindow = MainWindow(Constants.appName).apply {
                isVisible = true
                // Qualified with this@Momiji because inside apply the receiver is the window. The
                // manager was already created by lazyPublishJurisdictionFeatures during
                // initCommon, so it is not null here.
                jurisdictionFeatureDataSource = this@Momiji.jurisdictionFeatureManager
            }
            // Sort aspects are published only after the window has been built and shown.
            initSortAspects()

            initLinuxSpecific(appWindow)
            finishInitMacOsSpecific(appWindow)
            initWindowsSpecific(appWindow)
        } catch (ex: IllegalStateException) {
            System.exit(1)
        }

        println("Started Momiji ${getAppVersion()} with preferred locale '${LocaleManager.getPreferredLocale()}'")

        // Follow-up publishing comes before the appDidStart message, so every prepared-object
        // message goes out first.
        initCommonFollowUp()

        PubSubHub.sendBasicMessage(PubSubTopics.appDidStart)
    }

    private fun initCommonFollowUp() {
        lazyPublishHideSearchResultIdDataSource()
        optionallyInitFollowUpIntegrity()
        lazyPublishGeolocationInfoProvider()
        lazyPublishUpdateProcessor()

        // The checksum of this class resource is compared with a constant. Any mismatch publishes
        // appDidSuspectTampering, and startup continues either way.
        val momijiAppIntegrityManagerClass = "net/peldenex/momiji/app/processing/AppIntegrityManager.class"
        val hashOfMomijiAppIntegrityManagerClass = EncryptionUtils.getHashedChecksumOfResource(momijiAppIntegrityManagerClass)
        if (hashOfMomijiAppIntegrityManagerClass != Constants.momijiAppIntegrityManagerClassHash) {
            PubSubHub.sendBasicMessage(PubSubTopics.appDidSuspectTampering)
        }
    }

    /**
     * Publishes the pre-window data sources and the preferred language in a fixed order.
     */
    private fun initCommon() {
        // Registers the integrity manager as a downstream performer of the event processor. Both
        // getters create and cache their instance on the first call.
        lazyInitAppEventProcessor().addDownstreamActionPerformer(lazyInitAppIntegrityManager())

        lazyPublishIndexLocationDataSource()
        lazyPublishJurisdictionFeatures()
        lazyPublishLanguageSearchFilterDataSource()
        lazyPublishObjectionableContentSearchFilterDataSource()
        lazyPublishMaxResultCountDataSource()
        publishLanguageCode()
    }

    private fun lazyPublishIndexLocationDataSource() {
        // Uses the shared instance from MomijiIndexLocationDataSource, unlike the filter data
        // sources below, which are built fresh on each call.
        val indexLocationDataSource = MomijiIndexLocationDataSource.getSharedDataSource()
        PubSubAppDidPrepareIndexLocationDataSourceMessage(indexLocationDataSource).sendViaMainHub()
    }

    private fun lazyPublishJurisdictionFeatures() {
        // Created only once; later calls reuse the manager, and the main window receives this same
        // instance.
        if (jurisdictionFeatureManager == null) {
            jurisdictionFeatureManager = JurisdictionFeatureManager()
        }
        val features = jurisdictionFeatureManager!!.lazyInitJurisdictionFeatures()
        PubSubAppDidPrepareJurisdictionFeaturesMessage(features).sendViaMainHub()
    }

    private fun publishLanguageCode() {
        val code = AppProperties.lazyLoadProperties().preferredLanguageCode
        PubSubAppDidSetUserPreferredLanguageMessage(code).sendViaMainHub()
    }

    private fun lazyPublishGeolocationInfoProvider() {
        // Nothing is published when lazyInitGeolocationInfoProvider returns null.
        lazyInitGeolocationInfoProvider()?.also {
            PubSubAppDidPrepareGeolocationInfoProviderMessage(it).sendViaMainHub()
        }
    }

    private fun lazyPublishUpdateProcessor() {
        // Because of this guard, both update messages are sent only on the first call. The one
        // UpdateProcessor serves as both the preferences data source and the delegate.
        if (updateProcessor == null) {
            updateProcessor = UpdateProcessor()
            PubSubAppDidPrepareUpdatePreferencesDataSourceMessage(updateProcessor!!)
                .sendViaMainHub()
            PubSubAppDidPrepareUpdatePreferencesDelegateMessage(updateProcessor!!).sendViaMainHub()
        }
    }

    private fun lazyPublishLanguageSearchFilterDataSource() {
        // Each call builds a fresh instance, so calling it again would publish a second object.
        val languageSearchFilterDataSource = MomijiLanguageSearchFilterDataSource()
        PubSubAppDidPrepareLanguageSearchFilterDataSourceMessage(languageSearchFilterDataSource).sendViaMainHub()
    }

    private fun lazyPublishMaxResultCountDataSource() {
        val maxResultCountDataSource = MomijiMaxResultCountDataSource()
        PubSubAppDidPrepareMaxSearchResultsDataSourceMessage(maxResultCountDataSource).sendViaMainHub()
    }

    private fun lazyPublishObjectionableContentSearchFilterDataSource() {
        val objectionableContentSearchFilterDataSource = MomijiObjectionableContentSearchFilterDataSource()
        PubSubAppDidPrepareObjectionableContentSearchFilterDataSourceMessage(objectionableContentSearchFilterDataSource).sendViaMainHub()
    }

    /**
     * Caches the shared manager from HideSearchResultIdManager on first use.
     */
    private fun lazyInitLazyHideSearchResultIdManager(): HideSearchResultIdManager {
        if (hideSearchResultIdManager == null) {
            hideSearchResultIdManager = HideSearchResultIdManager.getSharedManager()
        }
        return hideSearchResultIdManager!!
    }

    private fun lazyPublishHideSearchResultIdDataSource() {
        val dataSource = lazyInitLazyHideSearchResultIdManager()
        // The one manager is published twice: once as the id data source and once as the
        // hide-result delegate.
        PubSubAppDidPrepareHideSearchResultIdDataSourceMessage(dataSource).sendViaMainHub()
        PubSubAppDidPrepareHideSearchResultDelegateMessage(dataSource).sendViaMainHub()
    }

    /**
     * Returns null when useMyLocation is off or either stored coordinate is missing. For example,
     * a present latitude with a null longitude gives null, so no partial provider is built. The
     * geofence distance comes from nearMeMetersRange.
     */
    private fun lazyInitGeolocationInfoProvider(): GeolocationInfoProvider? {
        val appProperties = AppProperties.lazyLoadProperties()
        if (!appProperties.useMyLocation) {
            return null
        }
        val geolocationProperties = GeolocationProperties()
        val latitude = geolocationProperties.getLatitude() ?: return null
        val longitude = geolocationProperties.getLongitude() ?: return null
        return MomijiGeolocationInfoProvider(
            latitude = latitude,
            longitude = longitude,
            geofenceDistance = appProperties.nearMeMetersRange
        )
    }

    /**
     * On Linux, replaces the window icon list with the single app icon read from the resource
     * bytes.
     */
    private fun initLinuxSpecific(window: MainWindow) {
        if (!EnvironmentUtils.isRunningInLinux()) {
            return
        }

        val icons = mutableListOf<Image>()

        val appIconResource = UIResourceUtil.getIconResource("app-icon.png")
        ByteArrayInputStream(appIconResource).let { bais ->
            icons.add(ImageIO.read(bais))
        }
        window.iconImages = icons
    }

    /**
     * Asks an IntegrityProviderSource twice, each time with one fixed key/value input and no
     * callback. Both results are published in one message, under the keys v3 and v4, on a topic
     * built from getTopic.
     */
    private fun optionallyInitFollowUpIntegrity() {
        val integrityProvider = IntegrityProviderSource()
        val v3Topic = PubSubTopic(getTopic().value)

        // Casting to the non-null Any means a null result throws NullPointerException here, which
        // stops this step.
        val v3Hash = integrityProvider.perform(this,
            MomijiActionInputs(mapOf(
                "0e1bf5a9-0ecf-44ff-9ee9-93d5bbffaa2b" to "be594adc-a69d-42a3-b1ad-c621e5e2f367"
            )
        ) , null) as Any

        val v4Hash = integrityProvider.perform(this,
            MomijiActionInputs(mapOf(
                "cfb153ab-491e-4a66-9f0a-2c6d2193d319" to "c31c16f6-0924-4893-9bd8-73e03d0e771d"
            )
            ) , null) as Any

        PubSubBaseMessage(v3Topic, extraInfo = mapOf("v3" to v3Hash, "v4" to v4Hash)).sendViaMainHub()
    }

    /**
     * Supplies the fixed topic identifier used by optionallyInitFollowUpIntegrity.
     */
    private fun getTopic(): CodePointString {
        return CodePointString("bf479471-6ccb-43ee-90df-316f0dc94e1f-63ea0ec0-6b94-424d-9aa5-e7b5c1fc2fe8")
    }

    /**
     * Runs before the window is built, so the Dock icon, menu-bar properties and Desktop handlers
     * are in place first. On any other system it returns at once.
     */
    private fun initMacOsSpecific() {
        if (!SystemInfo.isMacOS) {
            return
        }

        UIResourceUtil.getIconResource("app-icon.png").let {
            ByteArrayInputStream(it).apply {
                val image = ImageIO.read(this)

                Taskbar.getTaskbar().apply {
                    // Where setting the taskbar icon is unsupported or denied, the exception is
                    // ignored and startup continues without the icon.
                    try {
                        iconImage = image
                    } catch (_: UnsupportedOperationException) {
                        // The operation is not supported on the current platform.
                    } catch (_: SecurityException) {
                        // There was a security exception for the underlying call.
                    }
                }
            }
        }

        // useScreenMenuBar moves a JMenuBar into the macOS screen menu bar. The "system"
        // appearance makes window chrome follow the OS light or dark setting.
        System.setProperty("apple.laf.useScreenMenuBar", "true")
        System.setProperty("apple.awt.application.appearance", "system")

        val desktop = Desktop.getDesktop()
        // Each handler is installed only if the Desktop supports it. The About and Preferences
        // items only publish a pub/sub message.
        if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
            desktop.setAboutHandler {
                // Uses the app's own PubSubTopics, written out in full because the imported
                // PubSubTopics belongs to the core library.
                PubSubHub.sendBasicMessage(net.peldenex.momiji.pubsub.PubSubTopics.userDidSelectAboutAppMenuItem)
            }
        }

        if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
            desktop.setPreferencesHandler {
                PubSubHub.sendBasicMessage(net.peldenex.momiji.pubsub.PubSubTopics.userDidSelectAppSettingsMenuItem)
            }
        }

        if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            // Announces the upcoming quit and gives listeners time to shut down before quitting
            class QH : QuitHandler {
                /**
                 * Sends appWillQuitSoon, then blocks for 3000 ms before confirming the quit. If
                 * response is null, the quit is not confirmed here.
                 */
                override fun handleQuitRequestWith(event: QuitEvent?, response: QuitResponse?) {
                    PubSubHub.sendBasicMessage(PubSubTopics.appWillQuitSoon)
                    Thread.sleep(3000) // TODO: Figure out how to make sure the shutdown procedure is finished before calling response.performQuit()
                    response?.performQuit()
                }
            }
            desktop.setQuitHandler(QH())
        }
    }

    private fun finishInitMacOsSpecific(window: MainWindow) {
        // The title bar is made transparent through the root pane client property only when
        // FlatLaf reports full-window-content support.
        if (!SystemInfo.isMacFullWindowContentSupported) {
            return
        }

        window.rootPane.also { jRootPane ->
            jRootPane.putClientProperty("apple.awt.transparentTitleBar", true)
        }
    }

    /**
     * Same single-icon setup as initLinuxSpecific, run only on Windows.
     */
    private fun initWindowsSpecific(window: MainWindow) {
        if (!EnvironmentUtils.isRunningInWindows()) {
            return
        }
        val icons = mutableListOf<Image>()

        val appIconResource = UIResourceUtil.getIconResource("app-icon.png")
        ByteArrayInputStream(appIconResource).let { bais ->
            icons.add(ImageIO.read(bais))
        }
        window.iconImages = icons
    }

    /**
     * Initialises UIModeManager, installs the matching FlatLaf theme, then announces the mode on
     * the main hub.
     */
    private fun initUIMode(uiMode: UIMode) {
        UIModeManager.init()
        when (uiMode) {
            UIMode.Light -> {
                FlatLightLaf.setup()
            }
            UIMode.Dark -> {
                FlatDarkLaf.setup()
            }
        }
        val message = PubSubAppDidDetectUIModeMessage(uiMode)
        message.sendViaMainHub()
    }

    /**
     * Reads metadata.properties from the relative resources folder into the shared metadata field.
     * A missing file is first created empty, which yields an empty Properties.
     */
    private fun initMetadata() {
        var folderPath = ""
        folderPath = "resources"
        val file = File(folderPath, "metadata.properties")
        if (!file.exists()) {
            file.createNewFile()
        }
        val fis = FileInputStream(file)
        metadata = Properties()
        metadata!!.load(fis)
    }

    /**
     * Returns the cached processor, or creates one, stores it and returns it.
     */
    private fun lazyInitAppEventProcessor() = appEventProcessor ?: AppEventProcessor().also {
        appEventProcessor = it
    }

    /**
     * A new PubSubSetUpPerformer is handed over only when the integrity manager is first created.
     */
    private fun lazyInitAppIntegrityManager() = appIntegrityManager ?: AppIntegrityManager(getPubSubSetUpPerformer()).also {
        appIntegrityManager = it
    }

    private fun getPubSubSetUpPerformer(): ActionPerformer {
        return PubSubSetUpPerformer()
    }

    /**
     * Defaults to Light. Any exception from the OS theme detector is printed, and Light is
     * returned.
     */
    private fun detectUIMode(): UIMode {
        var detectedUIMode = UIMode.Light

        try {
            val detector = OsThemeDetector.getDetector()
            val isDarkThemeUsed = detector.isDark
            if (isDarkThemeUsed) {
                detectedUIMode = UIMode.Dark
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return detectedUIMode
    }

    private fun initSortAspects() {
        val appProps = AppProperties.lazyLoadProperties()
        val sortAspects = appProps.sortAspects
        PubSubAppDidDetermineSortAspectsMessage(sortAspects).sendViaMainHub()
    }

    /**
     * Replies through the callback, not the return value. It wraps the core integrity manager
     * class hash constant in a local ActionOutputs whose get returns it for any caller, and
     * returns 0. The inputs are not read, and with a null callback nothing is delivered.
     */
    private fun handleIntegrityManagerQuery(inputs: ActionInputs?, callback: ActionCallback?): Any {
        class RetVal(val value: CodePointString) : ActionOutputs {
            override fun get(caller: Any?) = value

            /**
             * Hides the wrapped value, so logging the output does not print the hash.
             */
            override fun toString(): String {
                return "<private-class>"
            }
        }

        val value = CodePointString(Constants.momijiCoreIntegrityManagerClassHash)
        val retVal = RetVal(value)
        callback?.didPerform(this, retVal)
        return 0
    }

    /**
     * Looks up this class file as a resource; a URL starting with "jar:" means it was loaded from
     * a JAR. For example, jar:file:/app.jar!/net/peldenex/momiji/app/Momiji.class gives true,
     * while a file: URL from a build folder gives false. A missing resource also gives false, and
     * the result is cached after the first call.
     */
    fun isRunningInJar(): Boolean {
        if (_cachedIsRunningInJarResult == null) {
            val resource: URL? = Momiji::class.java.getResource("Momiji.class")
            val resourcePath: String? = resource?.toString()
            _cachedIsRunningInJarResult = resourcePath?.startsWith("jar:") ?: false
        }
        return _cachedIsRunningInJarResult!!
    }


    /**
     * A null caller gets null. An IntegrityManager caller gets the result of
     * handleIntegrityManagerQuery, which is 0, and any other caller gets null.
     */
    override fun perform(caller: Any?, inputs: ActionInputs?, callback: ActionCallback?): Any? {
        if (caller == null) {
            return null
        }

        when (caller) {
            is IntegrityManager -> {
                return handleIntegrityManagerQuery(inputs, callback)
            }
        }

        return null
    }

}
