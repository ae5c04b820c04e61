/*
 * Base of the sorting rules; weight scales what execute contributes.
 */
package net.peldenex.momijicore.processing.sorting

import net.peldenex.momijicore.models.search.Search

abstract class SortAspectRule(val weight:Double) {
    abstract fun execute(search:Search)
}
