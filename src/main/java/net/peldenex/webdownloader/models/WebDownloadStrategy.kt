/*
 * Holds the settings for downloading one file from one or more remote parent paths into a local
 * path: client identity, file and block sizing, validation, pacing and any preset web downloads.
 * The constructor checks its arguments, copies them in and then calls reset. reset derives the
 * file-size discovery mode from whether a size was given and returns the block count, validation,
 * temp-folder, delay and cleanup settings to their defaults. Setters return the instance so calls
 * can be chained. Block size is computed on first read and then cached, and validate checks that
 * digest settings are complete and that preset downloads don't overlap.
 */
package net.peldenex.webdownloader.models

import java.io.RandomAccessFile
import java.util.TreeSet
import net.peldenex.webdownloader.extras.Constants

class WebDownloadStrategy(val filename: String, val localParentPath: String, remoteParentPaths: Set<String>, val clientType: ClientType, userAgent: String = Constants.defaultUserAgent, fileSize: ULong = 0u, requireServerSideFileSizeWhenUnknownUpfront: Boolean = true, webDownloads: List<WebDownload>? = null): Cloneable {

    private var temporaryFilename = ""
    private var outputFile: RandomAccessFile? = null
    /**
     * A TreeSet keeps the paths sorted and drops duplicates passed to the constructor.
     */
    val remoteParentPaths: TreeSet<String> = TreeSet()
    private var userAgent = Constants.defaultUserAgent
    /**
     * Holds the default block count after reset and feeds the block size calculation.
     */
    private var blockCount: UInt = 0u
    /**
     * Null means the block size has not been computed yet. setFileSize, setBlockCount and reset
     * leave a cached value in place, so resetBlockSize must be called before a changed size or
     * count takes effect.
     */
    private var blockSize: ULong? = null
    private var fileSizeDiscoveryType: FileSizeDiscoveryType = FileSizeDiscoveryType.NaiveSequentialHttpGetRequestsUntilEnd
    /**
     * Zero means the size is unknown; reset uses that to pick naive sequential discovery.
     */
    private var fileSize: ULong = 0U
    var requireServerSideFileSizeWhenUnknownUpfront = true
    private var fileValidationTechnique: ValidationTechnique = ValidationTechnique.None
    private var fileValidationMessageDigestType: MessageDigestType = MessageDigestType.None
    private var blockValidationTechnique: ValidationTechnique = ValidationTechnique.None
    private var blockValidationMessageDigestType: MessageDigestType = MessageDigestType.None
    private var buildInTempFolderFirst: Boolean = false
    private var perRemoteServerInterRequestDelay: Double = Constants.defaultInterRequestDelay
    private var removeLocalFileOnInsurmountableFailure: Boolean = false
    private val webDownloads: ArrayList<WebDownload> = ArrayList()

    init {
        if (remoteParentPaths.isEmpty()) {
            // This is true when webDownloads is null or empty, so construction needs at least one
            // remote path or one preset download.
            if (webDownloads?.isEmpty() != false)
                throw IllegalArgumentException("remoteParentPaths must contain at least one entry if no preset web downloads are provided.")
        }

        if (clientType == ClientType.Unassigned)
            throw IllegalArgumentException("clientType must be either Bot or UserFacingApp.")

        // sometimes user agent is unimportant
        // but when in the kind of environment in which ClientType.Bot is applicable
        // the sending app MUST provide their own user agent and not use ours
        val actionableUserAgent = userAgent.trim()
        // Bots must identify themselves. Blank text, or text equal to the library default after
        // trimming, is rejected, and so is omitting the argument, whose default is that same
        // value.
        if (this.clientType == ClientType.Bot && (actionableUserAgent.isEmpty() || actionableUserAgent == Constants.defaultUserAgent)) {
            throw IllegalArgumentException("An application-provided userAgent must be specified when clientType is ClientType.Bot.")
        }

        this.remoteParentPaths.addAll(remoteParentPaths)

        // A blank user agent leaves the field at the library default, which is allowed for
        // UserFacingApp.
        if (actionableUserAgent.isNotEmpty())
            this.userAgent = actionableUserAgent

        this.fileSize = fileSize
        this.requireServerSideFileSizeWhenUnknownUpfront = requireServerSideFileSizeWhenUnknownUpfront
        if (webDownloads?.isNotEmpty() == true) {
            this.webDownloads.addAll(webDownloads)
        }
        // reset overwrites the flag assigned just above. After construction it is true when
        // fileSize is 0 and false otherwise.
        reset()
    }

