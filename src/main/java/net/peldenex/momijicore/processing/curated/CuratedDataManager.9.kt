package net.peldenex.momijicore.processing.curated

import java.util.TreeMap
import java.util.TreeSet
import java.util.UUID

import net.peldenex.contentlicense.LicenseFactory
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.callingcards.CallingCardCustomerTier
import net.peldenex.momijicore.models.callingcards.FullCallingCard
import net.peldenex.momijicore.models.callingcards.images.FullCallingCardImage
import net.peldenex.momijicore.models.webpage.WebPage
import net.peldenex.momijicore.utils.DateTimeUtils
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.tagsanitizer.TagSanitizer
import net.peldenex.texttokenizer.TextTokenizer

import org.json.JSONArray
import org.json.JSONObject

class CuratedDataManager(
    private val textTokenizer: TextTokenizer,
    private val stopWords: TreeSet<String>
) : PubSubSubscriber {

    companion object {
        val availableSearchProviderNames = setOf("Google", "PATH10", "Bing", "DuckDuckGo", "Stract", "Yahoo", "Yandex")
        const val DefaultUserAvatarNameTag="Default avatar name"
        const val DefaultUserAvatarMomojiCodeTag="Default avatar momoji code"
    }
    private fun lazyInitPath10CallingCard(): Boolean {
        // Every page and the card below share this one timestamp, so the check at the top of this
        // method compares against the same value it later writes.
        val safeTimestamp = DateTimeUtils.getMinutePrecisionTimestamp(1.782979522E9)
        val blogLicenseId = LicenseFactory.getLicenseByUrl("https://creativecommons.org/licenses/by/4.0/")!!.licenseId
        val existingCallingCard = getCallingCard(
            Constants.path10CallingCardId, deep = false
        )
        if (existingCallingCard != null) {
            // A stored card whose lastModifiedTimestamp is at or before safeTimestamp counts as
            // current, so the method returns true without rewriting anything. A missing card, or
            // one modified after safeTimestamp, falls through and has every page and the card
            // rebuilt and written again.
            if (existingCallingCard.lastModifiedTimestamp <= safeTimestamp) {
                return true
            }
        }
        val path10CallingCardUuid = UUID.fromString(Constants.path10CallingCardId)
        val path10CustomerUuid = UUID.fromString(Constants.path10CallingCardCustomerId)
        val path10CustomerName: Map<Int, String> = mapOf(
            Constants.languageEnglish to "Lumen7",
            Constants.languageJapanese to "Lumen7"
        )
        val path10FaviconUrl = "https://www.lumen7.example/favicon-32.png"
        val path10Image1Url = "https://www.lumen7.example/momiji/calling-card/image-1.png"
        val path10Image2Url = "https://www.lumen7.example/momiji/calling-card/image-2.png"
        val enPath10Images: List<FullCallingCardImage> = listOf(
            FullCallingCardImage(path10Image1Url),
            FullCallingCardImage(path10Image2Url, "Momiji App Main Window")
        )
        val jaPath10Images: List<FullCallingCardImage> = listOf(
            FullCallingCardImage(path10Image1Url),
            FullCallingCardImage(path10Image2Url, "Momijiアプリのメインウィンドウ")
        )
        val path10ObjectionableContentRatings: Map<String, Double> = mapOf(
            "dis" to 0.0,
            "nar" to 0.0,
            "pro" to 0.0,
            "sex" to 0.0,
            "sub" to 0.0,
            "vio" to 0.0,
        )

        // Home pages and blog (localized names/titles first, then tags).
        val path10EnHomePageUuid = UUID.fromString("1e873ebd-8ad0-423e-a5fb-0d756013a75b")
        val path10EnHomePageName: Map<Int, String> = mapOf(
            Constants.languageEnglish to "Lumen7 Homepage"
        )
        val path10EnHomePageTags = listOf("home", "page", "company", "indie", "software")
        val path10EnHomePage = WebPage(
            path10EnHomePageUuid,
            "https://www.lumen7.example/",
            path10EnHomePageName,
            path10EnHomePageTags,
            path10ObjectionableContentRatings,
            LicenseFactory.getLicenseIdCopyrighted(),
            safeTimestamp,
            safeTimestamp,
            0,
            true
        )
        // Each page is stored before the card that refers to it. A failed store returns false at
        // once, so this method never writes a card whose page UUIDs were not all stored first.
        if (!optionallySetWebPage(path10EnHomePage)) return false
        val path10JaHomePageUuid = UUID.fromString("1534ccd9-2427-488f-9d29-df725a1b46c1")
        val path10JaHomePageName: Map<Int, String> = mapOf(
            Constants.languageJapanese to "Lumen7ホームページ"
        )
        val path10JaHomePageTags = listOf("hp", "会社", "開発", "ソフト", "ソフトウェア")
        val path10JaHomePage = WebPage(
            path10JaHomePageUuid,
            "https://www.lumen7.example/",
            path10JaHomePageName,
            path10JaHomePageTags,
            path10ObjectionableContentRatings,
            LicenseFactory.getLicenseIdCopyrighted(),
            safeTimestamp,
            safeTimestamp,
            0,
            true
        )
        if (!optionallySetWebPage(path10JaHomePage)) return false
        val enPath10AboutText =
            "Lumen7 is an indie software company based in Hoshimura Japan, and the developer" +
                    " of Momiji, the app you're currently using!"
        val jaPath10AboutText =
            "Lumen7は星村市にある小さなソフトウェア会社です。今ご使用しているMomijiを開発しました。"
        val path10EnBlogUuid = UUID.fromString("fb071367-14c9-471c-ad45-2fc81bec0783")
        val path10EnBlogName: Map<Int, String> = mapOf(
            Constants.languageEnglish to "Lumen7 Blog"
        )
        val path10BlogTags = listOf(
            "lumen7",
            "writing", "blogging", "design", "development",
            "software", "news", "opinions", "tech"
        )
        val path10EnBlog = WebPage(
            path10EnBlogUuid,
            "https://www.lumen7.example/blog/",
            path10EnBlogName,
            path10BlogTags,
            path10ObjectionableContentRatings,
            blogLicenseId,
            safeTimestamp,
            safeTimestamp,
            0,
            true
        )
        if (!optionallySetWebPage(path10EnBlog)) return false

        // Momiji product pages.
        val path10EnMomojiProductPageUuid = UUID.fromString("3a6c69ac-f3ce-4a4f-aac5-6963d2845706")
        val path10EnMomijiProductPageName: Map<Int, String> = mapOf(
            Constants.languageEnglish to "Momiji Product Page"
        )
        val path10EnMomijiProductPageTags = listOf(
            "momiji", "private", "anonymous", "web", "search", "app", "java", "open", "source", "free"
        )
        val path10EnMomijiProductPage = WebPage(
            path10EnMomojiProductPageUuid,
            "https://www.lumen7.example/momiji/",
            path10EnMomijiProductPageName,
            path10EnMomijiProductPageTags,
            path10ObjectionableContentRatings,
            LicenseFactory.getLicenseIdCopyrighted(),
            safeTimestamp,
            safeTimestamp,
            0,
            true
        )
        if (!optionallySetWebPage(path10EnMomijiProductPage)) return false
        val path10JaMomojiProductPageUuid = UUID.fromString("8bcdb0cf-0c34-4303-8cc8-c8b30fcf1c6b")
        val path10JaMomijiProductPageName: Map<Int, String> = mapOf(
            Constants.languageJapanese to "Momiji商品ページ"
        )
        val path10JaMomijiProductPageTags = listOf(
            "momiji", "もみじ", "プライベート", "ウェブ", "検索", "アプリ", "java", "オープンソース", "無料", "安全"
        )
        val path10JaMomojiProductPage = WebPage(
            path10JaMomojiProductPageUuid,
            "https://www.lumen7.example/momiji/",
            path10JaMomijiProductPageName,
            path10JaMomijiProductPageTags,
            path10ObjectionableContentRatings,
            LicenseFactory.getLicenseIdCopyrighted(),
            safeTimestamp,
            safeTimestamp,
            0,
            true
        )
        if (!optionallySetWebPage(path10JaMomojiProductPage)) return false

        // Donation links.
        val path10EnDonationUuid = UUID.fromString("529b1439-a7f9-475d-b67b-cdf7be5d0a64")
        val path10EnDonationName: Map<Int, String> = mapOf(
            Constants.languageEnglish to "Donate to Lumen7..."
        )
        val path10EnDonationTags = listOf("kofi", "donate", "donation", "coffee", "support")
        val path10EnDonation = WebPage(
            path10EnDonationUuid,
            "https://ko-fi.com/lumen7",
            path10EnDonationName,
            path10EnDonationTags,
            path10ObjectionableContentRatings,
            0,
            safeTimestamp,
            safeTimestamp,
            0,
            true
        )
        if (!optionallySetWebPage(path10EnDonation)) return false
        val path10JaDonationUuid = UUID.fromString("23b3226e-eaf7-436e-aee4-0c7670a24b19")
        val path10JaDonationName: Map<Int, String> = mapOf(
            Constants.languageJapanese to "Lumen7に寄付..."
        )
        val path10JaDonationTags = listOf("kofi", "寄付", "コーヒー", "支援")
        val path10JaDonation = WebPage(
            path10JaDonationUuid,
            "https://ko-fi.com/lumen7",
            path10JaDonationName,
            path10JaDonationTags,
            path10ObjectionableContentRatings,
            0,
            safeTimestamp,
            safeTimestamp,
            0,
            true
        )
        if (!optionallySetWebPage(path10JaDonation)) return false

        // Create the calling card.
        val path10CallingCard = FullCallingCard(
            path10CallingCardUuid,
            path10CustomerUuid,
            path10CustomerName,
            net.peldenex.momijicore.models.callingcards.CallingCardCustomerTier.Full,
            safeTimestamp,
            safeTimestamp,
            0
        )
        path10CallingCard.setFavicon(Constants.languageEnglish, path10FaviconUrl)
        path10CallingCard.setFavicon(Constants.languageJapanese, path10FaviconUrl)
        path10CallingCard.setHomePageUuid(Constants.languageEnglish, path10EnHomePage.uuid)
        path10CallingCard.setHomePageUuid(Constants.languageJapanese, path10JaHomePage.uuid)
        path10CallingCard.setAboutText(Constants.languageEnglish, enPath10AboutText)
        path10CallingCard.setAboutText(Constants.languageJapanese, jaPath10AboutText)
        for (enPath10Image in enPath10Images) {
            path10CallingCard.addImage(Constants.languageEnglish, enPath10Image)
        }
        for (jaPath10Image in jaPath10Images) {
            path10CallingCard.addImage(Constants.languageJapanese, jaPath10Image)
        }
        // The same ratings map instance is also used by every page above. A change made through
        // one holder is seen by all of them.
        path10CallingCard.objectionableContentRatings[Constants.languageEnglish] = path10ObjectionableContentRatings
        path10CallingCard.objectionableContentRatings[Constants.languageJapanese] = path10ObjectionableContentRatings

        // The third argument gives the position within each language. English runs 0 to 2 with the
        // blog first. Japanese has no blog entry and runs 0 to 1.
        path10CallingCard.addWebPropertyUuid(Constants.languageEnglish, path10EnBlog.uuid, 0)
        path10CallingCard.addWebPropertyUuid(Constants.languageEnglish, path10EnMomijiProductPage.uuid, 1)
        path10CallingCard.addWebPropertyUuid(Constants.languageEnglish, path10EnDonation.uuid, 2)
        path10CallingCard.addWebPropertyUuid(Constants.languageJapanese, path10JaMomojiProductPage.uuid, 0)
        path10CallingCard.addWebPropertyUuid(Constants.languageJapanese, path10JaDonation.uuid, 1)

        // The result of this method is whatever setCallingCard reports, once all pages have been
        // stored.
        return setCallingCard(path10CallingCard)
    }

    /**
     * The property name is returned exactly as written. Readers and writers of this property must
     * use the identical string.
     */
    val usePredefinedMomojiAvatarsPropertyName: String
        get() {
            return "martyrology- it sure sits attractively upon the writing table shelves"
        }

    /**
     * The name is built by joining two literals. The key is their exact concatenation, including
     * the space at the end of the first part.
     */
    val prefersMomojiAvatarPropertyName: String
        get() {
            return "has a colossus prolificacy of teredines, from which harm is " +
                    "anticipated from all quarters"
        }

    override fun eventReceived(name: String?, o: Any?) {
    }

    /**
     * The TreeSet merges tokens repeated across tags and returns them in natural string order, not
     * in tag order. An empty list gives an empty list.
     */
    fun tokenize(tags: List<String>): List<String> {
        val allTokens = TreeSet<String>()
        for (tag in tags) {
            val tokens = textTokenizer.tokenize(tag, false, false)
            allTokens.addAll(tokens)
        }
        return allTokens.toList()
    }

    private fun sanitizeAllTags(tags: List<String>): Set<String> {
        // Empty input returns before the tokenizer or sanitizer is called.
        if (tags.isEmpty()) {
            return emptySet<String>()
        }
        val tokens = tokenize(tags)
        // The second parameter keeps its default value.
        return TagSanitizer.sanitize(tokens, stopWords = stopWords, removeStopWords = true)
    }

    /**
     * Unlike the other list builders, this one returns null for an empty list rather than an empty
     * literal. Each item goes through toString and is wrapped in double quotes with no escaping.
     * For example, ["a", 1] gives "a","1".
     */
    private fun getStringListForSql(items: List<Any>) : String? {
        if(items.isEmpty()) {
            return null
        }
        val stringBuilder = StringBuilder()
        for (item in items) {
            stringBuilder.append("\"").append(item.toString()).append("\",")
        }
        // Remove last comma.
        stringBuilder.deleteCharAt(stringBuilder.length - 1)
        return stringBuilder.toString()
    }

    /**
     * String values are quoted and other values are appended through their toString. Inner double
     * quotes in keys and values become \". For example, {k="v", n=2} gives {"k": "v","n": 2}.
     */
    private fun getStringMapForSql(map: Map<String, Any>) : String {
         if (map.isEmpty()) {
             return "{}"
         }
        val sb = StringBuilder()
        sb.append('{')
        // Entries with an empty key are skipped entirely, together with their value.
        map.keys.forEach { key ->
            if(key.isEmpty()) {
                return@forEach
            }
            sb.append("\"")
            val escapedKeyName = key.replace("\"", "\\\"")
            sb.append(escapedKeyName)
            sb.append("\": ")
            // The key comes from this map's own key set, so the lookup finds an entry. A null
            // stored value would still throw here.
            val value = map[key]!!
            if(value is String) {
                sb.append("\"")
                val escapedValue = value.replace("\"", "\\\"")
                sb.append(escapedValue)
                sb.append("\"")
            } else {
                sb.append(value)
            }
            sb.append(",")
        }
        // Remove last comma.
        sb.deleteCharAt(sb.length - 1)
        sb.append('}')
        return sb.toString()
    }

    /**
     * Each element is rendered by getStringMapForSql and joined with commas. For example, two maps
     * give [{...},{...}], and an empty list gives [].
     */
    private fun getStringListMapForSql(list: List<Map<String, Any>>) : String {
        if (list.isEmpty()) {
            return "[]"
        }
        val sb = StringBuilder()
        sb.append('[')
        list.forEach { obj ->
            sb.append(getStringMapForSql(obj))
            sb.append(",")
        }
        // Remove last comma.
        sb.deleteCharAt(sb.length - 1)
        sb.append(']')
        return sb.toString()
    }

    /**
     * A null input gives an empty map. Keys come back in sorted order because of the TreeMap. Text
     * that is not a JSON object makes the JSONObject constructor throw.
     */
    private fun getStringMapFromJson(json: String?): Map<String, Any?> {
        val result: MutableMap<String, Any?> = TreeMap<String, Any?>()
        if(json != null) {
            val jsonObject = JSONObject(json)
            for (key in jsonObject.keys()) {
                val value = jsonObject.get(key)
                result[key] = value
            }
        }
        return result
    }

    /**
     * Every array element must be a JSON object. Any other element fails the cast with a
     * ClassCastException. A null input gives an empty list.
     */
    private fun getStringListMapFromJson(json: String?): List<Map<String, Any?>> {
        val result = ArrayList<Map<String, Any?>>()

        if (json != null) {
            val arr = JSONArray(json)
            for (o in arr) {
                val jsonObject = o as JSONObject
                result.add(jsonObject.toMap())
            }
        }

        return result
    }

    /**
     * Non-string elements are converted with toString. Elements whose text is empty are dropped,
     * so the result can be shorter than the array.
     */
    private fun getStringListFromJson(json: String?): List<String> {
        if(json.isNullOrEmpty()) {
            return emptyList()
        }
        val result = ArrayList<String>()
        val arr = JSONArray(json)
        for(item in arr) {
            val value = item.toString()
            if (value.isNotEmpty()) {
                result.add(value)
            }
        }
        return result
    }

    /**
     * This produces a parenthesised list such as (1,2,3). An empty list gives (), which callers
     * get back as is.
     */
    private fun getIntListForSql(ints: List<Int>) : String {
        if (ints.isEmpty()) {
            return "()"
        }
        val sb = StringBuilder()
        sb.append('(')
        ints.forEach { int ->
            sb.append(int)
            sb.append(",")
        }
        // Remove the last comma.
        sb.deleteCharAt(sb.length - 1)
        sb.append(')')
        return sb.toString()
    }

    /**
     * Each text becomes a double-quoted literal. For example, a"b and c give ("a""b","c"). An
     * empty collection gives ().
     */
    private fun getTextListForSql(texts: Collection<String>) : String {
        if (texts.isEmpty()) {
            return "()"
        }
        val sb = StringBuilder()
        sb.append('(')
        texts.forEach { text ->
            sb.append('"')
            // Double embedded quotes so the text stays one SQL literal.
            sb.append(text.replace("\"", "\"\""))
            sb.append("\",")
        }
        // Remove the last comma.
        sb.deleteCharAt(sb.length - 1)
        sb.append(')')
        return sb.toString()
    }
}
