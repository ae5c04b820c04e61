package net.peldenex.momijicore.processing.curated

import java.sql.Connection
import java.util.TreeMap
import net.peldenex.htmlentitydecoder.HtmlEntityDecoder
import net.peldenex.momijicore.models.callingcards.CallingCard
import net.peldenex.momijicore.models.data.TokenEntryTypes
import net.peldenex.momijicore.models.results.LocationResult
import net.peldenex.momijicore.models.results.WebResult
import net.peldenex.momijicore.models.webpage.WebPage
import net.peldenex.momijicore.tokenization.MomijiTokenContentFormatter
import net.peldenex.momijicore.utils.UuidUtils
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.texttokenizer.TextTokenizer
import net.peldenex.tokenstore.TokenStore
import org.slf4j.Logger

class CuratedDataManager : PubSubSubscriber {
    private val BatchWriteLimit = 100
    private val TransactionCommitLimit = 500

    private lateinit var logger: Logger

    private lateinit var TableNameCallingCards: String

    private lateinit var TableNameWebPages: String

    private var connection: Connection? = null

    // Used to cause us to commit the transaction
    private var mutationCount = 0

    // Used to batch pending web page updates
    private lateinit var pendingWebPageUpdates: ArrayList<WebPage>

    private lateinit var tokenStore: TokenStore

    private lateinit var textTokenizer: TextTokenizer

    private lateinit var momijiTokenContentFormatter: MomijiTokenContentFormatter

    private fun optionallyProcessPendingWebPageUpdates(force: Boolean = false): Map<String, Int>? {
        // Below BatchWriteLimit (100) pending pages this returns null and nothing is written, so
        // the caller treats the page as accepted while it is still only queued. The force flag is
        // never read here, so the threshold applies even when force is true.
        if (pendingWebPageUpdates.size < BatchWriteLimit) {
            return null
        }

        val uuids = ArrayList<ByteArray>()

        for (pendingWebPageUpdate in pendingWebPageUpdates) {
            val uuidAsString = pendingWebPageUpdate.uuid.toString()
            val uuidAsBlob = UuidUtils.getAsByteArray(uuidAsString)!!
            uuids.add(uuidAsBlob)
        }

        // The result maps uuid strings to the stored modified timestamp. A uuid that is absent
        // from the map has no stored row and is inserted, while a present uuid is compared by
        // timestamp.
        return getModifiedTimestamps(TableNameWebPages, uuids)
    }

    @Synchronized
    private fun optionallySetWebPage(webPage: WebPage): Boolean {
        // The page is queued before the threshold check, so the 100th call triggers a write of all
        // 100 queued pages, including itself.
        pendingWebPageUpdates.add(webPage)

        val withLastModifiedTimestampIssues = optionallyProcessPendingWebPageUpdates()

        // A null result means the batch is still below the limit, so true here means "queued", not
        // "stored".
        return if (withLastModifiedTimestampIssues == null) {
            true
        } else setPendingWebPages(withLastModifiedTimestampIssues)
    }

