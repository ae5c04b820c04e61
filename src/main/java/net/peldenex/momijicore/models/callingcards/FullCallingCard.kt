/*
 * Holds the full edition of a calling card: per-language data such as favicon, main and extra
 * locations, about text, promotion link, web properties and images, each kept in a TreeMap keyed
 * by language code. The constructor passes all other data to CallingCard with the Full edition
 * fixed. The list-valued maps get one empty bounded list per supported language at construction,
 * and the add methods depend on those entries existing. Getters hand out cloned maps, and absorb
 * uses them with the setters to pull every category from another full card into this one.
 */
package net.peldenex.momijicore.models.callingcards

import java.util.TreeMap
import java.util.UUID

import net.peldenex.momijicore.models.callingcards.images.FullCallingCardImage
import net.peldenex.momijicore.models.callingcards.lists.FiftyList
import net.peldenex.momijicore.models.callingcards.lists.TenList
import net.peldenex.momijicore.models.callingcards.lists.ThreeList
import net.peldenex.momijicore.models.language.SupportedLanguages
import net.peldenex.momijicore.models.location.Location
import net.peldenex.momijicore.models.webpage.WebPage

/**
 * CallingCardEdition.Full is passed to the base class directly, so callers of this constructor
 * cannot choose an edition.
 */
