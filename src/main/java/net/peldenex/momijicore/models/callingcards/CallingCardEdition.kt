/*
 * Lists calling card editions keyed by one-letter ids; unknown ids resolve to Basic.
 */
package net.peldenex.momijicore.models.callingcards

enum class CallingCardEdition(val id: String) {
    Basic("b"), Full("f");

    companion object {

        fun getCallingCardEditionById(id: String) = if (id == Full.id) Full else Basic

    }

}
