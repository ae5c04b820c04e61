/*
 * Reads the application version once from a bundled pom.xml resource and keeps it in a single
 * process-wide instance. Construction parses the resource with Jsoup and stores the text of the
 * first version element in document order. If parsing throws or there is no such element, the
 * version stays an empty string.
 */
package net.peldenex.momiji.app.properties

import java.io.ByteArrayInputStream

import net.peldenex.momiji.app.ui.util.UIResourceUtil

import org.jsoup.Jsoup

class AppVersionDataSource {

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

    var version: String = ""
    init {
        // Get the application version from pom.xml
        lazyGetAppVersion()
    }

    private fun lazyGetAppVersion() {
        try {
            val xmlBytes = UIResourceUtil.getTextResource("pom.xml", "")
            val bais = ByteArrayInputStream(xmlBytes)
            val document = Jsoup.parse(bais, "UTF-8", "pom.xml")
            val doc = document
            val elementsByTag = doc.getElementsByTag("version")
            val versions = elementsByTag
            if (versions.isEmpty()) {
                return
            }
            val versionTag = versions.first()
            this.version = versionTag?.text() ?: ""
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

}