    public override fun clone(): Any {
        // The constructor call re-runs argument checks and reset, and the assignments below then
        // overwrite those defaults. The clone refers to the same RandomAccessFile object as the
        // original.
        val c = WebDownloadStrategy(filename, localParentPath, remoteParentPaths, clientType, userAgent, webDownloads = webDownloads)
        c.temporaryFilename = this.temporaryFilename
        c.outputFile = this.outputFile
        c.blockCount = this.blockCount
        c.blockSize = this.blockSize
        c.fileSizeDiscoveryType = this.fileSizeDiscoveryType
        c.fileSize = this.fileSize
        c.fileValidationTechnique = this.fileValidationTechnique
        c.fileValidationMessageDigestType = this.fileValidationMessageDigestType
        c.blockValidationTechnique = this.blockValidationTechnique
        c.blockValidationMessageDigestType = this.blockValidationMessageDigestType
        c.buildInTempFolderFirst = this.buildInTempFolderFirst
        c.perRemoteServerInterRequestDelay = this.perRemoteServerInterRequestDelay
        c.removeLocalFileOnInsurmountableFailure = this.removeLocalFileOnInsurmountableFailure
        return c
    }

    fun reset() {
        // A caller-supplied nonzero size makes server-side discovery unnecessary, so the flag is
        // cleared.
        if (this.fileSize == 0U.toULong()) {
            setFileSizeDiscoveryType(FileSizeDiscoveryType.NaiveSequentialHttpGetRequestsUntilEnd)
            this.requireServerSideFileSizeWhenUnknownUpfront = true
        } else {
            setFileSizeDiscoveryType(FileSizeDiscoveryType.CallerProvided)
            this.requireServerSideFileSizeWhenUnknownUpfront = false
        }
        setBlockCount(Constants.defaultBlockCount)
        setFileValidationTechnique(ValidationTechnique.None)
        setFileValidationMessageDigestType(MessageDigestType.None)
        setBlockValidationTechnique(ValidationTechnique.None)
        setBlockValidationMessageDigestType(MessageDigestType.None)
        setBuildInTempFolderFirst(false)
        setPerRemoteServerInterRequestDelay(Constants.defaultInterRequestDelay)
        setRemoveLocalFileOnInsurmountableFailure(false)
    }

    fun resetBlockSize() {
        blockSize = null
    }

    fun setTemporaryFilename(temporaryFilename: String): WebDownloadStrategy {
        this.temporaryFilename = temporaryFilename
        return this
    }

    fun getTemporaryFilename(): String {
        return temporaryFilename
    }

    fun setOutputFile(outputFile: RandomAccessFile): WebDownloadStrategy {
        this.outputFile = outputFile
        return this
    }

    fun getOutputFile(): RandomAccessFile? {
        return outputFile
    }

    fun getUserAgent(): String {
        return userAgent
    }

    fun setFileSizeDiscoveryType(fileSizeDiscoveryType: FileSizeDiscoveryType): WebDownloadStrategy {
        this.fileSizeDiscoveryType = fileSizeDiscoveryType
        return this
    }

    fun getFileSizeDiscoveryType(): FileSizeDiscoveryType { return fileSizeDiscoveryType }

    fun setFileSize(fileSize: ULong): WebDownloadStrategy {
        this.fileSize = fileSize
        return this
    }

    fun getFileSize(): ULong {
        return fileSize
    }

    fun getBlockCount(): UInt {
        return blockCount
    }

    fun setBlockCount(blockCount: UInt): WebDownloadStrategy {
        this.blockCount = blockCount
        return this
    }

    /**
     * Computes on the first call and returns the cached value afterwards.
     */
    fun getBlockSize(): ULong {
        return lazyCalculateBlockSize()
    }

    fun setFileValidationTechnique(validationTechnique: ValidationTechnique): WebDownloadStrategy{
        fileValidationTechnique = validationTechnique
        return this
    }

    fun getFileValidationTechnique(): ValidationTechnique{
        return fileValidationTechnique
    }

    fun setFileValidationMessageDigestType(messageDigestType: MessageDigestType): WebDownloadStrategy{
        fileValidationMessageDigestType = messageDigestType
        return this
    }

    fun getFileValidationMessageDigestType(): MessageDigestType{
        return fileValidationMessageDigestType
    }

    fun setBlockValidationTechnique(validationTechnique: ValidationTechnique): WebDownloadStrategy{
        blockValidationTechnique = validationTechnique
        return this
    }

    fun getBlockValidationTechnique(): ValidationTechnique{
        return blockValidationTechnique
    }

    fun setBlockValidationMessageDigestType(messageDigestType: MessageDigestType): WebDownloadStrategy{
        blockValidationMessageDigestType = messageDigestType
        return this
    }

    fun getBlockValidationMessageDigestType(): MessageDigestType{
        return blockValidationMessageDigestType
    }

    fun setBuildInTempFolderFirst(buildInTempFolderFirst: Boolean): WebDownloadStrategy{
        this.buildInTempFolderFirst = buildInTempFolderFirst
        return this
    }

