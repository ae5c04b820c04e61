/*
 * Builds and wires the library's processors once, during construction, and exposes each of them as
 * a read-only property. Construction order matters: the token store processor is created before
 * the search front end that takes its store, and the curated import front end gets its
 * verification source only after that search front end exists. As a density listener, the class
 * appends each observation as a tab-separated row to a local file and then triggers a performance
 * report.
 */
package net.peldenex.momijicore.library

import java.io.File

import net.peldenex.genericactions.ActionPerformer
import net.peldenex.momijicore.contracts.CuratedEntryDensityListener
import net.peldenex.momijicore.contracts.IndexVerificationDataSource
import net.peldenex.momijicore.contracts.KeyDataSource
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.processing.bookmark.BookmarkExportFrontEnd
import net.peldenex.momijicore.processing.bookmark.BookmarkImportFrontEnd
import net.peldenex.momijicore.processing.curated.CuratedDataImportFrontEnd
import net.peldenex.momijicore.processing.data.IntegrityManager
import net.peldenex.momijicore.processing.data.LongProcessManager
import net.peldenex.momijicore.processing.performance.PerformanceReporter
import net.peldenex.momijicore.processing.search.AppSearchBackEndProcessor
import net.peldenex.momijicore.processing.search.SearchFrontEndProcessor
import net.peldenex.momijicore.processing.search.SiteSearchBackEndProcessor
import net.peldenex.momijicore.processing.search.TokenStoreBackEndSearchProcessor
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.profiler.format

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * actionPerformer is used only to construct the IntegrityManager; didObserve fulfils the
 * CuratedEntryDensityListener contract.
 */
class MomijiCore(actionPerformer: ActionPerformer) : CuratedEntryDensityListener {
    private val logger: Logger
    val bookmarkImportFrontEnd: BookmarkImportFrontEnd
    val bookmarkExportFrontEnd: BookmarkExportFrontEnd
    val curatedDataImportFrontEnd: CuratedDataImportFrontEnd
    val searchFrontEndProcessor: SearchFrontEndProcessor
    val tokenStoreBackEndSearchProcessor: TokenStoreBackEndSearchProcessor
    val siteSearchProcessor: SiteSearchBackEndProcessor
    val appSearchProcessor: AppSearchBackEndProcessor
    val integrityManager: IntegrityManager
    val longProcessManager: LongProcessManager

    init {
        // The logback configuration must be chosen before the first logger is created.
        System.setProperty("logback.configurationFile","logback.xml")
        logger = LoggerFactory.getLogger(Constants.loggerName)
        logger.info("Starting MomijiCore...")
        // This block of statements can record interesting characteristics of the environment.
        if (EnvironmentUtils.isRunningInLinux()) {
            logger.info("Detected Linux-based OS.")
        } else if (EnvironmentUtils.isRunningInMacOs()) {
            logger.info("Detected macOS.")
        } else if (EnvironmentUtils.isRunningInWindows()) {
            logger.info("Detected Windows-based OS.")
        } else {
            logger.debug("Could not determine the OS.  Cannot guarantee full compatibility with Momiji!")
        }
        // If the property is absent, the string concatenation below logs the text "null" rather
        // than failing.
        val osArch = System.getProperty("os.arch")
        logger.info("OS arch = " + osArch)
        integrityManager = IntegrityManager(actionPerformer)
        // This takes the existing sharedManager instead of constructing a new manager, so it is
        // not owned by this instance alone.
        longProcessManager = LongProcessManager.sharedManager
        bookmarkImportFrontEnd = BookmarkImportFrontEnd()
        bookmarkExportFrontEnd = BookmarkExportFrontEnd()
        // The constructor receives null here; the real verification source is attached further
        // down, once searchFrontEndProcessor exists.
        curatedDataImportFrontEnd = CuratedDataImportFrontEnd(null)
        tokenStoreBackEndSearchProcessor = TokenStoreBackEndSearchProcessor()
        // This depends on tokenStoreBackEndSearchProcessor having been assigned on the line above,
        // since its token store is handed in here.
        searchFrontEndProcessor = SearchFrontEndProcessor(tokenStoreBackEndSearchProcessor.getTokenStore())
        siteSearchProcessor = SiteSearchBackEndProcessor()
        appSearchProcessor = AppSearchBackEndProcessor()
        // This completes the wiring started with null above; searchFrontEndProcessor serves as the
        // IndexVerificationDataSource.
        curatedDataImportFrontEnd.setIndexVerificationDataSource(searchFrontEndProcessor)
        logger.info("Completed MomijiCore startup.")
    }

    /**
     * Exposes the integrity manager through the narrower KeyDataSource type, so callers see only
     * that contract.
     */
    val keyDataSource: KeyDataSource get() { return integrityManager }

    private fun lazyAppendCuratedEntryDensityEventToFile(
        entryCount: Int,
        elapsedSincePreviousTime: Double,
        tokenStoreDbSize: Long,
        curatedDbSize: Long
    ) {
        // The relative path resolves against the process working directory. appendText opens,
        // appends and closes the file on every call, creating the file if it is missing, and no
        // header row is ever written.
        val file = java.io.File("./curated-entry-density.tsv")
        val sb = StringBuilder()
        // Columns in order: entry count, elapsed time, token store size, curated size, total size
        // and size per entry.
        sb.append("${entryCount}")
        sb.append('\t')
        sb.append(elapsedSincePreviousTime.format(3))
        sb.append('\t')
        sb.append(tokenStoreDbSize)
        sb.append('\t')
        sb.append(curatedDbSize)
        sb.append('\t')
        val totalSize = tokenStoreDbSize + curatedDbSize
        sb.append(totalSize)
        sb.append('\t')
        // This is floating-point division, so an entryCount of zero yields Infinity, or NaN when
        // both sizes are also zero, instead of throwing. For example, sizes of 6000000 and 2000000
        // with 1000 entries give a total of 8000000 and 8000.0 per entry.
        val sizePerEntry = totalSize.toDouble() / entryCount
        sb.append(sizePerEntry.format(4))
        sb.append('\n')
        val s = sb.toString()
        file.appendText(s)
    }

    // CuratedEntryDensityListener
    override fun didObserve(
        entryCount: Int,
        elapsedDurationSincePreviousTime: Double,
        tokenStoreDbSize: Long,
        curatedDbSize: Long
    ) {
        // The row is written before the performance report is triggered.
        lazyAppendCuratedEntryDensityEventToFile(entryCount,elapsedDurationSincePreviousTime,tokenStoreDbSize,curatedDbSize)
        PerformanceReporter.report()
    }

}
