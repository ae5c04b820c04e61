package net.peldenex.momijicore.models.callingcards.lists

/**
 * A list with a fixed maximum capacity.
 */
interface FixedList<T>
{
    /**
     * Upper bound on the number of items the list may hold at once.
     */
    val maxCapacity: Int

    val all: List<T>
    fun count() : Int
}