    fun getBuildInTempFolderFirst(): Boolean {
        return buildInTempFolderFirst
    }

    fun setPerRemoteServerInterRequestDelay(perRemoteServerInterRequestDelay: Double): WebDownloadStrategy{
        this.perRemoteServerInterRequestDelay = perRemoteServerInterRequestDelay
        return this
    }

    fun getPerRemoteServerInterRequestDelay(): Double {
        return perRemoteServerInterRequestDelay
    }

    fun setRemoveLocalFileOnInsurmountableFailure(removeLocalFileOnInsurmountableFailure: Boolean): WebDownloadStrategy{
        this.removeLocalFileOnInsurmountableFailure = removeLocalFileOnInsurmountableFailure
        return this
    }

    fun getRemoveLocalFileOnInsurmountableFailure(): Boolean {
        return removeLocalFileOnInsurmountableFailure
    }

    fun setWebDownloads(webDownloads: List<WebDownload>): WebDownloadStrategy {
        this.webDownloads.clear()
        this.webDownloads.addAll(webDownloads)
        return this
    }

    fun getWebDownloads(): List<WebDownload> {
        // ArrayList.clone makes a shallow copy, so callers can't add or remove entries in the
        // internal list.
        return webDownloads.clone() as List<WebDownload>
    }

    fun validate() {
        // A validation technique without a digest type has nothing to hash with, so this is
        // rejected before any download starts.
        if (fileValidationTechnique != ValidationTechnique.None && fileValidationMessageDigestType == MessageDigestType.None)
            throw IllegalStateException("Missing message digest type for file validation!")

        if (blockValidationTechnique != ValidationTechnique.None && blockValidationMessageDigestType == MessageDigestType.None)
            throw IllegalStateException("Missing message digest type for block validation!")

        if (webDownloads.isNotEmpty()) {
            // Each entry is compared against every other entry. An O(n²) check is enough to catch
            // containment, because the inner block's endpoints fall inside the outer one when the
            // inner block is the one being tested.
            webDownloads.forEachIndexed { index, wd ->
                val isCrossChecked = isAlreadyCovered(wd, webDownloads, index)
                if (isCrossChecked)
                    throw IllegalStateException("The web downloads overlap and will cause redundant web requests!")
            }
        }
    }

    /**
     * Synchronized so concurrent first reads compute and store blockSize only once.
     */
    @Synchronized
    private fun lazyCalculateBlockSize(): ULong {
        if (blockSize == null) {
            val fs = fileSize
            val bc = blockCount
            // These modes all yield a known file size. Any other mode caches the default block
            // size.
            if (fileSizeDiscoveryType == FileSizeDiscoveryType.CallerProvided
                || fileSizeDiscoveryType == FileSizeDiscoveryType.InitialHttpHeadResponse
                || fileSizeDiscoveryType == FileSizeDiscoveryType.InitialBlockResponse)
            {
                // An unusable size or count returns the default without caching it, so a later
                // call can still compute a real value.
                if (fs <= 0U || bc <= 0U)
                    return Constants.defaultBlockSize
                // For example, fileSize 10,000,001 and blockCount 4 give 2,500,000.25, which
                // rounds up to 2,500,001. Rounding up keeps blockCount blocks large enough to
                // cover the whole file.
                val rawBlockSize = fs.toDouble() / bc.toDouble()
                blockSize = Math.ceil(rawBlockSize).toULong()
                // The result is then clamped between half the default block size and the maximum
                // allowable block size.
                val reasonableMinimumBlockSize = (Constants.defaultBlockSize.toDouble() * 0.5).toULong()
                if ((blockSize as ULong) < reasonableMinimumBlockSize)
                    blockSize = reasonableMinimumBlockSize
                if ((blockSize as ULong) > Constants.maximumAllowableBlockSize)
                    blockSize = Constants.maximumAllowableBlockSize
            }
            else blockSize = Constants.defaultBlockSize
        }
        return blockSize as ULong
    }

    /**
     * Treats each block's first value as an inclusive start and its second as an exclusive end.
     * [0,100) and [50,150) overlap because 50 lies in [0,100), while [0,100) and [100,200) do not.
     * Identical blocks also count as overlapping.
     */
    private fun isAlreadyCovered(webDownload: WebDownload, list: List<WebDownload>, skipIndex: Int): Boolean {
        val block = webDownload.block
        list.forEachIndexed { index, item ->
            if (index == skipIndex) return@forEachIndexed
            val itemBlock = item.block
            if (block.first >= itemBlock.first && block.first < itemBlock.second)
                return true
            if (block.second > itemBlock.first && block.second <= itemBlock.second)
                return true
        }
        return false;
    }
}
