/*
 * Holds the fixed lookup tables for the tag sanitizer: punctuation and symbol code points, an
 * accent-stripping map, the space characters to treat as separators, and English and Japanese stop
 * words. The character tables are keyed by Int code points, so callers look up a character's code
 * rather than the Char itself, while the stop word sets are matched against whole strings. Nothing
 * here is mutable, and the tables share no state. The only order that matters is inside the
 * companion, where whitespace reads two Char properties declared above it.
 */
package net.peldenex.tagsanitizer.extras

/**
 * Has no members of its own; every table sits in the companion, so callers reach them as
 * Constants.name without creating an instance.
 */
class Constants {
    /**
     * Properties here initialise in source order the first time the companion is touched, which is
     * why the Char constants come before the set built from them.
     */
    companion object {
        /**
         * Code points that count as special characters, stored as Int so a lookup must use a
         * character's code, for example c.code in spacialCharacters. Every value is at most
         * 0xFFED, so each fits in a single UTF-16 Char and a per-Char scan can test membership
         * without decoding surrogate pairs. Some values appear twice in the literal; setOf keeps
         * one copy, so the set's size is smaller than the number of listed entries and the repeats
         * change nothing.
         */
        val spacialCharacters: Set<Int> = setOf(
            0x0060, 0x007E, 0x0021, 0x0040, 0x0023, 0x0024, 0x0025, 0x005E, 0x0026, 0x002A,
            0xFF40, 0x301C, 0xFF01, 0xFF20, 0xFF03, 0xFF04, 0xFF05, 0xFF3E, 0xFF06, 0xFF0A,
            0x0028, 0x0029, 0x002D, 0x005F, 0x002B, 0x003D, 0x007B, 0x007D, 0x005B, 0x005D,
            0xFF08, 0xFF09, 0xFF3F, 0xFF0B, 0xFF1D, 0x300E, 0x300F, 0x300C, 0x300D, 0x3010,
            0x3011, 0x3018, 0x3019, 0x301A, 0x301B, 0xFF5F, 0xFF60, 0x300A, 0x300B, 0x007C,
            0x005C, 0x003A, 0x003B, 0x0022, 0x0027, 0x003C, 0x003E, 0xFF5C, 0xFFE5, 0xFF1A,
            0xFF1B, 0x201D, 0x2019, 0xFF1C, 0xFF1E, 0x002E, 0x002C, 0x003F, 0x002F, 0x000D,
            0x000A, 0x0009, 0x3002, 0x3001, 0xFF1F, 0x30FB, 0xFF0F, 0x20AC, 0x201A, 0x0192,
            0x201E, 0x2026, 0x2020, 0x2021, 0x02C6, 0x2030, 0x2039, 0x203A, 0x2018, 0x2019,
            0x201C, 0x201D, 0x2022, 0x02DC, 0x2122, 0x00A1, 0x00A2, 0x00A3, 0x00A4, 0x00A6,
            0x00A7, 0x00A8, 0x00A9, 0x00AA, 0x00AB, 0x00AC, 0x00AE, 0x00AF, 0x00B0, 0x00B1,
            0x00B9, 0x00B2, 0x00B3, 0x00B4, 0x00B5, 0x00B6, 0x00B7, 0x00B8, 0x00BA, 0x00BB,
            0x00BC, 0x00BD, 0x00BE, 0x00BF, 0x00D7, 0x00DE, 0x00F7, 0x266A, 0x266B, 0x266C,
            0x2669, 0x30A0, 0xFF1D, 0x203B, 0x25CB, 0x3012, 0x3036, 0x3020, 0x3004, 0x24CD,
            0x24C1, 0x24CE, 0x3013, 0x3003, 0x301D, 0x301E, 0x301F, 0x3021, 0x3022, 0x3023,
            0x3024, 0x3025, 0x3026, 0x3027, 0x3028, 0x302B, 0x3030, 0x3037, 0x3038, 0x3039,
            0x303A, 0x303B, 0x303C, 0x303E, 0x303F, 0xFFE6, 0xFFE9, 0xFFEA, 0xFFEB, 0xFFEC,
            0x2190, 0x2191, 0x2192, 0x2193, 0x21E8, 0x21E6, 0x21E7, 0x21E9, 0x21C4, 0xFFED,
            0xF8FF, 0x2605, 0xFF3B, 0xFF3D, 0x2025, 0x2026, 0x303D)

        /**
         * Maps an accented code point to its plain replacement. Every key noted alongside is a
         * lowercase form, so an uppercase accented letter finds no entry unless the text is
         * lowercased before lookup. Replacements are strings rather than Chars because a few are
         * two letters long: 0x00E6 becomes "ae" and 0x0153 becomes "oe", so a stripped word can
         * grow, as in "cœur" turning into "coeur", five characters from four. Code points absent
         * from the map have no entry, so a caller has to keep the original character itself.
         */
        val dropAccentCharactersMap: Map<Int, String> = mapOf(
            0x00E0 to "a", // à
            0x00E1 to "a", // á
            0x00E2 to "a", // â
            0x00E4 to "a", // ä
            0x01CE to "a", // ǎ
            0x00E6 to "ae",// æ
            0x00E3 to "a", // ã
            0x00E5 to "a", // å
            0x0101 to "a", // ā
            0x00E7 to "c", // ç
            0x0107 to "c", // ć
            0x010D to "c", // č
            0x010B to "c", // ċ
            0x010F to "d", // ď
            0x00F0 to "d", // ð
            0x00E8 to "e", // è
            0x00E9 to "e", // é
            0x00EA to "e", // ê
            0x00EB to "e", // ë
            0x011B to "e", // ě
            0x1EBD to "e", // ẽ
            0x0113 to "e", // ē
            0x0117 to "e", // ė
            0x0119 to "e", // ę
            0x011F to "g", // ğ
            0x0121 to "g", // ġ
            0x0127 to "h", // ħ
            0x00EC to "i", // ì
            0x00ED to "i", // í
            0x00EE to "i", // î
            0x00EF to "i", // ï
            0x01D0 to "i", // ǐ
            0x0129 to "i", // ĩ
            0x012B to "i", // ī
            0x0131 to "i", // ı
            0x012F to "i", // į
            0x0137 to "k", // ķ
            0x0142 to "l", // ł
            0x013C to "l", // ļ
            0x013E to "l", // ľ
            0x00F1 to "n", // ñ
            0x0144 to "n", // ń
            0x0146 to "n", // ņ
            0x0148 to "n", // ň
            0x00F2 to "o", // ò
            0x00F3 to "o", // ó
            0x00F4 to "o", // ô
            0x00F6 to "o", // ö
            0x01D2 to "o", // ǒ
            0x0153 to "oe",// œ
            0x00F8 to "o", // ø
            0x00F5 to "o", // õ
            0x014D to "o", // ō
            0x0159 to "r", // ř
            0x00DF to "s", // ß
            0x015F to "s", // ş
            0x0219 to "s", // ș
            0x015B to "s", // ś
            0x0161 to "s", // š
            0x021B to "t", // ț
            0x0165 to "t", // ť
            0x00FE to "t", // þ
            0x00F9 to "u", // ù
            0x00FA to "u", // ú
            0x00FB to "u", // û
            0x00FC to "u", // ü
            0x01D4 to "u", // ǔ
            0x0169 to "u", // ũ
            0x016B to "u", // ū
            0x0171 to "u", // ű
            0x016F to "u", // ů
            0x00FD to "y", // ý
            0x0177 to "y", // ŷ
            0x00FF to "y", // ÿ
            0x017A to "z", // ź
            0x017E to "z", // ž
            0x017C to "z", // ż
        )

        /**
         * Built from its code point with toChar so the Char can be compared or inserted directly;
         * whitespace below stores its code instead.
         */
        val zenkakuSpace = 0x3000.toChar()
        /**
         * Like zenkakuSpace, this is kept as a Char, and its Int code goes into the whitespace
         * set.
         */
        val nonBreakingSpace = 0x00A0.toChar()
        /**
         * Holds three code points, the literal 0x0020 plus the codes of the two Chars above,
         * turned back into Int so this set can be tested the same way as spacialCharacters. It
         * only works because both Chars are declared earlier in the companion. Moving this
         * property above them would make it read them before they are set.
         */
        val whitespace: Set<Int> = setOf(
            0x0020, nonBreakingSpace.code, zenkakuSpace.code
        )

        /**
         * English stop words, all lowercase, tested by exact string equality, so a token must be
         * lowercased and trimmed before "The" can match "the". Each single letter from "a" to "z"
         * is present, so any one-letter Latin token is dropped. Several contractions appear both
         * with and without the apostrophe, as in "aint" and "ain't" or "thats" and "that's". The
         * apostrophe-free twin still matches if an earlier step has removed punctuation from the
         * token. Only some contractions have such a twin, though, so "don't" has no
         * apostrophe-free match.
         */
        val basicEnglishStopWords: Set<String> = setOf(
            "a",
            "about",
            "above",
            "after",
            "afterward",
            "again",
            "against",
            "aint",
            "ain't",
            "all",
            "almost",
            "alright",
            "also",
            "always",
            "an",
            "and",
            "any",
            "anybody",
            "anything",
            "anyone",
            "are",
            "arent",
            "aren't",
            "around",
            "as",
            "at",
            "away",
            "b",
            "be",
            "because",
            "became",
            "become",
            "been",
            "before",
            "beforehand",
            "being",
            "below",
            "best",
            "better",
            "between",
            "both",
            "but",
            "by",
            "c",
            "can",
            "cannot",
            "can't",
            "cause",
            "come",
            "comes",
            "could",
            "couldn't",
            "d",
            "daily",
            "dare",
            "day",
            "days",
            "did",
            "didn't",
            "do",
            "doing",
            "done",
            "don't",
            "down",
            "during",
            "e",
            "each",
            "either",
            "even",
            "ever",
            "every",
            "f",
            "few",
            "for",
            "from",
            "g",
            "gave",
            "get",
            "gets",
            "go",
            "goes",
            "going",
            "gonna",
            "gone",
            "got",
            "h",
            "had",
            "hadn't",
            "has",
            "hasn't",
            "have",
            "haven't",
            "he",
            "he'd",
            "he'll",
            "her",
            "here",
            "hereafter",
            "here's",
            "he's",
            "his",
            "how",
            "however",
            "i",
            "i'd",
            "if",
            "i'll",
            "i'm",
            "in",
            "instead",
            "into",
            "is",
            "isn't",
            "it",
            "itself",
            "it's",
            "j",
            "just",
            "k",
            "l",
            "least",
            "less",
            "let",
            "let's",
            "like",
            "likely",
            "m",
            "many",
            "may",
            "maybe",
            "me",
            "mean",
            "meanwhile",
            "might",
            "more",
            "most",
            "mostly",
            "much",
            "must",
            "my",
            "myself",
            "n",
            "never",
            "no",
            "nobody",
            "none",
            "nor",
            "not",
            "nothing",
            "now",
            "o",
            "of",
            "off",
            "often",
            "ok",
            "okay",
            "old",
            "on",
            "once",
            "one",
            "ones",
            "only",
            "or",
            "other",
            "our",
            "out",
            "over",
            "own",
            "p",
            "people",
            "per",
            "person",
            "please",
            "probably",
            "q",
            "r",
            "rather",
            "s",
            "same",
            "she",
            "she'd",
            "she'll",
            "she's",
            "should",
            "shouldn't",
            "so",
            "some",
            "somebody",
            "someone",
            "something",
            "such",
            "t",
            "than",
            "that",
            "thats",
            "that's",
            "the",
            "their",
            "them",
            "then",
            "there",
            "thereafter",
            "there'd",
            "therein",
            "there's",
            "these",
            "they",
            "they're",
            "thing",
            "this",
            "though",
            "those",
            "through",
            "to",
            "u",
            "us",
            "until",
            "v",
            "very",
            "w",
            "was",
            "wasn't",
            "we",
            "well",
            "went",
            "were",
            "we'd",
            "we're",
            "what",
            "what's",
            "when",
            "where",
            "wherein",
            "which",
            "while",
            "whilst",
            "who",
            "who's",
            "whose",
            "why",
            "will",
            "with",
            "without",
            "won't",
            "would",
            "wouldn't",
            "x",
            "y",
            "yall",
            "y'all",
            "yes",
            "yet",
            "you",
            "your",
            "you'd",
            "you'll",
            "you're",
            "z",
        )

        /**
         * Japanese stop words, matched like the English set by exact equality against a whole
         * token, so a single kana entry removes only a token made of that one character and never
         * a kana inside a longer word. Many syllables are listed in both hiragana and katakana
         * form, for example "あ" and "ア", so a match does not depend on converting between the two
         * scripts first. The set also holds a few multi-character words and the single kanji "事",
         * "何" and "化".
         */
        val basicJapaneseStopWords: Set<String> = setOf(
            "あ",
            "ア",
            "あそこ",
            "あち",
            "あちら",
            "い",
            "イ",
            "いつ",
            "う",
            "ウ",
            "オブ",
            "お",
            "オ",
            "か",
            "カ",
            "が",
            "から",
            "き",
            "キ",
            "く",
            "ク",
            "け",
            "ケ",
            "こ",
            "コ",
            "ここ",
            "こち",
            "こちら",
            "事",
            "こと",
            "さ",
            "サ",
            "ザ",
            "し",
            "シ",
            "した",
            "す",
            "ス",
            "する",
            "せ",
            "セ",
            "そ",
            "ソ",
            "そこ",
            "そち",
            "そしら",
            "た",
            "タ",
            "ち",
            "チ",
            "つ",
            "ツ",
            "て",
            "テ",
            "と",
            "ト",
            "だれ",
            "でした",
            "です",
            "どこ",
            "で",
            "な",
            "ナ",
            "なんで",
            "なぜ",
            "何",
            "なに",
            "なので",
            "なのに",
            "に",
            "ニ",
            "ぬ",
            "ヌ",
            "ね",
            "ネ",
            "の",
            "ノ",
            "ので",
            "は",
            "ひ",
            "ふ",
            "へ",
            "ほ",
            "ば",
            "び",
            "ぶ",
            "べ",
            "ぼ",
            "ぱ",
            "ぴ",
            "ぷ",
            "ぺ",
            "ぽ",
            "ハ",
            "ヒ",
            "フ",
            "ヘ",
            "ホ",
            "バ",
            "ビ",
            "ブ",
            "ベ",
            "ボ",
            "パ",
            "ピ",
            "プ",
            "ペ",
            "ポ",
            "ま",
            "み",
            "む",
            "め",
            "も",
            "マ",
            "ミ",
            "ム",
            "メ",
            "モ",
            "や",
            "ゆ",
            "よ",
            "ヤ",
            "ユ",
            "ヨ",
            "ら",
            "り",
            "る",
            "れ",
            "ろ",
            "ラ",
            "リ",
            "ル",
            "レ",
            "ロ",
            "わ",
            "ワ",
            "って",
            "ゅう",
            "ん",
            "ン",
            "化"
        )
    }
}
