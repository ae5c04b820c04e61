/*
 * Drives the report-result dialog through pub/sub messages, registering with the hub as soon as it
 * is constructed. A cancel message only disposes the dialog. A finalize message builds a
 * percent-escaped mailto URI describing the reported result, with a case id, localized title, type
 * label, reason and timestamp. It then hands that URI to the browser utility and disposes the
 * dialog.
 */
package net.peldenex.momiji.app.ui.report

import java.net.URI
import java.util.UUID

import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.utils.BrowserUtils
import net.peldenex.momijicore.models.callingcards.CallingCardCustomerTier
import net.peldenex.momijicore.models.results.CallingCardResult
import net.peldenex.momijicore.models.results.LocationResult
import net.peldenex.momijicore.models.results.Result
import net.peldenex.momijicore.models.results.WebResult
import net.peldenex.momijicore.utils.EnvironmentUtils
import net.peldenex.momijicore.utils.TextUtils
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic

class ReportResultDialogController(val dialog: ReportResultDialog) : PubSubSubscriber {

    init {
        setUpSubscriptions()
    }

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return topicsOfInterest
    }

    /**
     * Returns true only for the two handled topics and false for anything else.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        val topic = message.topic
        when (topic) {
            PubSubTopics.userDidElectToCancelReportSearchResult -> {
              handleUserDidElectToCancelReportSearchResult()
              return true
            }

            PubSubTopics.userDidElectToFinalizeReportSearchResult -> {
              handleUserDidElectToFinalizeReportSearchResult()
              return true
            }
        }
        return false
    }

    private fun handleUserDidElectToCancelReportSearchResult() {
        dialog.dispose()
    }

    private fun handleUserDidElectToFinalizeReportSearchResult() {

        // "mailto:user@example.com?subject=Hello%20World&body=This%20will%20be%20your%20email's%20message."
        val subject = TextUtils.percentEscape("Momiji - Report Search Result - Case #${UUID.randomUUID()}")
        // Seconds since the epoch as a Double, so 1500 ms becomes 1.5, which is passed to
        // AppProperties.format with 3 as its second argument.
        val now = System.currentTimeMillis() / 1000.0
        val locale = LocaleManager.getPreferredLocale()
        // The preferred locale is narrowed to a supported language code so the title picked from
        // the result's titles matches it.
        val languageCode = EnvironmentUtils.getClosestSupportedLanguage(locale)
        val resultTitle = TextUtils.getPreferredText(dialog.result.titles, languageCode)
        val resultType = getResultTypeLabel(dialog.result)

        val bodyContentBuilder = StringBuilder()
        bodyContentBuilder.append("I would like to report the below search result...\n\n")
        bodyContentBuilder.append("ID: ${dialog.result.uuid}\n")
        bodyContentBuilder.append("Name: ${resultTitle}\n")
        bodyContentBuilder.append("Type: ${resultType}\n")
        bodyContentBuilder.append("Reason: ${dialog.getReason()}\n")
        bodyContentBuilder.append("UTC Timestamp: ${AppProperties.format(now, 3)}\n\n")
        bodyContentBuilder.append("Comments: <ADD ANY MESSAGE HERE>\n")


        val content = StringBuilder()
        content.append("mailto:legal@company.example")
        content.append("?subject=")
        content.append(subject)
        content.append("&body=")

        // The body is escaped on its own so that spaces and newlines become percent codes, because
        // URI(url) throws on a raw space.
        val bodyContent = TextUtils.percentEscape(bodyContentBuilder.toString())
        content.append(bodyContent)

        val url = content.toString()
        val uri = URI(url)
        // The dialog is disposed only after the URI has been handed off.
        BrowserUtils.openInBackground(uri)
        dialog.dispose()
    }

    /**
     * Curated web results map to "Web Page" and other web results to "Bookmark". Calling cards map
     * by tier. Any other type, or a calling card with a tier not listed, falls through to "???".
     */
    private fun getResultTypeLabel(result: Result): String {
        if (result is WebResult) {
            if (result.isCurated) {
                return "Web Page"
            } else {
                return "Bookmark"
            }
        } else if (result is LocationResult) {
            return "Location"
        } else if (result is CallingCardResult) {
            if (result.tier == CallingCardCustomerTier.Basic) {
                return "Calling Card (Basic Tier)"
            } else if (result.tier == CallingCardCustomerTier.Charity) {
                return "Calling Card (Charity Tier)"
            } else if (result.tier == CallingCardCustomerTier.Full) {
                return "Calling Card (Full Tier)"
            }
        }

        return "???"
    }

    companion object {
        /**
         * Returned by getTopicsOfInterest, and it matches exactly the two topics that didReceive
         * handles.
         */
        private val topicsOfInterest = setOf<PubSubTopic>(
            PubSubTopics.userDidElectToCancelReportSearchResult,
            PubSubTopics.userDidElectToFinalizeReportSearchResult
        )
    }
}
