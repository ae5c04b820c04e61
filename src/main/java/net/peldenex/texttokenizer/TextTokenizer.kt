package net.peldenex.texttokenizer

/**
 * An interface for tokenizing input text into a list of string tokens.
 *
 * Implementations of this interface are responsible for splitting input strings
 * into tokens according to specific rules or configuration.
 */
interface TextTokenizer {

    /**
     * Tokenizes the given input text into a list of string tokens.
     *
     * @param text The raw input text to be tokenized.
     * @param treatWhitespaceAsToken If true, whitespace characters are treated as standalone tokens.
     *                               Default is false.
     * @param treatPunctuationAsToken If true, punctuation characters are treated as standalone tokens.
     *                                Default is true.
     * @return A list of string tokens extracted from the input text.
     */
    fun tokenize(
        text: String,
        treatWhitespaceAsToken: Boolean = false,
        treatPunctuationAsToken: Boolean = true
    ): List<String>
}
