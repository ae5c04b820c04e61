/*
 * StringTransformer whose transform returns its input unchanged.
 */
package net.peldenex.momiji.app.models

import net.peldenex.momiji.app.contracts.StringTransformer
import net.peldenex.momijicore.contracts.KeyDataSource

class BaseStringTransformer: StringTransformer {
    /**
     * Starts as a BaseKeyDataSource until setKeyDataSource replaces it.
     */
    private var keyDataSource: KeyDataSource = BaseKeyDataSource()

    fun setKeyDataSource(keyDataSource: KeyDataSource) {
        this.keyDataSource = keyDataSource
    }

    override fun transform(original: String): String {
        return original
    }
}
