/*
 * Wraps a calling card as a search result. The cheap fields come in through the constructor, while
 * location, link and web-property details are read from a full calling card fetched on first
 * access. The shallow homePage and mainLocationValue maps feed the tag set and the cached search
 * texts, so neither of them starts a load. All deep getters share one synchronized loader call and
 * its cached card. Text checks pass both the query and every stored text through the shared token
 * formatter before comparing them.
 */
package net.peldenex.momijicore.models.results

import java.util.TreeMap
import java.util.UUID

import net.peldenex.contentlicense.LicenseFactory
import net.peldenex.contentlicense.models.License
import net.peldenex.genericactions.ActionPerformer
import net.peldenex.momijicore.contracts.HasObjectionableContent
import net.peldenex.momijicore.models.callingcards.CallingCardCustomerTier
import net.peldenex.momijicore.models.callingcards.CallingCardEdition
import net.peldenex.momijicore.models.callingcards.FullCallingCard
import net.peldenex.momijicore.models.callingcards.images.FullCallingCardImage
import net.peldenex.momijicore.models.callingcards.lists.FiftyList
import net.peldenex.momijicore.models.callingcards.lists.TenList
import net.peldenex.momijicore.models.callingcards.lists.ThreeList
import net.peldenex.momijicore.models.location.Location
import net.peldenex.momijicore.models.media.ContentType
import net.peldenex.momijicore.models.webpage.WebPage

