/*
 * Holds the share targets offered for a result: six Sharer implementations, created once when the
 * processor is constructed and returned in a fixed order.
 */
package net.peldenex.momijicore.processing.sharing

import net.peldenex.momijicore.processing.sharing.implementations.BlueskySharer
import net.peldenex.momijicore.processing.sharing.implementations.CopySharer
import net.peldenex.momijicore.processing.sharing.implementations.EmailSharer
import net.peldenex.momijicore.processing.sharing.implementations.LINESharer
import net.peldenex.momijicore.processing.sharing.implementations.RedditSharer
import net.peldenex.momijicore.processing.sharing.implementations.XSharer

class SharingProcessor {
    private val sharers = mutableListOf<Sharer>()

    init {
        initAvailableSharers()
    }

    fun getAvailableSharers(): List<Sharer> {
        // Returns the backing list rather than a copy, so every caller gets the same Sharer
        // instances.
        return sharers
    }

    private fun initAvailableSharers() {
        val copySharer = CopySharer()
        val emailSharer = EmailSharer()
        val blueskySharer = BlueskySharer()
        val lineSharer = LINESharer()
        val redditSharer = RedditSharer()
        val xSharer = XSharer()

        // Insertion order is the order getAvailableSharers reports, starting with copy and then
        // email.
        sharers.add(copySharer)
        sharers.add(emailSharer)
        sharers.add(blueskySharer)
        sharers.add(lineSharer)
        sharers.add(redditSharer)
        sharers.add(xSharer)
    }

}
