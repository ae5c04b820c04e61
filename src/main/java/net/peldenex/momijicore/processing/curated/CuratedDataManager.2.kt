package net.peldenex.momijicore.processing.curated

import java.sql.Connection
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.data.TokenEntryTypes
import net.peldenex.momijicore.models.exceptions.TamperingException
import net.peldenex.momijicore.models.location.Geofence
import net.peldenex.momijicore.models.location.Location
import net.peldenex.momijicore.models.update.PendingUpdateAction
import net.peldenex.momijicore.models.webpage.WebPage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidImportSingleUpdateEntryMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareGeolocationInfoProviderMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidPrepareIndexLocationDataSourceMessage
import net.peldenex.momijicore.pubsub.messages.PubSubUserDidSpecifyIndexLocationMessage
import net.peldenex.momijicore.services.GeolocationInfoProvider
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.momijicore.utils.UuidUtils
import net.peldenex.momijicore.utils.executeInBackground
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.tokenstore.TokenStore

class CuratedDataManager : PubSubSubscriber {

    private var geolocationInfoProvider: GeolocationInfoProvider? = null

    private var connection: Connection? = null
    private var dbFilePath = ""

    private val TableNameLocations: String

    private val tokenStore: TokenStore

    private var mutationCount = 0
    private var isAppQuittingSoon = false

    private fun handleTokenStoreDidRollbackTransaction(message: PubSubMessage) {
        // The rollback runs on the background executor, alongside the import work queued there.
        // mutationCount is reset so that a later finish does not act on changes that are already
        // gone.
        executeInBackground {
            // Only roll back when this manager has uncommitted changes of its own
            if (mutationCount > 0) {
                rollbackTransaction()
                mutationCount = 0
            }
        }
    }

    private fun handleAppDidPrepareGeolocationInfoProvider(message: PubSubMessage) {
        message as PubSubAppDidPrepareGeolocationInfoProviderMessage

        geolocationInfoProvider = message.geolocationInfoProvider
    }

    private fun handleAppDidBeginUpdateImporting(message: PubSubMessage) {
        // Once quitting has begun, the token store has been shut down, so no new bulk work is
        // started.
        if (isAppQuittingSoon) {
            return
        }

        executeInBackground {
            // The table indexes are prepared before bulk modifications begin, so the single-entry
            // imports that follow can use them.
            lazyInitCallingCardsTableIndex()
            lazyInitWebPagesTableIndex()
            lazyInitLocationsTableIndex()
            tokenStore.beginBulkModifications()
        }
    }

    private fun handleAppDidFinishUpdateImporting(message: PubSubMessage) {
        if (isAppQuittingSoon) {
            return
        }

        executeInBackground {
            // Pending web page and location updates are applied before bulk modifications end and
            // the transaction finishes, so they are committed with the rest of the import.
            val pendingWebPages = optionallyProcessPendingWebPageUpdates()
            if (!pendingWebPages.isNullOrEmpty()) {
                setPendingWebPages(pendingWebPages)
            }

            val pendingLocations = optionallyProcessPendingLocationUpdates()
            if (!pendingLocations.isNullOrEmpty()) {
                setPendingLocations(pendingLocations)
            }

            tokenStore.finishBulkModifications()
            optionallyFinishTransaction()
        }
    }

    private fun handleUserDidSpecifyIndexLocation(message: PubSubMessage) {
        message as PubSubUserDidSpecifyIndexLocationMessage

        val sb = StringBuilder()
        // Only the "local" branch adds a '/' here. The "shared" branch appends the filename
        // directly after the system folder path.
        if (message.location == "local") {
            sb.append(EnvironmentUtils.perUserMomijiDataFolderPath)
            sb.append('/')
        }
        else {
            // Any value other than "local" or "shared" is treated as tampering
            if (message.location != "shared") {
                throw TamperingException()
            }
            sb.append(EnvironmentUtils.systemLevelMomijiDataFolderPath)
        }
        sb.append(Constants.curatedIndexDbFilename)

        dbFilePath = sb.toString()
        lazyInitDb()
    }

