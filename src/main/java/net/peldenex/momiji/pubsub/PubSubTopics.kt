/*
 * Defines a fixed set of publish/subscribe topic handles. Each handle is a PubSubTopic built from
 * a literal in UUID form, and all of them sit in one companion object so that code anywhere in the
 * program can name the same topic by field. By name, userDid… topics stand for user actions and
 * appDid…/appWill… topics for events raised by the app itself. Nothing here publishes, subscribes
 * or orders events; the code only supplies the shared keys.
 */
package net.peldenex.momiji.pubsub

import net.peldenex.pubsub.PubSubTopic

/**
 * PubSubTopics has no instance state, so callers write PubSubTopics.topicName without constructing
 * anything.
 */
class PubSubTopics {
    companion object {
        /**
         * By name, this will/did pair lets subscribers act before and after an integrity check.
         * Nothing in these declarations makes one be published before the other.
         */
        val appWillPerformIntegrityCheck = PubSubTopic("9408b1a0-76b7-469d-be90-f80603e9c68f")
        val appDidPerformIntegrityCheck = PubSubTopic("bf479471-6ccb-43ee-90df-316f0dc94e1f")
        /**
         * Closing from the welcome dialog and agreeing to the license are separate fields, so a
         * listener picks between them by which topic it subscribes to.
         */
        val userDidElectToCloseMomijiFromWelcomeDialog = PubSubTopic("f01d6225-3dde-493b-8e65-c534e0ed6e69")
        val userDidAgreeToUserLicenseFromWelcomeDialog = PubSubTopic("1951b3d0-d5aa-4f30-a95f-4cce0b9dee3a")
        val appDidDetectUIMode = PubSubTopic("44df387c-938d-4dc8-b1a0-3f0a61357d72")
        /**
         * Panel-dimension updates and appDidResizeInfoPanel near the end are distinct topics, so a
         * listener that cares about both must subscribe to each.
         */
        val appDidUpdatePanelDimensions = PubSubTopic("4e0e8a96-b17e-4194-bd85-ba64f057e243")
        val userDidRequestToVisitMomijiHomePage = PubSubTopic("74208afc-7b89-4e14-a79b-708ac62d315f")
        /**
         * The AboutDialogLocalFirstLink topic is separate from userDidSelectAboutDialogLink below,
         * so the two dialog actions can be subscribed to independently.
         */
        val userDidRequestToOpenAboutDialogLocalFirstLink = PubSubTopic("46aa848b-b4d7-40aa-8f2a-43db3709e3e7")
        val userDidSelectAboutDialogLink = PubSubTopic("46449030-1d8d-44c2-bb73-4ac991f23ab8")
        val userDidSelectWelcomeDialogLink = PubSubTopic("284f65c2-3c0d-4ff9-985a-5d503cd1c097")
        /**
         * The topics from here to userDidCloseSearchResultsTab cover edits to criteria and changes
         * to the tab set. Opening a fresh tab has its own menu-item topic further down.
         */
        val userDidModifySearchCriteria = PubSubTopic("d7d593eb-5462-4b98-aca4-d942b236634b")
        val userDidSelectSearchResultsTab = PubSubTopic("9a9094d8-0014-4fa7-89f4-c4a01e9ad001")
        /**
         * Duplicating a results tab has its own topic; it is not a variant of
         * userDidSelectNewSearchTabMenuItem.
         */
        val userDidElectToDuplicateSearchResultTab = PubSubTopic("8a1af5fb-f207-4507-ab0f-c65d8a6d3b8f")
        val userDidCloseSearchResultsTab = PubSubTopic("243044a0-ebc8-4eb4-8f38-d73f36962d37")
        /**
         * Each menu item gets one topic of its own, so adding a menu entry means adding a field
         * here.
         */
        val userDidSelectAboutAppMenuItem = PubSubTopic("238c30a3-37ce-49d6-8b86-10bc9374f3c9")
        val userDidSelectAppSettingsMenuItem = PubSubTopic("891023db-ddd9-4208-adcc-1e3ce3dd08a2")
        val userDidSelectNewSearchTabMenuItem = PubSubTopic("d3baa96c-cbd7-4785-895d-69f5052c7723")
        val userDidSelectSearchSyntaxMenuItem = PubSubTopic("7f2bafa3-3046-4a86-887f-a9a683ee9597")
        val userDidSelectAddBookmarkMenuItem = PubSubTopic("9ba66d4f-9e22-4060-b4e6-d8f46bc89304")
        val userDidSelectViewAllBookmarksMenuItem = PubSubTopic("1a41e47b-44ea-4a21-88f3-08bcc402536c")
        val userDidSelectImportBookmarksFromFileMenuItem = PubSubTopic("866cfa35-9e72-41aa-a516-71a21832e3f1")
        val userDidSelectExportBookmarksMenuItem = PubSubTopic("b7e23c3c-816b-493d-af18-a76eb221ff15")
        val userDidSelectLocationSettingsToolbarButton = PubSubTopic("af164bd3-cf7f-4d24-8e31-0352cd6a013e")
        val userDidSelectCallingCardAboutMenuItem = PubSubTopic("24b959c6-4163-4e2e-947e-efec671a5c58")
        val userDidSelectOtherVisitMomijiWebsiteMenuItem = PubSubTopic("c7b3282f-cfc2-4413-b4a3-f394fdc1ed00")
        val userDidSelectOtherViewUserLicenseMenuItem = PubSubTopic("5b119664-4433-471c-9b1b-c960f965600c")
        /**
         * Selecting a search result and electing to open it are separate topics, so a selection by
         * itself carries no open request.
         */
        val userDidSelectSearchResult = PubSubTopic("e64c9372-b2dd-47ab-8265-1858f2cc80db")
        val userDidElectToOpenSearchResult = PubSubTopic("0efe344c-58ce-4713-ae61-1c835309095c")
        /**
         * The add-bookmark topics from here through appDidPerformValidationOfAddBookmarkUrl are
         * matched one for one by the edit-bookmark set that follows: cancel, proceed, modify URL,
         * modify tags, then validation.
         */
        val userDidCancelAddBookmark = PubSubTopic("8b670efb-98f9-4492-895c-8e85fcd2be6f")
        val userDidProceedToAddBookmark = PubSubTopic("e380d6e8-703f-4fb7-b09b-8f21b3365cfa")
        val userDidModifyAddBookmarkUrl = PubSubTopic("6f109901-1f0f-4898-8cfc-fd3e1892683b")
        val userDidModifyAddBookmarkTags = PubSubTopic("94700ce4-625d-4373-993d-e136d482eef5")
        /**
         * Among the user-edit topics around it, only this validation topic has the appDid prefix.
         */
        val appDidPerformValidationOfAddBookmarkUrl = PubSubTopic("be9f3689-82d5-46b1-ba53-4b4f207974aa")
        val userDidCancelEditBookmark = PubSubTopic("8bba63fd-794f-4b15-af83-5da05eea7405")
        val userDidProceedToEditBookmark = PubSubTopic("1c85b298-688a-4f2b-ab0b-3a777b09d1c6")
        val userDidModifyEditBookmarkUrl = PubSubTopic("57089dc0-4503-4ccd-9f5a-581e81a87fef")
        val userDidModifyEditBookmarkTags = PubSubTopic("cb6fe015-1042-41cd-960a-4c5aaed12bff")
        val appDidPerformValidationOfEditBookmarkUrl = PubSubTopic("8dcd2dc7-6052-43bc-b034-04fe81a79367")
        /**
         * The App* prepare topic is published ahead of the user's hide action, giving the result
         * list a delegate to act on when userDidElectToHideSearchResult arrives.
         */
        val appDidPrepareHideSearchResultDelegate = PubSubTopic("1a455066-42a6-4743-b292-6bce0c6c216a")
        val userDidElectToHideSearchResult = PubSubTopic("db57a486-6001-46cb-932a-5b8ef046a428")
        /**
         * Hiding one result and showing all hidden results are separate topics, so undoing a hide
         * is not signalled on the hide topic.
         */
        val userDidElectToShowHiddenSearchResults = PubSubTopic("3b93c6d0-baf1-4205-8f4d-ad3651572307")
        /**
         * This name ends with the property it changes, unlike the …Setting topics further down.
         */
        val userDidModifyPropertyRemoveTrackingQueryParametersFromUrls = PubSubTopic("f30ea9ee-52d3-4dc3-b5dc-cf4d95594362")
        val userDidElectToSeeCallingCardBasics = PubSubTopic("0f7018c7-02da-48e2-9bee-cc052ede9e49")
        val userDidElectToSeeCallingCardTiers = PubSubTopic("9aa58d05-bacb-4d7a-9119-3dbde74b32db")
        val userDidElectToObtainCallingCard = PubSubTopic("65dab08c-2672-46c1-9d7c-80c29816935a")
        val userDidElectToOpenSiteSearchTermsOfService = PubSubTopic("53d976e7-270e-43f2-a29d-4903d7de6fb1")
        val userDidElectToOpenSiteSearchDonationPage = PubSubTopic("3509ff97-1f27-4523-ac37-3aa18ad932b0")
        val userDidElectToEditBookmark = PubSubTopic("c99fd5ad-215e-4067-a308-f8f0b13aa614")
        val userDidElectToDeleteBookmark = PubSubTopic("c77a38b7-86c5-4021-b1bc-b5ee0e15aada")
        val userDidElectToAddTagToSearchCriteria = PubSubTopic("d4077524-7439-412e-bada-e1154ecc9056")
        /**
         * From here to userDidModifyTreatUnratedSearchResultsAsObjectionableSetting, each settings
         * control has its own …Setting topic. The exceptions are the two update-check requests
         * placed among them.
         */
        val userDidSelectSettingsSection = PubSubTopic("a23ee7d5-5e7c-4b37-8703-01acdeeee86a")
        val userDidModifyPreferredLanguageSetting = PubSubTopic("21bce369-a908-45d2-ac07-04a8d2429f3f")
        val userDidModifyPreferredUnitsSetting = PubSubTopic("5297c6c1-73b2-4d9b-afde-5f96cac6bf0b")
        val userDidModifyPreferredThemeSetting = PubSubTopic("fcb80906-55c5-42ce-9784-a2e12ba6b8a3")
        val userDidModifyUseHamburgerMenuSetting = PubSubTopic("3ee5732c-ec3b-4122-b03d-9d8510baf8e4")
        /**
         * The check and apply requests for updates are separate from the update-prompt answers
         * near the end of the list.
         */
        val userDidRequestToCheckForUpdates = PubSubTopic("132d896d-e420-449c-ad97-a1aed54a3808")
        val userDidRequestToApplyPendingUpdates = PubSubTopic("8cd880c2-f69b-47f0-a812-71061cfb3f00")
        val userDidModifyMaxResultCountRangeSetting = PubSubTopic("bd52cd03-b403-435a-bbeb-c6009064453c")
        val userDidModifyPreferredMapSetting = PubSubTopic("b3301142-f2ac-42b2-a7b7-fe5504b56245")
        val userDidModifyUseMyLocationSetting = PubSubTopic("9e231f28-f71e-4117-9ab2-421d006b091e")
        val userDidModifyNearMeMetersRangeSetting = PubSubTopic("fb40bbe2-28af-42c7-a7f7-db215656e1cf")
        /**
         * Latitude and longitude are separate topics, so a listener that needs a full coordinate
         * pair must keep track of both.
         */
        val userDidModifyLocationLatitudeSetting = PubSubTopic("dff5efb9-5c43-46c0-8fed-8bd9a8d8a115")
        val userDidModifyLocationLongitudeSetting = PubSubTopic("936c09a7-b020-42a8-8972-0fc4533f5ed1")
        val userDidModifyIncludeEnglishResultsSetting = PubSubTopic("f5de9ff3-a035-43e2-96f2-d5481152e072")
        val userDidModifyIncludeJapaneseResultsSetting = PubSubTopic("61ac4cde-8505-49c1-ae06-229f0c950115")
        val userDidModifyObjectionableContentLevelSetting = PubSubTopic("248e1d96-1e3a-47eb-80eb-932836d4c4ad")
        val userDidModifyTreatUnratedSearchResultsAsObjectionableSetting = PubSubTopic("ad14002a-1d84-4a7b-ad92-bc4416b2d8e3")
        /**
         * These "elect to open" topics name actions that leave the app, unlike the setting topics
         * just above.
         */
        val userDidElectToOpenPreferredMap = PubSubTopic("5abed29b-cfdf-418e-a5f1-6a329502dd18")
        val userDidElectToOpenBrowserToGetGeolocation = PubSubTopic("12f88e10-737a-4498-94b0-debd4a99c8fa")
        val userDidElectToDonateToPath10 = PubSubTopic("9abe17ec-2c05-4b86-b1b0-03c617e30686")
        /**
         * The report flow uses three topics: start, cancel and finalize. Only their names relate
         * them; nothing here ties a cancel or finalize to its start.
         */
        val userDidElectToReportSearchResult = PubSubTopic("8e4cd90e-1f12-490a-a2ea-3374d01047fe")
        val userDidElectToCancelReportSearchResult = PubSubTopic("6087b42a-facb-413e-8a27-c4f4e6339742")
        val userDidElectToFinalizeReportSearchResult = PubSubTopic("6339875e-0e9d-4959-a92f-b59ebe457dc9")
        /**
         * The three answers to an update prompt (download, skip, remind later) are separate
         * topics, so a subscriber handles each choice by subscribing to that topic.
         */
        val userDidElectToDownloadAppUpdate = PubSubTopic("7533cad3-91e4-40ae-bc07-1d483eb30a1a")
        val userDidElectToSkipAppUpdate = PubSubTopic("90af3a7b-0f4a-44d1-8204-5303aa272f62")
        val userDidElectToBeRemindedLaterAboutAppUpdate = PubSubTopic("7d40dee0-9187-480d-9211-928371448758")
        val appDidResizeInfoPanel = PubSubTopic("99244491-db69-4818-8b8d-f7397a20c491")
        /**
         * Viewing the calling card is its own topic, distinct from the calling-card about, basics,
         * tiers and obtain topics declared above.
         */
        val userDidElectToViewCallingCard = PubSubTopic("484fbdbf-cc3c-480e-91c4-fcd604133acd")
    }
}