    private fun setPendingWebPages(lastModifiedTimestampIssues: Map<String, Int>): Boolean {
        @Suppress("UNCHECKED_CAST")
        val workingPendingWebPageUpdates = pendingWebPageUpdates.clone() as List<WebPage>
        pendingWebPageUpdates.clear()

        var wasSuccessful = true

        for (pendingWebPage in workingPendingWebPageUpdates) {
            try {
                val uuid = pendingWebPage.uuid
                val uuidAsString = uuid.toString()
                val lastModifiedTimestamp = lastModifiedTimestampIssues[uuidAsString]

                // If this is not a newer entry than the one already in the database, skip it
                if (lastModifiedTimestamp != null && lastModifiedTimestamp >= pendingWebPage.lastModifiedTimestamp) {
                    continue
                }

                val titleIds = TreeMap<String, Int>()
                for (languageCode in pendingWebPage.titles.keys) {
                    val title = pendingWebPage.titles[languageCode]
                    // Titles are HTML-entity decoded and trimmed before tokenizing, so encoded and
                    // plain forms of the same title give the same tokens.
                    val escapedTitle = HtmlEntityDecoder.decode(title!!).trim()
                    val textTokens = textTokenizer.tokenize(escapedTitle, dashSplitting = true, quoteSplitting = true)
                    val titleEntryId: Int = tokenStore.set(
                        textTokens, TokenEntryTypes.Title.type,
                        null, weight = 1, tokenContentFormatter = momijiTokenContentFormatter
                    ) ?: 0
                    if (titleEntryId > 0) {
                        titleIds[languageCode] = titleEntryId
                    }
                }

                if (lastModifiedTimestamp != null) {
                    // If we have a mismatch then the incoming update is newer so update
                    if (lastModifiedTimestamp < pendingWebPage.lastModifiedTimestamp) {
                        // Each row overwrites wasSuccessful, so the return value reflects only the
                        // last page written, not the whole batch.
                        wasSuccessful = updateWebPage(pendingWebPage, titleIds)
                    }
                } else {
                    // If no timestamp then we need to insert
                    wasSuccessful = insertWebPage(pendingWebPage, titleIds)
                }
            } catch (ex: Exception) {
                val messageBuilder = StringBuilder()
                messageBuilder.append("Failed to set webpage ")
                messageBuilder.append(pendingWebPage)
                logger.error(messageBuilder.toString(), ex)

                // Any exception aborts the rest of the batch, and because the queue was already
                // cleared, the remaining pages are lost.
                return false
            } finally {
                // The finally block runs on continue, on return and on exceptions, so the commit
                // check happens after every page. The transaction is finished once 500 or more
                // mutations have accumulated.
                if (mutationCount >= TransactionCommitLimit) {
                    optionallyFinishTransaction()
                }
            }
        }

        return wasSuccessful
    }

