/*
 * Failure message for bookmark importing that names the file path and an error code, which
 * defaults to UnknownError when none is given.
 */
package net.peldenex.momijicore.pubsub.messages

import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubBaseMessage

class PubSubAppDidFailBookmarkImportingMessage(val filePath: String,val errorCode: ErrorCode = ErrorCode.UnknownError) : PubSubBaseMessage(PubSubTopics.appDidFailBookmarkImporting) {
    enum class ErrorCode(val code: Int) {
        Unassigned(0),
        NonExistentFile(1),
        UnknownError(9999)
    }
}
