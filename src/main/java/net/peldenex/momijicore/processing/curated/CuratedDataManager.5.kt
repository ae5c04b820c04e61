package net.peldenex.momijicore.processing.curated

import java.sql.Connection
import java.util.TreeMap
import java.util.UUID
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.callingcards.CallingCard
import net.peldenex.momijicore.models.data.TokenEntryTypes
import net.peldenex.momijicore.models.webpage.WebPage
import net.peldenex.momijicore.utils.UuidUtils
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.tokenstore.TokenStore

class CuratedDataManager private constructor() : PubSubSubscriber {
	private val tokenStore: TokenStore

	private val TableNameWebPages: String
	private val TableNameCallingCards: String

	private var connection: Connection? = null

	/**
	 * The instance lock is held for the whole query and row conversion.
	 */
	@Synchronized
	fun getWebPages(
		withReferencesToEntries: Map<Int, List<Int>>, objectionableContentThresholdMap: Map<String, Double>,
		treatUnratedSearchResultsAsObjectionable: Boolean, filterOutIds: Set<String>, includedLanguages: Set<String>?
	): List<WebPage> {
		try {
			val actionableIncludedLanguages = includedLanguages ?: emptySet()
			val results = ArrayList<WebPage>()
			// An entry type with no references becomes an empty list, and that clause then matches
			// nothing.
			val titleEntryIdsParameter = getIntListForSql(withReferencesToEntries.getOrDefault(TokenEntryTypes.Title.type, emptyList()))
			val urlEntryIdsParameter = getIntListForSql(withReferencesToEntries.getOrDefault(TokenEntryTypes.Url.type, emptyList()))
			val tagEntryIdsParameter = getIntListForSql(withReferencesToEntries.getOrDefault(TokenEntryTypes.Tag.type, emptyList()))
			val connection = lazyInitConnection()
			val query = StringBuilder()
			query.append("SELECT uuid, title_1_id, title_2_id, ")
			query.append("url_id, tags_id, objectionable_content, license_id, cc, added_ts, modified_ts FROM ")
			query.append(TableNameWebPages)
			query.append(" WHERE ")
			query.append("removed_ts=0 AND (")
			// A null language set becomes empty. In that case no title clause is added and only
			// the url and tag references can match.
			if (actionableIncludedLanguages.contains(Constants.languageEnglish))
				// A title id of 0 is excluded, so a page with no title in this language never
				// matches. English is matched through title_1_id only.
				query.append("(title_1_id > 0 AND title_1_id IN $titleEntryIdsParameter) OR ")
			if (actionableIncludedLanguages.contains(Constants.languageJapanese))
				// Japanese is matched through title_2_id only. Both title clauses share the same
				// id list taken from the Title entry type.
				query.append("(title_2_id > 0 AND title_2_id IN $titleEntryIdsParameter) OR ")
			query.append("url_id IN $urlEntryIdsParameter OR ")
			// The closing parenthesis ends the OR group opened after removed_ts=0. This keeps the
			// removed-row filter applied to every alternative.
			query.append("(tags_id > 0 AND tags_id IN $tagEntryIdsParameter))")
			query.append(";")
			val statement = connection.prepareStatement(query.toString())
			val result = statement.executeQuery()
			while (result.next()) {
				val uuidBlob = result.getBytes(1)
				val enTitleId = result.getInt(2)
				val jpTitleId = result.getInt(3)
				val urlId = result.getInt(4)
				val tagsId = result.getInt(5)
				val objectionableContentRatings = result.getString(6)
				val licenseId = result.getInt(7)
				val cc = result.getInt(8)
				val addedTs = result.getInt(9)
				val modifiedTs = result.getInt(10)
				val uuid = UuidUtils.getAsString(uuidBlob)
				// This fixes English to column 2 and Japanese to column 3. transformToWebPage
				// relies on these keys to build the titles.
				val titleIds = mapOf(
					Constants.languageEnglish to enTitleId,
					Constants.languageJapanese to jpTitleId
				)
				val recordMap = mapOf(
					"uuid" to uuid, "titleIds" to titleIds, "urlId" to urlId,
					"tagsId" to tagsId,
					"objectionableContentRatings" to objectionableContentRatings,
					"licenseId" to licenseId,  "cc" to cc,
					"addedTs" to addedTs, "modifiedTs" to modifiedTs
				)
				val webPage = transformToWebPage(recordMap, objectionableContentThresholdMap, treatUnratedSearchResultsAsObjectionable, filterOutIds)
				if (webPage != null)
					results.add(webPage)
			}
			return results
		}
		catch (ex: Exception) {
			// Any failure, including a bad row, yields an empty list. Callers cannot tell an error
			// from an empty result.
			ex.printStackTrace()
			return emptyList()
		}
	}