    fun getCallingCardAssociatedTo(
        uuid: String,
        objectionableContentThresholdMap: Map<String, Double>,
        treatUnratedSearchResultsAsObjectionable: Boolean,
        filterOutIds: Set<String>,
        includedLanguages: Set<String>?
    ): CallingCard? {
        val returnResults = ArrayList<CallingCard>()

        // A null language set becomes empty, and an empty IN list can match no rows, so no calling
        // card is returned.
        val actualLanguages = includedLanguages ?: setOf()

        val formattedLanguages = getTextListForSql(actualLanguages)

        val blobifiedRootUUID = UuidUtils.getAsByteArray(uuid)!!

        val getCallingCardsQueryBuilder = StringBuilder()
        getCallingCardsQueryBuilder.append("SELECT cc.uuid, cc.lang_code, cc.customer_uuid, cc.customer_name_id, cc.edition, cc.tier, ")
        getCallingCardsQueryBuilder.append("cc.favicon_id, cc.home_page, cc.main_location, cc.promotion_link, cc.about_id, cc.images, cc.objectionable_content, cc.added_ts, cc.modified_ts, ")
        getCallingCardsQueryBuilder.append("json_extract(cc.locations, '\$') as locations, json_extract(cc.web_properties, '\$') as web_properties ")
        getCallingCardsQueryBuilder.append("FROM ")
        getCallingCardsQueryBuilder.append(TableNameCallingCards)
        getCallingCardsQueryBuilder.append(" cc WHERE ")
        getCallingCardsQueryBuilder.append("cc.removed_ts=0 AND ")
        // The languages are spliced into the SQL text rather than bound, so their formatting
        // depends entirely on getTextListForSql.
        getCallingCardsQueryBuilder.append("cc.lang_code IN $formattedLanguages AND ")
        getCallingCardsQueryBuilder.append("(")

        getCallingCardsQueryBuilder.append("cc.home_page=? ")

        getCallingCardsQueryBuilder.append("OR cc.promotion_link=? ")

        getCallingCardsQueryBuilder.append("OR cc.main_location=? ")

        // The locations and web_properties JSON arrays are matched as text with GLOB, so any card
        // whose JSON mentions the uuid anywhere matches, not only exact elements.
        getCallingCardsQueryBuilder.append("OR locations GLOB ? ")

        getCallingCardsQueryBuilder.append("OR web_properties GLOB ?")

        getCallingCardsQueryBuilder.append(");")

        val connection = lazyInitConnection()

        try {
            val preparedCallingCardStatement =
                connection.prepareStatement(getCallingCardsQueryBuilder.toString())

            // The parameter order must follow the placeholder order in the query: three blob
            // comparisons first, then the two GLOB patterns.
            preparedCallingCardStatement.setBytes(1, blobifiedRootUUID)
            preparedCallingCardStatement.setBytes(2, blobifiedRootUUID)
            preparedCallingCardStatement.setBytes(3, blobifiedRootUUID)

            // Matches any JSON text containing the uuid
            val uuidGlobPattern = "*$uuid*"
            preparedCallingCardStatement.setString(4, uuidGlobPattern)
            preparedCallingCardStatement.setString(5, uuidGlobPattern)

            val callingCardResultSet = preparedCallingCardStatement.executeQuery()

            while (callingCardResultSet.next()) {
                val blobifiedCallingCardUuid = callingCardResultSet.getBytes(1)
                val callingCardLanguageCode = callingCardResultSet.getString(2)
                val blobifiedCallingCardCustomerUuid = callingCardResultSet.getBytes(3)
                val callingCardCustomerNameId = callingCardResultSet.getInt(4)
                val callingCardEdition = callingCardResultSet.getString(5)
                val callingCardCustomerTier = callingCardResultSet.getInt(6)
                val callingCardFaviconId = callingCardResultSet.getInt(7)
                val blobifiedCallingCardHomePageUuid = callingCardResultSet.getBytes(8)
                val blobifiedCallingCardMainLocationUuid = callingCardResultSet.getBytes(9)
                val blobifiedCallingCardPromotionLinkUuid = callingCardResultSet.getBytes(10)
                val callingCardAboutId = callingCardResultSet.getInt(11)
                val callingCardImagesJson = callingCardResultSet.getString(12)
                val callingCardObjectionableContentRatings = callingCardResultSet.getString(13)
                val callingCardAddedTimestamp = callingCardResultSet.getInt(14)
                val callingCardModifiedTimestamp = callingCardResultSet.getInt(15)

                val callingCardUuid = UuidUtils.getAsString(blobifiedCallingCardUuid)!!
                val callingCardCustomerUuid =
                    UuidUtils.getAsString(blobifiedCallingCardCustomerUuid)!!
                val callingCardHomePageUuid = UuidUtils.getAsString(blobifiedCallingCardHomePageUuid)!!
                val callingCardMainLocationUuid =
                    UuidUtils.getAsString(blobifiedCallingCardMainLocationUuid)
                val callingCardPromotionLinkUuid =
                    UuidUtils.getAsString(blobifiedCallingCardPromotionLinkUuid)

                val recordMap = mapOf(
                    "uuid" to callingCardUuid,
                    "languageCode" to callingCardLanguageCode,
                    "customerUuid" to callingCardCustomerUuid,
                    "customerNameId" to callingCardCustomerNameId,
                    "edition" to callingCardEdition,
                    "callingCardCustomerTier" to callingCardCustomerTier,
                    "faviconId" to callingCardFaviconId,
                    "homePageUuid" to callingCardHomePageUuid,
                    "mainLocationUuid" to callingCardMainLocationUuid,
                    "promotionLinkUuid" to callingCardPromotionLinkUuid,
                    "aboutId" to callingCardAboutId,
                    "imagesJson" to callingCardImagesJson,
                    "objectionableContentRatings" to callingCardObjectionableContentRatings,
                    "addedTs" to callingCardAddedTimestamp,
                    "modifiedTs" to callingCardModifiedTimestamp
                )

                val callingCard = transformToCallingCard(
                    recordMap,
                    objectionableContentThresholdMap,
                    treatUnratedSearchResultsAsObjectionable,
                    filterOutIds
                )

                if (callingCard != null) {
                    var alreadyHasCallingCard = false
                    // Rows that share a uuid, such as one per language, are merged into the first
                    // card seen through absorb. This makes the scan quadratic in the number of
                    // results.
                    for (callingCardI in returnResults) {
                        if (callingCardI.uuid == callingCard.uuid) {
                            callingCardI.absorb(callingCard)
                            alreadyHasCallingCard = true
                            break
                        }
                    }

                    if (!alreadyHasCallingCard) {
                        returnResults.add(callingCard)
                    }
                }
            }

            if (returnResults.isEmpty()) {
                return null
            } else {
                // Only the first merged card is returned, in whatever order the database produced
                // the rows, and any further matches are discarded.
                return returnResults.first()
            }
        } catch (ex: Exception) {
            // Errors are printed rather than logged or rethrown, so a query failure looks the same
            // to callers as "no card".
            ex.printStackTrace()
        }

        return null
    }

