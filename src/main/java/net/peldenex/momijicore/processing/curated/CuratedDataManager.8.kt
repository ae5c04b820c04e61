package net.peldenex.momijicore.processing.curated

import java.sql.Connection
import java.util.TreeSet
import kotlin.math.min
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.callingcards.CallingCard
import net.peldenex.momijicore.models.data.TokenEntryTypes
import net.peldenex.momijicore.models.webpage.WebPage
import net.peldenex.momijicore.tokenization.MomijiTokenContentFormatter
import net.peldenex.momijicore.tokenization.UrlTokenizer
import net.peldenex.momijicore.utils.UuidUtils
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.texttokenizer.TextTokenizer
import net.peldenex.tokenstore.TokenStore

class CuratedDataManager private constructor() : PubSubSubscriber {
    private val TableNameLocations: String = "locations_opt"
    private val TableNameWebPages: String = "webpages_opt"
    private val TableNameCallingCards: String = "calling_cards_opt"
    private var mutationCount = 0
    private val tokenStore: TokenStore = TokenStore.Companion.getInstance()
    private val textTokenizer = TextTokenizer()
    private val stopWords = TreeSet<String>()
    private val momijiTokenContentFormatter = MomijiTokenContentFormatter()
    private var connection: Connection? = null

    private fun insertWebPage (webPage: WebPage, titleIdMap: Map<String, Int>): Boolean {
        val urlAvailableDelimiters : Set<Char> = setOf('-', '_', '/', '.', ':', '&', '?', '#')
        val urlTokens = UrlTokenizer.tokenize(webPage.url)

        val urlEntryId : Int
        var tagsEntryId = 0
        var ccEntry = 0

        if(webPage.isAssociatedToCallingCard) {
            ccEntry = 1
        }

        val missingEntryId = net.peldenex.tokenstore.extras.Constants.entryMissingId

        // A title missing for a language is written as the token store's missing-entry id rather
        // than 0. Slots 3 to 6 are always written as 0 here.
        val enTitleId = titleIdMap.getOrDefault(Constants.languageEnglish, missingEntryId)
        val jpTitleId = titleIdMap.getOrDefault(Constants.languageJapanese, missingEntryId)

        // A null or zero id from the token store means the URL could not be stored, and the page
        // is rejected before any SQL runs. The '/' and the delimiter set shape how URL tokens are
        // split, with a limit of 4.
        urlEntryId = tokenStore.set(urlTokens,TokenEntryTypes.Url.type, '/', urlAvailableDelimiters, 4) ?: 0

        if(urlEntryId == 0) {
            return false
        }

        if(webPage.tags.isNotEmpty()) {
            val tokenizedTags = textTokenizer.tokenize(webPage.tags.joinToString(separator = " "))
            val sanitizedTags = sanitizeAllTags(tokenizedTags)
            val sanitizedTagList = sanitizedTags.toList()
            // At most the first ten sanitized tags are stored. subList with min() also handles
            // lists shorter than ten, including an empty one.
            val finalizedTags = sanitizedTagList.subList(0, min(sanitizedTagList.size,10))
            // A null result from the token store is stored as 0, the same value used when the page
            // has no tags.
            tagsEntryId = tokenStore.set(finalizedTags,TokenEntryTypes.Tag.type,null,null,1, momijiTokenContentFormatter,stopWords) ?: 0
        }
        val objectionableContentParameter = getStringMapForSql(webPage.objectionableContentRatings)

        // The non-null assertion throws if the uuid string cannot be converted. This happens
        // before any database work.
        val uuid = UuidUtils.getAsByteArray(webPage.uuid.toString())!!

        val sql = StringBuilder()
        sql.append("INSERT INTO ")
        sql.append(TableNameWebPages)
        sql.append(" (opt_id, uuid, title_1_id, title_2_id, title_3_id, title_4_id, title_5_id, title_6_id, url_id, tags_id, objectionable_content, license_id, cc, added_ts, modified_ts, removed_ts) ")
        sql.append(" VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);")

        val conn = lazyInitConnection()
        val pstmt = conn.prepareStatement(sql.toString())
        // opt_id is derived from the uuid bytes, so insert, update and removal all address a row
        // by the same pair of keys.
        val optId = getOptIdFor(uuid)
        pstmt.setBytes(1, optId)
        pstmt.setBytes(2, uuid)
        pstmt.setInt(3, enTitleId)
        pstmt.setInt(4, jpTitleId)
        pstmt.setInt(5, 0)
        pstmt.setInt(6, 0)
        pstmt.setInt(7, 0)
        pstmt.setInt(8, 0)
        pstmt.setInt(9, urlEntryId)
        pstmt.setInt(10, tagsEntryId)
        pstmt.setString(11, objectionableContentParameter)
        pstmt.setInt(12, webPage.licenseId)
        pstmt.setInt(13, ccEntry)
        pstmt.setInt(14, webPage.firstAddedTimestamp)
        pstmt.setInt(15, webPage.lastModifiedTimestamp)
        pstmt.setInt(16, webPage.removedTimestamp)

        try {
            // The transaction begins only right before execution. Statement preparation and
            // token-store writes above happen outside it, so token entries are kept even if the
            // SQL fails.
            optionallyBeginTransaction()
            pstmt.executeUpdate()
            // mutationCount is incremented only after executeUpdate succeeds. A failed statement
            // is printed and reported as false.
            mutationCount++
            return true
        }
        catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    private fun updateWebPage (webPage: WebPage, titleIdMap: Map<String, Int>): Boolean {
        val urlAvailableDelimiters : Set<Char> = setOf('-', '_', '/', '.', ':', '&', '?', '#')
        val urlTokens = UrlTokenizer.tokenize(webPage.url)

        val urlEntryId = tokenStore.set(urlTokens,TokenEntryTypes.Url.type, '/', urlAvailableDelimiters, 4) ?: 0

        if(urlEntryId == 0) {
            return false
        }

        var tagsEntryId : Int = 0
        if(webPage.tags.isNotEmpty()) {
            val tokenizedTags = textTokenizer.tokenize(webPage.tags.joinToString(separator = " "))
            val sanitizedTags = sanitizeAllTags(tokenizedTags)
            val sanitizedTagList = sanitizedTags.toList()
            val finalizedTags = sanitizedTagList.subList(0, min(sanitizedTagList.size,10))
            tagsEntryId = tokenStore.set(finalizedTags,TokenEntryTypes.Tag.type,null,null,1, momijiTokenContentFormatter,stopWords) ?: 0
        }

        var cc = 0
        if(webPage.isAssociatedToCallingCard) {
            cc = 1
        }
        val objectionableContentParameter = getStringMapForSql(webPage.objectionableContentRatings.toMap())

        val missingEntryId = net.peldenex.tokenstore.extras.Constants.entryMissingId

        val uuid = UuidUtils.getAsByteArray(webPage.uuid.toString())!!

        val optId = getOptIdFor(uuid)

        val enTitleId = titleIdMap.getOrDefault(Constants.languageEnglish, missingEntryId)
        val jpTitleId = titleIdMap.getOrDefault(Constants.languageJapanese, missingEntryId)

        // Only overwrites rows older than the incoming page
        val sql = StringBuilder()
        sql.append("UPDATE ")
        sql.append(TableNameWebPages)
        sql.append(" SET title_1_id=?, title_2_id=?, title_3_id=?, title_4_id=?, title_5_id=?, title_6_id=?, url_id=?, tags_id=?, objectionable_content=?, license_id=?, cc=?, added_ts=?, modified_ts=?, removed_ts=? ")
        // The modified_ts guard makes an older or equal incoming page a silent no-op. The method
        // still returns true and counts a mutation even when no row matched.
        sql.append("WHERE opt_id=? AND uuid=? AND modified_ts < ?;")

        val conn = lazyInitConnection()
        val pstmt = conn.prepareStatement(sql.toString())
        pstmt.setInt(1, enTitleId)
        pstmt.setInt(2, jpTitleId)
        pstmt.setInt(3, 0)
        pstmt.setInt(4, 0)
        pstmt.setInt(5, 0)
        pstmt.setInt(6, 0)
        pstmt.setInt(7, urlEntryId)
        pstmt.setInt(8, tagsEntryId)
        pstmt.setString(9, objectionableContentParameter)
        pstmt.setInt(10, webPage.licenseId)
        pstmt.setInt(11, cc)
        pstmt.setInt(12, webPage.firstAddedTimestamp)
        pstmt.setInt(13, webPage.lastModifiedTimestamp)
        pstmt.setInt(14, webPage.removedTimestamp)
        pstmt.setBytes(15, optId)
        pstmt.setBytes(16, uuid)
        pstmt.setInt(17, webPage.lastModifiedTimestamp)

        try {
            optionallyBeginTransaction()
            pstmt.executeUpdate()
            mutationCount++
            return true
        }
        catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    /**
     * Synchronized on the instance, unlike the insert and update methods. This serializes removals
     * with other synchronized members sharing the connection.
     */
    @Synchronized
    private fun removeWebPage(webPage: WebPage) : Boolean {
        // Clears the row's contents but keeps it, with its timestamps, as a removal marker
        val sql = StringBuilder()
        sql.append("UPDATE ")
        sql.append(TableNameWebPages)
        // Content ids are zeroed and objectionable_content is emptied, but cc is left unchanged.
        // Removal matches on keys only, with no timestamp guard, unlike the update.
        sql.append(" SET title_1_id=0, title_2_id=0, title_3_id=0, title_4_id=0, title_5_id=0, title_6_id=0, url_id=0, tags_id=0, objectionable_content='', license_id=0, ")
        sql.append("added_ts=?, modified_ts=?, removed_ts=? ")
        sql.append("WHERE opt_id=? AND uuid=?;")

        val uuid = UuidUtils.getAsByteArray(webPage.uuid.toString())!!
        val optId = getOptIdFor(uuid)

        val conn = lazyInitConnection()
        val pstmt = conn.prepareStatement(sql.toString())
        pstmt.setInt(1, webPage.firstAddedTimestamp)
        pstmt.setInt(2, webPage.lastModifiedTimestamp)
        pstmt.setInt(3, webPage.removedTimestamp)
        pstmt.setBytes(4, optId)
        pstmt.setBytes(5, uuid)

        try {
            optionallyBeginTransaction()
            pstmt.executeUpdate()
            mutationCount++
            return true
        }
        catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    @Synchronized
    private fun removeCallingCard(callingCard: CallingCard) : Boolean {
        val sql = StringBuilder()
        // Calling cards are hard-deleted, whereas web pages keep a cleared row.
        sql.append("DELETE FROM ")
        sql.append(TableNameCallingCards)
        sql.append(" WHERE opt_id=? AND uuid=?;")

        val uuid = UuidUtils.getAsByteArray(callingCard.uuid.toString())!!
        val optId = getOptIdFor(uuid)

        val conn = lazyInitConnection()
        val pstmt = conn.prepareStatement(sql.toString())
        pstmt.setBytes(1, optId)
        pstmt.setBytes(2, uuid)

        try {
            optionallyBeginTransaction()
            pstmt.executeUpdate()
            mutationCount++
            return true
        }
        catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }
    }

    /**
     * Gets a random assortment of unique tags from existing entry data. The tags a query must return might
     * have unintended duplicates, and before the query returns the tags, those duplicates must be eliminated
     * on the runtime
     */
    @Synchronized
    fun getRandomTags(maxCount : Int) : Set<String> {
        try {
            // A LinkedHashSet removes tags repeated across entries while keeping the random row
            // order for the trim below.
            val results = LinkedHashSet<String>()

            val conn = lazyInitConnection()

            val sql = StringBuilder()
            sql.append("SELECT tags_id FROM (SELECT DISTINCT tags_id FROM ")
            sql.append(TableNameLocations)
            sql.append(" WHERE tags_id > 0 UNION SELECT DISTINCT tags_id FROM ")
            sql.append(TableNameWebPages)
            // The inner LIMIT caps how many distinct tag entries are gathered before shuffling, so
            // only the first maxCount ids from the union are ever candidates. The outer LIMIT then
            // caps the random pick, which may hold fewer than maxCount ids.
            sql.append(" WHERE tags_id > 0 LIMIT ?) ORDER BY RANDOM() LIMIT ?;")

            val pstmt = conn.prepareStatement(sql.toString())
            pstmt.setInt(1, maxCount)
            pstmt.setInt(2, maxCount)

            val result = pstmt.executeQuery()

            while ( result.next()) {

                val tagsEntryId = result.getInt("tags_id")
                val tagsEntry = tokenStore.get(tagsEntryId)
                val tagList = tokenStore.getTokenTextList(tagsEntry)
                results.addAll(tagList)
            }

            // Each tags entry can add up to ten tags, so the set can hold more than maxCount
            // strings. Trimming keeps the first maxCount in insertion order. For example, maxCount
            // 5 with two entries of 4 tags each gives 8 strings, and the first 5 are kept.
            if(results.size > maxCount) {
                val subList = results.toList().subList(0, maxCount)
                return subList.toSet()
            }

            return results
        }
        catch (ex : IllegalStateException) {
            return emptySet()
        }
        catch (ex : Exception) {
            ex.printStackTrace()
            return emptySet()
        }
    }
}