	fun getWebPages(withWebPageUuids: List<String>): List<WebPage> {
		try {
			val results = ArrayList<WebPage>()
			val blobs = ArrayList<ByteArray>()
			// A uuid that fails to parse throws here. The catch below then turns the whole call
			// into an empty list.
			withWebPageUuids.forEach { uuid -> blobs.add(UuidUtils.getAsByteArray(uuid)!!) }
			val blobParam = getBlobListForSql(blobs)
			val connection = lazyInitConnection()
			val query = StringBuilder()
			query.append("SELECT uuid, title_1_id, title_2_id, ")
			query.append("url_id, tags_id, objectionable_content, license_id, cc, added_ts, modified_ts FROM ")
			query.append(TableNameWebPages)
			query.append(" WHERE ")
			// Removed pages are skipped here. getWebPage by single uuid applies no removed_ts
			// filter.
			query.append("removed_ts=0 AND ")
			query.append("uuid IN (").append(blobParam).append(")")
			query.append(";")
			val statement = connection.prepareStatement(query.toString())
			val result = statement.executeQuery()
			while (result.next()) {
				val uuidBlob = result.getBytes(1)
				val enTitleId = result.getInt(2)
				val jpTitleId = result.getInt(3)
				val urlId = result.getInt(4)
				val tagsId = result.getInt(5)
				val objectionableContentRatings = result.getString(6)
				val licenseId = result.getInt(7)
				val cc = result.getInt(8)
				val addedTs = result.getInt(9)
				val modifiedTs = result.getInt(10)
				val uuid = UuidUtils.getAsString(uuidBlob)
				val titleIds = mapOf(
					Constants.languageEnglish to enTitleId,
					Constants.languageJapanese to jpTitleId
				)
				val recordMap = mapOf(
					"uuid" to uuid, "titleIds" to titleIds, "urlId" to urlId,
					"tagsId" to tagsId,
					"objectionableContentRatings" to objectionableContentRatings,
					"licenseId" to licenseId,  "cc" to cc,
					"addedTs" to addedTs, "modifiedTs" to modifiedTs
				)
				// Passing no thresholds and no filter ids means every row that converts is
				// returned.
				val webPage = transformToWebPage(recordMap, emptyMap(), false, emptySet())
				if (webPage != null)
					results.add(webPage)
			}
			return results
		}
		catch (ex: Exception) {
			ex.printStackTrace()
			return emptyList()
		}
	}

