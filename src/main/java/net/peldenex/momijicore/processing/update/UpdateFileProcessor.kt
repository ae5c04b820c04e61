/*
 * Checks a signed update index file and imports its entries. processMomijiIndexFile reads and
 * validates the fixed header, then checks a certificate stored in the index folder. It decrypts
 * the RSA signature with that certificate's public key and compares the result with a SHA-512 hash
 * of the file body. Only then does it hand the body to importEvents. Each stage reports progress
 * or failure through PubSubHub messages, and the finally block sends one general failure topic
 * whenever the result stays false. Entry density statistics go to the optional listener every 1000
 * entries, timed against a timestamp that lives as long as the instance.
 */
package net.peldenex.momijicore.processing.update

import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import javax.crypto.Cipher

import net.peldenex.genericactions.ActionInputs
import net.peldenex.genericactions.ActionPerformer
import net.peldenex.momijicore.contracts.CuratedEntryDensityListener
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.update.FailToVerifyUpdateInformationError
import net.peldenex.momijicore.models.update.MomijiIndexFileHeader
import net.peldenex.momijicore.models.update.UpdateEvent
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDetermineCountOfUpdateEntriesToImportMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidFailToVerifyUpdateInformationMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidFinishUpdateImportingMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidImportSingleUpdateEntryMessage
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.pubsub.PubSubHub

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class UpdateFileProcessor(
    private val curatedEntryDensityListener: CuratedEntryDensityListener?,
    private val actionPerformer: ActionPerformer?
) {
    /**
     * Wraps one raw entry for the action performer; get ignores the caller and always returns the
     * wrapped bytes.
     */
    private class MCActionInputs constructor(
        val param: Any
    ) : ActionInputs {
        override fun get(caller: Any?): Any? {
            return param
        }
    }
    private val logger: Logger = LoggerFactory.getLogger(Constants.loggerName)
    /**
     * Time of the last density report, in epoch seconds. It is kept across files processed by the
     * same instance, and 0.0 means no report has been made yet.
     */
    private var previousEntryDensityEventTimestamp: Double = 0.0
    /**
     * Synchronized so that one instance processes one file at a time, which also keeps updates to
     * the density timestamp in order.
     */
    @Synchronized
    fun processMomijiIndexFile(indexLocation: String, filePath: String): Boolean {
        var result = false
        logger.info("Proceeding to process MIF ${filePath}...")
        try {
            // Header is 19 bytes: "MOMIJI" (6), type byte (1), major short (2), minor (1), bugFix
            // (1) and entry count long (8). The signature then fills bytes 19 to 530, so the
            // signed body starts at offset 531.
            val headerEndByteOffset: Long = 19
            val signatureByteLength: Int = 512
            val signatureEndByteOffset: Long = headerEndByteOffset.plus(signatureByteLength)
            PubSubHub.sendBasicMessage(PubSubTopics.appWillVerifyUpdateInformation)
            val file = File(filePath)
            // A missing file returns without any fail-to-verify message, but the finally block
            // still sends appDidFailUpdateImporting.
            if(file.exists() == false) {
                return result
            }
            val fileLength = file.length()
            if(fileLength < (headerEndByteOffset.plus(headerEndByteOffset))){
                PubSubAppDidFailToVerifyUpdateInformationMessage(file.name, FailToVerifyUpdateInformationError.FileTooSmall).sendViaMainHub()
                return result
            }
            val raf = RandomAccessFile(file, "r")
            // Reads from offset 0 and moves the file pointer past the header. The canonical path
            // is passed so that the "_key_" or "_delta_" name check sees the full name.
            val header = validateMomijiIndexFileHeader(raf, file.canonicalPath)
            if(header == null) {
                PubSubAppDidFailToVerifyUpdateInformationMessage(file.name, FailToVerifyUpdateInformationError.InvalidHeader).sendViaMainHub()
                return result
            }

            raf.seek(headerEndByteOffset)
            val encryptedSignature = ByteArray(signatureByteLength)
            raf.read(encryptedSignature)

            val folderPath = indexLocation
            val certificateFile: File = File(folderPath, "net.peldenex.cer")
            val cerFis = FileInputStream(certificateFile)
            val cf = CertificateFactory.getInstance("X.509")
            val x509Certificate = cf.generateCertificate(cerFis) as X509Certificate
            val publicKey = x509Certificate.publicKey
            try {
                // Checks that the certificate is within its validity dates and that its signature
                // verifies against its own public key.
                x509Certificate.checkValidity()
                x509Certificate.verify(publicKey)
            } catch (e: Exception) {
                PubSubAppDidFailToVerifyUpdateInformationMessage(file.name, FailToVerifyUpdateInformationError.InvalidCertificate).sendViaMainHub()
                return result
            }
            val cipher = Cipher.getInstance("RSA")
            cipher.init(Cipher.DECRYPT_MODE, publicKey)
            // Decrypting the signature with the public key gives the expected SHA-512 digest of
            // the body.
            val decryptedMessageHash = cipher.doFinal(encryptedSignature)
            /*
            HERE WE COMPUTE THE SIZE OF THE BYTE ARRAY WE WILL USE TO STORE
            THE DATA WE USE TO VERIFY THE INTEGRITY OF THIS UPDATE FILE
            BY DETERMINING DIFFERENCE BETWEEN THE FILE'S SIZE AND END OF THE
            SIGNATURE BYTE OFFSET.
             */
            val datalength =  (fileLength - signatureEndByteOffset).toInt()
            // Nullable so the body buffer can be released right after hashing, before the entries
            // are read again from disk.
            var byteArray: ByteArray? = ByteArray(datalength)
            raf.seek(signatureEndByteOffset)
            raf.read(byteArray)

            val md = MessageDigest.getInstance("SHA-512")
            val messageHash = md.digest(byteArray)

            byteArray = null

            // Any change to a body byte, including the ENT marker, changes the digest and stops
            // processing here.
            if(messageHash.contentEquals(decryptedMessageHash) == false) {
                PubSubAppDidFailToVerifyUpdateInformationMessage(file.name, FailToVerifyUpdateInformationError.InvalidFileIntegrity).sendViaMainHub()
                return result
            }
            // Goes back to the start of the body, which must begin with the three-byte "ENT"
            // marker followed directly by the entries.
            raf.seek(signatureEndByteOffset)

            val entBuffer = ByteArray(3)
            raf.read(entBuffer, 0, 3)
            val ent = entBuffer.toString(Charsets.UTF_8)
            if("ENT" == ent) {
                PubSubHub.sendBasicMessage(PubSubTopics.appDidVerifyUpdateInformation)
                PubSubHub.sendBasicMessage(PubSubTopics.appWillBeginUpdateImporting)
                // importEvents continues from the file pointer left just after "ENT".
                importEvents(filePath, raf, header)
                result = true
                logger.info("Successfully processed MIF ${filePath}.")
                return result
            } else {
                PubSubAppDidFailToVerifyUpdateInformationMessage(file.name, FailToVerifyUpdateInformationError.MissingEntryMarker).sendViaMainHub()
                return result
            }
        } catch (ex: Throwable) {
            // Rethrown unchanged; the finally block still logs and publishes the failure because
            // result is still false.
            throw ex
        } finally {
            if (result == false) {
                logger.info("Failed to process MIF ${filePath}.")
                PubSubHub.sendBasicMessage(PubSubTopics.appDidFailUpdateImporting)
            }
        }
    }

    private fun validateMomijiIndexFileHeader(raf: RandomAccessFile, filename: String): MomijiIndexFileHeader? {
        val momijiBuffer = ByteArray(6)
        raf.read(momijiBuffer, 0, 6)
        val momiji = momijiBuffer.toString(Charsets.UTF_8)
        if ("MOMIJI" != momiji) {
            return null
        }

        // Only 'K' (75) or 'D' (68) is accepted, and the file name must carry the matching "_key_"
        // or "_delta_" marker.
        var isKey = false
        var isDelta = false
        val keyOrDelta = raf.readByte()
        // 'K' marks a key file
        if (keyOrDelta.toInt() == 75) {
            isKey = true
        }
        // 'D' marks a delta file
        if (keyOrDelta.toInt() == 68) {
            isDelta = true
        }
        if (isKey == false && isDelta == false) {
            return null
        }
        //key filenames must have "_key_" and delta filenames
        //must have "_delta_"
        if (isKey && (filename.indexOf("_key_") != -1) ==  false) {
            return null
        }
        if (isDelta && (filename.indexOf("_delta_") != -1) == false) {
            return null
        }

        val major: Short = raf.readShort()
        val minor: Byte = raf.readByte()
        val bugFix: Byte = raf.readByte()

        // Rejects any version part above 0.1.0. For example, 0.1.0 passes, while 0.2.0 and 1.0.0
        // return null.
        if (major > 0 || minor > 1 || bugFix > 0) {
            return null
        }

        val entryCount = raf.readLong()
        if (entryCount < 1) {
            return null
        }
        val localFilename = File(filename).name
        // Announces the entry count as a side effect before the header is returned, so listeners
        // hear it before verification finishes.
        PubSubAppDidDetermineCountOfUpdateEntriesToImportMessage(entryCount, localFilename).sendViaMainHub()

        val header = MomijiIndexFileHeader(major.toInt(), minor.toInt(), bugFix.toInt(), entryCount)
        return header
    }


    /**
     * Each entry is a big-endian 4-byte length followed by that many bytes. Entries are read one
     * after another until header.entryCount have been consumed.
     */
    private fun importEvents(filePath: String, raf: RandomAccessFile, header: MomijiIndexFileHeader) {
        var byteCount: Int
        var byteArray: ByteArray?
        var outputs: ByteArray? = null
        var readEntryCount: Int = 0
        var decoder: UpdateEventBsonDecoder? = null
        var updateEvent: UpdateEvent? = null

        val filename = File(filePath).name
        PubSubHub.sendBasicMessage(PubSubTopics.appDidBeginUpdateImporting)
        while (readEntryCount < header.entryCount) {
            byteCount = raf.readInt()
            // A zero or negative length ends the import early, so the finish message is not sent
            // for this file.
            if (byteCount < 1) {
                PubSubHub.sendBasicMessage(PubSubTopics.appDidFailToImportSingleUpdateEntry)
                return
            }
            byteArray = ByteArray(byteCount)
            raf.read(byteArray)
            outputs = byteArray


            val inputs = MCActionInputs(byteArray)
            // The performer turns the raw bytes into BSON. If there is no performer, or it returns
            // null, the entry is still counted but nothing is published.
            outputs = this.actionPerformer?.perform(this, inputs, null) as ByteArray?
            if (outputs != null) {
                decoder = UpdateEventBsonDecoder()
                updateEvent = decoder.decode(outputs)
                updateEvent?.let {
                    PubSubAppDidImportSingleUpdateEntryMessage(it, filename).sendViaMainHub()
                }

            }
            readEntryCount += 1
            //Report entry density stats to the listener every 1000 entries
            if(this.curatedEntryDensityListener != null && readEntryCount % 1000 == 0) {
                collectFileDensityStatistics(readEntryCount)
            }

        }
        PubSubAppDidFinishUpdateImportingMessage(filePath).sendViaMainHub()
    }

    /**
     * Gathers the on-disk sizes of the token store and curated index databases and reports them
     * together with the time since the previous report.
     */
    private fun collectFileDensityStatistics(count: Int) {
        val dataFolderPath = EnvironmentUtils.getSystemLevelMomijiDataFolderPath()
        var tokenStoreDbSize: Long = 0
        var curatedDbSize: Long = 0
        try {
            val tokenStoreFilePath = StringBuilder()
            // The name is appended directly, so the data folder path must already end with a
            // separator.
            tokenStoreFilePath.append(dataFolderPath)
            tokenStoreFilePath.append("token-store.db")
            val tokenStoreFile = File(tokenStoreFilePath.toString())
            if(tokenStoreFile.exists()) {
                tokenStoreDbSize = tokenStoreFile.length()
            }
            val curatedDbFilePath = StringBuilder()
            curatedDbFilePath.append(dataFolderPath)
            curatedDbFilePath.append(Constants.curatedIndexDbFilename)
            val curatedDbFile = File(curatedDbFilePath.toString())
            if(curatedDbFile.exists()) {
                curatedDbSize = curatedDbFile.length()
            }
        } catch (ex: Exception) {
            // A missing file or an error leaves that size at 0, and the report is still sent.
            ex.printStackTrace()
        }
        var duration: Double = 0.0
        val now: Double = System.currentTimeMillis() / 1000.0
        // The first report gives a duration of 0. For example, reports at 100.0 s and 103.5 s give
        // 3.5 for the second.
        if(this.previousEntryDensityEventTimestamp > 0) {
            duration = now - this.previousEntryDensityEventTimestamp
        }
        this.previousEntryDensityEventTimestamp = now
        this.curatedEntryDensityListener?.didObserve(count, duration, tokenStoreDbSize, curatedDbSize)
    }

}
