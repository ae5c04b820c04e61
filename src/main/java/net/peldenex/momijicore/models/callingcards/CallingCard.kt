package net.peldenex.momijicore.models.callingcards

import java.util.TreeMap
import java.util.UUID

abstract class CallingCard(
    val uuid: UUID,
    val edition: CallingCardEdition,

    val callingCardCustomerTier: CallingCardCustomerTier,
    val customerUuid: UUID,
    customerName: Map<String, String>,

    var firstAddedTimestamp: Int,
    var lastModifiedTimestamp: Int,
    var removedTimestamp: Int
) : Comparable<CallingCard> {

    /**
     * Names are copied into a TreeMap at construction, so later changes to the passed map are not
     * seen and keys iterate in sorted order.
     */
    val customerName = TreeMap<String, String>()

    init {
        this.customerName.putAll(customerName);
    }

    protected val homePageUuid = TreeMap<String, UUID>()

    abstract fun absorb(otherCallingCard: CallingCard)

    fun setHomePageUuid(languageCode: String, webPageUuid: UUID) {
        homePageUuid[languageCode] = webPageUuid
    }

    /**
     * returns a copy of homePageUuid
     *
     * @return key: languageCode,  value: uuid. Don't use copiedList[key] = value to set a webpageUuid.
     * it does nothing. Use setHomePageUuid() instead
     */
    fun getHomePageUuid(): Map<String, UUID> {
        // The clone is shallow, and writes to it never reach this card.
        return homePageUuid.clone() as Map<String, UUID>
    }

    /**
     * Cards order by uuid only.
     */
    override fun compareTo(other: CallingCard) = this.uuid.compareTo(other.uuid);
}
