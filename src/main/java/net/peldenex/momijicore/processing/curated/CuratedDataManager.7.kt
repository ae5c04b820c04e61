package net.peldenex.momijicore.processing.curated

import java.security.MessageDigest
import java.sql.Connection
import java.sql.PreparedStatement
import java.util.TreeMap
import java.util.UUID
import net.peldenex.momijicore.models.callingcards.BasicCallingCard
import net.peldenex.momijicore.models.callingcards.CallingCard
import net.peldenex.momijicore.models.callingcards.CallingCardCustomerTier
import net.peldenex.momijicore.models.callingcards.CallingCardEdition
import net.peldenex.momijicore.models.callingcards.FullCallingCard
import net.peldenex.momijicore.models.callingcards.images.FullCallingCardImage
import net.peldenex.momijicore.models.location.Location
import net.peldenex.momijicore.models.webpage.WebPage
import net.peldenex.momijicore.utils.UuidUtils
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.tokenstore.TokenStore

class CuratedDataManager : PubSubSubscriber {

    private lateinit var tokenStore: TokenStore

    private lateinit var md: MessageDigest

    private var connection: Connection? = null

    private lateinit var TableNameLocations: String

    private var insertLocationPreparedStatement: PreparedStatement? = null
    private var updateLocationPreparedStatement: PreparedStatement? = null

