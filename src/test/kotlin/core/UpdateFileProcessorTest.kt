/*
 * Exercises the index-file importer in two ways: requests sent over the main hub for zips placed
 * in the harness's updates folder, and direct calls to UpdateFileProcessor on a signed file. A
 * file here is the 19-byte header, a 512-byte RSA signature over the SHA-512 of the body, then the
 * body: a marker followed by length-prefixed BSON entries. The header is checked first and its
 * entry count is announced; the certificate, the signature and the marker are checked after that,
 * and each failure is reported with its own error. The nested Signer makes the key pair and
 * certificate with keytool, and UpdateCheckTest uses it too.
 */
package core

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

import net.peldenex.genericactions.ActionCallback
import net.peldenex.genericactions.ActionInputs
import net.peldenex.genericactions.ActionPerformer
import net.peldenex.momijicore.models.update.FailToVerifyUpdateInformationError
import net.peldenex.momijicore.processing.update.UpdateFileProcessor
import net.peldenex.momijicore.pubsub.PubSubTopics
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidDetermineCountOfUpdateEntriesToImportMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidFailToVerifyUpdateInformationMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidImportSingleUpdateEntryMessage
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestIndexImportMessage
import net.peldenex.momijicore.utils.DateTimeUtils
import net.peldenex.pubsub.PubSubMessage
import org.bson.BasicBSONEncoder
import org.bson.BasicBSONObject
import org.junit.jupiter.api.Test

class UpdateFileProcessorTest {
    private val deltaName = "momiji_search_index_delta_"

    /** The 19-byte header: magic, kind, version (short, byte, byte) and entry count, big-endian. */
    private fun header(magic: String = "MOMIJI", kind: Char = 'D', major: Int = 0, minor: Int = 1, bugFix: Int = 0, count: Long = 1): ByteArray {
        // The header takes 6 + 1 + 2 + 1 + 1 + 8 = 19 bytes; e.g. count = 42 makes the last eight
        // bytes seven zeros followed by 0x2a.
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use {
            // writeBytes keeps only the low byte of each character, giving six bytes for the
            // default magic.
            it.writeBytes(magic)
            it.writeByte(kind.code)
            it.writeShort(major)
            it.writeByte(minor)
            it.writeByte(bugFix)
            it.writeLong(count)
        }
        return bytes.toByteArray()
    }

    /** Puts the file where a download leaves it, zipped in the updates folder. */
    private fun placeDownload(name: String, content: ByteArray) {
        // Starting the harness gives its data folder. The zip must sit in the updates subfolder,
        // named after the index file with .zip added.
        val updates = File(CoreHarness.start().dataFolder, "updates")
        updates.mkdirs()
        ZipOutputStream(FileOutputStream(File(updates, "$name.zip"))).use { zip ->
            zip.putNextEntry(ZipEntry("momiji_update.mif"))
            zip.write(content)
            zip.closeEntry()
        }
    }

    /** Places the download and asks for its import. */
    private fun requestImport(name: String, content: ByteArray) {
        placeDownload(name, content)
        // The request carries only the file name; the zip placed under that name is the one to
        // import.
        PubSubAppDidRequestIndexImportMessage(name).sendViaMainHub()
    }