    private fun handleAppDidPrepareIndexLocationDataSource(message: PubSubMessage) {
        message as PubSubAppDidPrepareIndexLocationDataSourceMessage

        val indexLocation = message.indexLocationDataSource.indexLocation
        // A null or empty location is ignored, so the previous dbFilePath stays in effect.
        if (indexLocation.isNullOrEmpty()) {
            return
        }

        val sb = StringBuilder()
        if (indexLocation == "local") {
            sb.append(EnvironmentUtils.perUserMomijiDataFolderPath)
        }
        else {
            // Any value other than "local" or "shared" is treated as tampering
            if (indexLocation != "shared") {
                throw TamperingException()
            }
            sb.append(EnvironmentUtils.systemLevelMomijiDataFolderPath)
        }
        // Both branches get a '/' before the filename here.
        sb.append('/')
        sb.append(Constants.curatedIndexDbFilename)

        dbFilePath = sb.toString()
        lazyInitDb()
    }

    private fun handleUserDidElectToViewPath10CallingCard(message: PubSubMessage) {
        lazyInitPath10CallingCard()
    }

    /**
     * The quitting flag is set first, so handlers that run afterwards return early instead of
     * touching the token store after it has been shut down.
     */
    private fun handleAppWillQuitSoon() {
        isAppQuittingSoon = true
        tokenStore.finishBulkModifications()
        tokenStore.shutDown()
        optionallyFinishTransaction()
    }

