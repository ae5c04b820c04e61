/*
 * Drives the edit-bookmark dialog through pub/sub messages in the same way as the add-bookmark
 * controller. Construction registers it with PubSubHub, and didReceive sends each of five topics
 * to its own handler. Edits to the URL or tags field lead either to a published validation result
 * or to a sanitized rewrite of the tags field. On proceed, the edited fields are combined with the
 * uuid and first-added timestamp of dialog.bookmarkResult and a new modified timestamp, and a set
 * request is sent through the main hub.
 */
package net.peldenex.momiji.app.ui.bookmarks.edit

import java.util.TreeSet

import javax.swing.SwingUtilities

import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.ui.util.UrlUtils
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubAppDidPerformValidationOfEditBookmarkUrlMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyEditBookmarkTagsMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyEditBookmarkUrlMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyPropertyRemoveTrackingQueryParametersFromUrlsMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidProceedToEditBookmarkMessage
import net.peldenex.momijicore.models.bookmark.Bookmark
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestSetBookmarkMessage
import net.peldenex.momijicore.utils.DateTimeUtils
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic
import net.peldenex.tagsanitizer.TagSanitizer
import net.peldenex.tagsanitizer.extras.Constants
import net.peldenex.urlsanitizer.UrlSanitizer

class EditBookmarkDialogController(private val dialog: EditBookmarkDialog): PubSubSubscriber {
    companion object {
        /**
         * Lives in the companion, so all instances share this set of five topics, and
         * getTopicsOfInterest returns it as is.
         */
        private val topicsOfInterest: Set<PubSubTopic> = setOf(
            PubSubTopics.userDidProceedToEditBookmark,
            PubSubTopics.userDidCancelEditBookmark,
            PubSubTopics.userDidModifyPropertyRemoveTrackingQueryParametersFromUrls,
            PubSubTopics.userDidModifyEditBookmarkUrl,
            PubSubTopics.userDidModifyEditBookmarkTags
        )
    }

    init {
        // Subscribing from init means the controller starts receiving as soon as it is
        // constructed, with the dialog already assigned.
        setUpSubscriptions()
    }

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return Companion.topicsOfInterest
    }

    /**
     * Topics are tested in order, and true is returned once a handler runs, cancel included;
     * unknown topics return false. Handlers cast to a specific message class, so a message of
     * another class under a listed topic throws ClassCastException.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        val topic = message.topic

        if (topic == PubSubTopics.userDidProceedToEditBookmark) {
            handleUserDidProceedToEditBookmark(message)
            return true
        }

        if (topic == PubSubTopics.userDidCancelEditBookmark) {
            handleUserDidCancelEditBookmark(message)
            return true
        }

        if (topic == PubSubTopics.userDidModifyPropertyRemoveTrackingQueryParametersFromUrls) {
            handleUserDidModifyPropertyRemoveTrackingQueryParametersFromUrls(message)
            return true
        }

        if (topic == PubSubTopics.userDidModifyEditBookmarkUrl) {
            handleUserDidModifyEditBookmarkUrl(message)
            return true
        }

        if (topic == PubSubTopics.userDidModifyEditBookmarkTags) {
            handleUserDidModifyEditBookmarkTags(message)
            return true
        }

        return false
    }

    private fun handleUserDidProceedToEditBookmark(message: PubSubMessage) {
        val msg = message as PubSubUserDidProceedToEditBookmarkMessage
        // Throws NullPointerException when the sender id is null, so nothing is read or sent in
        // that case.
        val onBehalfOfId = msg.onBehalfOfId!!

        val titleText = dialog.titleText
        val urlText = dialog.urlText
        val tagsText = dialog.tagsText
        val isPrivate = dialog.isPrivate
        // The tags pass through sanitizeTags, which collapses duplicates, before they become the
        // bookmark's tag list.
        val tags = sanitizeTags(tagsText)
        // Only the modified timestamp changes. The first-added timestamp is carried over from
        // bookmarkResult. The stamp is in minutes and the store keeps only a later one, so an
        // edit within the minute of the last change is stamped one minute past it.
        val nowInSeconds = maxOf(DateTimeUtils.getNowWithMinutePrecision(), dialog.bookmarkResult.lastModifiedTimestamp + 1)

        // Unlike the add flow, which passes a null id, this passes the uuid of bookmarkResult
        // together with its first-added timestamp.
        val bookmark = Bookmark(
            dialog.bookmarkResult.uuid,
            titleText,
            urlText,
            tags.toList().toCollection(ArrayList()),
            isPrivate,
            dialog.bookmarkResult.firstAddedTimestamp,
            nowInSeconds
        )

        // Request the `set` operation via the main hub
        PubSubAppDidRequestSetBookmarkMessage(bookmark, onBehalfOfId)
            .sendViaMainHub()
    }

    /**
     * Empty, yet didReceive still returns true for this topic, so the message counts as handled.
     */
    private fun handleUserDidCancelEditBookmark(message: PubSubMessage) {

    }

    private fun handleUserDidModifyPropertyRemoveTrackingQueryParametersFromUrls(message: PubSubMessage) {
        val msg = message as PubSubUserDidModifyPropertyRemoveTrackingQueryParametersFromUrlsMessage
        // Writes the new flag into AppProperties, the same store that the add controller reads
        // when it proceeds.
        AppProperties.lazyLoadProperties().setRemoveTrackingQueryParametersFromUrls(msg.newValue)
    }

    private fun handleUserDidModifyEditBookmarkUrl(message: PubSubMessage) {
        val msg = message as PubSubUserDidModifyEditBookmarkUrlMessage
        val onBehalfOfId = msg.onBehalfOfId
        // Checks the URL carried by the message rather than the dialog field, and replies with the
        // same sender id, which may be null here.
        val isValid = UrlUtils.isValidUrl(msg.newValue)
        PubSubAppDidPerformValidationOfEditBookmarkUrlMessage(isValid, onBehalfOfId).sendViaMainHub()
    }


    private fun handleUserDidModifyEditBookmarkTags(message: PubSubMessage) {
        val msg = message as PubSubUserDidModifyEditBookmarkTagsMessage
        // Reading and sanitizing happen on the delivering thread, while the write-back is queued
        // to the Swing event thread.
        val text = dialog.tagsText
        val sanitized = sanitizeTags(text)

        SwingUtilities.invokeLater {
            val newText = StringBuilder()

            for (tag in sanitized) {
                newText.append(tag).append(" ")
            }

            // Joining with a space and trimming turns the tags news and tech into news tech, and
            // an empty set into an empty field.
            dialog.tagsText = newText.toString().trim()
        }
    }

    fun sanitizeUrl(url: String): String {
        // Empty input returns an empty string without reaching UrlSanitizer.
        if (!url.isNullOrEmpty()) {
            val sanitizedUrl = UrlSanitizer.sanitize(url)
            return sanitizedUrl
        }

        return ""
    }

    private fun sanitizeTags(tags: String): Set<String> {
        // Rebuilt on each call from the English and Japanese stop-word lists, with the TreeSet
        // dropping words the two lists share.
        val stopWords = TreeSet<String>()
        stopWords.addAll(Constants.basicEnglishStopWords)
        stopWords.addAll(Constants.basicJapaneseStopWords)

        val sanitized: Set<String> =
            TagSanitizer.sanitize(tags, stopWords = stopWords)

        return sanitized
    }

}
