/*
 * Lists the kinds of content a result can have, each with a numeric id and a short label; the ids
 * jump from 6 to 10.
 */
package net.peldenex.momijicore.models.media

enum class ContentType(val id: Int, val humanReadable: String) {
    Unassigned(0, ""), SiteSearch(
        1,
        "site"
    ),
    AppSearch(2, "app"),
    GenericWebPage(3, "webpage"), GenericLocation(
        4,
        "location"
    ),
    GenericAudio(5, "audio"), GenericVideo(
        6,
        "video"
    ),
    GenericCallingCard(10, "calling-card")
}