    private fun handleAppDidImportSingleUpdateEntry(message: PubSubMessage) {
        if (isAppQuittingSoon) {
            return
        }

        message as PubSubAppDidImportSingleUpdateEntryMessage

        // ..:: Important ::...
        // We need to keep modifying state (Pending Updates)
        // even if the CuratedDataManager is not yet initialized.

        val model = message.updateEvent.model

        try {
            // Actions other than Set and Remove, and models other than Location and WebPage, are
            // ignored.
            if (message.updateEvent.pendingAction == PendingUpdateAction.Set) {
                if (model is Location) {
                    optionallySetLocation(model)
                }
                else if (model is WebPage) {
                    optionallySetWebPage(model)
                }
            }
            else if (message.updateEvent.pendingAction == PendingUpdateAction.Remove) {
                if (model is Location) {
                    removeLocation(model)
                }
                else if (model is WebPage) {
                    removeWebPage(model)
                }
            }

        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * The read methods are synchronized on this manager, so they do not run at the same time on
     * the shared connection.
     */
    @Synchronized
    fun getLocation(uuid: String): Location? {

        try {
            val db = this.lazyInitConnection()

            val query = StringBuilder()
            query.append("SELECT uuid, title_1_id, title_2_id, tags_id, ")
            query.append("latitude, longitude, license_id, cc, added_ts, modified_ts FROM ")
            query.append(TableNameLocations)
            query.append(" WHERE ")
            query.append("uuid=?;")

            val statement = db.prepareStatement(query.toString())

            // The uuid is bound as its byte-array form because the column stores UUIDs as blobs,
            // which are turned back into strings on read.
            statement.setBytes(1, UuidUtils.getAsByteArray(uuid))

            val record = sortedMapOf<String, Any>()

            val result = statement.executeQuery()

            // At most one row is read. This lookup does not check removed_ts, so a removed
            // location can still be returned here.
            if (result.next()) {
                val uuidBlob = result.getBytes(1)
                val enTitleId = result.getInt(2)
                val jpTitleId = result.getInt(3)
                val titleIds = mapOf<String, Int>(
                    Constants.languageEnglish to enTitleId,
                    Constants.languageJapanese to jpTitleId
                )

                val uuid = UuidUtils.getAsString(uuidBlob)
                record["uuid"] = uuid

                record["titleIds"] = titleIds

                record["tagsId"] = result.getInt(4)


                val lat = result.getInt(5)
                val long = result.getInt(6)

                // The stored latitude and longitude are scaled integers, so dividing by
                // coordinateAsIntFactor turns them back into coordinates. The type of the factor
                // decides whether the result keeps its fraction.
                record["lat"] = lat / Constants.coordinateAsIntFactor
                record["long"] = long / Constants.coordinateAsIntFactor

                record["licenseId"] = result.getInt(7)

                record["cc"] = result.getInt(8)

                record["addedTs"] = result.getInt(9)

                record["modifiedTs"] = result.getInt(10)


                // transformToLocation may return null. In that case the method falls through and
                // returns null, just as it does when there is no matching row.
                val location = transformToLocation(
                    record,
                    setOf()
                )

                if (location != null) {
                    return location
                }
            }
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }

        return null
    }

    @Synchronized
    fun getLocations(
        withReferencesToEntries: Map<Int, List<Int>>,
        geofence: Geofence?,
        filterOutIds: Set<String>,
        includedLanguages: Set<String>?
    ): List<Location> {

        try {

            // Any exception is logged and an empty list is returned, so callers cannot tell a
            // failure from having no matches.
            val actionableIncludedLanguages = includedLanguages ?: setOf()

            val results = mutableListOf<Location>()

            val titleEntryIdsParameter = this.getIntListForSql(
                withReferencesToEntries
                    .getOrDefault(TokenEntryTypes.Title.type, listOf())
            )

            val tagEntryIdsParameter = this.getIntListForSql(
                withReferencesToEntries
                    .getOrDefault(TokenEntryTypes.Tag.type, listOf())
            )

            val db = this.lazyInitConnection()

            val query = StringBuilder()
            query.append("SELECT l.uuid, l.title_1_id, l.title_2_id, l.tags_id, ")
            query.append("l.latitude, l.longitude, l.license_id, l.cc, l.added_ts, l.modified_ts FROM ")
            query.append(TableNameLocations)
            query.append(" l WHERE ")

            // Rows with a non-zero removed_ts are excluded, so removed locations are never
            // returned.
            query.append("l.removed_ts=0 AND (")

            // A title column is only matched when its language is in includedLanguages. A null set
            // is treated as empty, so only tag matches count.
            if (actionableIncludedLanguages.contains(Constants.languageEnglish)) {
                // The id must be greater than zero, so a zero id, which is taken to mean the
                // location has no entry in that slot, never matches even if zero appears in the id
                // list.
                query.append("(l.title_1_id > 0 AND l.title_1_id IN $titleEntryIdsParameter) OR ")
            }

            if (actionableIncludedLanguages.contains(Constants.languageJapanese)) {
                query.append("(l.title_2_id > 0 AND l.title_2_id IN $titleEntryIdsParameter) OR ")
            }

            // The tag clause always comes last and has no trailing OR. This lets the optional
            // language clauses above each end with " OR " and still form valid SQL, even when no
            // languages are included.
            query.append("(l.tags_id > 0 AND l.tags_id IN $tagEntryIdsParameter)")

            query.append(") ")
            if (geofence != null) {
                query.append(" AND (")
                // Each boundary becomes one bracketed latitude/longitude box, and the boxes are
                // joined with OR. A location inside any box matches. One boundary produces a
                // single box with no OR.
                for (i in 0..geofence.coordinateBoundaries.lastIndex) {
                    query.append("(")
                    query.append("(l.latitude >= ? AND l.latitude <= ?)")
                    query.append(" AND ")
                    query.append("(l.longitude >= ? AND l.longitude <= ?)")
                    query.append(")")
                    if (i < geofence.coordinateBoundaries.lastIndex) {
                        query.append(" OR ")
                    }
                }
                query.append(")")
            }
            query.append(";")


            var index = 1

            val statement = db.prepareStatement(query.toString())

            if (geofence != null) {
                for (coordinate in geofence.coordinateBoundaries) {
                    // The geofence bounds are scaled by the same coordinateAsIntFactor used when
                    // reading rows, so they can be compared with the integer columns. Each
                    // boundary binds four placeholders in the order south, north, west, east,
                    // which must match the latitude-then-longitude ranges built into the query
                    // above.
                    val south = (coordinate.southMostLatitude * Constants.coordinateAsIntFactor).toInt()
                    val north = (coordinate.northMostLatitude * Constants.coordinateAsIntFactor).toInt()
                    val west = (coordinate.westMostLongitude * Constants.coordinateAsIntFactor).toInt()
                    val east = (coordinate.eastMostLongitude * Constants.coordinateAsIntFactor).toInt()

                    statement.setInt(index++, south)
                    statement.setInt(index++, north)
                    statement.setInt(index++, west)
                    statement.setInt(index++, east)
                }
            }

            val record = sortedMapOf<String, Any>()

            val result = statement.executeQuery()

            while (result.next()) {
                val uuidBlob = result.getBytes(1)
                val enTitleId = result.getInt(2)
                val jpTitleId = result.getInt(3)
                val titleIds = mapOf<String, Int>(
                    Constants.languageEnglish to enTitleId,
                    Constants.languageJapanese to jpTitleId
                )

                val uuid = UuidUtils.getAsString(uuidBlob)
                record["uuid"] = uuid

                record["titleIds"] = titleIds

                val tagsId = result.getInt(4)
                record["tagsId"] = tagsId

                val lat = result.getInt(5)
                val long = result.getInt(6)

                record["lat"] = lat / Constants.coordinateAsIntFactor
                record["long"] = long / Constants.coordinateAsIntFactor

                record["licenseId"] = result.getInt(7)

                record["cc"] = result.getInt(8)

                record["addedTs"] = result.getInt(9)

                record["modifiedTs"] = result.getInt(10)


                val location = transformToLocation(
                    record,
                    filterOutIds
                )

                if (location != null) {
                    results.add(location)
                }
            }

            return results
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }


        return listOf()
    }

    @Synchronized
    fun getLocations(withLocationUuids: List<String>): List<Location> {

        val results = mutableListOf<Location>()

        try {
            val blobs = mutableListOf<ByteArray>()
            for (uuid in withLocationUuids) {
                // The !! throws when a string cannot be converted. The catch below then logs the
                // exception and the whole call returns an empty list rather than the other
                // matches.
                blobs.add(UuidUtils.getAsByteArray(uuid)!!)
            }

            val blobParam = getBlobListForSql(blobs)

            val db = this.lazyInitConnection()

            val query = StringBuilder()
            query.append("SELECT uuid, title_1_id, title_2_id, tags_id, ")
            query.append("latitude, longitude, license_id, cc, added_ts, modified_ts FROM ")
            query.append(TableNameLocations)
            query.append(" WHERE ")
            query.append("removed_ts=0 AND ")
            // The UUID blobs are inserted into the SQL text through getBlobListForSql rather than
            // bound as parameters, so this statement has no placeholders to set.
            query.append("uuid IN (")
            query.append(blobParam)
            query.append(");")

            val statement = db.prepareStatement(query.toString())

            val record = sortedMapOf<String, Any>()

            val result = statement.executeQuery()

            while (result.next()) {
                val uuidBlob = result.getBytes(1)
                val enTitleId = result.getInt(2)
                val jpTitleId = result.getInt(3)
                val titleIds = mapOf<String, Int>(
                    Constants.languageEnglish to enTitleId,
                    Constants.languageJapanese to jpTitleId
                )

                val uuid = UuidUtils.getAsString(uuidBlob)
                record["uuid"] = uuid

                record["titleIds"] = titleIds

                val tagsId = result.getInt(4)
                record["tagsId"] = tagsId

                val lat = result.getInt(5)
                val long = result.getInt(6)

                record["lat"] = lat / Constants.coordinateAsIntFactor
                record["long"] = long / Constants.coordinateAsIntFactor

                record["licenseId"] = result.getInt(7)

                record["cc"] = result.getInt(8)

                record["addedTs"] = result.getInt(9)

                record["modifiedTs"] = result.getInt(10)


                val location = transformToLocation(
                    record,
                    setOf()
                )

                if (location != null) {
                    results.add(location)
                }
            }

            return results
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }


        return listOf()
    }
}