    @Test
    fun `the header checks turn down malformed index files`() {
        // 600 bytes of padding carry each malformed header past the size check, so only the header
        // is at fault. The small case is 30 bytes in all.
        val padding = ByteArray(600)
        // The named case puts a key-kind header in a delta-named file, so the kind has to agree
        // with the name. A count of 0 is turned down like a bad version.
        val cases = listOf(
            Triple("${deltaName}small.mif", ByteArray(30), FailToVerifyUpdateInformationError.FileTooSmall),
            Triple("${deltaName}magic.mif", header(magic = "MOMIJX") + padding, FailToVerifyUpdateInformationError.InvalidHeader),
            Triple("${deltaName}kind.mif", header(kind = 'X') + padding, FailToVerifyUpdateInformationError.InvalidHeader),
            Triple("${deltaName}named.mif", header(kind = 'K') + padding, FailToVerifyUpdateInformationError.InvalidHeader),
            Triple("${deltaName}major.mif", header(major = 1) + padding, FailToVerifyUpdateInformationError.InvalidHeader),
            Triple("${deltaName}minor.mif", header(minor = 2) + padding, FailToVerifyUpdateInformationError.InvalidHeader),
            Triple("${deltaName}bugfix.mif", header(bugFix = 1) + padding, FailToVerifyUpdateInformationError.InvalidHeader),
            Triple("${deltaName}empty.mif", header(count = 0) + padding, FailToVerifyUpdateInformationError.InvalidHeader),
        )
        Recorder(PubSubTopics.appDidFailToVerifyUpdateInformation).use { recorder ->
            for ((name, content, expected) in cases) {
                requestImport(name, content)
                // Filtering by file name keeps a failure from an earlier case from being taken for
                // this one.
                val failure = recorder.await<PubSubAppDidFailToVerifyUpdateInformationMessage>(PubSubTopics.appDidFailToVerifyUpdateInformation) {
                    it.fileName == name
                }
                // The file name is the assertion message, so a failure names its case.
                assertEquals(expected, failure.error, name)
            }
        }
    }

    @Test
    fun `a sound header announces its entry count before the signature is checked`() {
        // A file named with _key_, with a sound key-kind header, so its count of 42 is announced.
        val name = "momiji_search_index_key_sound.mif"
        Recorder(PubSubTopics.appDidDetermineCountOfUpdateEntriesToImport, PubSubTopics.appDidFailUpdateImporting).use { recorder ->
            requestImport(name, header(kind = 'K', count = 42) + ByteArray(600))
            // The count arrives with the file name as onBehalfOfId.
            val count = recorder.await<PubSubAppDidDetermineCountOfUpdateEntriesToImportMessage>(PubSubTopics.appDidDetermineCountOfUpdateEntriesToImport)
            assertEquals(42L, count.count)
            assertEquals(name, count.onBehalfOfId)
            // No certificate lies in the index folder, so the import stops there.
            recorder.await<PubSubMessage>(PubSubTopics.appDidFailUpdateImporting)
        }
    }

    @Test
    fun `index files downloaded together are each imported from their own zip`() {
        // One key file and one delta file with different counts, so a mix-up of zips shows up as
        // swapped counts.
        val counts = mapOf("momiji_search_index_key_together.mif" to 42L, "${deltaName}together.mif" to 7L)
        Recorder(PubSubTopics.appDidDetermineCountOfUpdateEntriesToImport).use { recorder ->
            for ((name, count) in counts) {
                val kind = if (name.contains("_key_")) 'K' else 'D'
                // Each zip holds the 19-byte header plus 20,000,000 zero bytes.
                placeDownload(name, header(kind = kind, count = count) + ByteArray(20_000_000))
            }
            // Both requests go out before either announcement is awaited.
            counts.keys.forEach { PubSubAppDidRequestIndexImportMessage(it).sendViaMainHub() }
            repeat(2) { recorder.await<PubSubMessage>(PubSubTopics.appDidDetermineCountOfUpdateEntriesToImport) }
            val announced = recorder.all.map { it as PubSubAppDidDetermineCountOfUpdateEntriesToImportMessage }
            // Each announcement must pair a file name with that file's own header count; the !!
            // fails if one comes without a name.
            assertEquals(counts, announced.associate { it.onBehalfOfId!! to it.count })
        }
    }

    /**
     * A self-signed RSA certificate made with the JDK's keytool in the folder, as net.peldenex.cer;
     * its key signs the test files.
     */
    class Signer(folder: File, keySize: Int = 4096, startDate: String = "-1d") {
        /**
         * Loaded from the keystore, and used by file() to sign.
         */
        val privateKey: PrivateKey

