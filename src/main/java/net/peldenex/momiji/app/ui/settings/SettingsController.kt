/*
 * Connects the settings window to the rest of the app through the pub/sub hub. It registers itself
 * on construction, receives user-edit and update-lifecycle messages, and routes each one by topic
 * to a private handler. Setting handlers store the new value in AppProperties or
 * GeolocationProperties, and some then ask a section panel to refresh itself from those
 * properties. Update-lifecycle handlers drive the updates section's status label and its two
 * buttons; isApplyPendingUpdatesButtonUsable combines the auto-apply setting with the update
 * service's stage to decide whether applying is offered. Location-related changes republish a
 * geolocation info provider, which is null unless location use is on and both coordinates are
 * stored.
 */
package net.peldenex.momiji.app.ui.settings

import java.awt.Desktop
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

import javax.swing.JCheckBox
import javax.swing.JFrame
import javax.swing.SwingUtilities

import kotlin.math.max
import kotlin.math.min

import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.contracts.HideSearchResultDelegate
import net.peldenex.momiji.app.models.MomijiGeolocationInfoProvider
import net.peldenex.momiji.app.models.UpdateStage
import net.peldenex.momiji.app.processing.data.HideSearchResultIdManager
import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.properties.GeolocationProperties
import net.peldenex.momiji.app.services.GeolocationHttpServer
import net.peldenex.momiji.app.services.MomijiUpdateService
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.custom.UserPreferenceAwareButton
import net.peldenex.momiji.app.ui.search.hidden.HiddenSearchResultsDialog
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyAutoApplyIndexUpdatesSettingMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyAutoCheckForUpdatesSettingMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyLocationLatitudeSettingMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyLocationLongitudeSettingMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyMaxResultCountRangeSettingMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyNearMeMetersRangeSettingMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyObjectionableContentLevelSettingMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyPreferredMapSettingMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyShareIndexCapToLimitSettingMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyUpdateCheckFrequencySettingMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyUseHamburgerMenuSettingMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyUseMyLocationSettingMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidSelectSettingsSectionMessage
import net.peldenex.momiji.utils.innerExecThreadPool
import net.peldenex.momijicore.processing.search.contracts.HideSearchResultIdDataSource
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareGeolocationInfoProviderMessage
import net.peldenex.momijicore.pubsub.messages.PubSubUserDidModifyNotifyRegardingPendingIndexUpdatesSettingMessage
import net.peldenex.momijicore.pubsub.messages.PubSubUserDidModifyShareIndexEvenWhenNotDownloadingSettingMessage
import net.peldenex.momijicore.services.GeolocationInfoProvider
import net.peldenex.momijicore.services.MapOpenerFactory
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

/**
 * Panels are reached only through `window`, whose section getters can return null. Most handlers
 * absorb that with safe calls. The checkbox-driven search handlers instead return early and store
 * nothing when the search panel is null.
 */
class SettingsController(private val window: SettingsWindow) : PubSubSubscriber {
    /**
     * Starts at -1 so the first selection of a real section index always differs and gets
     * displayed. Selecting the section already shown is ignored, so the window is not redrawn for
     * duplicate messages.
     */
    private var visibleSectionIndex = -1
    /**
     * Both hidden-result fields come from HideSearchResultIdManager.getSharedManager(). One is
     * typed as the data-source contract and one as the delegate contract, and they are handed
     * together to HiddenSearchResultsDialog.
     */
    private var hideSearchResultDataSource: HideSearchResultIdDataSource = HideSearchResultIdManager.getSharedManager()
    private var hideSearchResultDelegate: HideSearchResultDelegate = HideSearchResultIdManager.getSharedManager()
    /**
     * Its updateStage is what isApplyPendingUpdatesButtonUsable reads, and it is also the service
     * asked to check for updates on user request.
     */
    private val momijiUpdateService: MomijiUpdateService = MomijiUpdateService.getSharedService()

    /**
     * Registration happens inside the constructor, so messages may be delivered as soon as the
     * object exists. Handlers depend only on `window`, which is already assigned because it is a
     * constructor property.
     */
    init {
        setUpSubscriptions()
    }

