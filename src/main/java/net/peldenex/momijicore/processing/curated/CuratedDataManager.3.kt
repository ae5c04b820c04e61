package net.peldenex.momijicore.processing.curated

import java.sql.Connection
import java.util.TreeMap
import java.util.TreeSet
import java.util.UUID
import net.peldenex.htmlentitydecoder.HtmlEntityDecoder
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.callingcards.CallingCard
import net.peldenex.momijicore.models.data.TokenEntryTypes
import net.peldenex.momijicore.models.location.Location
import net.peldenex.momijicore.tokenization.MomijiTokenContentFormatter
import net.peldenex.momijicore.utils.UuidUtils
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.texttokenizer.TextTokenizer
import net.peldenex.tokenstore.TokenStore
import net.peldenex.tokenstore.extras.Constants as EntryConstants
import org.slf4j.Logger

class CuratedDataManager : PubSubSubscriber {

    private val logger: Logger

    private val TableNameCallingCards: String
    private val TableNameLocations: String

    private val pendingLocationUpdates = ArrayList<Location>()

    private val tokenStore: TokenStore
    private val textTokenizer: TextTokenizer
    private val momijiTokenContentFormatter: MomijiTokenContentFormatter

    private var connection: Connection? = null
    private var mutationCount = 0
    private val stopWords: TreeSet<String>

