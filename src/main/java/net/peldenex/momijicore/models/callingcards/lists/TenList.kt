package net.peldenex.momijicore.models.callingcards.lists

/**
 * A list that holds at most 10 items.
 */
class TenList<T> : FixedList<T>
{
    /**
     * The backing list is presized to the capacity, which is read here from the overridden getter
     * returning a constant.
     */
    private val innerList: java.util.ArrayList<T> = java.util.ArrayList(maxCapacity)

    /** Replaces the item at the given index, or adds one at the end; throws if the max capacity would be exceeded */
    fun set(item: T, atIndex: Int)  {
        // An index inside the list replaces the item there, so the count stays the same.
        if (atIndex < count()) {
            this.innerList[atIndex] = item
            return
        }
        // Checked before adding, so a list already holding 10 items rejects the call and is
        // left unchanged.
        if (count() + 1 > maxCapacity)
            throw IllegalStateException("Exceeded the max count of $maxCapacity!")

        // Adds at the end; atIndex must equal count().
        this.innerList.add(atIndex, item)
    }

    /**
     * Returns a copy of the list
     */
    override val all: List<T>
        get()
        {
            // Returns a shallow copy, so callers cannot change the stored list through it.
            return this.innerList.clone() as List<T>
        }

    /**
     * Returns the number of elements in the list
     */
    override fun count(): Int
    {
        return this.innerList.size
    }

    override val maxCapacity: Int
        get()
        {
            return 10
        }
}