	fun getCallingCard(uuid: String, deep: Boolean): CallingCard? {
		try {
			val connection = lazyInitConnection()
			val query = StringBuilder()
			query.append("SELECT uuid, lang_code, customer_uuid, customer_name_id, edition, tier, favicon_id, ")
			// json_extract with '$' returns the stored JSON as text, which is read as a string
			// below.
			query.append("home_page, main_location, json_extract(locations, '$') as locations, promotion_link, json_extract(web_properties, '$') as web_properties, about_id, ")
			query.append("images, objectionable_content, added_ts, modified_ts ")
			query.append("FROM ")
			query.append(TableNameCallingCards)
			query.append(" WHERE ")
			query.append("uuid=?;")
			val mainStatement = connection.prepareStatement(query.toString())

			val uuidBlob = UuidUtils.getAsByteArray(uuid)
			mainStatement.setBytes(1, uuidBlob)
			var result: CallingCard? = null
			val mainResult = mainStatement.executeQuery()
			while (mainResult.next()) {
				val uuidBlob = mainResult.getBytes(1)
				val langCode = mainResult.getString(2)
				val customerUuidBlob = mainResult.getBytes(3)
				val customerNameId = mainResult.getInt(4)
				val edition = mainResult.getString(5)
				val callingCardCustomerTier = mainResult.getInt(6)
				val faviconId = mainResult.getInt(7)
				val homePageUuidBlob = mainResult.getBytes(8)
				val mainLocationUuidBlob = mainResult.getBytes(9)
				val extraLocationsJson = mainResult.getString(10)
				val promotionLinkUuidBlob = mainResult.getBytes(11)
				val webPropertiesJson = mainResult.getString(12)
				val aboutId = mainResult.getInt(13)
				val imagesJson = mainResult.getString(14)
				val objectionableContentRatings = mainResult.getString(15)
				val addedTs = mainResult.getInt(16)
				val modifiedTs = mainResult.getInt(17)
				// The card, customer and home page uuids are required, so a null blob throws and
				// the call returns null. The main location and promotion link may stay null.
				val uuid = UuidUtils.getAsString(uuidBlob)!!
				val customerUuid = UuidUtils.getAsString(customerUuidBlob)!!
				val homePageUuid = UuidUtils.getAsString(homePageUuidBlob)!!
				val mainLocationUuid = UuidUtils.getAsString(mainLocationUuidBlob)
				val promotionLinkUuid = UuidUtils.getAsString(promotionLinkUuidBlob)

				val recordMap = mapOf(
					"uuid" to uuid, "languageCode" to langCode, "customerUuid" to customerUuid, "customerNameId" to customerNameId,
					"edition" to edition, "callingCardCustomerTier" to callingCardCustomerTier, "faviconId" to faviconId, "homePageUuid" to homePageUuid,
					"mainLocationUuid" to mainLocationUuid, "extraLocationsJson" to extraLocationsJson, "aboutId" to aboutId, "imagesJson" to imagesJson,
					"promotionLinkUuid" to promotionLinkUuid, "webPropertiesJson" to webPropertiesJson, "objectionableContentRatings" to objectionableContentRatings,
					"addedTs" to addedTs, "modifiedTs" to modifiedTs
				)
				// Cards fetched by uuid are never filtered by rating or id.
				val callingCard = transformToCallingCard(recordMap, emptyMap(), false, emptySet(), deep)
				if (callingCard != null) {
					var absorbed = false
					if (result != null) {
						if (result.uuid == callingCard.uuid) {
							// A row for the same card is merged into the first one and ends the scan
							result.absorb(callingCard)
							absorbed = true
							break
						}
					}
					// With uuid=? every row shares one uuid, so only the first row becomes the
					// result.
					if (!absorbed)
						result = callingCard
				}
			}
			return result
		}
		catch (ex: Exception) {
			ex.printStackTrace()
			return null
		}
	}

