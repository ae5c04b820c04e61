package net.peldenex.rakuda.extras

class Constants {
    /**
     * The ids are given explicitly rather than taken from ordinal, so reordering the entries does
     * not change any stored id.
     */
    enum class ConceptSystem(val id: Int)
    {
        Unassigned(0),
        Letter(1),
        Number(2),
        Punctuation(3),
    }
    
    enum class CharacterSystem(val id: Int)
    {
        Unassigned(0),
        Kanji(1),
        HiraganaZenkaku(2),
        KatakanaHankaku(3),
        KatakanaZenkaku(4),
        RomajiHankaku(5),
        RomajiZenkaku(6),
        NumbersHankaku(7),
        NumbersZenkaku(8),
        PunctuationHankaku(9),
        PunctuationZenkaku(10),
        Emoji(11);        
    }

    /**
     * Each factor is a multiplier. For example, Halve scales a weight of 0.8 to 0.4, and Quintuple
     * scales it to 4.0.
     */
    enum class TokenizationLikelihood(val factor: kotlin.Double)
    {
        Quarterize(0.25),
        Halve(0.5),
        Respect(1.0),
        Double(2.0),
        Quintuple(5.0),
    }
    
    companion object {
        val tokenizationHeatThreshold: Double = 0.75

        val zenkakuSpace: String = "\u3000"
        val nonBreakingSpace: String = "\u00A0"

        // Character.isEmoji needs Java 21; on Java 17 the main emoji blocks are checked here.
        private fun isEmoji(cp: Int): Boolean =
            cp in 0x1F000..0x1FAFF || cp in 0x2600..0x27BF || cp in 0x2B00..0x2BFF

        fun getConceptSystemFor(cp: Int): ConceptSystem {
            // Number comes before Punctuation, so digits are never classed as punctuation. Any
            // code point not matched here, including spaces and emoji, falls through to Letter.
            if (cp >= '0'.code && cp <= '9'.code)
                return ConceptSystem.Number

            if (cp >= '０'.code && cp <= '９'.code)
                return ConceptSystem.Number
        
            // Kanji numerals count as Number here, but getCharacterSystemFor classes the same code
            // points as Kanji.
            if (kanjiDigits.contains(cp))
                return ConceptSystem.Number
        
            if (PunctuationHankaku.contains(cp))
                return ConceptSystem.Punctuation
        
            if (PunctuationZenkaku.contains(cp))
                return ConceptSystem.Punctuation
        
            return ConceptSystem.Letter
        }

        fun getCharacterSystemFor(cp: Int): CharacterSystem {
            // Range checks come before the punctuation sets. '・' is U+30FB, inside the katakana
            // range, so it returns KatakanaZenkaku and never reaches the PunctuationZenkaku check.
            if (cp >= 0x3040 && cp <= 0x309F) // Codepoints for hiragana script.
                return CharacterSystem.HiraganaZenkaku

            if (cp >= 0x30A0 && cp <= 0x30FF) // Codepoints for katakana script.
                return CharacterSystem.KatakanaZenkaku

            // Half-width katakana starts at U+FF66. The half-width middle dot U+FF65 sits just
            // below this range.
            if (cp >= 0xFF66 && cp <= 0xFF9F)
                return CharacterSystem.KatakanaHankaku

            // Most kanji numerals fall in this range and return here. '〇' is U+3007, outside it,
            // and is only caught by the KanjiDigits check further down.
            if (cp >= 0x4E00 && cp <= 0x9FAF) // Codepoints for kanji script.
                return CharacterSystem.Kanji

            if (cp >= 'A'.code && cp <= 'Z'.code) // Codepoints for Latin-script.
                return CharacterSystem.RomajiHankaku

            if (cp >= 'Ａ'.code && cp <= 'Ｚ'.code)
                return CharacterSystem.RomajiZenkaku

            if (cp >= 'a'.code && cp <= 'z'.code) // Codepoints for Latin-script.
                return CharacterSystem.RomajiHankaku

            if (cp >= 'ａ'.code && cp <= 'ｚ'.code)
                return CharacterSystem.RomajiZenkaku

            // Digits reach this point only after all script ranges have failed. Their order
            // relative to the letter checks does not matter because the ranges do not overlap.
            if (cp >= '0'.code && cp <= '9'.code)
                return CharacterSystem.NumbersHankaku

            if (cp >= '０'.code && cp <= '９'.code) // Codepoints for fullwidth Arabic numerals
                return CharacterSystem.NumbersZenkaku

            if (PunctuationHankaku.contains(cp))
                return CharacterSystem.PunctuationHankaku

            if (PunctuationZenkaku.contains(cp))
                return CharacterSystem.PunctuationZenkaku

            // In practice, this check only matches '〇'. The other KanjiDigits entries are already
            // caught by the kanji range above.
            if (kanjiDigits.contains(cp))
                return CharacterSystem.Kanji

            // Emoji is checked last, so any code point claimed by an earlier range or set keeps
            // that earlier system.
            if (isEmoji(cp))
                return CharacterSystem.Emoji

            return CharacterSystem.Unassigned
        }

        /**
         * This set is read by both getConceptSystemFor and getCharacterSystemFor. Any change here
         * alters both classifications.
         */
        var kanjiDigits: Set<Int> = setOf(
            '〇', // Zero
            '一', // One
            '二', // Two
            '三', // Three
            '四', // Four
            '五', // Five
            '六', // Six
            '七', // Seven
            '八', // Eight
            '九', // Nine
            '十', // Ten
            '百', // Hundred
            '千', // Thousand
            '万', // Ten Thousand
            '億', // Hundred Million
            '兆'  // Trillion
        ).map { it.code }.toSet()

        /**
         * This set is wider than KanjiDigits. It also admits ASCII and full-width digits, ',',
         * '.', '、' and '何', so text like "1,000" or "何百" is covered.
         */
        val foundInNumbers: Set<Int> = setOf(
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            '０', '１', '２', '３', '４', '５', '６', '７', '８', '９',
            '〇', // Zero
            '一', // One
            '二', // Two
            '三', // Three
            '四', // Four
            '五', // Five
            '六', // Six
            '七', // Seven
            '八', // Eight
            '九', // Nine
            '十', // Ten
            '百', // Hundred
            '千', // Thousand
            '万', // Ten Thousand
            '億', // Hundred Million
            '兆', // Trillion
            ',', '.', '、', '何' // separators and 何
        ).map { it.code }.toSet()

        /**
         * Both half-width and full-width forms are listed, so each width has to be added
         * separately.
         */
        val whiteSpaceAndPunctuation: Set<Int> = setOf(
            ' ', // Regular ASCII space
            '.', // Period
            ',', // Comma
            ':', // Colon
            ';', // Semicolon
            '?', // Question mark
            '!', // Exclamation mark
            '/', // Forward slash
            '"', // Double quotation mark
            '\'', // Apostrophe
            '~', // Tilde
            '@', // At sign
            '#', // Number sign
            '$', // Dollar sign
            '%', // Percent mark
            '&', // Ampersand
            '*', // Asterisk
            '(', // Left round parenthesis
            ')', // Right round parenthesis
            '{', // Left curly bracket (or brace)
            '}', // Right curly bracket (or brace)
            '[', // Left square bracket
            ']', // Right square bracket
            '【', // Left lenticular bracket
            '】', // Right lenticular bracket
            '¥', // Yen sign
            '\u3000', // Full-width ZENKAKU space for Japanese
            '。', // Ideographic full stop, used as a Zenkaku period
            '、', // Ideographic comma, used as a Zenkaku comma
            '：', // Zenkaku colon
            '；', // Zenkaku semicolon
            '？', // Zenkaku question mark
            '！', // Zenkaku exclamation mark
            '・', // Zenkaku interpunct (katakana middle dot/nakaguro)
            '”', // Right double quotation mark
            '’', // Right single quotation mark
            '〜', // Wave dash
            '＠', // Fullwidth commercial at
            '＃', // Fullwidth number sign
            '＄', // Fullwidth dollar sign
            '％', // Fullwidth percent sign
            '＆', // Fullwidth ampersand
            '＊', // Fullwidth asterisk
            '（', // Fullwidth left parenthesis
            '）', // Fullwidth right parenthesis
            '「', // Left corner bracket, used as single quote in Japanese
            '」', // Right corner bracket, used as single quote in Japanese
            '『', // Left white corner bracket, used as double-quote in Japanese
            '』', // Right white corner bracket, used as double-quote in Japanese
            '･'  // Halfwidth katakana middle dot
        ).map { it.code }.toSet()

        val particles: Set<Int> = setOf(
            'お', // honorific prefix
            'を', // direct object
            'は', // topic
            'か', // question-mark, or
            'が', // subject
            'ぞ', // emphasis
            'へ', // direction
            'な', // emphasis, prohibition
            'に', // indirect object
            'の', // possessive
            'ね', // isn't it?
            'も', // also, too
            'で', // at, by
            'と', // and, with
            'や'  // and
        ).map { it.code }.toSet()

        /**
         * Code points must stay disjoint from PunctuationZenkaku, or a symbol's width class would
         * depend on check order.
         */
        val PunctuationHankaku: Set<Int> = setOf(
            ',', '.', '?', '!', ':', ';',
            '/', '%', '$', '¥'
        ).map { it.code }.toSet()

        val PunctuationZenkaku: Set<Int> = setOf(
            '、',
            '。',
            '？',
            '！',
            '：',
            '；',
            '・',
            '％',
            '＄'
        ).map { it.code }.toSet()

        /**
         * These are single code points that can precede a number, such as '第' in 第3 or '¥' in
         * ¥500.
         */
        val unitPrefixes: Set<Int> = setOf(
            '第',
            '¥'
        ).map { it.code }.toSet()

        /**
         * Unlike the other sets, this one holds strings, so multi-character suffixes like "回目" are
         * matched whole. ASCII and full-width Latin spellings are listed separately because no
         * width folding happens here.
         */
        val unitSuffixes: Set<String> = setOf(
            "cm",
            "g",
            "kg",
            "km",
            "m",
            "mg",
            "mm",
            "ｃｍ",
            "ｇ",
            "ｋｇ",
            "ｋｍ",
            "ｍ",
            "ｍｇ",
            "ｍｍ",
            "キロ",
            "グラム",
            "コマ",
            "センチ",
            "ビル",
            "ミリ",
            "メートル",
            "位",
            "円",
            "回",
            "回目",
            "個",
            "個目",
            "箇所",
            "箇所目",
            "カ所",
            "カ所目",
            "か所",
            "か所目",
            "ヶ所",
            "ヶ所目",
            "月",
            "ヶ月",
            "斤",
            "号",
            "号機",
            "冊",
            "時",
            "時間",
            "数",
            "膳",
            "代",
            "代目",
            "丁",
            "丁目",
            "度",
            "頭",
            "周年",
            "平米",
            "畳",
            "坪",
            "点",
            "点目",
            "枚",
            "枚目",
            "番目",
            "匹",
            "匹目",
            "分",
            "分間",
            "歩",
            "本",
            "本目",
            "件",
            "件目",
            "日",
            "日間",
            "日目",
            "年",
            "年間"
        )

    }
}
