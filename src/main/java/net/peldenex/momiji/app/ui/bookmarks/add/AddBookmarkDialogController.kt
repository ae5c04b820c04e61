/*
 * Drives the add-bookmark dialog through pub/sub messages rather than direct calls. Constructing
 * the controller registers it with PubSubHub, and didReceive routes each topic to a handler. The
 * URL and tags handlers respond as the user types: one publishes a validation result, the other
 * rewrites the tags field with sanitized text. On proceed, the dialog fields are read, the URL is
 * sanitized only when the tracking-parameter property is on, the tags are sanitized, and a set
 * request for a new bookmark is sent through the main hub.
 */
package net.peldenex.momiji.app.ui.bookmarks.add

import java.util.TreeSet

import javax.swing.SwingUtilities

import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.ui.util.UrlUtils
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubAppDidPerformValidationOfAddBookmarkUrlMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyAddBookmarkTagsMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyAddBookmarkUrlMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidModifyPropertyRemoveTrackingQueryParametersFromUrlsMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidProceedToAddBookmarkMessage
import net.peldenex.momijicore.models.bookmark.Bookmark
import net.peldenex.momijicore.pubsub.messages.PubSubAppDidRequestSetBookmarkMessage
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber
import net.peldenex.pubsub.PubSubTopic
import net.peldenex.tagsanitizer.TagSanitizer
import net.peldenex.tagsanitizer.extras.Constants
import net.peldenex.urlsanitizer.UrlSanitizer

class AddBookmarkDialogController(private val dialog: AddBookmarkDialog): PubSubSubscriber {
    companion object {
        /**
         * Lives in the companion, so every controller instance reports this same set of five
         * topics; getTopicsOfInterest returns it unchanged.
         */
        private val topicsOfInterest: Set<PubSubTopic> = setOf(
            PubSubTopics.userDidProceedToAddBookmark,
            PubSubTopics.userDidCancelAddBookmark,
            PubSubTopics.userDidModifyPropertyRemoveTrackingQueryParametersFromUrls,
            PubSubTopics.userDidModifyAddBookmarkUrl,
            PubSubTopics.userDidModifyAddBookmarkTags
        )
    }

    init {
        // Registration runs during construction, after the dialog reference is assigned, so a
        // controller is subscribed as soon as it exists.
        setUpSubscriptions()
    }

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest(): Set<PubSubTopic> {
        return Companion.topicsOfInterest
    }

    /**
     * Checks the topic against each handled topic in turn and returns true once a handler has run,
     * even the cancel handler that does nothing; any other topic returns false. Each handler casts
     * the message to the class it expects, so a message of another class under one of these topics
     * throws ClassCastException.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        val topic = message.topic

        if (topic == PubSubTopics.userDidProceedToAddBookmark) {
            handleUserDidProceedToAddBookmark(message)
            return true
        }

        if (topic == PubSubTopics.userDidCancelAddBookmark) {
            handleUserDidCancelAddBookmark(message)
            return true
        }

        if (topic == PubSubTopics.userDidModifyPropertyRemoveTrackingQueryParametersFromUrls) {
            handleUserDidModifyPropertyRemoveTrackingQueryParametersFromUrls(message)
            return true
        }

        if (topic == PubSubTopics.userDidModifyAddBookmarkUrl) {
            handleUserDidModifyAddBookmarkUrl(message)
            return true
        }

        if (topic == PubSubTopics.userDidModifyAddBookmarkTags) {
            handleUserDidModifyAddBookmarkTags(message)
            return true
        }

        return false
    }

    private fun handleUserDidProceedToAddBookmark(message: PubSubMessage) {
        val msg = message as PubSubUserDidProceedToAddBookmarkMessage
        // A null sender id throws NullPointerException here, before any field is read or anything
        // is sent.
        val onBehalfOfId = msg.onBehalfOfId!!

        val titleText = dialog.getTitleText()
        val urlText = dialog.getUrlText()
        val tagsText = dialog.getTagsText()
        val isPrivate = dialog.isPrivate()

        // The property is read at the moment of proceeding, so a toggle made while the dialog is
        // open applies to this bookmark.
        val url = if (AppProperties.lazyLoadProperties().getRemoveTrackingQueryParametersFromUrls()) {
            sanitizeUrl(urlText)
        } else {
            urlText
        }

        // The tags come back as a set, so duplicates collapse, and the list handed to Bookmark
        // follows that set's iteration order.
        val tags = sanitizeTags(tagsText)

        // Request the `set` operation via the main hub
        val bookmark = Bookmark(
            null,
            titleText,
            url,
            tags.toList().toCollection(ArrayList()),
            isPrivate
        )

        // The id passed to Bookmark above is null because no record exists yet; nothing here
        // closes or changes the dialog.
        PubSubAppDidRequestSetBookmarkMessage(bookmark, onBehalfOfId)
            .sendViaMainHub()
    }

    private fun handleUserDidCancelAddBookmark(message: PubSubMessage) {
        // Nothing to do here
    }

    private fun handleUserDidModifyPropertyRemoveTrackingQueryParametersFromUrls(message: PubSubMessage) {
        val msg = message as PubSubUserDidModifyPropertyRemoveTrackingQueryParametersFromUrlsMessage
        // Only stores the flag; the URL field is not re-sanitized now, since the flag is read when
        // the user proceeds.
        AppProperties.lazyLoadProperties().setRemoveTrackingQueryParametersFromUrls(msg.newValue)
    }

    private fun handleUserDidModifyAddBookmarkUrl(message: PubSubMessage) {
        val msg = message as PubSubUserDidModifyAddBookmarkUrlMessage
        val onBehalfOfId = msg.onBehalfOfId
        // Validates the value carried by the message, not the dialog's current text, and echoes
        // the sender id, which is not asserted non-null here.
        val isValid = UrlUtils.isValidUrl(msg.newValue)
        PubSubAppDidPerformValidationOfAddBookmarkUrlMessage(isValid, onBehalfOfId).sendViaMainHub()
    }

    private fun handleUserDidModifyAddBookmarkTags(message: PubSubMessage) {
        val msg = message as PubSubUserDidModifyAddBookmarkTagsMessage
        // The field is read and sanitized on the thread that delivers the message, but it is
        // written back later on the Swing event thread via invokeLater.
        val text = dialog.getTagsText()
        val sanitized = sanitizeTags(text)

        SwingUtilities.invokeLater {
            val newText = StringBuilder()

            for (tag in sanitized) {
                newText.append(tag).append(" ")
            }

            // Tags are joined with single spaces and the trailing space is trimmed: the tags
            // kotlin and swing give kotlin swing, and an empty set gives an empty field.
            dialog.setTagsText(newText.toString().trim())
        }
    }

    fun sanitizeUrl(url: String): String {
        // An empty URL returns an empty string without calling UrlSanitizer.
        if (!url.isNullOrEmpty()) {
            val sanitizedUrl = UrlSanitizer.sanitize(url)
            return sanitizedUrl
        }

        return ""
    }

    private fun sanitizeTags(tags: String): Set<String> {
        // The stop-word set is rebuilt on every call by merging the English and Japanese lists,
        // and the TreeSet drops any word that appears in both.
        val stopWords = TreeSet<String>()
        stopWords.addAll(Constants.basicEnglishStopWords)
        stopWords.addAll(Constants.basicJapaneseStopWords)

        val sanitized: Set<String> =
            TagSanitizer.sanitize(tags, stopWords = stopWords)

        return sanitized
    }

}
