/*
 * Pending update actions, each with an integer id.
 */
package net.peldenex.momijicore.models.update

enum class PendingUpdateAction(val id: Int) {
    None(0),
    Set(1),
    Remove(2);

    companion object {
        /**
         * Maps 1 to Set and 2 to Remove; 0 and any unknown id, such as 7, become None.
         */
        fun getById(id: Int): PendingUpdateAction {
            return when (id) {
                1 -> Set
                2 -> Remove
                else -> None
            }
        }
    }
}
