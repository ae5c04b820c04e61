/*
 * Defines the program's shared publish/subscribe topics as fixed PubSubTopic values, so any
 * publisher and subscriber that name the same field get the same topic object. Each topic is built
 * from its own string literal and held in one companion object, so code reaches it as
 * PubSubTopics.name without an instance. Comments group the fields into lifecycle, settings,
 * search, bookmarks, updates and calling cards, and every field name begins with either "app" or
 * "user". Nothing here publishes or subscribes; code elsewhere imports these fields for that.
 */
package net.peldenex.momijicore.pubsub

import net.peldenex.pubsub.PubSubTopic

/**
 * The class has no instance state or methods, since every member sits in the companion, so
 * creating a PubSubTopics instance gives no extra access.
 */
class PubSubTopics {
    /**
     * All vals here are set up together, in declaration order, the first time the companion is
     * touched. Each is a val, so its reference never changes, and caching a topic in another field
     * is the same as reading it here each time.
     */
    companion object {
        /**
         * appDidStart and appWillQuitSoon bracket the application's lifetime. Anything subscribing
         * to later topics here can use them to set up and tear down.
         */
        val appDidStart = PubSubTopic("63ea0ec0-6b94-424d-9aa5-e7b5c1fc2fe8")
        val appWillQuitSoon = PubSubTopic("aec89b22-6d71-40c0-8b63-9873012b03d2")

        /**
         * Stands between the lifecycle pair and the index-location topic, outside any
         * comment-marked group.
         */
        val appDidSuspectTampering = PubSubTopic("63b7ad8e-a9da-499f-90d9-bc06708f63fc")

        /**
         * The string literal is the only constructor argument, so it is all that tells one
         * construction apart from another. A new topic needs a literal of its own, because reusing
         * one would give two field names the same identifier string.
         */
        val userDidSpecifyIndexLocation = PubSubTopic("51b1ecee-3340-403b-811c-173982c4f9f9")

        // settings
        val appDidPrepareIndexLocationDataSource = PubSubTopic("0d19b21c-9ee7-4a41-9207-fb2ea1aa0528")

        /**
         * These appDidPrepare topics share the settings heading with
         * appDidPrepareIndexLocationDataSource just above. Each one is still a separate object, so
         * a subscriber must name every field it cares about.
         */
        val appDidPrepareUpdatePreferencesDataSource = PubSubTopic("6272d02c-f13d-4f26-a378-ac66b9752e70")

        val appDidPrepareUpdatePreferencesDelegate = PubSubTopic("a5ddc4e5-ea44-421e-b848-94e49500c8c2")

        val appDidPrepareGeolocationInfoProvider = PubSubTopic("d89fdcfc-b287-44fd-b7b7-5078dd687a32")

        val appDidPrepareLanguageSearchFilterDataSource = PubSubTopic("bad7edc4-0db4-4817-8bdf-4ee100ff10d6")

        val appDidPrepareObjectionableContentSearchFilterDataSource = PubSubTopic("d9349617-bf6f-4462-a40d-77d6cffddb8f")

        val appDidPrepareHideSearchResultIdDataSource = PubSubTopic("f3efa5bb-ca8e-4874-bb69-a3c91d9c0c61")

        val appDidPrepareMaxSearchResultsDataSource = PubSubTopic("1ec1b6fd-68ad-4202-a00e-63b940da27ad")

        val appDidPrepareJurisdictionFeatures = PubSubTopic("258c7e76-1dff-4111-89cb-92b95612cdf3")

        /**
         * Closes the settings group even though its name uses appDidSet rather than appDidPrepare.
         */
        val appDidSetUserPreferredLanguage = PubSubTopic("ae8719ee-9da8-419a-9fd8-0a7e1dc386a2")

        // search
        val userDidOpenNewSearch = PubSubTopic("5dc65edd-e4df-4000-b75e-26b4fc28c3df")

        /**
         * The search group runs from here to appDidDetermineSortAspects. Result topics are split
         * three ways, by token store, site and app, as separate fields.
         */
        val appDidRequestSearch = PubSubTopic("47af4cc2-1032-4ad3-88cc-a6b2b706bc72")

        val appDidFailSearchConditionValidation = PubSubTopic("7f680c8a-ce7b-4069-be4e-6aaab95b0e4b")

        val appWillBeginSearch = PubSubTopic("f43aae12-b4ab-40a2-8b97-236a5eca5669")

        val appDidFindTokenStoreSearchResults = PubSubTopic("28a05b30-e77d-4813-adfc-ff61b8c77997")

        val appDidFindSiteSearchResults = PubSubTopic("ff17a50c-ce77-431b-9455-0477f4f7845f")

        val appDidFindAppSearchResults = PubSubTopic("f4dbba5a1-6ae4-4a79-a7c3-754c9b30ce80")

        /**
         * Declared between the result topics and appDidCompleteSearchTask, apart from the
         * appDidFinishSearch topic below.
         */
        val appDidDetermineSearchTaskCount = PubSubTopic("3e79417d-6ab5-4562-93d2-07c18bdbddc5")

        val appDidCompleteSearchTask = PubSubTopic("d7ad3635-b0c0-4865-8f41-821db1e175d2")

        val appDidFinishSearch = PubSubTopic("c4d8f0ba-b6cc-424b-891b-e9b0d9c480aa")

        val appDidDetermineRandomTags = PubSubTopic("1001b01f-5b08-4ecd-8a5f-a8a16795fd18")

        val appDidDetermineSortAspects = PubSubTopic("918ff75a-d297-4332-bc36-669d39801ddb")

        // bookmark management
        val appDidRequestGetAllBookmarks = PubSubTopic("1ab4a454-3e03-4097-8eb3-7c9b82601532")

        /**
         * Setting and deleting bookmarks each have a request topic, a success topic and a failure
         * topic, declared in that order.
         */
        val appDidRequestSetBookmark = PubSubTopic("59babf35-74c8-4bd6-8dd4-d42978c4baf8")

        val appDidSucceedToSetBookmark = PubSubTopic("55202842-775b-4e93-99b2-fb8f399bf9e2")

        val appDidFailToSetBookmark = PubSubTopic("f91b71ab-8f69-48bd-aa77-bccf21b8fec7")

        val appDidRequestToDeleteBookmark = PubSubTopic("aac09711-7e97-4f7a-a673-e380d99507c7")

        val appDidSucceedToDeleteBookmark = PubSubTopic("bb204d6f-e793-4e56-bb5b-f421fbf2d9b0")

        val appDidFailToDeleteBookmark = PubSubTopic("1e30030f-29fd-4f84-a84f-b4dcdee54d15")

        // bookmark import/export
        // 処理中
        val appIsPassingData = PubSubTopic("6bc4dff1-242b-4447-873a-6ac867989e0c")

        /**
         * The count request and answer sit under the shared import/export heading, ahead of both
         * the import group and the export group.
         */
        val appDidRequestCurrentBookmarkCount = PubSubTopic("677e1de1-87d6-4aa5-9f3a-d22dffd605cf")

        val appDidDetermineCurrentBookmarkCount = PubSubTopic("17b9b46c-e66f-49f0-a70a-27e578377344")

        // bookmark import
        val appDidRequestBookmarkImporting = PubSubTopic("e8c6b5f9-de31-49f8-af85-c24185c22939")

        /**
         * The failure topic for the whole import is declared ahead of
         * appWillBeginBookmarkImporting, and the export group below uses the same placement.
         */
        val appDidFailBookmarkImporting = PubSubTopic("98284ba1-fd2c-43ba-a3d0-cb580dc8b952")

        val appWillBeginBookmarkImporting = PubSubTopic("d7aa4038-3627-43d8-bf49-fee3bf61f336")

        val appDidDetermineCountOfBookmarksToImport = PubSubTopic("66ba92c9-a699-4b30-b762-304eb7033722")

        val appDidBeginBookmarkImporting = PubSubTopic("d5f8a94f-e3a1-48a9-8cf1-2e6ca5b6ff0b")

        val appDidImportSingleBookmark = PubSubTopic("b52c86b5-b281-4b50-b18e-6510063b5af8")

        /**
         * The per-bookmark failure topic is kept apart from appDidFailBookmarkImporting, so a
         * subscriber to one does not name the other.
         */
        val appDidFailToImportSingleBookmark = PubSubTopic("a3ccaa92-d556-4d3f-ade4-3fcd441da500")

        val appDidFinishBookmarkImporting = PubSubTopic("c81d6292-4dc2-4904-8559-ff504119efed")

        // bookmark export
        val appDidRequestBookmarkExporting = PubSubTopic("72d552e3-d79b-40e1-90ad-13d93c43b0cb")

        val appDidFailBookmarkExporting = PubSubTopic("9073d94a-9e14-40fc-9231-378a24344b34")

        val appWillBeginBookmarkExporting = PubSubTopic("4108e0d4-6fb3-4d6e-8668-1a1760447855")

        val appDidDetermineCountOfBookmarksToExport = PubSubTopic("148266a9-cb22-4217-b4b9-1f05572aef4e")

        val appDidBeginBookmarkExporting = PubSubTopic("f65ecf99-0b54-4918-9bb5-61ef401eef0b")

        val appDidExportSingleBookmark = PubSubTopic("cefd1313-2630-44cb-ba70-51a3fb2f17d6")

        val appDidFailToExportSingleBookmark = PubSubTopic("37761f87-7733-4027-980b-172f9731dc04")

        val appDidFinishBookmarkExporting = PubSubTopic("2b1c1d8e-0589-45e7-a2d7-94ca8e9d637a")

        // update management
        val appDidDetermineInsufficientSpaceForUpdate = PubSubTopic("06bf8f73-87b4-42b4-86af-d1ed244bc6c9")

        /**
         * Shares the "update management" heading with the user settings group further down, which
         * reuses the same heading text.
         */
        val appDidRequestUpdateDownload = PubSubTopic("1c84e95e-5bf7-4c6c-81c1-a245112a84ee")

        // update download
        val appWillDownloadAppManifestFile = PubSubTopic("38493ce4-5e30-4a84-a8c9-299f3fe72609")

        val appDidDownloadAppManifestFile = PubSubTopic("e028130d-0bce-46f7-83d7-83029f5f58a9")

        val appDidFailToDownloadAppManifestFile = PubSubTopic("21511c16-5b46-4bf0-b494-5f5c065ef7a3")

        val appDidParseAppManifestFile = PubSubTopic("46fed4fb-de2d-4185-825f-92cc170739bf")

        val appDidFailToParseAppManifestFile = PubSubTopic("9c330c41-baac-45f6-9a79-f44437bd7193")

        val appWillDownloadDataManifestFile = PubSubTopic("a562eb86-645f-429d-bfa4-8897064c5e55")

        val appDidFailToDownloadDataManifestFile = PubSubTopic("df6a5e4f-0039-4274-9d77-e85e42ad3c08")

        val appDidDownloadDataManifestFile = PubSubTopic("3e53413e-81d4-4b0b-92b4-7ec1c2fef1b1")

        val appDidParseDataManifestFile = PubSubTopic("c1dbcc99-fb2a-465d-8494-0095d5a9619a")

        val appDidFailToParseDataManifestFile = PubSubTopic("7699058c-dacd-4532-ab85-a332c9628e07")

        /**
         * The certificate topics follow the same will, did and did-fail naming as the two manifest
         * files above.
         */
        val appWillDownloadCertificateFile = PubSubTopic("b229c6b3-81ed-447b-90c4-1f159acda8de")

        val appDidDownloadCertificateFile = PubSubTopic("ef1e8462-91e7-40b7-9d0d-5b36cf924a14")

        val appDidFailToDownloadCertificateFile = PubSubTopic("2d4b32c3-43a5-408b-8692-f29194998346")

        val appWillVerifyCertificate = PubSubTopic("8137aedf-cd97-45b1-a015-f543be8b524d")

        val appDidVerifyCertificate = PubSubTopic("65db0ecd-dc3a-4be7-9730-e2c74a98574c")

        val appDidFailToVerifyCertificate = PubSubTopic("93ce6bab-ea8f-4ae4-872e-6290c6bfdaed")

        /**
         * appDidResetDownloadOfIndexFile sits ahead of the index download topics. It lets progress
         * listeners clear state before a new run of percentage events.
         */
        val appDidResetDownloadOfIndexFile = PubSubTopic("93f2f549-b42f-47fc-9c4c-2c30ea01a464")

        /**
         * The index file has a percentage topic that the manifest and certificate files lack, plus
         * the reset topic declared just above.
         */
        val appWillDownloadIndexFile = PubSubTopic("7fc953d8-de64-4398-aa4b-368ebb034341")

        val appDidCompleteDownloadPercentageOfIndexFile = PubSubTopic("926d93a7-e1b0-416c-bcd3-ad69e281f8ee")

        val appDidDownloadIndexFile = PubSubTopic("66c10224-3d6b-4d80-b6e0-7d6b2a04c085")

        val appDidFailToDownloadIndexFile = PubSubTopic("92c838e5-1546-4786-88f8-5b388b141ace")

        /**
         * appDidDetermineIndexIsUpToDate is an alternative outcome to downloading the index, so
         * listeners waiting for completion should treat both as terminal.
         */
        val appDidDetermineIndexIsUpToDate = PubSubTopic("0edc14e3-a4f8-4e1d-b0fd-54b09b5575de")

        /**
         * Declared after every outcome topic for the index download, next to the index import
         * request.
         */
        val appDidRequestLazyIndexVerification = PubSubTopic("47034d8c-1b69-495c-a083-97161fb305fb")

        val appDidRequestIndexImport = PubSubTopic("28df8659-efb5-4edb-ad65-dffcfc18fbcc")

        // update import
        val appWillVerifyUpdateInformation = PubSubTopic("135b6484-9f30-47b5-a253-dc7a6547e9de")

        val appDidFailToVerifyUpdateInformation = PubSubTopic("01c0c88f-b389-449a-8a85-5851759a1a0e")

        val appDidVerifyUpdateInformation = PubSubTopic("22f05ce3-a582-4989-85df-bb01b560ad60")

        /**
         * Placed ahead of appWillBeginUpdateImporting, the same spot the bookmark groups give
         * their whole-run failure topics.
         */
        val appDidFailUpdateImporting = PubSubTopic("5c0e3b7a-2f41-4d8e-9a6c-1b7d3e9f4a20")

        val appWillBeginUpdateImporting = PubSubTopic("da75ee89-5409-4766-af58-51513736d5c3")

        val appDidDetermineCountOfUpdateEntriesToImport = PubSubTopic("aac0621f-8fdc-4460-add5-e89292a4682b")

        val appDidBeginUpdateImporting = PubSubTopic("25b1f921-f0f1-45fc-8307-5460647e37e3")

        val appDidImportSingleUpdateEntry = PubSubTopic("44df053f-15fd-4de4-a318-175e342797ff")

        val appDidFailToImportSingleUpdateEntry = PubSubTopic("49b558b2-91af-4ed4-96d2-3d4f3c3ad85c")

        val appDidFinishUpdateImporting = PubSubTopic("016c882e-a231-4270-8914-d4f9a9584fbc")

        val appDidSetCuratedResultsCodecKey = PubSubTopic("e13fc0f9-42a4-4f51-a027-a0ae57cf8592")

        val appDidUpdateLongProcessState = PubSubTopic("b6ab2c53-14a5-42f4-9a52-0fbc8f25a6ca")

        /**
         * Path10 is kept as it stands in this name and in userDidElectToViewPath10CallingCard.
         */
        val appDidDeterminePath10HostIsUnreachableWhenNeeded = PubSubTopic("f3840bb9-12a0-4c06-9189-e1b56308a988")

        // update management
        val userDidModifyAutoCheckForUpdatesSetting = PubSubTopic("80f65c04-9ad1-4fe9-9752-58a9e9cb68e9")

        /**
         * This second "update management" group holds only userDidModify topics, one per setting.
         */
        val userDidModifyUpdateCheckFrequencySetting = PubSubTopic("bf30a7f6-23f5-43b2-a24f-59b978b924c0")

        val userDidModifyAutoApplyIndexUpdatesSetting = PubSubTopic("87977fb6-0b39-4d00-a95f-596ffa51db31")

        val userDidModifyNotifyRegardingPendingIndexUpdatesSetting = PubSubTopic("719ee5e3-7e9c-4fb9-a1fe-0068ae538d9d")

        val userDidModifyShareIndexEvenWhenNotDownloadingSetting = PubSubTopic("fc8beb42-1c42-44ac-b6b1-d7f8ef5bdfa5")

        val userDidModifyShareIndexCapToLimitSetting = PubSubTopic("96b8352b-eecd-447c-9809-d6c64450e4d2")

        // calling card management
        val userDidElectToViewPath10CallingCard = PubSubTopic("f9f7792c-d44e-4505-8a8d-c092817be869")

        /**
         * A separate object from the UUID-based request below, so the two requests are told apart
         * by field.
         */
        val appDidRequestGetCallingCard = PubSubTopic("51f14b64-7a5e-4198-a705-371ad178c331")

        /**
         * Requests for a calling card by UUID are answered on
         * appDidRetrieveCallingCardAssociateWithUuid. That name lacks the "d" used in the request
         * topic's name.
         */
        val appDidRequestCallingCardAssociatedWithUuid = PubSubTopic("31430325-7eba-4e64-b7f4-47e2c69d3e2a")

        val appDidRetrieveCallingCardAssociateWithUuid = PubSubTopic("c78a29d2-8662-4291-888a-9fba67bef3df")
    }
}
