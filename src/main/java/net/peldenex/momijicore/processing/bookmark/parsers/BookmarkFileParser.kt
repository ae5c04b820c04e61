/*
 * Declares one operation: parse the file at a given path and return an integer.
 */
package net.peldenex.momijicore.processing.bookmark.parsers

interface BookmarkFileParser {
    fun parse(filePath: String) : Int
}