    private lateinit var isExistingPreparedStatements: TreeMap<String, PreparedStatement>
    private fun transformToCallingCard(
        map: Map<String, Any?>,
        objectionableContentThresholdMap: Map<String, Double>,
        treatUnratedSearchResultsAsObjectionable: Boolean,
        filterOutIds: Set<String>,
        deep: Boolean = false
    ): CallingCard? {
        try {
            if (map.isEmpty()) {
                return null
            }

            // A uuid listed in filterOutIds is skipped before any token or page lookups are done.
            val uuid = map["uuid"] as String
            if (filterOutIds.contains(uuid)) {
                // Skip
                return null
            }

            val languageCode = map.get("languageCode") as String
            val customerUuid = map.get("customerUuid") as String

            val customerNameId = map.get("customerNameId") as Int
            // A missing customer name throws, and the catch below turns that into a null result,
            // the same as for any cast or UUID parse failure.
            val customerNameEntry = tokenStore.get(customerNameId)
            var customerName: String? = null
            if (customerNameEntry != null) {
                customerName = tokenStore.getTokenText(customerNameEntry)
            } else {
                throw IllegalArgumentException("Customer must have a name.")
            }

            val editionId = map.get("edition") as String
            val edition = CallingCardEdition.getCallingCardEditionById(editionId)

            val tierId = map.get("callingCardCustomerTier") as Int
            val callingCardCustomerTier = CallingCardCustomerTier.getById(tierId)

            val homePageUuid = map.get("homePageUuid") as String
            val homePage = getWebPage(homePageUuid)
            // A home page that cannot be resolved drops the whole card instead of producing one
            // without a home page.
            if(homePage == null) {
                // Soft error: home page is invalid or broken
                return null
            }

            val addedTs = map.get("addedTs") as Int
            val modifiedTs = map.get("modifiedTs") as Int

            val callingCard = if (edition == CallingCardEdition.Basic) {
                val callingCard = BasicCallingCard(
                    UUID.fromString(uuid),
                    UUID.fromString(customerUuid),
                    mapOf(languageCode to customerName),
                    callingCardCustomerTier,
                    addedTs,
                    modifiedTs,
                    0
                )
                callingCard.setHomePageUuid(languageCode, UUID.fromString(homePageUuid))
                callingCard
            } else {

                // Other, more detailed editions will require additional data
                var favicon: String? = null
                val faviconId = map.get("faviconId") as Int
                // Zero or a negative value means there is no favicon; a lookup miss also leaves
                // favicon as null.
                if (faviconId > 0) {
                    val faviconEntry = tokenStore.get(faviconId)
                    if (faviconEntry != null) {
                        favicon = tokenStore.getTokenText(faviconEntry)
                    }
                }
                val aboutId = map.get("aboutId") as Int?
                var aboutText: String = ""
                if (aboutId != null) {
                    val aboutTextEntry = tokenStore.get(aboutId)
                    if (aboutTextEntry != null) {
                        aboutText = tokenStore.getTokenText(aboutTextEntry)
                    }
                }

                val imagesJson = map.getOrDefault("imagesJson", "[]") as String

                val imagesList = getStringListMapFromJson(imagesJson)
                val images = ArrayList<FullCallingCardImage>()
                // An image is kept only when both its URL token and its description token are
                // non-zero and resolve. Any gap skips just that image, not the card.
                for (imageMap: Map<String, Any> in imagesList) {
                    val urlId = imageMap.getOrDefault("urlId", 0) as Int
                    if (urlId == 0) {
                        continue
                    }
                    val descId = imageMap.getOrDefault("descId", 0) as Int
                    if (descId == 0) {
                        continue
                    }
                    val urlEntry = tokenStore.get(urlId)
                    if (urlEntry == null) {
                        continue
                    }
                    val url = tokenStore.getTokenText(urlEntry)
                    val descEntry = tokenStore.get(descId)
                    if (descEntry == null) {
                        continue
                    }
                    val description = tokenStore.getTokenText(descEntry)

                    val image = FullCallingCardImage(url, description)
                    images.add(image)
                }

                var mainLocationUuid = map.get("mainLocationUuid") as String?
                var mainLocation: Location? = null

                var promotionLinkUuid = map.get("promotionLinkUuid") as String?
                var promotionLink: WebPage? = null

                var extraLocationsJson = map.get("extraLocationsJson") as String?
                var extraLocations: List<Location>? = null

                var webPropertiesJson = map.get("webPropertiesJson") as String?
                var webProperties: List<WebPage>? = null

                // Linked locations and web pages are only fetched for deep requests. The UUIDs
                // themselves are still set on the card below, so shallow cards keep the references
                // without the loaded objects.
                if (deep) {
                    if (mainLocationUuid != null) {
                        mainLocation = getLocation(mainLocationUuid)
                    }

                    if (!extraLocationsJson.isNullOrEmpty()) {
                        val locationUuids = getStringListFromJson(extraLocationsJson)
                        extraLocations = getLocations(locationUuids)
                    }

                    if (promotionLinkUuid != null) {
                        promotionLink = getWebPage(promotionLinkUuid)
                    }

                    if (!webPropertiesJson.isNullOrEmpty()) {
                        val webProertiesUuids = getStringListFromJson(webPropertiesJson)
                        webProperties = getWebPages(webProertiesUuids)
                    }

                }

                val objectionableContent = map.get("objectionableContentRatings") as String?
                val objectionableContentMap = getStringMapFromJson(objectionableContent) as Map<String, Double>

                var passedObjectionableContentRequirements: Boolean = true
                // With an empty threshold map, every card passes. Note that Basic edition cards
                // never reach this check at all.
                for (key: String in objectionableContentThresholdMap.keys) {
                    val threshold = objectionableContentThresholdMap.get(key)!!
                    // A missing rating falls back to 1.0 or 0.0. For example, with a threshold of
                    // 0.5 and no rating for the key, the entry is rejected only when unrated
                    // entries are treated as objectionable (1.0 > 0.5).
                    val value = (objectionableContentMap.getOrDefault(
                        key,
                        if (treatUnratedSearchResultsAsObjectionable) {
                            // User has set that unrated entries are objectionable, so the default value is set to 1 instead of 0.
                            1.0
                        } else {
                            0.0
                        }
                    ) as Number).toDouble()

                    // Reaching the threshold exactly still passes; only a strictly greater value
                    // rejects. The first failing key ends the check.
                    if (value > threshold) {
                        passedObjectionableContentRequirements = false
                        break
                    }

                }

                if (!passedObjectionableContentRequirements) {
                    return null
                }

                val callingCard = FullCallingCard(
                    UUID.fromString(uuid),
                    UUID.fromString(customerUuid),
                    mapOf(languageCode to customerName),
                    callingCardCustomerTier,
                    addedTs,
                    modifiedTs,
                    0
                )
                callingCard.setHomePageUuid(languageCode, UUID.fromString(homePageUuid))
                if (favicon != null) {
                    callingCard.setFavicon(languageCode, favicon)
                }
                callingCard.setAboutText(languageCode, aboutText)
                for (image: FullCallingCardImage in images) {
                    callingCard.addImage(languageCode, image)
                }

                callingCard.objectionableContentRatings.put(languageCode, objectionableContentMap)

                // An empty UUID string is skipped here because UUID.fromString would reject it. A
                // shallow load sets the UUID without the Location.
                if (!mainLocationUuid.isNullOrEmpty()) {
                    callingCard.setMainLocationUuid(languageCode, UUID.fromString(mainLocationUuid))
                }
                if (mainLocation != null) {
                    callingCard.setMainLocation(languageCode, mainLocation)
                }

                if (!extraLocations.isNullOrEmpty()) {
                    // Indices follow the order of the stored JSON list, starting at 0.
                    var index = 0
                    for (location: Location in extraLocations) {
                        callingCard.addExtraLocation(languageCode, location, index++)
                    }
                }

                if (!promotionLinkUuid.isNullOrEmpty()) {
                    callingCard.setPromotionLinkUuid(languageCode, UUID.fromString(promotionLinkUuid))
                }
                if (promotionLink != null) {
                    callingCard.setPromotionLink(languageCode, promotionLink)
                }

                if (!webProperties.isNullOrEmpty()) {
                    var index = 0
                    for (webProperty: WebPage in webProperties) {
                        callingCard.addWebProperty(languageCode, webProperty, index++)
                    }
                }
                callingCard
            }

            return callingCard
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return null

    }

    private fun lazyGetInsertLocationPreparedStatement(): PreparedStatement {

        // Prepared once and reused; the placeholder order must match the 16 listed columns.
        if (this.insertLocationPreparedStatement == null) {
            val query = StringBuilder()
            query.append("INSERT INTO ")
            query.append(TableNameLocations)
            query.append(" (opt_id, uuid, title_1_id, title_2_id, title_3_id, title_4_id, title_5_id, title_6_id, tags_id, latitude, longitude, license_id, cc, added_ts, modified_ts, removed_ts) ")
            query.append(" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
            query.append(";")

            val connection = this.lazyInitConnection()
            this.insertLocationPreparedStatement = connection.prepareStatement(query.toString())
        }
        return this.insertLocationPreparedStatement!!
    }

    private fun lazyGetUpdateLocationPreparedStatement(): PreparedStatement {

        if (this.updateLocationPreparedStatement == null) {
            val query = StringBuilder()
            query.append("UPDATE ")
            query.append(TableNameLocations)
            query.append(" SET ")
            // The SET values take parameters 1–14, and the WHERE clause takes 15–17: opt_id, uuid,
            // then the incoming modified_ts.
            query.append("title_1_id=?, title_2_id=?, title_3_id=?, title_4_id=?, title_5_id=?, title_6_id=?, tags_id=?, latitude=?, longitude=?, license_id=?, cc=?, added_ts=?, modified_ts=?, removed_ts=? ")
            // The modified_ts < ? guard means an update only lands when the incoming row is
            // strictly newer. An equal or older timestamp matches no row and leaves the stored
            // data unchanged.
            query.append("WHERE opt_id=? AND uuid=? AND modified_ts < ?")
            query.append(";")

            val connection = this.lazyInitConnection()
            this.updateLocationPreparedStatement = connection.prepareStatement(query.toString())
        }
        return this.updateLocationPreparedStatement!!
    }

    private fun getIsExistingPreparedStatement(tableName: String): PreparedStatement {

        // One cached statement per table name. It is prepared on first use and reused after that,
        // so each table is prepared only once per connection.
        var result = this.isExistingPreparedStatements.get(tableName)
        if (result == null) {
            val query = StringBuilder()
            query.append("SELECT modified_ts FROM ")
            query.append(tableName)
            query.append(" WHERE uuid=?")
            query.append(";")

            val connection = this.lazyInitConnection()
            result = connection.prepareStatement(query.toString())

            this.isExistingPreparedStatements.put(tableName, result)
        }
        return result!!
    }

    private fun getModifiedTimestamps(tableName: String, uuids: List<ByteArray>): Map<String, Int> {
        val results = TreeMap<String, Int>()

        val query = StringBuilder()
        query.append("SELECT uuid, modified_ts FROM ")
        query.append(tableName)
        query.append(" WHERE uuid IN (")
        // The UUIDs are inlined as hex blob literals, so this statement is built fresh on each
        // call rather than cached like the single-row lookups.
        for (uuid: ByteArray in uuids) {
            query.append("x'")
            query.append(uuid.toHexString())
            query.append("',")
        }
        // Drops the trailing comma after the last literal. If uuids is empty, this removes the "("
        // instead and the query is malformed; the resulting failure surfaces at prepareStatement,
        // outside the try.
        query.deleteCharAt(query.lastIndex)
        query.append(");")

        val connection = this.lazyInitConnection()
        val statement = connection.prepareStatement(query.toString())

        try {
            val result = statement.executeQuery()
            while (result.next()) {
                val uuidBlob = result.getBytes(1)
                val lastModifiedTimestamp = result.getInt(2)
                // The returned map is keyed by the UUID string form, so callers must compare
                // against string UUIDs rather than raw bytes.
                val uuid: String = UuidUtils.getAsString(uuidBlob)!!

                results.put(uuid, lastModifiedTimestamp)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return results
    }

    /**
     * Returns the stored modified timestamp, or null if no row with the UUID exists.
     */
    @Deprecated("Phasing out in favor of getModifiedTimestamps")
    private fun isExisting(tableName: String, uuid: ByteArray): Int? {
        val statement = this.getIsExistingPreparedStatement(tableName)
        statement.setBytes(1, uuid)

        try {
            val result = statement.executeQuery()
            // Only the first matching row is read; no row means null.
            if (result.next()) {
                val lastModifiedTimestamp = result.getInt(1)

                return lastModifiedTimestamp
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return null
    }

    /**
     * Derives a two-byte opt_id from the digest of the UUID, so the same UUID always maps to the
     * same opt_id. digest() also resets md, so the next call starts from a clean state; md is
     * shared, so calls must not overlap.
     */
    private fun getOptIdFor(uuid: ByteArray): ByteArray {
        this.md.update(uuid)
        val bytes = this.md.digest()
        val result = ByteArray(2)
        // Only the first two digest bytes are kept. For example, a digest starting 0x3A 0x7F gives
        // opt_id {0x3A, 0x7F}, and the rest of the digest is discarded.
        for (i in 0..1) {
            result[i] = bytes[i]
        }
        return result
    }
}