        init {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").absolutePath
            val keystore = File(folder, "signer.p12")
            // The certificate is valid for 3 days from startDate. The default of -1d makes it
            // valid from yesterday until two days ahead, while -10d makes it one that expired
            // seven days ago.
            run(keytool, "-genkeypair", "-alias", "mif", "-keyalg", "RSA", "-keysize", "$keySize",
                "-startdate", startDate, "-validity", "3",
                "-dname", "CN=Index Test", "-keystore", keystore.absolutePath, "-storetype", "PKCS12",
                "-storepass", "secret", "-keypass", "secret")
            // The exported certificate is what the importer looks for in the index folder, and
            // what UpdateCheckTest publishes.
            run(keytool, "-exportcert", "-alias", "mif", "-keystore", keystore.absolutePath, "-storepass", "secret",
                "-file", File(folder, "net.peldenex.cer").absolutePath)
            // The same store password passed to keytool above opens both the store and the key.
            val store = KeyStore.getInstance("PKCS12")
            keystore.inputStream().use { store.load(it, "secret".toCharArray()) }
            privateKey = store.getKey("mif", "secret".toCharArray()) as PrivateKey
        }

        private fun run(vararg command: String) {
            // Error output is merged into the output stream and read to the end before waiting, so
            // keytool cannot stall on a full pipe, and its messages become the assertion text.
            val process = ProcessBuilder(*command).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            // Fails if keytool runs past 60 s or exits with a non-zero code.
            assertTrue(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0, output)
        }

        /** Header, the 512-byte signature of the SHA-512 of everything after it, then that body. */
        fun file(header: ByteArray, body: ByteArray): ByteArray {
            // Encrypting the SHA-512 digest with the private key yields the signature block.
            val cipher = Cipher.getInstance("RSA")
            cipher.init(Cipher.ENCRYPT_MODE, privateKey)
            val signature = cipher.doFinal(MessageDigest.getInstance("SHA-512").digest(body))
            // Only a 4096-bit key gives 512 bytes; a Signer made with 2048 bits fails here, so
            // those Signers are used only for their certificates.
            assertEquals(512, signature.size)
            return header + signature + body
        }
    }

    /**
     * Builds one entry: the BSON document {_event: {_act, _model}}, preceded by its size as a
     * 4-byte big-endian int. The action defaults to 1.
     */
    private fun entry(model: BasicBSONObject, action: Int = 1): ByteArray {
        val event = BasicBSONObject("_event", BasicBSONObject("_act", action).append("_model", model))
        val bson = BasicBSONEncoder().encode(event)
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use {
            it.writeInt(bson.size)
            it.write(bson)
        }
        return bytes.toByteArray()
    }

    /**
     * Packs the UUID into 16 bytes, most significant half first, which is how the entries below
     * carry uuid.
     */
    private fun uuidBytes(uuid: UUID) = java.nio.ByteBuffer.allocate(16)
        .putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()

    /** Stands in for the app's entry decoder: the test's entries are plain BSON already. */
    private val plainEntries = object : ActionPerformer {
        // Returns whatever inputs holds under the caller, or null when there are no inputs.
        override fun perform(caller: Any?, inputs: ActionInputs?, callback: ActionCallback?): Any? = inputs?.get(caller)
    }

