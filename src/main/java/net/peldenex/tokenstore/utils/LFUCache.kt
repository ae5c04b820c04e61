/*
 * Keeps values with a use count per key: values holds the data, counts records how many times each
 * key was written or read, and keysByCount groups keys by that count in insertion order. get and
 * put both raise a key's count through touch, and put evicts from the bucket at minCount when the
 * cache is full.
 */
package net.peldenex.tokenstore.utils

/**
 * A least-frequently-used cache holding at most `capacity` values. When full, the key read or
 * written the fewest times is evicted (the oldest of those on a tie). `name` tells caches apart.
 */
class LFUCache<K, V>(private val capacity: Int, val name: String) {
    private val values = HashMap<K, V>()
    private val counts = HashMap<K, Int>()
    private val keysByCount = HashMap<Int, LinkedHashSet<K>>()
    /**
     * Lowest count any key holds; each insert resets it to 1, and touch raises it when the bucket
     * at that count empties.
     */
    private var minCount = 0

    @Synchronized
    fun get(key: K): V? {
        val value = values[key] ?: return null
        touch(key)
        return value
    }

    @Synchronized
    fun put(k: K, v: V) {
        if (capacity <= 0) {
            return
        }
        if (values.containsKey(k)) {
            values[k] = v
            touch(k)
            return
        }
        if (values.size >= capacity) {
            // For example, with capacity 2: put A, put B, get A leaves A at count 2 and B at 1, so
            // put C evicts B.
            val bucket = keysByCount[minCount]
            val evicted = bucket?.firstOrNull()
            if (evicted != null) {
                bucket.remove(evicted)
                values.remove(evicted)
                counts.remove(evicted)
            }
        }
        values[k] = v
        counts[k] = 1
        keysByCount.getOrPut(1) { LinkedHashSet() }.add(k)
        minCount = 1
    }

    private fun touch(key: K) {
        val count = counts[key] ?: return
        val bucket = keysByCount[count]!!
        bucket.remove(key)
        if (bucket.isEmpty()) {
            keysByCount.remove(count)
            if (minCount == count) {
                minCount = count + 1
            }
        }
        counts[key] = count + 1
        keysByCount.getOrPut(count + 1) { LinkedHashSet() }.add(key)
    }

    override fun toString(): String = "LFUCache($name, ${values.size}/$capacity)"
}
