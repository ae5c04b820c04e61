/*
 * Names a topic by a non-empty id; equality and hashing use the id alone, so any two instances
 * with the same id match, subclasses included.
 */
package net.peldenex.pubsub

open class PubSubTopic(val id: String) {
    init {
        if (id.isEmpty()) {
            throw IllegalArgumentException("'id' must contain at least one character.")
        }
    }

    override fun equals(other: Any?): Boolean {
        return other is PubSubTopic && id == other.id
    }

    override fun hashCode(): Int = id.hashCode()

    override fun toString(): String = "<PubSubTopic id: '$id'>"
}
