/*
 * Contract for string key-value storage whose values may be null on both set and get.
 */
package net.peldenex.momiji.app.contracts

interface Storage {
    fun set(key: String, value: String?)
    fun get(key: String): String?
    fun delete(key: String)
    /**
     * Transformers for the set side and the get side are installed separately.
     */
    fun setSetStringTransformer(setStringTransformer: StringTransformer)
    fun setGetStringTransformer(getStringTransformer: StringTransformer)
}
