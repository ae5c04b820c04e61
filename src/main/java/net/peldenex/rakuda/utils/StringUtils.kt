package net.peldenex.rakuda.utils

// Returns the lowest index at which any of textsToFind occurs, paired with the text found there, or null if none occurs.
fun String.indexOfAny(textsToFind: Set<String>, startIndex: Int = 0): Pair<Int, String>? {
    var lowestIndex: Int? = null
    var result: String? = null
    for (textToFind in textsToFind) {
        // Each candidate is searched separately. For equal indices, the one seen first in set
        // iteration order is kept.
        val index = indexOf(textToFind, startIndex)
        if (index != -1 && (lowestIndex == null || lowestIndex > index)) {
            lowestIndex = index
            result = textToFind
        }
    }

    return if (lowestIndex == null || result == null) null else Pair(lowestIndex, result)
}