    companion object {
        /**
         * Shared by every instance through the companion object. A topic reaches didReceive only
         * if it is listed here, and didReceive returns false for any listed topic it has no branch
         * for. Adding a setting therefore needs both an entry here and a branch there. Topics come
         * from two PubSubTopics objects, the app one and the fully qualified core one, so names
         * must be matched against the right object.
         */
        private val topicsOfInterest = setOf(
            PubSubTopics.userDidSelectSettingsSection,
            PubSubTopics.userDidModifyUseHamburgerMenuSetting,

            PubSubTopics.userDidModifyPreferredMapSetting,
            PubSubTopics.userDidModifyUseMyLocationSetting,
            PubSubTopics.userDidModifyMaxResultCountRangeSetting,
            PubSubTopics.userDidModifyNearMeMetersRangeSetting,
            PubSubTopics.userDidModifyLocationLatitudeSetting,
            PubSubTopics.userDidModifyLocationLongitudeSetting,

            PubSubTopics.userDidModifyIncludeEnglishResultsSetting,
            PubSubTopics.userDidModifyIncludeJapaneseResultsSetting,
            PubSubTopics.userDidModifyObjectionableContentLevelSetting,
            PubSubTopics.userDidModifyTreatUnratedSearchResultsAsObjectionableSetting,

            PubSubTopics.userDidRequestToCheckForUpdates,
            PubSubTopics.userDidElectToShowHiddenSearchResults,
            PubSubTopics.userDidElectToOpenPreferredMap,
            PubSubTopics.userDidElectToOpenBrowserToGetGeolocation,
            PubSubTopics.userDidRequestToApplyPendingUpdates,

            net.peldenex.momijicore.pubsub.PubSubTopics.userDidModifyAutoCheckForUpdatesSetting,
            net.peldenex.momijicore.pubsub.PubSubTopics.userDidModifyUpdateCheckFrequencySetting,
            net.peldenex.momijicore.pubsub.PubSubTopics.userDidModifyAutoApplyIndexUpdatesSetting,
            net.peldenex.momijicore.pubsub.PubSubTopics.userDidModifyNotifyRegardingPendingIndexUpdatesSetting,
            net.peldenex.momijicore.pubsub.PubSubTopics.userDidModifyShareIndexEvenWhenNotDownloadingSetting,
            net.peldenex.momijicore.pubsub.PubSubTopics.userDidModifyShareIndexCapToLimitSetting,

            net.peldenex.momijicore.pubsub.PubSubTopics.appWillDownloadDataManifestFile,
            net.peldenex.momijicore.pubsub.PubSubTopics.appDidDownloadDataManifestFile,
            net.peldenex.momijicore.pubsub.PubSubTopics.appDidFailToDownloadDataManifestFile,
            net.peldenex.momijicore.pubsub.PubSubTopics.appDidDetermineInsufficientSpaceForUpdate,

            net.peldenex.momijicore.pubsub.PubSubTopics.appWillDownloadIndexFile,
            net.peldenex.momijicore.pubsub.PubSubTopics.appDidFailToDownloadIndexFile,
            net.peldenex.momijicore.pubsub.PubSubTopics.appDidDownloadIndexFile,

            net.peldenex.momijicore.pubsub.PubSubTopics.appDidBeginUpdateImporting,
            net.peldenex.momijicore.pubsub.PubSubTopics.appDidFinishUpdateImporting,
            net.peldenex.momijicore.pubsub.PubSubTopics.appDidDetermineIndexIsUpToDate
        )
    }

