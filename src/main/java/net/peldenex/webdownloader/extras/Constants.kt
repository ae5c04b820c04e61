package net.peldenex.webdownloader.extras

class Constants{
    companion object{
        val DefaultUserAgent = "WebDownloader"
        val DefaultBlockCount: UInt = 10u
        /**
         * That is 102,400 bytes.
         */
        val DefaultBlockSize: ULong = (100 * 1024).toULong() // 100K
        /**
         * That is 10,485,760 bytes.
         */
        val MaximumAllowableBlockSize: ULong = (10 * 1024).toULong() * 1024UL // 10M
        val DefaultInterRequestDelay: Double = 5.0
    }
}