class FullCallingCard(uuid: UUID, customerUuid: UUID, customerName: Map<String, String>,
                            callingCardCustomerTier: CallingCardCustomerTier, firstAddedTimestamp: Int,
                            lastModifiedTimestamp: Int, removedTimestamp: Int)
    : CallingCard(uuid, CallingCardEdition.Full, callingCardCustomerTier, customerUuid, customerName,
     firstAddedTimestamp, lastModifiedTimestamp, removedTimestamp) {
    /**
     * Single-value maps like this one start empty and gain a key only when their setter runs, so a
     * language with no favicon has no entry at all.
     */
    val favicon = TreeMap<String, String>()
    val mainLocationUuid = TreeMap<String, UUID>()
    val mainLocation = TreeMap<String, Location>()
    val extraLocationUuids = TreeMap<String, TenList<UUID>>()
    val extraLocations = TreeMap<String, TenList<Location>>()
    private val aboutText = TreeMap<String, String>()
    val objectionableContentRatings = TreeMap<String, Map<String, Double>>()
    val promotionLinkUuid = TreeMap<String, UUID>()
    val promotionLink = TreeMap<String, WebPage>()
    val webPropertiesUuids = TreeMap<String, FiftyList<UUID>>()
    val webProperties = TreeMap<String, FiftyList<WebPage>>()
    val images = TreeMap<String, ThreeList<FullCallingCardImage>>()

    init {
        for (language in SupportedLanguages.entries) {
            // A SupportedLanguages entry with an empty code gets no lists, so any add call with an
            // empty code reaches a null lookup and the !! throws.
            if (language.languageCode.isNotEmpty()) {
                webPropertiesUuids[language.languageCode] = FiftyList()
                webProperties[language.languageCode] = FiftyList()
                extraLocationUuids[language.languageCode] = TenList()
                extraLocations[language.languageCode] = TenList()
                images[language.languageCode] = ThreeList()
            }
        }
    }
    /**
     * Setting the same language twice replaces the earlier value, and because TreeMap keeps keys
     * sorted, getters and absorb walk languages in language-code order.
     */
    fun setFavicon(languageCode: String, favicon: String) {
        this.favicon[languageCode] = favicon
    }
    /**
     * TreeMap.clone makes a shallow copy, so callers can add or remove keys in the returned map
     * without touching this card, but the values are the same objects.
     */
    fun getFavicon_2(): Map<String, String> {
        return favicon.clone() as Map<String, String>
    }
    fun setMainLocationUuid(languageCode: String, locationUuid: UUID) {
        this.mainLocationUuid[languageCode] = locationUuid
    }
    fun getMainLocationUuid_2(): Map<String, UUID> {
        return mainLocationUuid.clone() as Map<String, UUID>
    }
    fun setMainLocation(languageCode: String, location: Location) {
        this.mainLocation[languageCode] = location
    }
    fun getMainLocation_2(): Map<String, Location> {
        return mainLocation.clone() as Map<String, Location>
    }
    fun setPromotionLinkUuid(languageCode: String, webPageUuid: UUID) {
        this.promotionLinkUuid[languageCode] = webPageUuid
    }
    fun getPromotionLinkUuid_2(): Map<String, UUID> {
        return promotionLinkUuid.clone() as Map<String, UUID>
    }
    fun setPromotionLink(languageCode: String, webPage: WebPage) {
        this.promotionLink[languageCode] = webPage
    }
    fun getPromotionLink_2(): Map<String, WebPage> {
        return promotionLink.clone() as Map<String, WebPage>
    }
    fun setAboutText(languageCode: String, text: String) {
        aboutText[languageCode] = text
    }
    fun getAboutText(): Map<String, String> {
        return aboutText.clone() as Map<String, String>
    }
    fun addWebPropertyUuid(languageCode: String, uuid: UUID, index: Int) {
        // The !! throws NullPointerException when languageCode had no list created in init, such
        // as a code not in SupportedLanguages; the index picks the slot within the FiftyList.
        webPropertiesUuids[languageCode]!!.set(uuid, index)
    }
    /**
     * Because the clone is shallow, the FiftyList values returned are the ones this card holds, so
     * changing them changes the card.
     */
    fun getWebPropertiesUuids_2(): Map<String, FiftyList<UUID>> {
        return webPropertiesUuids.clone() as Map<String, FiftyList<UUID>>
    }
    fun addWebProperty(languageCode: String, webProperty: WebPage, index: Int) {
        webProperties[languageCode]!!.set(webProperty, index)
    }
    fun getWebProperties_2(): Map<String, FiftyList<WebPage>> {
        return webProperties.clone() as Map<String, FiftyList<WebPage>>
    }
    fun addExtraLocationUuid(languageCode: String, uuid: UUID, index: Int) {
        extraLocationUuids[languageCode]!!.set(uuid, index)
    }
    fun getExtraLocationUuids_2(): Map<String, TenList<UUID>> {
        return extraLocationUuids.clone() as Map<String, TenList<UUID>>
    }
    fun addExtraLocation(languageCode: String, extraLocation: Location, index: Int) {
        extraLocations[languageCode]!!.set(extraLocation, index)
    }
    fun getExtraLocations_2(): Map<String, TenList<Location>> {
        return extraLocations.clone() as Map<String, TenList<Location>>
    }
    fun addImage(languageCode: String, image: FullCallingCardImage) {
        // This local shadows the images field and is the list for this one language; !! throws for
        // a language without a list created in init.
        val images = this.images[languageCode]!!
        // Passing the current count as the index puts the image after the ones already held: with
        // two images held, the new one goes to index 2.
        images.set(image, images.count())
    }
    fun getImages_2(): Map<String, ThreeList<FullCallingCardImage>> {
        return images.clone() as Map<String, ThreeList<FullCallingCardImage>>
    }
    /**
     * what this does is basically takes another calling card and merges with it,
     * while preserving it's own unique data.
     * but in a case it has multiple records of data, which would logically speaking not work,
     * like having multiple mainLocations, what were pull from the passed over calling card.
     */
    override fun absorb(otherCallingCard: CallingCard) {
        // Only a FullCallingCard has the per-language getters used below, so any other edition is
        // rejected with IllegalArgumentException before this card is changed.
        if (otherCallingCard !is FullCallingCard) {
            throw IllegalArgumentException("Cannot absorb this non-full edition calling card!")
        }
        // For single-value categories the other card wins per language: its value overwrites this
        // card's for each language it has, while languages it lacks keep this card's value.
        val faviconMap = otherCallingCard.getFavicon_2()
        for (entry in faviconMap.entries) {
            val language = entry.key
            val url = entry.value
            setFavicon(language, url)
        }
        // The home page is held by the base CallingCard and is copied through its getHomePageUuid
        // and setHomePageUuid in the same per-language way.
        val homePageMap = otherCallingCard.getHomePageUuid()
        for (entry in homePageMap.entries) {
            val language = entry.key
            val homePage = entry.value
            setHomePageUuid(language, homePage)
        }
        val aboutTextMap = otherCallingCard.getAboutText()
        for (entry in aboutTextMap.entries) {
            val language = entry.key
            val aboutText = entry.value
            setAboutText(language, aboutText)
        }
        // Images go through addImage rather than being written by index, so the other card's
        // images are placed after this card's own for that language instead of replacing them.
        val images = otherCallingCard.getImages_2()
        for (entry in images.entries) {
            val language = entry.key
            for (image in entry.value.all) {
                addImage(language, image)
            }
        }
        val promotionLinkMap = otherCallingCard.getPromotionLinkUuid_2()
        for (entry in promotionLinkMap.entries) {
            val language = entry.key
            val promotionLinkUuid = entry.value
            setPromotionLinkUuid(language, promotionLinkUuid)
        }
        val promotionLinkMapNew = otherCallingCard.getPromotionLink_2()
        for (entry in promotionLinkMapNew.entries) {
            val language = entry.key
            val promotionLink = entry.value
            setPromotionLink(language, promotionLink)
        }
        // The other card's list maps were filled by the same init loop as this card's, so each
        // language key found here also has a list on this card for addWebPropertyUuid.
        val webPropertiesUuids = otherCallingCard.getWebPropertiesUuids_2()
        for (entry in webPropertiesUuids.entries) {
            val language = entry.key
            // The counter restarts at 0 for each language, so the other card's n-th entry is
            // written to slot n here; slots past the other card's count are not written by this
            // loop.
            var i = 0
            for (webPropertyUuid in entry.value.all) {
                addWebPropertyUuid(language, webPropertyUuid, i++)
            }
        }
        val webProperties = otherCallingCard.getWebProperties_2()
        for (entry in webProperties.entries) {
            val language = entry.key
            var i = 0
            for (webProperty in entry.value.all) {
                addWebProperty(language, webProperty, i++)
            }
        }
        // Main location UUIDs and Location objects are copied in separate loops from separate
        // maps, so after absorbing they agree only as far as they agreed in the other card.
        val mainLocationUuids = otherCallingCard.getMainLocationUuid_2()
        for (entry in mainLocationUuids.entries) {
            val language = entry.key
            val mainLocationUuid = entry.value
            setMainLocationUuid(language, mainLocationUuid)
        }
        val mainLocations = otherCallingCard.getMainLocation_2()
        for (entry in mainLocations.entries) {
            val language = entry.key
            val mainLocation = entry.value
            setMainLocation(language, mainLocation)
        }
        // Extra locations use the same index-by-index copy as web properties, with a TenList per
        // language instead of a FiftyList.
        val extraLocationsUuids = otherCallingCard.getExtraLocationUuids_2()
        for (entry in extraLocationsUuids.entries) {
            val language = entry.key
            var i = 0
            for (extraLocationUuid in entry.value.all) {
                addExtraLocationUuid(language, extraLocationUuid, i++)
            }
        }
        val extraLocations = otherCallingCard.getExtraLocations_2()
        for (entry in extraLocations.entries) {
            val language = entry.key
            var i = 0
            for (extraLocation in entry.value.all) {
                addExtraLocation(language, extraLocation, i++)
            }
        }
    }
}
