/*
 * Lists ways a file size can be discovered, each with an integer id.
 */
package net.peldenex.webdownloader.models

enum class FileSizeDiscoveryType(val id: Int) {
    CallerProvided(0),
    InitialHttpHeadResponse(1),
    InitialBlockResponse(2),
    NaiveSequentialHttpGetRequestsUntilEnd(3)
}
