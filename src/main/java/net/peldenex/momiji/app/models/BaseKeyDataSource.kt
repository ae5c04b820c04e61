/*
 * KeyDataSource that ignores preHashName and returns the same fixed CodePointString for every
 * name.
 */
package net.peldenex.momiji.app.models

import net.peldenex.momijicore.contracts.KeyDataSource
import net.peldenex.momijicore.models.data.CodePointString

class BaseKeyDataSource:KeyDataSource {
    override fun getKeyBy(preHashName: String): CodePointString {
        return CodePointString("base")
    }
}
