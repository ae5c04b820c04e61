/*
 * Holds library-wide defaults in a companion object: user agent, block count and size, size
 * ceiling, and request delay.
 */
package net.peldenex.webdownloader.extras

class Constants{
    companion object{
        val defaultUserAgent = "WebDownloader"
        val defaultBlockCount: UInt = 10u
        val defaultBlockSize: ULong = (100 * 1024).toULong() // 100K
        val maximumAllowableBlockSize: ULong = (10 * 1024).toULong() * 1024UL // 10M
        val defaultInterRequestDelay: Double = 5.0
    }
}
