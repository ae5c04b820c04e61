/*
 * Lists customer tiers, each with a numeric id, an at-cost flag and the edition it grants.
 */
package net.peldenex.momijicore.models.callingcards

enum class CallingCardCustomerTier(val id: Int, val isAtCost: Boolean, val edition: CallingCardEdition) {
    Basic(0, false, CallingCardEdition.Basic),
    Charity(1, false, CallingCardEdition.Full),
    Full(2, true, CallingCardEdition.Full);

    companion object {

        /**
         * Any unmatched id, such as 7 or -1, falls back to Basic.
         */
        fun getById(id: Int) = if (id == Charity.id) Charity else if (id == Full.id) Full else Basic

    }
}
