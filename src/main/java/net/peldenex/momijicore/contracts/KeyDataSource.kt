/*
 * Looks up a CodePointString key by its pre-hash name.
 */
package net.peldenex.momijicore.contracts

import net.peldenex.momijicore.models.data.CodePointString

interface KeyDataSource {
    fun getKeyBy(preHashName: String): CodePointString
}