	fun getWebPage(uuid: String): WebPage? {
		try {
			val connection = lazyInitConnection()
			val query = StringBuilder()
			query.append("SELECT uuid, title_1_id, title_2_id, ")
			query.append("url_id, tags_id, objectionable_content, license_id, cc, added_ts, modified_ts FROM ")
			query.append(TableNameWebPages)
			query.append(" WHERE ")
			query.append("uuid=?;")
			val statement = connection.prepareStatement(query.toString())
			val uuidBlob = UuidUtils.getAsByteArray(uuid)
			statement.setBytes(1, uuidBlob)
			val result = statement.executeQuery()
			while (result.next()) {
				val uuidBlob = result.getBytes(1)
				val enTitleId = result.getInt(2)
				val jpTitleId = result.getInt(3)
				val urlId = result.getInt(4)
				val tagsId = result.getInt(5)
				val objectionableContentRatings = result.getString(6)
				val licenseId = result.getInt(7)
				val cc = result.getInt(8)
				val addedTs = result.getInt(9)
				val modifiedTs = result.getInt(10)
				val uuid = UuidUtils.getAsString(uuidBlob)
				val titleIds = mapOf(
					Constants.languageEnglish to enTitleId,
					Constants.languageJapanese to jpTitleId
				)
				val recordMap = mapOf(
					"uuid" to uuid, "titleIds" to titleIds, "urlId" to urlId,
					"tagsId" to tagsId, "objectionableContentRatings" to objectionableContentRatings,
					"licenseId" to licenseId, "cc" to cc,
					"addedTs" to addedTs, "modifiedTs" to modifiedTs
				)
				val webPage = transformToWebPage(recordMap, emptyMap(), false, emptySet())
				// The first row that converts is returned. If none convert, the method falls
				// through to null.
				if (webPage != null)
					return webPage
			}
		}
		catch (ex: Exception) {
			ex.printStackTrace()
		}
		return null
	}

	private fun transformToWebPage(
		map: Map<String, Any?>, objectionableContentThresholdMap: Map<String, Double>,
		treatUnratedSearchResultsAsObjectionable: Boolean, filterOutIds: Set<String>): WebPage? {
		try {
			// An empty record yields no page rather than failing on the casts below.
			if (map.isEmpty())
				return null
			val objectionableContent = map.getOrDefault("objectionableContentRatings", null) as String?
			val objectionableContentMap = getStringMapFromJson(objectionableContent) as Map<String, Double>
			var passedObjectionableContentRequirements = true
			// The loop runs over the threshold map only, so an empty map never rejects a page.
			// Categories rated on the page but absent from the map are ignored.
			for(key in objectionableContentThresholdMap.keys) {
				val threshold = objectionableContentThresholdMap[key]!!
				// An unrated category counts as 1.0 when the flag is set and 0.0 otherwise. A page
				// is dropped only when its value is strictly above the threshold: with a threshold
				// of 0.5, an unrated category scores 1.0 and is rejected. With a threshold of 1.0,
				// the same 1.0 still passes.
				val value = (objectionableContentMap.getOrDefault(key, (if (treatUnratedSearchResultsAsObjectionable) 1.0 else 0.0)) as Number).toDouble()
				if (value > threshold) {
					passedObjectionableContentRequirements = false
					break
				}
			}
			if (!passedObjectionableContentRequirements)
				return null
			val uuid = map["uuid"] as String
			// The id filter is applied after the rating check. Either one alone drops the page.
			if (uuid in filterOutIds)
				return null
			val urlId = map["urlId"] as Int
			val titleIds = map["titleIds"] as Map<String, Int>
			// TreeMap keeps titles ordered by language code. A title id with no token entry is
			// left out instead of failing.
			val titles = TreeMap<String, String>()
			for(languageCode in titleIds.keys) {
				val titleId = titleIds[languageCode]!!
				val titleEntry = tokenStore.get(titleId)
				if (titleEntry != null) {
					val title = tokenStore.getTokenText(titleEntry)
					titles[languageCode] = title
				}
			}
			val tagsId = map["tagsId"] as Int
			val tagsEntry = tokenStore.get(tagsId)
			val tags = tokenStore.getTokenTextList(tagsEntry)
			val licenseId = map["licenseId"] as Int
			val cc = map["cc"] as Int
			val addedTs = map["addedTs"] as Int
			val modifiedTs = map["modifiedTs"] as Int
			val urlEntry = tokenStore.get(urlId)
			val url = tokenStore.getTokenText(urlEntry)
			// Only a stored value of exactly 1 sets the final flag. Any other number, including 2,
			// gives false.
			return WebPage(UUID.fromString(uuid), url, titles, ArrayList(tags), objectionableContentMap, licenseId, addedTs, modifiedTs, 0, cc == 1)
		}
		catch (ex: Exception) {
			// A cast or lookup failure drops just this row; the caller's loop continues with the
			// next one.
			ex.printStackTrace()
			return null
		}
	}

}
