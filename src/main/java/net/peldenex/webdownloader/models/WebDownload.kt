/*
 * Describes one block to fetch: its byte-range pair, a stack of candidate remote parent paths, a
 * content buffer and an availability flag. The three constructors differ only in how the paths
 * arrive, and each one starts the block available with no content. The flag is read and changed
 * only through methods synchronized on the instance.
 */
package net.peldenex.webdownloader.models

import java.util.Stack

class WebDownload {
    /**
     * Because this is a Stack, the last path added sits on top. With the Set constructor, the
     * order follows the set's iteration order.
     */
    val remoteServerParentPaths: Stack<String>
    val block: Pair<ULong, ULong>
    private var isAvailable: Boolean
    /**
     * Starts null in every constructor; it is a public var left for other code to fill.
     */
    var content: ByteArray?

    constructor(remoteServerParentPaths: Stack<String>, block: Pair<ULong, ULong>) {
        this.isAvailable = true
        this.remoteServerParentPaths = remoteServerParentPaths
        this.block = block
        this.content = null
    }

    constructor(remoteServerParentPaths: Set<String>, block: Pair<ULong, ULong>) {
        this.isAvailable = true
        this.remoteServerParentPaths = Stack()
        this.remoteServerParentPaths.addAll(remoteServerParentPaths)
        this.block = block
        this.content = null
    }

    /**
     * Wraps the single path in a new one-element stack.
     */
    constructor(remoteServerParentPath: String, block: Pair<ULong, ULong>) {
        this.isAvailable = true
        this.remoteServerParentPaths = Stack()
        this.remoteServerParentPaths.add(remoteServerParentPath)
        this.block = block
        this.content = null
    }

    @Synchronized
    fun isAvailable(): Boolean {
        return isAvailable
    }

    @Synchronized
    fun lock() {
        isAvailable = false
    }

    @Synchronized
    fun unlock() {
        isAvailable = true
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("<WebDownload ")
        sb.append(" block: ")
        sb.append(block)
        sb.append("  remote-paths: ")
        sb.append(remoteServerParentPaths)
        sb.append(">")
        return sb.toString()
    }

}
