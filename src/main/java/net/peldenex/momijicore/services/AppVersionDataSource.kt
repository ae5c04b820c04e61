/*
 * Reads the app's version once, from the first <version> element of a pom.xml found on the
 * classpath or else as a file in the working directory, and keeps it in version. Construction runs
 * the parse, and the synchronized lazyLoad hands out one shared instance. Any read or parse
 * failure is printed and leaves version empty.
 */
package net.peldenex.momijicore.services

import java.io.ByteArrayInputStream
import java.io.File

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class AppVersionDataSource {
    var version = ""

    /**
     * Runs at construction, so version is already set when lazyLoad returns the instance.
     */
    init {
        lazyGetAppVersion()
    }

    private fun lazyGetAppVersion() {
        try {
            // A non-null atPath skips getTextFilePath, so pom.xml is looked up by the name as
            // given.
            val xmlBytes = getTextResource("pom.xml", "")
            val bais = ByteArrayInputStream(xmlBytes)
            val doc: Document = Jsoup.parse(bais, "UTF-8", "pom.xml")
            val versions = doc.getElementsByTag("version")
            if (versions.isEmpty()) return

            val versionTag = versions.first()
            version = versionTag?.text() ?: ""
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun getTextResource(filename: String, atPath: String? = null): ByteArray {
        val textFilePath = atPath?.let {
            "$it$filename"
        } ?: getTextFilePath(filename)
        val inputStream = this.javaClass.classLoader.getResourceAsStream(textFilePath)
        // The classpath is tried first; on a miss File.readBytes throws, which the caller catches.
        return inputStream?.readBytes() ?: File(textFilePath).readBytes()
    }

    fun getTextFilePath(fileName: String): String {
        return if (isRunningInJar()) {
            "text/$fileName"
        } else {
            "src/main/resources/text/$fileName"
        }
    }

    private var _cachedIsRunningInJarResult: Boolean? = null
    fun isRunningInJar(): Boolean {
        if (_cachedIsRunningInJarResult == null) {
            val resource = this::class.java.getResource("AppVersionDataSource.class")
            val resourcePath = resource?.toString()
            // A missing resource counts as false.
            _cachedIsRunningInJarResult = resourcePath?.startsWith("jar:") ?: false
        }
        return _cachedIsRunningInJarResult!!
    }

    // Singleton
    companion object {
        private var singleton: AppVersionDataSource? = null

        @Synchronized
        fun lazyLoad(): AppVersionDataSource {
            if (singleton == null) {
                singleton = AppVersionDataSource()
            }
            return singleton!!
        }
    }

}