    private fun transformToLocation(map: Map<String, Any>, filterOutIds: Set<String>): Location? {

        return try {
            val uuid = map["uuid"] as String
            if (filterOutIds.contains(uuid)) {
                return null
            }
            // Title ids are keyed by language code; a title whose token entry no longer exists is
            // left out instead of failing the whole location.
            val titleIds = map["titleIds"] as Map<String, Int>
            val titles = TreeMap<String, String>()
            for (ln in titleIds.keys) {
                val titleIdInt = titleIds[ln]!!
                val titleEntry = tokenStore.get(titleIdInt)
                if (titleEntry != null) {
                    val title = tokenStore.getTokenText(titleEntry)
                    titles[ln] = title
                }
            }
            val tagsId = map["tagsId"] as Int
            val tagsEntry = tokenStore.get(tagsId)
            val tags = tokenStore.getTokenTextList(tagsEntry)
            val latitude = map["lat"] as Double
            val longitude = map["long"] as Double
            // licenseId may be absent from the map and then defaults to 0; every other field is
            // required, and a missing or mistyped one makes this return null.
            val licenseId = map.getOrDefault("licenseId", 0) as Int
            val cc = map["cc"] as Int
            val addedTs = map["addedTs"] as Int
            val modifiedTs = map["modifiedTs"] as Int

            Location(
                UUID.fromString(uuid),
                titles,
                ArrayList(tags),
                latitude,
                longitude,
                licenseId,
                addedTs,
                modifiedTs,
                Constants.unixMidnight.toInt(),
                cc == 1
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
            null
        }
    }

    private fun optionallyProcessPendingLocationUpdates(force: Boolean = false): Map<String, Int>? {

        // Nothing is written until 100 locations are pending; the force flag is ignored, so a
        // smaller tail only leaves this list when a later call pushes it to 100.
        if (pendingLocationUpdates.size < 100) {
            return null
        }

        // gather uuids for update
        val uuids = ArrayList<ByteArray>()
        for (location in pendingLocationUpdates) {
            val uuid = location.uuid.toString()
            val uuidBlob = UuidUtils.getAsByteArray(uuid)
            uuids.add(uuidBlob!!)
        }

        // Returns the stored modified timestamps keyed by UUID string, looked up in one query for
        // the whole batch.
        return getModifiedTimestamps(TableNameLocations, uuids)
    }

    @Synchronized
    private fun optionallySetLocation(location: Location): Boolean? {

        pendingLocationUpdates.add(location)

        // Null means the batch is not full yet, and the location is reported as accepted although
        // it is not written until a later call.
        val modifiedTimestampMap = optionallyProcessPendingLocationUpdates()
        if (modifiedTimestampMap == null) {
            // processing was not done because it did not go over pool yet
            return true
        }
        return setPendingLocations(modifiedTimestampMap)
    }

    @Synchronized
    private fun setPendingLocations(
        modifiedTimestampMap: Map<String, Int>
    ): Boolean? {

        // The pending list is copied and cleared before any writes, so locations added while this
        // batch runs start a new batch instead of being processed twice.
        val locationUpdates = pendingLocationUpdates.clone() as List<Location>
        pendingLocationUpdates.clear()
        var success = true

        for (pendingLocation in locationUpdates) {

            val uuidString = pendingLocation.uuid.toString()
            val lastModifiedTimestamp = modifiedTimestampMap[uuidString]
            // Skips a pending location whose stored modified timestamp is equal or newer, so an
            // older or replayed update never overwrites fresher data; a missing entry in the map
            // means the row does not exist yet.
            if (lastModifiedTimestamp != null && lastModifiedTimestamp >= pendingLocation.lastModifiedTimestamp) {
                // no need to update, already newer
                continue
            }
            try {

                // build entries for titles and link them to the uuid
                val titleIdMap = TreeMap<String, Int>()

                for (ln in pendingLocation.titles.keys) {
                    var title = pendingLocation.titles[ln]!!
                    title = HtmlEntityDecoder.decode(title).trim()
                    val titleTokenized = textTokenizer.tokenize(title, true, true)
                    var titleEntryId = tokenStore.set(
                        titleTokenized,
                        TokenEntryTypes.Title.type,
                        null,
                        null,
                        1,
                        momijiTokenContentFormatter,
                        null
                    )
                    titleEntryId?.let { id ->
                        if (id > 0) {
                            titleIdMap[ln] = id
                        }
                    }
                }

                // With a known stored timestamp the row is updated, otherwise inserted; the inner
                // comparison repeats the skip check above and is always true here.
                success = if (lastModifiedTimestamp != null) {
                    if (lastModifiedTimestamp < pendingLocation.lastModifiedTimestamp) updateLocation(
                        pendingLocation,
                        titleIdMap
                    ) else true
                } else {
                    insertLocation(pendingLocation, titleIdMap)
                }
                // On the first failed insert or update the loop stops, and the remaining locations
                // of this batch are dropped because the pending list was already cleared.
                if (!success) {
                    break
                }
            } catch (ex: Exception) {
                logger.error("Failed to set location $pendingLocation", ex)
                return false
            } finally {
                // Runs after every location, including skipped or failed ones, so the transaction
                // is finished once 500 or more mutations have piled up.
                if (mutationCount >= 500) {
                    // complete the transaction once enough mutations have piled up
                    optionallyFinishTransaction()
                }
            }
        }
        return success
    }

    private fun insertLocation(location: Location, titleIdMap: Map<String, Int>): Boolean {

        val uuidBytes = UuidUtils.getAsByteArray(location.uuid.toString())
        val optIdBytes = getOptIdFor(uuidBytes!!)
        var tagsId = 0
        if (location.tags.isNotEmpty()) {
            // join and tokenize the tags and link them to the location

            val noteAndTagText = location.tags.joinToString(" ")
            val tokens = textTokenizer.tokenize(noteAndTagText)
            val uniqueTokens = sanitizeAllTags(tokens)

            // At most the first 10 unique sanitized tag tokens are stored; for example 14 tokens
            // keep only the first 10.
            val tokensSubset = uniqueTokens.toList().subList(0, minOf(uniqueTokens.size, 10))

            // update tags
            tagsId = tokenStore.set(
                tokensSubset,
                TokenEntryTypes.Tag.type,
                null,
                null,
                1,
                momijiTokenContentFormatter,
                stopWords
            ) ?: 0
        }

        // Coordinates are stored as scaled integers; toInt truncates toward zero, so precision
        // finer than 1 / coordinateAsIntFactor is lost.
        val latitude = (location.latitude * Constants.coordinateAsIntFactor).toInt()
        val longitude = (location.longitude * Constants.coordinateAsIntFactor).toInt()
        val cc = if (location.isAssociatedToCallingCard) 1 else 0
        val entryMissingId = EntryConstants.EntryMissingId

        val preparedStatement = lazyGetInsertLocationPreparedStatement()
        // Only English and Japanese titles have slots; titles 3 to 6 always get the missing id
        // marker, and titles in other languages are never stored.
        val titleId1 = titleIdMap.getOrDefault(Constants.LanguageEnglish, entryMissingId)
        val titleId2 = titleIdMap.getOrDefault(Constants.LanguageJapanese, entryMissingId)
        val titleId3 = entryMissingId
        val titleId4 = entryMissingId
        val titleId5 = entryMissingId
        val titleId6 = entryMissingId
        // The parameter order must match the column order of the insert statement, with opt_id and
        // uuid first.
        preparedStatement.setBytes(1, optIdBytes)
        preparedStatement.setBytes(2, uuidBytes)
        preparedStatement.setInt(3, titleId1)
        preparedStatement.setInt(4, titleId2)
        preparedStatement.setInt(5, titleId3)
        preparedStatement.setInt(6, titleId4)
        preparedStatement.setInt(7, titleId5)
        preparedStatement.setInt(8, titleId6)
        preparedStatement.setInt(9, tagsId)
        preparedStatement.setInt(10, latitude)
        preparedStatement.setInt(11, longitude)
        preparedStatement.setInt(12, location.licenseId)
        preparedStatement.setInt(13, cc)
        preparedStatement.setInt(14, location.firstAddedTimestamp)
        preparedStatement.setInt(15, location.lastModifiedTimestamp)
        preparedStatement.setInt(16, location.removedTimestamp)
        return try {
            // The transaction is opened just before the first write so that every mutation counted
            // below belongs to it.
            optionallyBeginTransaction()
            preparedStatement.executeUpdate()
            mutationCount++
            true
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        }
    }

    private fun updateLocation(location: Location, titleIdMap: Map<String, Int>): Boolean {

        val entryMissingId = EntryConstants.EntryMissingId
        val uuidBytes: ByteArray? = UuidUtils.getAsByteArray(location.uuid.toString())
        val optIdBytes = getOptIdFor(uuidBytes!!)

        val titleId1 = titleIdMap.getOrDefault(Constants.LanguageEnglish, entryMissingId)
        val titleId2 = titleIdMap.getOrDefault(Constants.LanguageJapanese, entryMissingId)
        val titleId3 = entryMissingId
        val titleId4 = entryMissingId
        val titleId5 = entryMissingId
        val titleId6 = entryMissingId
        var tagsId = 0

        if (location.tags.isNotEmpty()) {
            // join and tokenize the tags and link them to the location

            val noteAndTagText = location.tags.joinToString(" ")
            val tokens = textTokenizer.tokenize(noteAndTagText)
            val uniqueTokens = sanitizeAllTags(tokens)
            val tokensSubset = uniqueTokens.toList().subList(0, minOf(uniqueTokens.size, 10))

            tagsId = tokenStore.set(
                tokensSubset,
                TokenEntryTypes.Tag.type,
                null,
                null,
                1,
                momijiTokenContentFormatter,
                stopWords
            ) ?: 0
        }

        val latitude = (location.latitude * Constants.coordinateAsIntFactor).toInt()
        val longitude = (location.longitude * Constants.coordinateAsIntFactor).toInt()
        val cc = if (location.isAssociatedToCallingCard) 1 else 0

        val preparedStatement = lazyGetUpdateLocationPreparedStatement()
        // In the update statement the set columns come first and the key comes last: opt_id, uuid
        // and then the modified timestamp as the final bound value.
        preparedStatement.setInt(1, titleId1)
        preparedStatement.setInt(2, titleId2)
        preparedStatement.setInt(3, titleId3)
        preparedStatement.setInt(4, titleId4)
        preparedStatement.setInt(5, titleId5)
        preparedStatement.setInt(6, titleId6)
        preparedStatement.setInt(7, tagsId)
        preparedStatement.setInt(8, latitude)
        preparedStatement.setInt(9, longitude)
        preparedStatement.setInt(10, location.licenseId)
        preparedStatement.setInt(11, cc)
        preparedStatement.setInt(12, location.firstAddedTimestamp)
        preparedStatement.setInt(13, location.lastModifiedTimestamp)
        preparedStatement.setInt(14, location.removedTimestamp)
        preparedStatement.setBytes(15, optIdBytes)
        preparedStatement.setBytes(16, uuidBytes)
        // The new modified timestamp is bound again as the last parameter, which is presumably a
        // WHERE guard so only rows with an older timestamp change.
        preparedStatement.setInt(17, location.lastModifiedTimestamp)
        return try {
            optionallyBeginTransaction()
            preparedStatement.executeUpdate()
            mutationCount++
            true
        } catch (ex: Exception) {
            false
        }
    }

    @Synchronized
    private fun removeLocation(location: Location): Boolean? {

        val tableName = TableNameLocations
        val sqlBuilder = StringBuilder()
        sqlBuilder.append("UPDATE ")
        sqlBuilder.append(tableName)
        // Removal keeps the row and blanks its content, so the uuid and removed_ts remain and
        // later syncs can see the deletion.
        sqlBuilder.append(" SET title_1_id=0, title_2_id=0, title_3_id=0, title_4_id=0, title_5_id=0, title_6_id=0, tags_id=0, latitude=0, longitude=0, license_id=0, ")
        sqlBuilder.append("modified_ts=?, removed_ts=? ")
        sqlBuilder.append("WHERE opt_id=? AND uuid=?;")

        val uuid = UuidUtils.getAsByteArray(location.uuid.toString())
        val optId = getOptIdFor(uuid!!)
        val connection = lazyInitConnection()
        val statement = connection.prepareStatement(sqlBuilder.toString())

        statement.setInt(1, location.lastModifiedTimestamp)
        statement.setInt(2, location.removedTimestamp)
        statement.setBytes(3, optId)
        statement.setBytes(4, uuid)
        return try {
            optionallyBeginTransaction()
            statement.executeUpdate()
            mutationCount++
            true
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        }
    }


    @Synchronized
    private fun setCallingCard(callingCard: CallingCard): Boolean {

        try {
            val tableName = TableNameCallingCards

            val uuid = UuidUtils.getAsByteArray(callingCard.uuid.toString())
            val lastModifiedTimestamp = isExisting(tableName, uuid!!)
            // A calling card that is equal or older than the stored one is treated as success
            // without writing.
            if (lastModifiedTimestamp != null && lastModifiedTimestamp >= callingCard.lastModifiedTimestamp) {
                return true
            }
            return if (lastModifiedTimestamp != null) {
                // An existing calling card is replaced by removing it and inserting it again; if
                // removal fails, the insert is never attempted.
                val removed = removeCallingCard(callingCard)
                if (removed) insertCallingCard(callingCard) else removed
            } else {
                return insertCallingCard(callingCard)
            }
        } catch (ex: Exception) {
            logger.error("Failed to set calling card $callingCard", ex)
            return false
        } finally {
            // Checked after every call, including early returns, so the transaction is finished
            // once 500 or more mutations have piled up.
            if (mutationCount >= 500) {
                // complete the transaction once enough mutations have piled up
                optionallyFinishTransaction()
            }
        }
    }

}
