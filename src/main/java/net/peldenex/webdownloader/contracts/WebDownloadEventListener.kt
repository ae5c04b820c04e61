/*
 * Declares the callbacks a download run reports to, grouped into download, per-block validation
 * and whole-file validation stages. Most return Unit, but six hand a value back to the caller: a
 * WebDownloadFailureRecourse, a Boolean, two Strings and two ManualValidationResults.
 */
package net.peldenex.webdownloader.contracts

import net.peldenex.webdownloader.models.ManualValidationResult
import net.peldenex.webdownloader.models.WebDownloadFailureRecourse
import net.peldenex.webdownloader.models.WebDownloadStrategyFailureReason

/**
 * Receives reports on download and validation progress, and is asked for guidance when a download
 * or a validation fails.
 */
interface WebDownloadEventListener{

    fun willStartDownload(localFile: LocalFile)

    /**
     * Blocks arrive as the same Pair<ULong, ULong> that WebDownloadLocalFile sizes as second minus
     * first.
     */
    fun willDownloadBlock(localFile: LocalFile, block: Pair<ULong, ULong>)
    fun willRetryDownloadOfBlock(localFile: LocalFile, block: Pair<ULong, ULong>)
    fun willPostponeDownloadOfBlock(localFile: LocalFile, block: Pair<ULong, ULong>)
    fun didDownloadBlock(localFile: LocalFile, block: Pair<ULong, ULong>)

    /**
     * Only this callback takes a nullable block. Its answer is one of AcceptFailure or
     * TryAlternativeIfAvailable, and remoteParentPath names the path involved.
     */
    fun didFailToDownloadBlockOrFile(localFile: LocalFile, block: Pair<ULong, ULong>?, remoteParentPath: String, reason: WebDownloadStrategyFailureReason): WebDownloadFailureRecourse
    fun didFailToWriteBlock(localFile: LocalFile, block: Pair<ULong, ULong>)

    fun didFinishDownload(localFile: LocalFile)


    fun willPerformAutomatedValidationOfBlock(localFile: LocalFile, block: Pair<ULong, ULong>): String
    fun didPerformAutomatedValidationOfBlock(localFile: LocalFile, block: Pair<ULong, ULong>)
    /**
     * Receives both checksums and the remote parent path involved, and answers with a Boolean.
     */
    fun didFailAutomatedValidationOfBlock(localFile: LocalFile, block: Pair<ULong, ULong>, expectedChecksum: String, actualChecksum: String, offendingRemoteParentPath: String): Boolean
    /**
     * The answer is one of None, Passed, FailedFullStop or FailedTryAlternative.
     */
    fun willRequestToPerformManualValidationOfBlock(localFile: LocalFile, block: Pair<ULong, ULong>): ManualValidationResult


    fun willPerformAutomatedValidationOfFile(localFile: LocalFile): String
    fun didPerformAutomatedValidationOfFile(localFile: LocalFile)
    fun didFailAutomatedValidationOfFile(localFile: LocalFile, expectedChecksum: String, actualChecksum: String)
    fun willRequestToPerformManualValidationOfFile(localFile: LocalFile): ManualValidationResult


}