    @Synchronized
    fun getCallingCards(
        withReferencesToEntries: Map<Int, List<Int>>,
        withHomePageReferenceTo: List<WebResult>,
        withMainLocationReferenceTo: List<LocationResult>,
        objectionableContentThresholdMap: Map<String, Double>,
        treatUnratedSearchResultsAsObjectionable: Boolean,
        filterOutIds: Set<String>,
        includedLanguages: Set<String>?
    ): List<CallingCard> {
        try {
            val actualLanguages = includedLanguages ?: setOf()

            // ByteArray uses identity equality, so this set does not remove duplicate uuids.
            // Duplicates only repeat values in the IN list.
            val homePageUuids = HashSet<ByteArray>()
            val mainLocationUuids = HashSet<ByteArray>()

            for (webResult in withHomePageReferenceTo) {
                val callingCardHomePageUuid = webResult.uuid.toString()
                val blobifiedUuid = UuidUtils.getAsByteArray(callingCardHomePageUuid)!!

                homePageUuids.add(blobifiedUuid)
            }

            for (locationResult in withMainLocationReferenceTo) {
                val mainLocationUuid = locationResult.uuid.toString()
                val blobifiedUuid = UuidUtils.getAsByteArray(mainLocationUuid)!!

                mainLocationUuids.add(blobifiedUuid)
            }

            val returnResults = ArrayList<CallingCard>()

            val titleEntryIds = withReferencesToEntries.getOrDefault(
                TokenEntryTypes.Title.type,
                emptyList()
            )
            // When no title entries are given, the list is empty, and that branch of the OR can
            // match nothing.
            val formattedTitleEntryIds = getIntListForSql(titleEntryIds)
            val formattedLanguages = getTextListForSql(actualLanguages)

            val connection = lazyInitConnection()

            val blobifiedHomePageUuids = getBlobListForSql(homePageUuids)
            val blobifiedMainLocationUuids = getBlobListForSql(mainLocationUuids)

            val getBasicCallingCardsQueryBuilder = StringBuilder()
            getBasicCallingCardsQueryBuilder.append("SELECT uuid, lang_code, customer_uuid, customer_name_id, edition, tier, ")
            getBasicCallingCardsQueryBuilder.append("favicon_id, home_page, main_location, promotion_link, about_id, images, objectionable_content, added_ts, modified_ts ")
            getBasicCallingCardsQueryBuilder.append("FROM ")
            getBasicCallingCardsQueryBuilder.append(TableNameCallingCards)
            getBasicCallingCardsQueryBuilder.append(" WHERE ")
            getBasicCallingCardsQueryBuilder.append("removed_ts=0 AND ")
            getBasicCallingCardsQueryBuilder.append("lang_code IN $formattedLanguages AND ")
            getBasicCallingCardsQueryBuilder.append("(")
            // Ids and blobs are inlined into the SQL, so the statement text changes with every
            // input and the prepared statement is never reused.
            getBasicCallingCardsQueryBuilder.append("customer_name_id IN ${formattedTitleEntryIds} ")
            getBasicCallingCardsQueryBuilder.append("OR home_page IN ($blobifiedHomePageUuids) ")
            getBasicCallingCardsQueryBuilder.append("OR main_location IN (${blobifiedMainLocationUuids})")
            getBasicCallingCardsQueryBuilder.append(");")

            val preparedBasicCallingCardStatement =
                connection.prepareStatement(getBasicCallingCardsQueryBuilder.toString())
            val basicCallingCardResultSet = preparedBasicCallingCardStatement.executeQuery()

            // The column indexes must match the SELECT order above; this mapping duplicates the
            // one in getCallingCardAssociatedTo and must be kept in step with it.
            while (basicCallingCardResultSet.next()) {
                val blobifiedCallingCardUuid = basicCallingCardResultSet.getBytes(1)
                val callingCardLanguageCode = basicCallingCardResultSet.getString(2)
                val blobifiedCallingCardCustomerUuid = basicCallingCardResultSet.getBytes(3)
                val callingCardCustomerNameId = basicCallingCardResultSet.getInt(4)
                val callingCardEdition = basicCallingCardResultSet.getString(5)
                val callingCardCustomerTier = basicCallingCardResultSet.getInt(6)
                val callingCardFaviconId = basicCallingCardResultSet.getInt(7)
                val blobifiedCallingCardHomePageUuid = basicCallingCardResultSet.getBytes(8)
                val blobifiedCallingCardMainLocationUuid = basicCallingCardResultSet.getBytes(9)
                val blobifiedCallingCardPromotionLinkUuid = basicCallingCardResultSet.getBytes(10)
                val callingCardAboutId = basicCallingCardResultSet.getInt(11)
                val callingCardImagesJson = basicCallingCardResultSet.getString(12)
                val callingCardObjectionableContentRatings = basicCallingCardResultSet.getString(13)
                val callingCardAddedTimestamp = basicCallingCardResultSet.getInt(14)
                val callingCardModifiedTimestamp = basicCallingCardResultSet.getInt(15)

                val callingCardUuid = UuidUtils.getAsString(blobifiedCallingCardUuid)!!
                val callingCardCustomerUuid =
                    UuidUtils.getAsString(blobifiedCallingCardCustomerUuid)!!
                val callingCardHomePageUuid = UuidUtils.getAsString(blobifiedCallingCardHomePageUuid)!!
                val callingCardMainLocationUuid =
                    UuidUtils.getAsString(blobifiedCallingCardMainLocationUuid)
                val callingCardPromotionLinkUuid =
                    UuidUtils.getAsString(blobifiedCallingCardPromotionLinkUuid)

                val recordMap = mapOf(
                    "uuid" to callingCardUuid,
                    "languageCode" to callingCardLanguageCode,
                    "customerUuid" to callingCardCustomerUuid,
                    "customerNameId" to callingCardCustomerNameId,
                    "edition" to callingCardEdition,
                    "callingCardCustomerTier" to callingCardCustomerTier,
                    "faviconId" to callingCardFaviconId,
                    "homePageUuid" to callingCardHomePageUuid,
                    "mainLocationUuid" to callingCardMainLocationUuid,
                    "promotionLinkUuid" to callingCardPromotionLinkUuid,
                    "aboutId" to callingCardAboutId,
                    "imagesJson" to callingCardImagesJson,
                    "objectionableContentRatings" to callingCardObjectionableContentRatings,
                    "addedTs" to callingCardAddedTimestamp,
                    "modifiedTs" to callingCardModifiedTimestamp
                )

                // transformToCallingCard returns null for cards removed by the thresholds, the
                // unrated rule or filterOutIds, and those cards are left out of the results.
                val callingCard = transformToCallingCard(
                    recordMap,
                    objectionableContentThresholdMap,
                    treatUnratedSearchResultsAsObjectionable,
                    filterOutIds
                )

                if (callingCard != null) {
                    var alreadyHasCallingCard = false
                    for (callingCardI in returnResults) {
                        if (callingCardI.uuid == callingCard.uuid) {
                            callingCardI.absorb(callingCard)
                            alreadyHasCallingCard = true
                            break
                        }
                    }

                    if (!alreadyHasCallingCard) {
                        returnResults.add(callingCard)
                    }
                }
            }

            return returnResults
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // On any failure, an empty list is returned, which cannot be told apart from a query that
        // found no matches.
        return listOf()
    }

}