    /**
     * Hands this subscriber to the global hub. Which messages it then gets is governed by
     * getTopicsOfInterest.
     */
    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return topicsOfInterest
    }

    /**
     * Compares the topic against each known topic in turn and calls the matching handler,
     * returning true to report the message as handled. Each handler casts the message to the
     * subclass it expects, so a message carrying one of these topics but built as a different
     * class makes the cast throw ClassCastException.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        val topic: PubSubTopic = message.topic

        if (topic == PubSubTopics.userDidSelectSettingsSection) {
            handleUserDidSelectSettingsSection(message)
            return true
        } else if (topic == PubSubTopics.userDidModifyUseHamburgerMenuSetting) {
            handleUserDidModifyUseHamburgerMenuSetting(message)
            return true
        } else if (topic == net.peldenex.momijicore.pubsub.PubSubTopics.userDidModifyAutoCheckForUpdatesSetting) {
            handleUserDidModifyAutoCheckForUpdatesSetting(message)
            return true
        } else if (topic == net.peldenex.momijicore.pubsub.PubSubTopics.userDidModifyUpdateCheckFrequencySetting) {
            handleUserDidModifyUpdateCheckFrequencySetting(message)
            return true
        } else if (topic == net.peldenex.momijicore.pubsub.PubSubTopics.userDidModifyAutoApplyIndexUpdatesSetting) {
            handleUserDidModifyAutoApplyIndexUpdatesSetting(message)
            return true
        } else if (topic == net.peldenex.momijicore.pubsub.PubSubTopics.userDidModifyNotifyRegardingPendingIndexUpdatesSetting) {
            handleUserDidModifyNotifyRegardingPendingIndexUpdatesSetting(message)
            return true
        } else if (topic == net.peldenex.momijicore.pubsub.PubSubTopics.userDidModifyShareIndexEvenWhenNotDownloadingSetting) {
            handleUserDidModifyShareIndexEvenWhenNotDownloadingSetting(message)
            return true
        } else if (topic == net.peldenex.momijicore.pubsub.PubSubTopics.userDidModifyShareIndexCapToLimitSetting) {
            handleUserDidModifyShareIndexCapToLimitSetting(message)
            return true
        } else if (topic == PubSubTopics.userDidRequestToCheckForUpdates) {
            handleUserDidRequestToCheckForUpdates(message)
            return true
        } else if (topic == PubSubTopics.userDidRequestToApplyPendingUpdates) {
            handleUserDidRequestToApplyPendingUpdates(message)
            return true
        } else if (topic == PubSubTopics.userDidModifyPreferredMapSetting) {
            handleUserDidModifyPreferredMapSetting(message)
            return true
        } else if (topic == PubSubTopics.userDidModifyUseMyLocationSetting) {
            handleUserDidModifyUseMyLocationSetting(message)
            return true
        } else if (topic == PubSubTopics.userDidModifyMaxResultCountRangeSetting) {
            handleUserDidModifyMaxResultCountRangeSetting(message)
            return true
        } else if (topic == PubSubTopics.userDidModifyNearMeMetersRangeSetting) {
            handleUserDidModifyNearMeMetersRangeSetting(message)
            return true
        } else if (topic == PubSubTopics.userDidModifyLocationLatitudeSetting) {
            handleUserDidModifyLocationLatitudeSetting(message)
            return true
        } else if (topic == PubSubTopics.userDidModifyLocationLongitudeSetting) {
            handleUserDidModifyLocationLongitudeSetting(message)
            return true
        } else if (topic == PubSubTopics.userDidModifyIncludeEnglishResultsSetting) {
            handleUserDidModifyIncludeEnglishResultsSetting(message)
            return true
        } else if (topic == PubSubTopics.userDidModifyIncludeJapaneseResultsSetting) {
            handleUserDidModifyIncludeJapaneseResultsSetting(message)
            return true
        } else if (topic == PubSubTopics.userDidModifyObjectionableContentLevelSetting) {
            handleUserDidModifyObjectionableContentLevelSetting(message)
            return true
        } else if (topic == PubSubTopics.userDidModifyTreatUnratedSearchResultsAsObjectionableSetting) {
            handleUserDidModifyTreatUnratedSearchResultsAsObjectionableSetting(message)
            return true
        } else if (topic == PubSubTopics.userDidElectToOpenPreferredMap) {
            handleUserDidElectToOpenPreferredMap(message)
            return true
        } else if (topic == PubSubTopics.userDidElectToShowHiddenSearchResults) {
            handleUserDidElectToShowHiddenSearchResults(message)
            return true
        } else if (topic == PubSubTopics.userDidElectToOpenBrowserToGetGeolocation) {
            handleUserDidElectToOpenBrowserToGetGeolocation(message)
            return true
        } else if (topic == net.peldenex.momijicore.pubsub.PubSubTopics.appWillDownloadDataManifestFile) {
            handleAppWillDownloadManifestFile(message)
            return true
        } else if (topic == net.peldenex.momijicore.pubsub.PubSubTopics.appDidDownloadDataManifestFile) {
            handleAppDidDownloadManifestFile(message)
            return true
        } else if (topic == net.peldenex.momijicore.pubsub.PubSubTopics.appDidFailToDownloadDataManifestFile) {
            handleAppDidFailToDownloadManifestFile(message)
            return true
        } else if (topic == net.peldenex.momijicore.pubsub.PubSubTopics.appDidDetermineInsufficientSpaceForUpdate) {
            // This branch passes no message, because the insufficient-space handler reads nothing
            // from it.
            handleAppDidDetermineInsufficientSpaceForUpdate()
            return true
        } else if (topic == net.peldenex.momijicore.pubsub.PubSubTopics.appWillDownloadIndexFile) {
            handleAppWillDownloadIndexFile(message)
            return true
        } else if (topic == net.peldenex.momijicore.pubsub.PubSubTopics.appDidFailToDownloadIndexFile) {
            handleAppDidFailToDownloadIndexFile(message)
            return true
        } else if (topic == net.peldenex.momijicore.pubsub.PubSubTopics.appDidDownloadIndexFile) {
            handleAppDidDownloadIndexFile(message)
            return true
        } else if (topic == net.peldenex.momijicore.pubsub.PubSubTopics.appDidBeginUpdateImporting) {
            handleAppDidBeginUpdateImporting(message)
            return true
        } else if (topic == net.peldenex.momijicore.pubsub.PubSubTopics.appDidFinishUpdateImporting) {
            handleAppDidFinishUpdateImporting(message)
            return true
        } else if (topic == net.peldenex.momijicore.pubsub.PubSubTopics.appDidDetermineIndexIsUpToDate) {
            handleAppDidDetermineIndexIsUpToDate(message)
            return true
        }
        // Reached only for topics with no branch above, which tells the hub this subscriber did
        // not handle the message.
        return false
    }

    /**
     * Records the shown index before asking the window to display it, so a repeat message with the
     * same index is skipped by the comparison.
     */
    private fun handleUserDidSelectSettingsSection(message: PubSubMessage) {
        val msg = message as PubSubUserDidSelectSettingsSectionMessage
        if (msg.sectionIndex != visibleSectionIndex) {
            visibleSectionIndex = msg.sectionIndex
            window.displaySelectedSection(msg.sectionIndex)
        }
    }

    /**
     * Only persists the flag; no panel is refreshed here.
     */
    private fun handleUserDidModifyUseHamburgerMenuSetting(message: PubSubMessage) {
        val msg = message as PubSubUserDidModifyUseHamburgerMenuSettingMessage
        AppProperties.lazyLoadProperties().setUseHamburgerMenu(msg.enabled)
    }

    /**
     * Stores the flag, then refreshes the updates panel so controls that depend on it reflect the
     * new value. If the panel is null, the stored value still changes.
     */
    private fun handleUserDidModifyAutoCheckForUpdatesSetting(message: PubSubMessage) {
        val autoCheckForUpdates = (message as PubSubUserDidModifyAutoCheckForUpdatesSettingMessage).enabled
        val ap = AppProperties.lazyLoadProperties()
        ap.setAutoCheckForUpdates(autoCheckForUpdates)
        val panel = window.getUpdatesSectionPanel()
        panel?.updatePanelAccordingToProperties()
    }

    /**
     * Stores the frequency exactly as received, with no range check here, then refreshes the
     * updates panel.
     */
    private fun handleUserDidModifyUpdateCheckFrequencySetting(message: PubSubMessage) {
        val msg = message as PubSubUserDidModifyUpdateCheckFrequencySettingMessage
        val frequency = msg.frequency
        val ap = AppProperties.lazyLoadProperties()
        ap.setUpdateCheckFrequency(frequency)
        val panel = window.getUpdatesSectionPanel()
        panel?.updatePanelAccordingToProperties()
    }

    /**
     * Turning auto-apply on also forces the notify-about-pending-updates setting off. For example,
     * enabled=true stores autoApply=true and notify=false, while enabled=false stores
     * autoApply=false and leaves notify as it was. The panel refresh comes after both writes so
     * the forced notify value shows at once.
     */
    private fun handleUserDidModifyAutoApplyIndexUpdatesSetting(message: PubSubMessage) {
        val msg = message as PubSubUserDidModifyAutoApplyIndexUpdatesSettingMessage
        val autoApplyUpdates = msg.enabled
        val ap = AppProperties.lazyLoadProperties()
        ap.setAutoApplyUpdates(autoApplyUpdates)
        if (autoApplyUpdates) {
            ap.setNotifyRegardingPendingIndexUpdates(false)
        }
        val panel = window.getUpdatesSectionPanel()
        panel?.updatePanelAccordingToProperties()
    }

    /**
     * Persists only, without a panel refresh, unlike the other updates-section handlers.
     */
    private fun handleUserDidModifyNotifyRegardingPendingIndexUpdatesSetting(message: PubSubMessage) {
        val msg = message as PubSubUserDidModifyNotifyRegardingPendingIndexUpdatesSettingMessage
        val ap = AppProperties.lazyLoadProperties()
        ap.setNotifyRegardingPendingIndexUpdates(msg.enabled)
    }

    private fun handleUserDidModifyShareIndexEvenWhenNotDownloadingSetting(message: PubSubMessage) {
        val msg = message as PubSubUserDidModifyShareIndexEvenWhenNotDownloadingSettingMessage
        val enabled = msg.enabled
        val ap = AppProperties.lazyLoadProperties()
        ap.setShareIndexEvenWhenNotDownloading(enabled)
        val panel = window.getUpdatesSectionPanel()
        panel?.updatePanelAccordingToProperties()
    }

    /**
     * Stores msg.value unchanged; any bounds come from the control or the properties class.
     */
    private fun handleUserDidModifyShareIndexCapToLimitSetting(message: PubSubMessage) {
        val msg = message as PubSubUserDidModifyShareIndexCapToLimitSettingMessage
        val ap = AppProperties.lazyLoadProperties()
        ap.setShareIndexCapToLimit(msg.value)
    }

    /**
     * Asks the service to check first, then sets the label to the checking text. Later lifecycle
     * messages replace that text.
     */
    private fun handleUserDidRequestToCheckForUpdates(message: PubSubMessage) {
        momijiUpdateService.checkForUpdates(true)
        setUpdateStatusLabel(UpdateStage.CheckingForUpdates)
    }

    /**
     * Goes through lazyApplyPendingIndexUpdates, which sends its request from a worker thread
     * instead of the calling one.
     */
    private fun handleUserDidRequestToApplyPendingUpdates(message: PubSubMessage) {
        lazyApplyPendingIndexUpdates()
    }

    private fun handleUserDidModifyPreferredMapSetting(message: PubSubMessage) {
        val msg = message as PubSubUserDidModifyPreferredMapSettingMessage
        val ap = AppProperties.lazyLoadProperties()
        // The map opener UUID is stored as its string form. handleUserDidElectToOpenPreferredMap
        // parses it back with UUID.fromString.
        ap.setPreferredMapOpenerId(msg.mapUuid.toString())
    }

    /**
     * Stores the flag, refreshes the location panel, then republishes the provider. When the flag
     * is off, lazyInitGeolocationInfoProvider yields null and the published message carries null.
     */
    private fun handleUserDidModifyUseMyLocationSetting(message: PubSubMessage) {
        val msg = message as PubSubUserDidModifyUseMyLocationSettingMessage
        val ap = AppProperties.lazyLoadProperties()
        ap.setUseMyLocation(msg.value)

        val locationSectionPanel: SettingsLocationSectionPanel? = window.getLocationSectionPanel()
        locationSectionPanel?.updatePanelAccordingToProperties()

        lazyPublishGeolocationInfoProvider()
    }

    /**
     * Persists only; nothing is republished.
     */
    private fun handleUserDidModifyMaxResultCountRangeSetting(message: PubSubMessage) {
        val msg = message as PubSubUserDidModifyMaxResultCountRangeSettingMessage
        val ap = AppProperties.lazyLoadProperties()
        ap.setMaxResultCount(msg.value)
    }

    /**
     * The near-me range is one of the provider's constructor arguments, so a change rebuilds and
     * republishes the provider.
     */
    private fun handleUserDidModifyNearMeMetersRangeSetting(message: PubSubMessage) {
        val msg = message as PubSubUserDidModifyNearMeMetersRangeSettingMessage
        val ap = AppProperties.lazyLoadProperties()
        ap.setNearMeMetersRange(msg.value)

        lazyPublishGeolocationInfoProvider()
    }

    /**
     * The message value may be null, and setLocationLatitude treats null as deleting the stored
     * latitude.
     */
    private fun handleUserDidModifyLocationLatitudeSetting(message: PubSubMessage) {
        val msg = message as PubSubUserDidModifyLocationLatitudeSettingMessage
        setLocationLatitude(msg.value)
    }

    private fun handleUserDidModifyLocationLongitudeSetting(message: PubSubMessage) {
        val msg = message as PubSubUserDidModifyLocationLongitudeSettingMessage
        setLocationLongitude(msg.value)
    }

    /**
     * Takes the value from the checkbox rather than the message. The English value is stored
     * first, and if both languages end up unchecked English is forced back on and stored again.
     * For example, unchecking English while Japanese is already unchecked writes false and then
     * true, and re-selects the box.
     */
    private fun handleUserDidModifyIncludeEnglishResultsSetting(message: PubSubMessage) {
        val searchSectionPanel: SettingsSearchSectionPanel = window.getSearchSectionPanel() ?: return

        val includeEnglishResultsCheckbox: JCheckBox = searchSectionPanel.filtersIncludedSearchResultLanguageEnglish
        val includeEnglishResults: Boolean = includeEnglishResultsCheckbox.isSelected

        val ap = AppProperties.lazyLoadProperties()
        ap.setIncludeEnglishResults(includeEnglishResults)

        if (!includeEnglishResults) {
            val includeJapaneseResultsCheckbox: JCheckBox = searchSectionPanel.filtersIncludedSearchResultLanguageJapanese
            val includeJapaneseResults: Boolean = includeJapaneseResultsCheckbox.isSelected
            if (!includeJapaneseResults) {
                // Must show at least one
                includeEnglishResultsCheckbox.setSelected(true)
                AppProperties.lazyLoadProperties().setIncludeEnglishResults(true)
            }
        }
    }

    /**
     * Mirrors the English handler with the roles swapped. Unchecking Japanese while English is
     * already unchecked re-selects Japanese and stores true, so the stored settings never end with
     * both languages excluded.
     */
    private fun handleUserDidModifyIncludeJapaneseResultsSetting(message: PubSubMessage) {
        val searchSectionPanel: SettingsSearchSectionPanel = window.getSearchSectionPanel() ?: return

        val includeJapaneseResultsCheckbox: JCheckBox = searchSectionPanel.filtersIncludedSearchResultLanguageJapanese
        val includeJapaneseResults: Boolean = includeJapaneseResultsCheckbox.isSelected

        val ap = AppProperties.lazyLoadProperties()
        ap.setIncludeJapaneseResults(includeJapaneseResults)

        if (!includeJapaneseResults) {
            val includeEnglishResultsCheckbox: JCheckBox = searchSectionPanel.filtersIncludedSearchResultLanguageEnglish
            val includeEnglishResults: Boolean = includeEnglishResultsCheckbox.isSelected
            if (!includeEnglishResults) {
                // Must show at least one
                includeJapaneseResultsCheckbox.setSelected(true)
                AppProperties.lazyLoadProperties().setIncludeJapaneseResults(true)
            }
        }
    }

    /**
     * settingKey selects which objectionable-content level is stored, and the level is clamped
     * into 0.0..1.0. For example, 1.4 becomes min(1.4, 1.0)=1.0, and -0.2 passes min unchanged and
     * becomes max(-0.2, 0.0)=0.0.
     */
    private fun handleUserDidModifyObjectionableContentLevelSetting(message: PubSubMessage) {
        val msg = message as PubSubUserDidModifyObjectionableContentLevelSettingMessage
        val settingKey: String = msg.settingKey

        val levelValue = min(msg.level, 1.0) // 1 is the highest
        val adjustedLevelValue = max(levelValue, 0.0) // 0 is the lowest

        AppProperties.lazyLoadProperties().setObjectionableContentLevel(settingKey, adjustedLevelValue)
    }

    /**
     * Like the language handlers, it reads the checkbox state directly and stores nothing if the
     * search panel is null.
     */
    private fun handleUserDidModifyTreatUnratedSearchResultsAsObjectionableSetting(message: PubSubMessage) {
        val searchSectionPanel: SettingsSearchSectionPanel = window.getSearchSectionPanel() ?: return

        val treatUnratedSearchResultsAsObjectionableCheckbox: JCheckBox = searchSectionPanel.getTreatUnratedSearchResultsAsObjectionableCheckbox()
        val treatUnratedSearchResultsAsObjectionableCheckboxValue: Boolean = treatUnratedSearchResultsAsObjectionableCheckbox.isSelected
        AppProperties.lazyLoadProperties().setTreatUnratedSearchResultsAsObjectionable(treatUnratedSearchResultsAsObjectionableCheckboxValue)
    }

    /**
     * Parses the stored opener id as a UUID and asks MapOpenerFactory for the opener, returning
     * quietly if none is found. The opener's currentLocationUrl is opened in the desktop browser
     * only when the platform supports browsing; otherwise nothing happens.
     */
    private fun handleUserDidElectToOpenPreferredMap(message: PubSubMessage) {
        val ap = AppProperties.lazyLoadProperties()
        val mapOpenerIdStr = ap.getPreferredMapOpenerId()
        val mapOpenerId = UUID.fromString(mapOpenerIdStr)
        val mapOpener = MapOpenerFactory.getMapOpener(mapOpenerId) ?: return
        val url = mapOpener.currentLocationUrl
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url))
        }
    }

    private fun handleUserDidElectToShowHiddenSearchResults(message: PubSubMessage) {
        // Casts the window's ancestor to JFrame to use as the dialog owner, so the settings window
        // must sit inside a JFrame when this runs. The same shared manager is passed as both data
        // source and delegate.
        val frame: JFrame = SwingUtilities.getWindowAncestor(window) as JFrame
        HiddenSearchResultsDialog(frame, hideSearchResultDataSource, hideSearchResultDelegate)
    }

    private fun handleUserDidElectToOpenBrowserToGetGeolocation(message: PubSubMessage) {
        val panel: SettingsLocationSectionPanel = window.getLocationSectionPanel() ?: return
        val httpServer: GeolocationHttpServer = panel.getHttpServer() ?: return
        val port = httpServer.port
        val url = "http://localhost:$port/momiji.html"
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(URI(url))
        }
    }

    private fun handleAppWillDownloadManifestFile(message: PubSubMessage) {
        // Disable "Check for Updates Now" button.
        // 💬 "Checking..."

        val updatesSectionPanel: SettingsUpdatesSectionPanel? = window.getUpdatesSectionPanel()
        // lazyInit returns the panel's existing button or creates one, taking the panel itself as
        // argument. The nullable cast keeps a null panel from throwing.
        val checkForUpdatesNowButton: UserPreferenceAwareButton? =
            updatesSectionPanel?.lazyInitCheckForUpdatesNowButton(updatesSectionPanel) as UserPreferenceAwareButton?

        checkForUpdatesNowButton?.setEnabled(false)
        // The key and fallback text are always changed as a pair, so the button stays consistent
        // whether or not a localized string exists. The restoring handlers set back the pair
        // without the "-checking" suffix.
        checkForUpdatesNowButton?.setLocation("settings.updates.check-updates-now-button-checking")
        checkForUpdatesNowButton?.setFallBackText("Checking...")

        // Re-evaluated rather than simply disabled, so the apply button follows the service's
        // current stage and the auto-apply setting.
        val applyPendingUpdatesButton =
            updatesSectionPanel?.lazyInitApplyPendingUpdatesButton(updatesSectionPanel) as UserPreferenceAwareButton?
        applyPendingUpdatesButton?.setEnabled(isApplyPendingUpdatesButtonUsable())
    }

    /**
     * Only the label changes; the check button stays disabled from the will-download handler until
     * a later stage restores it.
     */
    private fun handleAppDidDownloadManifestFile(message: PubSubMessage) {
        setUpdateStatusLabel(UpdateStage.DidDownloadManifestFile)
    }

    /**
     * A manifest failure ends the check, so the check button is re-enabled with its default key
     * and text, and the apply button is re-evaluated.
     */
    private fun handleAppDidFailToDownloadManifestFile(message: PubSubMessage) {
        setUpdateStatusLabel(UpdateStage.DidFailToDownloadManifestFile)

        val updatesSectionPanel: SettingsUpdatesSectionPanel? = window.getUpdatesSectionPanel()
        val checkForUpdatesNowButton: UserPreferenceAwareButton? =
            updatesSectionPanel?.lazyInitCheckForUpdatesNowButton(updatesSectionPanel) as UserPreferenceAwareButton?
        checkForUpdatesNowButton?.setEnabled(true)
        checkForUpdatesNowButton?.setLocation("settings.updates.check-updates-now-button")
        checkForUpdatesNowButton?.setFallBackText("Check for updates now...")

        val applyPendingUpdatesButton =
            updatesSectionPanel?.lazyInitApplyPendingUpdatesButton(updatesSectionPanel) as UserPreferenceAwareButton?
        applyPendingUpdatesButton?.setEnabled(isApplyPendingUpdatesButtonUsable())
    }

    /**
     * Shows the failed-to-download-index-update text, since there is no separate
     * insufficient-space stage here. It then restores the buttons the same way a manifest failure
     * does.
     */
    private fun handleAppDidDetermineInsufficientSpaceForUpdate() {
        setUpdateStatusLabel(UpdateStage.DidFailToDownloadIndexFile)

        val updatesSectionPanel: SettingsUpdatesSectionPanel? = window.getUpdatesSectionPanel()
        val checkForUpdatesNowButton: UserPreferenceAwareButton? =
            updatesSectionPanel?.lazyInitCheckForUpdatesNowButton(updatesSectionPanel) as UserPreferenceAwareButton?
        checkForUpdatesNowButton?.setEnabled(true)
        checkForUpdatesNowButton?.setLocation("settings.updates.check-updates-now-button")
        checkForUpdatesNowButton?.setFallBackText("Check for updates now...")

        val applyPendingUpdatesButton =
            updatesSectionPanel?.lazyInitApplyPendingUpdatesButton(updatesSectionPanel) as UserPreferenceAwareButton?
        applyPendingUpdatesButton?.setEnabled(isApplyPendingUpdatesButtonUsable())
    }

    /**
     * The check button is not touched here; it keeps whatever state the manifest handlers left it
     * in.
     */
    private fun handleAppWillDownloadIndexFile(message: PubSubMessage) {
        // 💬 "Downloading index update..."
        setUpdateStatusLabel(UpdateStage.WillDownloadIndexFile)

        val updatesSectionPanel: SettingsUpdatesSectionPanel? = window.getUpdatesSectionPanel()
        val applyPendingUpdatesButton =
            updatesSectionPanel?.lazyInitApplyPendingUpdatesButton(updatesSectionPanel) as UserPreferenceAwareButton?
        applyPendingUpdatesButton?.setEnabled(isApplyPendingUpdatesButtonUsable())
    }

    /**
     * Only the label and the apply button change; the check button is not restored by this
     * handler.
     */
    private fun handleAppDidFailToDownloadIndexFile(message: PubSubMessage) {
        setUpdateStatusLabel(UpdateStage.DidFailToDownloadIndexFile)

        val updatesSectionPanel: SettingsUpdatesSectionPanel? = window.getUpdatesSectionPanel()
        val applyPendingUpdatesButton =
            updatesSectionPanel?.lazyInitApplyPendingUpdatesButton(updatesSectionPanel) as UserPreferenceAwareButton?
        applyPendingUpdatesButton?.setEnabled(isApplyPendingUpdatesButtonUsable())
    }

    /**
     * The status label is set whichever way auto-apply is configured.
     */
    private fun handleAppDidDownloadIndexFile(message: PubSubMessage) {
        setUpdateStatusLabel(UpdateStage.DidDownloadIndexFile)

        val autoApplyIndexUpdates: Boolean = AppProperties.lazyLoadProperties().getAutoApplyIndexUpdates()
        // With auto-apply on, MainWindowController requests the import, and the buttons are left
        // for the import-begin and import-finish handlers to update. Without auto-apply, the check
        // button is restored and the apply button is re-evaluated, which now allows it because the
        // stage is DidDownloadIndexFile.
        if (!autoApplyIndexUpdates) {
            // These three values are the same default key, fallback text and enabled state used by
            // the other restoring handlers.
            val location = "settings.updates.check-updates-now-button"
            val fallBackText = "Check for updates now..."
            val isEnabled = true

            val updatesSectionPanel: SettingsUpdatesSectionPanel? = window.getUpdatesSectionPanel()
            val updateButton =
                updatesSectionPanel?.lazyInitCheckForUpdatesNowButton(updatesSectionPanel) as UserPreferenceAwareButton?
            updateButton?.setEnabled(isEnabled)
            updateButton?.setLocation(location)
            updateButton?.setFallBackText(fallBackText)

            val applyPendingUpdatesButton: UserPreferenceAwareButton? =
                updatesSectionPanel?.lazyInitApplyPendingUpdatesButton(updatesSectionPanel) as UserPreferenceAwareButton?
            applyPendingUpdatesButton?.setEnabled(isApplyPendingUpdatesButtonUsable())
        }
    }

    private fun handleAppDidBeginUpdateImporting(message: PubSubMessage) {
        // Disable "Check for Updates Now" button
        // Update status label — "Updating..."
        setUpdateStatusLabel(UpdateStage.Updating)

        // The check button is disabled with the updating key and text. The apply button is
        // re-evaluated, and it is offered only if the stage is still DidDownloadIndexFile and
        // auto-apply is off.
        val updatesSectionPanel: SettingsUpdatesSectionPanel? = window.getUpdatesSectionPanel()
        val checkForUpdatesNowButton: UserPreferenceAwareButton? =
            updatesSectionPanel?.lazyInitCheckForUpdatesNowButton(updatesSectionPanel) as UserPreferenceAwareButton?
        checkForUpdatesNowButton?.setEnabled(false)
        checkForUpdatesNowButton?.setLocation("settings.updates.check-updates-now-button-updating")
        checkForUpdatesNowButton?.setFallBackText("Updating...")

        val applyPendingUpdatesButton =
            updatesSectionPanel?.lazyInitApplyPendingUpdatesButton(updatesSectionPanel) as UserPreferenceAwareButton?
        applyPendingUpdatesButton?.setEnabled(isApplyPendingUpdatesButtonUsable())
    }

    /**
     * UpdateStage.None makes setUpdateStatusLabel show the previous-update timestamp line. The
     * buttons return to their default state so another check can start.
     */
    private fun handleAppDidFinishUpdateImporting(message: PubSubMessage) {
        // Update status label returns to default:
        // 💬 “Previous update: [date]”
        setUpdateStatusLabel(UpdateStage.None)

        val updatesSectionPanel: SettingsUpdatesSectionPanel? = window.getUpdatesSectionPanel()
        val button: UserPreferenceAwareButton? =
            updatesSectionPanel?.lazyInitCheckForUpdatesNowButton(updatesSectionPanel) as UserPreferenceAwareButton?
        button?.setEnabled(true)
        button?.setLocation("settings.updates.check-updates-now-button")
        button?.setFallBackText("Check for updates now...")

        val applyPendingUpdatesButton =
            updatesSectionPanel?.lazyInitApplyPendingUpdatesButton(updatesSectionPanel) as UserPreferenceAwareButton?
        applyPendingUpdatesButton?.setEnabled(isApplyPendingUpdatesButtonUsable())
    }

    /**
     * Ends in the same label and button state as a finished import, because an up-to-date index
     * leaves nothing to apply.
     */
    private fun handleAppDidDetermineIndexIsUpToDate(message: PubSubMessage) {
        setUpdateStatusLabel(UpdateStage.None)

        val updatesSectionPanel: SettingsUpdatesSectionPanel? = window.getUpdatesSectionPanel()
        val button: UserPreferenceAwareButton? =
            updatesSectionPanel?.lazyInitCheckForUpdatesNowButton(updatesSectionPanel) as UserPreferenceAwareButton?
        button?.setEnabled(true)
        button?.setLocation("settings.updates.check-updates-now-button")
        button?.setFallBackText("Check for updates now...")

        val applyPendingUpdatesButton =
            updatesSectionPanel?.lazyInitApplyPendingUpdatesButton(updatesSectionPanel) as UserPreferenceAwareButton?
        applyPendingUpdatesButton?.setEnabled(isApplyPendingUpdatesButtonUsable())
    }

    /**
     * Null deletes the stored latitude; otherwise the value is stored. Storage exceptions are
     * swallowed, and the finally block republishes the provider whether or not the write worked.
     * Deleting the latitude while location use is on makes the published provider null, because
     * lazyInitGeolocationInfoProvider needs both coordinates.
     */
    private fun setLocationLatitude(value: Double?) {
        try {
            val geolocationProperties = GeolocationProperties.getSingleton()
            if (value == null) {
                geolocationProperties.deleteLatitude()
            } else {
                geolocationProperties.setLatitude(value)
            }
        } catch (e: Exception) {
            // Failures to store the value are ignored
        } finally {
            lazyPublishGeolocationInfoProvider()
        }
    }

    /**
     * Same flow as setLocationLatitude applied to longitude: null deletes, exceptions are
     * swallowed, and the provider is always republished.
     */
    private fun setLocationLongitude(value: Double?) {
        try {
            val geolocationProperties = GeolocationProperties.getSingleton()
            if (value == null) {
                geolocationProperties.deleteLongitude()
            } else {
                geolocationProperties.setLongitude(value)
            }
        } catch (e: Exception) {
            // Failures to store the value are ignored
        } finally {
            lazyPublishGeolocationInfoProvider()
        }
    }

    /**
     * Reads through a newly constructed GeolocationProperties, not the singleton the setters write
     * through. The result may be null.
     */
    fun getLatitude(): Double? {
        val geolocationProperties = GeolocationProperties()
        return geolocationProperties.getLatitude()
    }

    fun getLongitude(): Double? {
        val geolocationProperties = GeolocationProperties()
        return geolocationProperties.getLongitude()
    }

    /**
     * Publishes on every call, even when the provider is null. Subscribers therefore receive a
     * null provider when location use is off or a coordinate is missing.
     */
    private fun lazyPublishGeolocationInfoProvider() {
        val gip: GeolocationInfoProvider? = lazyInitGeolocationInfoProvider()
        val msg = PubSubAppDidPrepareGeolocationInfoProviderMessage(gip)
        msg.sendViaMainHub()
    }

    /**
     * Returns null when use-my-location is off, or when either stored coordinate is null.
     * Otherwise it builds a fresh provider on each call. For example, with the flag on, latitude
     * 35.0, longitude 139.0 and range 500, the result is MomijiGeolocationInfoProvider(35.0,
     * 139.0, 500).
     */
    private fun lazyInitGeolocationInfoProvider(): GeolocationInfoProvider? {
        val ap = AppProperties.lazyLoadProperties()
        val useMyLocation = ap.getUseMyLocation()
        if (!useMyLocation) {
            return null
        }

        val geolocationProperties = GeolocationProperties()
        val latitude: Double = geolocationProperties.getLatitude() ?: return null
        val longitude: Double = geolocationProperties.getLongitude() ?: return null
        val nearMeMetersRange = ap.getNearMeMetersRange()

        val gip: GeolocationInfoProvider = MomijiGeolocationInfoProvider(
            latitude,
            longitude,
            nearMeMetersRange
        )
        return gip
    }

    /**
     * True only when auto-apply is off and the service's stage is exactly DidDownloadIndexFile.
     * With auto-apply on, a null stage or any other stage, it returns false, so the button is
     * offered only while a downloaded index waits for a manual apply.
     */
    fun isApplyPendingUpdatesButtonUsable(): Boolean {
        val isAutoApply = AppProperties.lazyLoadProperties().getAutoApplyIndexUpdates()
        if (isAutoApply) {
            return false
        }

        val updateStage = momijiUpdateService.updateStage
        if (updateStage == null) {
            return false
        }

        if (updateStage != UpdateStage.DidDownloadIndexFile) {
            return false
        }

        return true
    }

    /**
     * Builds the label update as a Runnable and picks its text from the stage. A null reason, the
     * default, matches no branch, so the runnable looks up the label but leaves its text
     * unchanged.
     */
    fun setUpdateStatusLabel(reason: UpdateStage? = null) {
        val updateUIClosure = Runnable {
            val locale = LocaleManager.getPreferredLocale()
            val updatesPanel = window.getUpdatesSectionPanel()
            val label = updatesPanel?.lazyInitUpdateStatusLabel(updatesPanel)

            if (reason == UpdateStage.None) {
                val ap = AppProperties.lazyLoadProperties()
                val previousUpdateTimestamp = ap.getPreviousUpdateCheckTimestamp()
                // The previous-update line is written only when the stored timestamp is later than
                // Constants.unixMidnight. Otherwise the None stage leaves the label text as it
                // was.
                if (previousUpdateTimestamp > Constants.unixMidnight) {
                    val enDateFormat = "MMM d, yyyy HH:mm"
                    val jaDateFormat = "yyyy年MM月dd日 HH:mm"
                    // The timestamp is multiplied by 1000 because Date takes milliseconds; a
                    // stored value of 1,000 becomes Date(1,000,000). SimpleDateFormat uses the
                    // JVM's default time zone and locale, so the English month abbreviation
                    // follows that locale.
                    val date = Date((previousUpdateTimestamp * 1000).toLong())
                    // Both renderings are built up front and passed as the value for the
                    // <variable> placeholder, keyed by "en" and "ja". The localized-text lookup
                    // receives the preferred locale alongside them.
                    val displayDate = mapOf(
                        "en" to SimpleDateFormat(enDateFormat).format(date),
                        "ja" to SimpleDateFormat(jaDateFormat).format(date),
                    )
                    val text = UIResourceUtil.getLocalizedText("settings.updates.update-status-previous-update-label", locale, "Previous update: <variable>", mapOf("<variable>" to displayDate))
                    label?.setText(text)
                }
            } else if (reason == UpdateStage.CheckingForUpdates) {
                val text = UIResourceUtil.getLocalizedText("settings.updates.update-status-checking-label", locale, "Checking for updates...")
                label?.setText(text)
            } else if (reason == UpdateStage.DidDownloadManifestFile) {
                val text = UIResourceUtil.getLocalizedText("settings.updates.update-status-downloaded-manifest-label", locale, "Downloaded update manifest")
                label?.setText(text)
            } else if (reason == UpdateStage.DidFailToDownloadManifestFile) {
                val text = UIResourceUtil.getLocalizedText("settings.updates.update-status-failed-to-download-manifest-label", locale, "Failed to download update manifest!")
                label?.setText(text)
            } else if (reason == UpdateStage.WillDownloadIndexFile) {
                val text = UIResourceUtil.getLocalizedText("settings.updates.update-status-will-download-index-update-label", locale, "Downloading index update...")
                label?.setText(text)
            } else if (reason == UpdateStage.DidDownloadIndexFile) {
                val text = UIResourceUtil.getLocalizedText("settings.updates.update-status-downloaded-index-update-label", locale, "Downloaded index update")
                label?.setText(text)
            } else if (reason == UpdateStage.DidFailToDownloadIndexFile) {
                val text = UIResourceUtil.getLocalizedText("settings.updates.update-status-failed-to-download-index-update-label", locale, "Failed to download index update!")
                label?.setText(text)
            } else if (reason == UpdateStage.Updating) {
                val text = UIResourceUtil.getLocalizedText("settings.updates.update-status-updating-label", locale, "Updating...")
                label?.setText(text)
            }
        }

        // Swing components should be changed on the event dispatch thread, and pub/sub handlers
        // may call this from other threads. Off the EDT the update is queued with invokeLater and
        // happens after this returns; on the EDT it runs immediately.
        if (!SwingUtilities.isEventDispatchThread()) {
            // Dispatch UI updates to EDT
            SwingUtilities.invokeLater(updateUIClosure)
        } else {
            // Already on EDT
            updateUIClosure.run()
        }
    }

    /**
     * Sends only the appDidRequestLazyIndexVerification basic message, submitted to
     * innerExecThreadPool so the caller, often the EDT, is not held up. This method returns before
     * the message is sent and reports no result.
     */
    fun lazyApplyPendingIndexUpdates() {
        val applyClosure = Runnable {
            PubSubHub.sendBasicMessage(net.peldenex.momijicore.pubsub.PubSubTopics.appDidRequestLazyIndexVerification)
        }
        innerExecThreadPool.submit(applyClosure)
    }
}