class CallingCardResult(
    // performs the action that loads the full calling card behind the deep fields
    val lazyDeepFieldsLoader: ActionPerformer,

    uuid: UUID,
    ranking: Double,

    val edition: CallingCardEdition,
    customerName: TreeMap<String, String>,
    val tier: CallingCardCustomerTier,
    val favicon: Map<String, String>? = null,

    val homePage: Map<String, WebPage>,
    private val mainLocationValue: Map<String, Location>, // do not use externally, use mainLocation
    aboutText: Map<String, String>? = null,
    images: Map<String, ThreeList<FullCallingCardImage>>?,

    val objectionableContent: TreeMap<String, Map<String, Double>>,

    firstAddedTimestamp: Int,
    lastModifiedTimestamp: Int,
    removedTimestamp: Int,
) : Result(
        uuid = uuid,
        ranking = ranking,
        titles = customerName,
        contentType = ContentType.GenericCallingCard,
        isCurated = true,
        firstAddedTimestamp = firstAddedTimestamp,
        lastModifiedTimestamp = lastModifiedTimestamp,
        removedTimestamp = removedTimestamp,
        license = NoLicense,
    ), HasObjectionableContent {

    /**
     * Holds the same map that is passed to Result as titles, exposed as a read-only Map.
     */
    val customerName: Map<String, String> = customerName

    override val type:ResultType get() = ResultType.CallingCard

    /**
     * Keys stay sorted; the init block copies the constructor maps in, so a null or empty argument
     * leaves this map empty rather than null.
     */
    val aboutText: TreeMap<String, String> = TreeMap()
    val images: TreeMap<String, ThreeList<FullCallingCardImage>> = TreeMap()

    /**
     * Inside init the bare names are the constructor parameters and the this. names are the
     * properties, which is why the copy reads from one into the other.
     */
    init {
        if (!aboutText.isNullOrEmpty())
            this.aboutText.putAll(aboutText)
        if (!images.isNullOrEmpty())
            this.images.putAll(images)
    }

    /**
     * Rebuilt on every access as the union of tags from all home pages and shallow main locations;
     * a tag that appears more than once is kept once by the set.
     */
    val tags: Set<String> get() {

            val returnValue:MutableSet<String> = mutableSetOf()


            this.homePage.values.toList().forEach {
                returnValue.addAll(it.tags)
            }

            this.mainLocationValue.values.toList().forEach {
                returnValue.addAll(it.tags)
            }

            return returnValue
        }


    /**
     * Synchronized, so calls on the same result run the loader one at a time. Only a non-null card
     * is cached: if the loader returns null, the next deep-field access calls it again. The loader
     * gets this result as caller and inputs carrying the uuid string; a return value that is not a
     * FullCallingCard makes the cast throw.
     */
    @Synchronized private fun lazyGetDeepCallingCard(): FullCallingCard? {
        if (deepCallingCard == null) {
            val inputs = DeepCallingCardInputs(this.uuid.toString())
            deepCallingCard = lazyDeepFieldsLoader.perform(this, inputs, null) as FullCallingCard?
        }
        return deepCallingCard
    }

    private var deepCallingCard: FullCallingCard? = null

    /*
        Deep fields: they come from the full calling card, which is loaded through
        lazyDeepFieldsLoader on first access. They are empty if nothing could be loaded.
    */

    val mainLocation: Map<String, Location> get() {
        val callingCard = lazyGetDeepCallingCard()
        // Falls back to an empty map when no card was loaded, and the other deep getters below
        // follow the same pattern.
        return callingCard?.getMainLocation_2() ?: mapOf()
    }

    val extraLocations: Map<String, TenList<Location>> get() {
        val callingCard = lazyGetDeepCallingCard()
        return callingCard?.getExtraLocations_2() ?: mapOf()
    }

    val promotionLink: Map<String, WebPage> get() {
        val callingCard = lazyGetDeepCallingCard()
        return callingCard?.getPromotionLink_2() ?: mapOf()
    }

    val webProperties: Map<String, FiftyList<WebPage>> get() {
        val callingCard = lazyGetDeepCallingCard()
        return callingCard?.getWebProperties_2() ?: mapOf()
    }

    companion object {
        /**
         * Resolved once when the class loads; if the factory returns null for id 0, the !! throws
         * and the class fails to initialize.
         */
        private val NoLicense: License = LicenseFactory.getLicenseById(0)!!
    }

    override fun toString(): String {
        val sb = StringBuilder("<CallingCardResult ").append(">")

        return sb.toString()
    }

    /**
     * Cache of formatted search texts, filled on the first text check and never rebuilt, so later
     * changes to the source maps are not seen.
     */
    private var internalTexts: ArrayList<String>? = null
    private fun getInternalTexts(): List<String> {
        if (internalTexts == null) {
            val result = ArrayList<String>()

            // titles and customerName are the same map, so its values enter the list twice; the
            // checks only ask whether any entry matches, so results are unchanged.
            result.addAll(this.titles.values)

            result.addAll(this.customerName.values)

            homePage.values.forEach { webPage ->
                result.addAll(webPage.titles.values)
                result.add(webPage.url)
                result.addAll(webPage.tags)
            }

            mainLocationValue.values.forEach { location ->
                result.addAll(location.titles.values)
                result.addAll(location.tags)
            }

            // Each stored text is formatted once here, so every later check only has to format the
            // query.
            internalTexts = ArrayList(result.map { momijiTokenContentFormatter.format(it) })
        }
        return internalTexts as ArrayList<String>
    }

    override fun containsText(text: String): Boolean {
        val comparableText = momijiTokenContentFormatter.format(text)
        getInternalTexts().forEach { value: String ->
            if (value.contains(comparableText, true)) return true
        }
        return false
    }


    override fun matchesText(text: String): Boolean {
        val comparableText = momijiTokenContentFormatter.format(text)
        getInternalTexts().forEach { value: String ->
            if (value.equals(comparableText, true)) return true
        }
        return false
    }

    override fun beginsWithText(text: String): Boolean {
        val comparableText = momijiTokenContentFormatter.format(text)
        // An index of 0 means the formatted query starts the entry, which makes this a prefix test
        // against each stored text.
        getInternalTexts().forEach { value: String ->
            if (value.indexOf(comparableText, ignoreCase = true) == 0) return true
        }
        return false
    }

    override fun endsWithText(text: String): Boolean {
        val comparableText = momijiTokenContentFormatter.format(text)
        getInternalTexts().forEach { value: String ->
            if (value.endsWith(comparableText, ignoreCase = true)) return true
        }
        return false
    }

    override fun getObjectionableContent(languageCode: String): Map<String, Double> {
        // A language code with no entry yields an empty map instead of null.
        return objectionableContent.getOrDefault(languageCode, mapOf())
    }

}
