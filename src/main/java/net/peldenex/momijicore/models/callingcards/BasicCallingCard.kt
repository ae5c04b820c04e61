/*
 * Defines the basic-edition calling card by fixing its edition to Basic and passing every other
 * value up to CallingCard. Merging another card copies that card's per-language home page uuids
 * into this one.
 */
package net.peldenex.momijicore.models.callingcards

import java.util.UUID

class BasicCallingCard(
    uuid: UUID,
    customerUuid: UUID,
    customerName: Map<String, String>,
    callingCardCustomerTier: CallingCardCustomerTier,

    firstAddedTimestamp: Int,
    lastModifiedTimestamp: Int,
    removedTimestamp: Int,
) : CallingCard(
    uuid,
    CallingCardEdition.Basic,
    callingCardCustomerTier,
    customerUuid,
    customerName,
    firstAddedTimestamp,
    lastModifiedTimestamp,
    removedTimestamp,
) {

    override fun absorb(otherCallingCard: CallingCard) {
        // Only another basic card can be absorbed; anything else throws IllegalArgumentException.
        // Entries from the other card replace this card's uuid for the same language code, and
        // languages missing from the other card are kept.
        if (otherCallingCard !is BasicCallingCard) {
            throw IllegalArgumentException("Cannot absorb this non-basic edition calling card!")
        }
        for ((languageCode, homePageUUid) in otherCallingCard.getHomePageUuid()) {
            setHomePageUuid(languageCode, homePageUUid)
        }
    }
}
