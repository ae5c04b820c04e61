package net.peldenex.momijicore.processing.curated

import java.sql.Connection
import java.util.TreeMap
import java.util.UUID
import net.peldenex.htmlentitydecoder.HtmlEntityDecoder
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.callingcards.CallingCard
import net.peldenex.momijicore.models.callingcards.FullCallingCard
import net.peldenex.momijicore.models.callingcards.images.FullCallingCardImage
import net.peldenex.momijicore.models.callingcards.lists.FiftyList
import net.peldenex.momijicore.models.callingcards.lists.TenList
import net.peldenex.momijicore.models.callingcards.lists.ThreeList
import net.peldenex.momijicore.models.data.TokenEntryTypes
import net.peldenex.momijicore.tokenization.MomijiTokenContentFormatter
import net.peldenex.momijicore.utils.DateTimeUtils
import net.peldenex.momijicore.utils.UuidUtils
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.texttokenizer.TextTokenizer
import net.peldenex.tokenstore.TokenStore

class CuratedDataManager(
    private val TableNameCallingCards: String,
    private val TableNameLocations: String,
    private val TableNameWebPages: String,
    private val tokenStore: TokenStore,
    private val textTokenizer: TextTokenizer,
    private val momijiTokenContentFormatter: MomijiTokenContentFormatter
) : PubSubSubscriber {

    private var connection: Connection? = null
    private var mutationCount: Int = 0

    private fun insertCallingCard(callingCard: CallingCard): Boolean {
        //Used for SQL
        val isFullEdition = callingCard is FullCallingCard
        val edition = if(isFullEdition) "f" else "b"
        val callingCardCustomerTier = callingCard.callingCardCustomerTier
        // The card UUID must convert to bytes; the !! throws before any work is done if it does
        // not.
        val uuid: ByteArray = UuidUtils.getAsByteArray(callingCard.uuid.toString())!!
        val optId: ByteArray? = getOptIdFor(uuid)

        // One record per language, iterated in sorted language order
        val recordsMap: MutableMap<String, MutableMap<String,Any?>> = TreeMap()
        recordsMap[Constants.languageEnglish] = TreeMap()
        recordsMap[Constants.languageJapanese] = TreeMap()

        for (record in recordsMap.values) {
            // These defaults are shared by both language records. faviconId stays 0 and themes
            // stays "{}" unless a later per-language value overwrites them.
            record["faviconId"] = 0
            record["customerUuid"] = callingCard.customerUuid
            record["optId"] = optId
            record["uuid"] = callingCard.uuid
            record["edition"] = edition
            record["callingCardCustomerTier"] = callingCardCustomerTier.id
            record["themes"] = "{}"
            record["addedTs"] = callingCard.firstAddedTimestamp
            record["modifiedTs"] = callingCard.lastModifiedTimestamp
            record["removedTs"] = callingCard.removedTimestamp
        }

        // The !! on recordsMap[languageCode] throws for any language code other than the two
        // seeded above. The same holds for every per-language map below.
        callingCard.customerName.forEach { (languageCode, customerName_unformatted) ->
            val customerName = HtmlEntityDecoder.decode(customerName_unformatted).trim()
            val customerNameTokens = textTokenizer.tokenize(customerName, true, true)
            val customerNameEntryId: Int = tokenStore.set(customerNameTokens, TokenEntryTypes.Title.type, null, null,
                1, momijiTokenContentFormatter, null) ?: 0
            // The entry ID defaults to 0 when the store returns null, and only a positive ID is
            // recorded. A card whose name was not stored for a language then fails below with
            // "customer name entry ID was null".
            if (customerNameEntryId > 0) {
                recordsMap[languageCode]!!["customerNameEntryId"] = customerNameEntryId
            }
        }

        callingCard.homePageUuid_2.forEach { (languageCode, homePageUuid) ->
            recordsMap[languageCode]!!["homePageUuid"] = homePageUuid
        }

        if (callingCard is FullCallingCard) {
            callingCard.favicon.forEach { (languageCode, faviconUrl) ->
                val faviconId = persistUrlToTokenStore(faviconUrl)
                recordsMap[languageCode]!!["faviconId"] = faviconId
            }

            callingCard.mainLocationUuid.forEach { (languageCode, mainLocation) ->
                recordsMap[languageCode]!!["mainLocationUuid"] = mainLocation
            }

            callingCard.promotionLinkUuid.forEach { (languageCode, promotionsLinkUuid) ->
                recordsMap[languageCode]!!["promotionsLinkUuid"] = promotionsLinkUuid
            }

            callingCard.aboutText.forEach { (languageCode, aboutText) ->
                val about = aboutText.trim()
                if (about.isNotEmpty()) {
                    val aboutTokens = textTokenizer.tokenize(about, true, true)
                    val aboutEntryId: Int = tokenStore.set(aboutTokens, TokenEntryTypes.Paragraph.type,
                        null, null, 1, momijiTokenContentFormatter, null) ?: 0
                    if (aboutEntryId > 0) {
                        recordsMap[languageCode]!!["aboutId"] = aboutEntryId
                    }
                }
            }

            callingCard.objectionableContentRatings.forEach { (languageCode, objectionableContentRatings) ->
                recordsMap[languageCode]!!["objectionableContent"] = objectionableContentRatings
            }

            callingCard.images.forEach { (languageCode, imageList) ->
                val images: List<FullCallingCardImage> = (imageList as ThreeList).all
                val imageInfoMapList = mutableListOf<Map<String,Int>>()
                images.forEach {
                    val urlId = persistUrlToTokenStore(it.url)
                    val descId = persistSentenceToTokenStore(it.description)
                    val imageRecordMap = mapOf(Pair("urlId",urlId), Pair("descId",descId))
                    imageInfoMapList.add(imageRecordMap)
                }
                recordsMap[languageCode]!!["images"] = imageInfoMapList
            }

            // The UUID lists here and below are kept in the record and turned into SQL text only
            // at insert time.
            callingCard.webPropertiesUuids.forEach { (languageCode, webPropertiesUuidHolder) ->
                val webProperties = (webPropertiesUuidHolder as FiftyList).all
                recordsMap[languageCode]!!["webProperties"] = webProperties
            }

            callingCard.extraLocationUuids.forEach { (languageCode, extraLocationUuidHolder) ->
                val locations = (extraLocationUuidHolder as TenList).all
                recordsMap[languageCode]!!["locations"] = locations
            }
        }

        val connection = lazyInitConnection()

        // Each language record is inserted by its own statement. A failure returns false at once,
        // so records already inserted for earlier languages stay in place and later ones are never
        // written.
        recordsMap.forEach { (languageCode, record) ->
            val addedTs: Int = (record["addedTs"] as Int?) ?: throw IllegalStateException("Calling card added timestamp was null!")
            val modifiedTs: Int = (record["modifiedTs"] as Int?) ?: throw IllegalStateException("Calling card modified timestamp was null!")
            val removedTs: Int = (record["removedTs"] as Int?) ?: throw IllegalStateException("Calling card removed timestamp was null!")
            val uuid1: UUID = (record["uuid"] as UUID?) ?: throw IllegalStateException("Calling card UUID was null!")
            val uuidBlob: ByteArray? = UuidUtils.getAsByteArray(uuid1.toString())
            val customerUuid: UUID = (record["customerUuid"] as UUID?) ?: throw IllegalStateException("Calling card customer UUID was null!")
            val customerUuidBlob: ByteArray? = UuidUtils.getAsByteArray(customerUuid.toString())
            val customerNameEntryId: Int = (record["customerNameEntryId"] as Int?) ?: throw IllegalStateException("Calling card customer name entry ID was null!")
            val edition: String? = (record["edition"] as String?)
            if (edition.isNullOrEmpty()) { throw IllegalStateException("Calling card edition was null or empty!") }
            val callingCardCustomerTier1: Int = (record["callingCardCustomerTier"] as Int?) ?: throw IllegalStateException("Calling card customer tier was null!")
            // Optional fields fall back to 0, "{}", an empty list or an empty map. The favicon and
            // about IDs then bind as 0 instead of NULL.
            val faviconId: Int = record.getOrDefault("faviconId", 0) as Int
            val themes: String = record.getOrDefault("themes", "{}") as String
            val homePageUuid: UUID = (record["homePageUuid"] as UUID?) ?: throw IllegalStateException("Calling card HomePage UUID was null!")
            val homePageUuidBlob: ByteArray = UuidUtils.getAsByteArray(homePageUuid.toString())!!
            val mainLocationUuid: UUID? = (record["mainLocationUuid"] as UUID?)
            val promotionsLinkUuid: UUID? = (record["promotionsLinkUuid"] as UUID?)
            // Main location and promotion link may be absent; the null UUID string is passed
            // through, so these columns may bind as null.
            val mainLocationUuidBlob: ByteArray? = UuidUtils.getAsByteArray(mainLocationUuid?.toString())
            val promotionsLinkUuidBlob: ByteArray? = UuidUtils.getAsByteArray(promotionsLinkUuid?.toString())
            val aboutId: Int = record.getOrDefault("aboutId", 0) as Int
            val images: List<Map<String, Int>> = record.getOrDefault("images",null) as List<Map<String, Int>>? ?: listOf()
            val imagesJson: String? = getStringListMapForSql(images)
            val locations: List<UUID> = record.getOrDefault("locations", listOf<UUID>()) as List<UUID>
            val locationsJson: String? = getStringListForSql(locations)
            val webProperties: List<UUID> = record.getOrDefault("webProperties", listOf<UUID>()) as List<UUID>
            val webPropertiesJson: String? = getStringListForSql(webProperties)
            val objectionableContentMap: Map<String, Double> = record.getOrDefault("objectionableContent", mapOf<String, Double>()) as Map<String, Double>
            val objectionableContent: String? = getStringMapForSql(objectionableContentMap)

            //Insert
            //language=SQL
            val query = StringBuilder()
            query.append("INSERT INTO "); query.append(TableNameCallingCards)
            query.append(" (opt_id, uuid, lang_code, customer_uuid, customer_name_id, edition, tier, ")
            query.append("favicon_id, themes, home_page, main_location, promotion_link, about_id, images, ")
            query.append("locations, web_properties, objectionable_content, added_ts, modified_ts, removed_ts) ")
            // Parameters 1 to 14 come first; locations and web_properties are spliced into the SQL
            // as NULL or a jsonb_array(...) expression with no placeholder, so the last four
            // placeholders bind as 15 to 18. Adding a placeholder before them shifts every later
            // index.
            query.append("VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,")
            // The JSON text is written straight into the query, not bound. An empty or null list
            // string yields a literal NULL column value.
            if (locationsJson.isNullOrEmpty()) { query.append("NULL,") }else{ query.append("jsonb_array($locationsJson),") }
            if (webPropertiesJson.isNullOrEmpty()) { query.append("NULL,") }else{ query.append("jsonb_array($webPropertiesJson),") }
            query.append("?,?,?,?);")
            // The statement is prepared per language because the SQL text varies with whether the
            // location and web property lists are empty.
            val insertStatement = connection.prepareStatement(query.toString())
            insertStatement.setBytes(1, optId)
            insertStatement.setBytes(2, uuidBlob)
            insertStatement.setString(3, languageCode)
            insertStatement.setBytes(4, customerUuidBlob)
            insertStatement.setInt(5, customerNameEntryId)
            insertStatement.setString(6, edition)
            insertStatement.setInt(7, callingCardCustomerTier1)
            insertStatement.setInt(8, faviconId)
            insertStatement.setString(9, themes)
            insertStatement.setBytes(10, homePageUuidBlob)
            insertStatement.setBytes(11, mainLocationUuidBlob)
            insertStatement.setBytes(12, promotionsLinkUuidBlob)
            insertStatement.setInt(13, aboutId)
            insertStatement.setString(14, imagesJson)
            insertStatement.setString(15, objectionableContent)
            insertStatement.setInt(16, addedTs)
            insertStatement.setInt(17, modifiedTs)
            insertStatement.setInt(18, removedTs)

            try {
                // A transaction may be opened before the first write. mutationCount counts rows
                // inserted since then.
                optionallyBeginTransaction()
                insertStatement.executeUpdate()
                mutationCount += 1
            } catch (ex: Exception) {
                ex.printStackTrace()
                return false
            }
        }
        return true
    }

    /**
     * Both bounds are reduced to minute precision and the range is inclusive at both ends. A
     * window that starts and ends in the same minute still matches rows stamped with that minute.
     */
    fun getModifiedWebPageCount(startTimestamp: Double, endTimestamp: Double): Int {
        val startMinute = DateTimeUtils.getMinutePrecisionTimestamp(startTimestamp)
        val endMinute = DateTimeUtils.getMinutePrecisionTimestamp(endTimestamp)
        try {
            val connection = lazyInitConnection()
            val query = StringBuilder()
            // COUNT(title_1_id) skips rows where title_1_id is NULL, so those rows are not counted
            // even if they fall in range.
            query.append("SELECT COUNT(title_1_id) FROM "); query.append(TableNameWebPages)
            query.append(" WHERE ")
            query.append("modified_ts>=? AND modified_ts<=?;")
            val selectStatement = connection.prepareStatement(query.toString())
            selectStatement.setInt(1, startMinute)
            selectStatement.setInt(2, endMinute)
            val result = selectStatement.executeQuery()
            if (result.next()) {
                return result.getInt(1)
            } else {
                return 0
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            return 0
        }
    }

    /**
     * This has the same inclusive minute-precision range as the web page count, applied to the
     * locations table.
     */
    fun getModifiedLocationCount(startTimestamp: Double, endTimestamp: Double): Int {
        val startMinute = DateTimeUtils.getMinutePrecisionTimestamp(startTimestamp)
        val endMinute = DateTimeUtils.getMinutePrecisionTimestamp(endTimestamp)
        try {
            val connection = lazyInitConnection()
            val query = StringBuilder()
            query.append("SELECT COUNT(title_1_id) FROM "); query.append(TableNameLocations)
            query.append(" WHERE ")
            query.append("modified_ts>=? AND modified_ts<=?;")
            val selectStatement = connection.prepareStatement(query.toString())
            selectStatement.setInt(1, startMinute)
            selectStatement.setInt(2, endMinute)
            val result = selectStatement.executeQuery()
            if (result.next()) {
                return result.getInt(1)
            } else {
                return 0
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
            return 0
        }
    }

    //---END SELECTS---
}