    @Test
    fun `a signed index file is verified and its entries reach the curated index`() {
        val harness = CoreHarness.start()
        // This folder is passed as the index folder, and the Signer writes its certificate here.
        val folder = Files.createTempDirectory("momiji-index-folder").toFile()
        val signer = Signer(folder)
        // Five minutes back. Every stamp in both entries uses this value, so the range count below
        // sees both.
        val minute = DateTimeUtils.getNowWithMinutePrecision() - 5
        val locationUuid = UUID.randomUUID()
        // _type selects the model, and uuid is stored as raw bytes, so the search below can find
        // the location by its UUID.
        val location = BasicBSONObject("_type", "loc").append("_ver", 1).append("uuid", uuidBytes(locationUuid))
            .append("titles", BasicBSONObject("en", "Fushimi Inari Shrine")).append("tags", listOf("shrine", "gates"))
            .append("lat", 34.9671).append("long", 135.7727).append("lic", 10)
            .append("add", minute).append("mod", minute).append("rem", 0)
        // A web page entry whose obj map holds a null value; the count check below needs it to
        // import as well.
        val page = BasicBSONObject("_type", "web").append("_ver", 1).append("uuid", uuidBytes(UUID.randomUUID()))
            .append("url", "https://inari.example/gates").append("titles", BasicBSONObject("en", "Inari gates guide"))
            .append("tags", listOf("gates")).append("obj", BasicBSONObject("dis", 0.0).append("vio", null))
            .append("lic", 0).append("add", minute).append("mod", minute).append("rem", 0)
        // The body opens with the ENT marker; the marker case below uses END instead and is
        // refused.
        val body = "ENT".toByteArray() + entry(location) + entry(page)
        val before = harness.searchFrontEndProcessor.getEntryCountInRange(minute * 60.0, minute * 60.0)

        val mif = File(folder, "${deltaName}signed.mif")
        // The header count of 2 matches the two entries in the body.
        mif.writeBytes(signer.file(header(count = 2), body))
        Recorder(PubSubTopics.appDidImportSingleUpdateEntry).use { recorder ->
            assertTrue(UpdateFileProcessor(null, plainEntries).processMomijiIndexFile(folder.absolutePath, mif.absolutePath))
            val handedOn = recorder.drain().map { (it as PubSubAppDidImportSingleUpdateEntryMessage) }
            // Each imported entry is reported once, on behalf of the file's name.
            assertEquals(listOf(mif.name, mif.name), handedOn.map { it.onBehalfOfId })
        }
        eventually { harness.searchFrontEndProcessor.getEntryCountInRange(minute * 60.0, minute * 60.0) == before + 2 }
        val found = runSearch("inari gates").getSortedResults()
        // The location is found by its UUID; the failure message lists every result.
        assertTrue(found.any { it.uuid == locationUuid }, found.toString())

        // One byte changed after signing, a wrong marker, or an expired certificate.
        Recorder(PubSubTopics.appDidFailToVerifyUpdateInformation).use { recorder ->
            val tampered = File(folder, "${deltaName}tampered.mif")
            // Changing the last byte after signing changes the body's digest, so the signature no
            // longer matches.
            tampered.writeBytes(signer.file(header(), body).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
            assertFalse(UpdateFileProcessor(null, plainEntries).processMomijiIndexFile(folder.absolutePath, tampered.absolutePath))
            val marker = File(folder, "${deltaName}marker.mif")
            // A correctly signed body whose marker is END.
            marker.writeBytes(signer.file(header(), "END".toByteArray() + entry(location)))
            assertFalse(UpdateFileProcessor(null, plainEntries).processMomijiIndexFile(folder.absolutePath, marker.absolutePath))
            val expiredFolder = Files.createTempDirectory("momiji-expired").toFile()
            // This second Signer only writes an expired certificate into expiredFolder. The file
            // is still signed with the first key, so the certificate is what fails.
            Signer(expiredFolder, keySize = 2048, startDate = "-10d")
            val expired = File(expiredFolder, "${deltaName}expired.mif")
            expired.writeBytes(signer.file(header(), body))
            assertFalse(UpdateFileProcessor(null, plainEntries).processMomijiIndexFile(expiredFolder.absolutePath, expired.absolutePath))
            expiredFolder.deleteRecursively()
            // The errors must arrive in the order the three files were tried.
            assertEquals(listOf(FailToVerifyUpdateInformationError.InvalidFileIntegrity, FailToVerifyUpdateInformationError.MissingEntryMarker,
                FailToVerifyUpdateInformationError.InvalidCertificate),
                recorder.drain().map { (it as PubSubAppDidFailToVerifyUpdateInformationMessage).error })
        }
        folder.deleteRecursively()
    }
}
