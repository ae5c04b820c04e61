/*
 * Holds fixed PubSubTopic identifiers for token store transaction begin, finish and rollback
 * events, kept in a companion object so callers need no instance.
 */
package net.peldenex.tokenstore.pubsub

import net.peldenex.pubsub.PubSubTopic

class PubSubTopics {
    companion object {
        /* TokenStore Topics */

        val tokenStoreDidBeginTransaction = PubSubTopic("1ca5ea74-6de8-418e-99fa-28f174c44cf8")
        val tokenStoreDidFinishTransaction = PubSubTopic("5fbb847e-8d8f-4200-9c05-5fb958a0df71")
        val tokenStoreDidRollbackTransaction = PubSubTopic("4d66a798-fec6-44a1-9d12-e977ea36cdc5")
    }
}
