/*
 * Lists the availability states of calling cards, each with a numeric id, and resolves them from
 * text labels.
 */
package net.peldenex.momijicore.models.callingcards

enum class CallingCardsAvailability(val id: Int) {
    Unassigned(0), Batched(1), General(2), UnderMaintenance(3);


    companion object {
        /**
         * Labels must match exactly and case-sensitively, so "General" or an unknown label yields
         * Unassigned.
         */
        fun getCallingCardsAvailabilityForLabel(label: String): CallingCardsAvailability {
            return try {
                when (label) {
                    "underMaintenance" -> UnderMaintenance
                    "batched" -> Batched
                    "general" -> General
                    else -> Unassigned
                }
            } catch (e: Exception) {
                Unassigned
            }
        }
    }
}
