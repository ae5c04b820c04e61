/*
 * Normalizes text for token matching by lowercasing the input and then converting it. Hiragana
 * becomes full-width katakana, half-width katakana and punctuation become full-width, and the
 * listed accented Latin letters become plain ASCII letters. format walks the input one code point
 * at a time and passes each to a helper for its range, and every helper appends to one shared
 * StringBuilder. Both helpers read the last character already written, so a result depends on what
 * came before it: a vowel after a matching katakana becomes the long-vowel mark, and a half-width
 * voicing mark rewrites the katakana before it. The lookup tables are read-only and the builder is
 * local to each call, so an instance keeps no state between calls.
 */
package net.peldenex.momijicore.tokenization

import net.peldenex.tokenstore.contracts.TokenContentFormatter

class MomijiTokenContentFormatter : TokenContentFormatter{

    /**
     * Maps each half-width code point from 0xFF61 to 0xFF9D to its full-width form. The two
     * voicing marks, 0xFF9E and 0xFF9F, have no entry here because formatHankaku merges them into
     * the previous character through hardenable instead.
     */
    private val hankakuToZenkakuKatakanaMap = mapOf(
        0xFF61 to 0x3002, // 。 // 句点 (period)
        0xFF62 to 0x300C, // 「 // 「
        0xFF63 to 0x300D, // 」 // 」
        0xFF64 to 0x3001, // 、 // 読点 (comma)
        0xFF65 to 0x30FB, // ・ // 中黒 (middle dot)

        0xFF71 to 0x30A2, // ア // ｱ
        0xFF72 to 0x30A4, // イ // ｲ
        0xFF73 to 0x30A6, // ウ // ｳ
        0xFF74 to 0x30A8, // エ // ｴ
        0xFF75 to 0x30AA, // オ // ｵ

        0xFF67 to 0x30A1, // ァ // ｧ
        0xFF68 to 0x30A3, // ィ // ｨ
        0xFF69 to 0x30A5, // ゥ // ｩ
        0xFF6A to 0x30A7, // ェ // ｪ
        0xFF6B to 0x30A9, // ォ // ｫ
        0xFF76 to 0x30AB, // カ // ｶ
        0xFF77 to 0x30AD, // キ // ｷ
        0xFF78 to 0x30AF, // ク // ｸ
        0xFF79 to 0x30B1, // ケ // ｹ
        0xFF7A to 0x30B3, // コ // ｺ

        0xFF7B to 0x30B5, // サ // ｻ
        0xFF7C to 0x30B7, // シ // ｼ
        0xFF7D to 0x30B9, // ス // ｽ
        0xFF7E to 0x30BB, // セ // ｾ
        0xFF7F to 0x30BD, // ソ // ｿ

        0xFF80 to 0x30BF, // タ // ﾀ
        0xFF81 to 0x30C1, // チ // ﾁ
        0xFF82 to 0x30C4, // ツ // ﾂ
        0xFF83 to 0x30C6, // テ // ﾃ
        0xFF84 to 0x30C8, // ト // ﾄ

        0xFF85 to 0x30CA, // ナ // ﾅ
        0xFF86 to 0x30CB, // ニ // ﾆ
        0xFF87 to 0x30CC, // ヌ // ﾇ
        0xFF88 to 0x30CD, // ネ // ﾈ
        0xFF89 to 0x30CE, // ノ // ﾉ

        0xFF8A to 0x30CF, // ハ // ﾊ
        0xFF8B to 0x30D2, // ヒ // ﾋ
        0xFF8C to 0x30D5, // フ // ﾌ
        0xFF8D to 0x30D8, // ヘ // ﾍ
        0xFF8E to 0x30DB, // ホ // ﾎ

        0xFF8F to 0x30DE, // マ // ﾏ
        0xFF90 to 0x30DF, // ミ // ﾐ
        0xFF91 to 0x30E0, // ム // ﾑ
        0xFF92 to 0x30E1, // メ // ﾒ
        0xFF93 to 0x30E2, // モ // ﾓ

        0xFF94 to 0x30E4, // ヤ // ﾔ
        0xFF95 to 0x30E6, // ユ // ﾕ
        0xFF96 to 0x30E8, // ヨ // ﾖ
        0xFF6C to 0x30E3, // ャ // ｬ
        0xFF6D to 0x30E5, // ュ // ｭ
        0xFF6E to 0x30E7, // ョ // ｮ
        0xFF6F to 0x30C3, // ッ // ｯ

        0xFF97 to 0x30E9, // ラ // ﾗ
        0xFF98 to 0x30EA, // リ // ﾘ
        0xFF99 to 0x30EB, // ル // ﾙ
        0xFF9A to 0x30EC, // レ // ﾚ
        0xFF9B to 0x30ED, // ロ // ﾛ

        0xFF9C to 0x30EF, // ワ // ﾜ
        0xFF66 to 0x30F2, // ヲ // ｦ

        0xFF9D to 0x30F3, // ン // ﾝ

        0xFF70 to 0x30FC, // ー // ｰ
    )

    /**
     * Not every code point in format's 0x3041..0x309E range is a key here. For example, 0x308E and
     * 0x3094 through 0x309C are absent, and formatHiragana appends such code points unchanged.
     */
    private val hiraganaToKatakanaMap  = mapOf(
        0x3042 to 0x30A2,
        0x3044 to 0x30A4,
        0x3046 to 0x30A6,
        0x3048 to 0x30A8,
        0x304A to 0x30AA,

        0x3041 to 0x30A1,
        0x3043 to 0x30A3,
        0x3045 to 0x30A5,
        0x3047 to 0x30A7,
        0x3049 to 0x30A9,
        0x304B to 0x30AB,
        0x304D to 0x30AD,
        0x304F to 0x30AF,
        0x3051 to 0x30B1,
        0x3053 to 0x30B3,

        0x304C to 0x30AC, // dakuten
        0x304E to 0x30AE,
        0x3050 to 0x30B0,
        0x3052 to 0x30B2,
        0x3054 to 0x30B4,

        0x3055 to 0x30B5,
        0x3057 to 0x30B7,
        0x3059 to 0x30B9,
        0x305B to 0x30BB,
        0x305D to 0x30BD,

        0x3056 to 0x30B6, // dakuten
        0x3058 to 0x30B8,
        0x305A to 0x30BA,
        0x305C to 0x30BC,
        0x305E to 0x30BE,

        0x305F to 0x30BF,
        0x3061 to 0x30C1,
        0x3064 to 0x30C4,
        0x3066 to 0x30C6,
        0x3068 to 0x30C8,
        0x3063 to 0x30C3, // 小さい

        0x3060 to 0x30C0, // dakuten
        0x3062 to 0x30C2,
        0x3065 to 0x30C5,
        0x3067 to 0x30C7,
        0x3069 to 0x30C9,

        0x306A to 0x30CA,
        0x306B to 0x30CB,
        0x306C to 0x30CC,
        0x306D to 0x30CD,
        0x306E to 0x30CE,

        0x306F to 0x30CF,
        0x3072 to 0x30D2,
        0x3075 to 0x30D5,
        0x3078 to 0x30D8,
        0x307B to 0x30DB,

        0x3070 to 0x30D0, // dakuten
        0x3073 to 0x30D3,
        0x3076 to 0x30D6,
        0x3079 to 0x30D9,
        0x307C to 0x30DC,

        0x3071 to 0x30D1, // handakuten
        0x3074 to 0x30D4,
        0x3077 to 0x30D7,
        0x307A to 0x30DA,
        0x307D to 0x30DD,

        0x307E to 0x30DE,
        0x307F to 0x30DF,
        0x3080 to 0x30E0,
        0x3081 to 0x30E1,
        0x3082 to 0x30E2,

        0x3084 to 0x30E4,
        0x3086 to 0x30E6,
        0x3088 to 0x30E8,
        0x3083 to 0x30E3, // 小さい
        0x3085 to 0x30E5,
        0x3087 to 0x30E7,

        0x3089 to 0x30E9,
        0x308A to 0x30EA,
        0x308B to 0x30EB,
        0x308C to 0x30EC,
        0x308D to 0x30ED,

        0x308F to 0x30EF,
        0x3090 to 0x30F0, //wi
        0x3091 to 0x30F1, //we
        0x3092 to 0x30F2,
        0x3093 to 0x30F3,

        // 反復記号
        0x309D to 0x30FD, // ゝ -> ヽ
        0x309E to 0x30FE, // ゞ -> ヾ
    )

    // アクセント付きラテン文字を基本のラテン文字へ簡略化
    private val latinSimplificationMap = mapOf(
        0x00E6 to "ae", // ae
        0x0153 to "oe", // oe

        0x00E0 to "a",
        0x00E1 to "a",
        0x00E2 to "a",
        0x00E4 to "a",
        0x01CE to "a",
        0x00E3 to "a",
        0x00E5 to "a",
        0x0101 to "a",

        0x00E7 to "c",
        0x0107 to "c",
        0x010D to "c",
        0x010B to "c",

        0x010F to "d",
        0x00F0 to "d",

        0x00E8 to "e",
        0x00E9 to "e",
        0x00EA to "e",
        0x00EB to "e",
        0x011B to "e",
        0x1EBD to "e",
        0x0117 to "e",
        0x0119 to "e",

        0x011F to "g",
        0x0121 to "g",

        0x00EC to "i",
        0x00ED to "i",
        0x00EE to "i",
        0x00EF to "i",
        0x01D0 to "i",
        0x0129 to "i",
        0x012B to "i",
        0x0131 to "i",
        0x012F to "i",

        0x0137 to "k",
        0x0142 to "l",
        0x013C to "l",
        0x013E to "l",
        0x00F1 to "n",
        0x0144 to "n",
        0x0146 to "n",
        0x0148 to "n",

        0x00F2 to "o",
        0x00F3 to "o",
        0x00F4 to "o",
        0x00F6 to "o",
        0x01D2 to "o",
        0x00F8 to "o",
        0x00F5 to "o",
        0x014D to "o",

        0x0159 to "r",
        0x015F to "s",
        0x0219 to "s",
        0x015B to "s",
        0x0161 to "s",

        0x021B to "t", // ț
        0x0165 to "t",
        0x00FE to "t", // þ

        0x00F9 to "u",
        0x00FA to "u",
        0x00FB to "u",
        0x00FC to "u",
        0x01D4 to "u",
        0x0169 to "u",
        0x016B to "u",
        0x0171 to "u",
        0x016F to "u",

        0x0175 to "w",

        0x00FD to "y",
        0x0177 to "y",
        0x00FF to "y",
        0x017A to "z",
        0x017E to "z",
        0x017C to "z"
    )

    // 長音化対象文字 key: ひらがなの母音、value: 直前にあればその母音を長音記号に置き換えるカタカナのコードポイントのセット
    private val nobashiCapable = mapOf(
        0x3042 to setOf(0x30AB, 0x30B5, 0x30B6, 0x30BF, 0x30C0, 0x30CA, 0x30CF, 0x30D0, 0x30D1, 0x30DE, 0x30E4, 0x30E9, 0x30EF),
        0x3044 to setOf(0x30AD, 0x30B7, 0x30B8, 0x30C1, 0x30C2, 0x30CB, 0x30D2, 0x30D3, 0x30D4, 0x30DF, 0x30EA),
        0x3046 to setOf(0x30AF, 0x30B9, 0x30BA, 0x30C4, 0x30C5, 0x30CC, 0x30D5, 0x30D6, 0x30D7, 0x30E0, 0x30E6, 0x30EB),
        0x3048 to setOf(0x30B1, 0x30BB, 0x30BC, 0x30C6, 0x30C7, 0x30CD, 0x30D8, 0x30D9, 0x30DA, 0x30E1, 0x30EC),
        0x304A to setOf(0x30B3, 0x30BD, 0x30BE, 0x30C8, 0x30C9, 0x30CE, 0x30DB, 0x30DC, 0x30DD, 0x30E2, 0x30E8, 0x30ED),
    )

    /**
     * The outer key is a half-width voicing mark. The inner map takes the full-width katakana
     * already written just before the mark to its combined form. Its keys are full-width because
     * formatHankaku converts a half-width base letter before the mark arrives: 0xFF76 becomes
     * 0x30AB, and a following 0xFF9E turns it into 0x30AC.
     */
    private val hardenable = mapOf(
        0xFF9E to mapOf(
            0x30A6 to 0x30F4,
            0x30AB to 0x30AC,
            0x30AD to 0x30AE,
            0x30AF to 0x30B0,
            0x30B1 to 0x30B2,
            0x30B3 to 0x30B4,
            0x30B5 to 0x30B6,
            0x30B7 to 0x30B8,
            0x30B9 to 0x30BA,
            0x30BB to 0x30BC,
            0x30BD to 0x30BE,
            0x30BF to 0x30C0,
            0x30C1 to 0x30C2,
            0x30C4 to 0x30C5,
            0x30C6 to 0x30C7,
            0x30C8 to 0x30C9,
            0x30CF to 0x30D0,
            0x30D2 to 0x30D3,
            0x30D5 to 0x30D6,
            0x30D8 to 0x30D9,
            0x30DB to 0x30DC
        ),
        0xFF9F to mapOf(
            0x30CF to 0x30D1,
            0x30D2 to 0x30D4,
            0x30D5 to 0x30D7,
            0x30D8 to 0x30DA,
            0x30DB to 0x30DD
        ),
    )

    /**
     * The whole string is lowercased first, so an uppercase accented letter such as 0x00C9 becomes
     * 0x00E9, matches latinSimplificationMap and gives "e". Iterating by code point instead of by
     * char keeps a surrogate pair together, so it reaches the else branch and is appended whole.
     */
    override fun format(viewContent: String): String{
        val result = StringBuilder()
        val lower = viewContent.lowercase()
        for (codePoint in lower.codePoints().iterator()){
            // A Latin entry can expand one code point into two letters, as 0x00E6 gives "ae", so
            // the output may be longer than the input.
            when(codePoint){

                // ひらがな
                in 0x3041..0x309E -> { formatHiragana(result, codePoint); }

                // 半角カナ・半角記号
                in 0xFF61..0xFF9F -> { formatHankaku(result, codePoint); }

                in latinSimplificationMap.keys -> { latinSimplificationMap[codePoint]?.let { result.append(it) } }

                else -> result.appendCodePoint(codePoint)
            }
        }
        return  result.toString()
    }

    /**
     * Appends the katakana for one hiragana code point. It appends the long-vowel mark 0x30FC
     * instead when the code point is a vowel key of nobashiCapable and the last character in sb is
     * in that key's set. The check reads output, so an earlier hiragana counts once converted. For
     * example, 0x304B then 0x3042 gives 0x30AB, then 0x30FC, because the set for 0x3042 holds
     * 0x30AB. A third 0x3042 sees 0x30FC, which no set holds, so it becomes 0x30A2.
     */
    private fun formatHiragana(sb: StringBuilder, codePoint: Int) {
        val hiraganaToKatakana = hiraganaToKatakanaMap[codePoint]
        if (nobashiCapable.keys.contains(codePoint)) {
            // 0 stands for "no previous character". No set contains 0, so a vowel at the start of
            // the text is converted normally.
            var previousCodePoint = 0
            if (sb.isNotEmpty()) {
                // Only the last UTF-16 unit is read. Each katakana in the sets is a single unit,
                // so the comparison needs nothing more.
                previousCodePoint = sb.codePointAt(sb.lastIndex)
            }
            val capables = nobashiCapable[codePoint]
            if (capables == null) {
                if (hiraganaToKatakana != null) {
                    sb.appendCodePoint(hiraganaToKatakana)
                }
                return
            } else {
                // On a match, the long-vowel mark replaces the vowel entirely, and nothing else is
                // appended for it.
                if (capables.contains(previousCodePoint)) {
                    //長音化 0x30FC
                    sb.appendCodePoint(0x30FC)
                    return
                }
            }
        }
        // Reached for non-vowel hiragana, and for vowels whose predecessor is not in their set.
        if (hiraganaToKatakana != null) {
            sb.appendCodePoint(hiraganaToKatakana)
        } else {
            // Code points in the hiragana range with no map entry pass through as they are.
            sb.appendCodePoint(codePoint)
        }
    }
    /**
     * Appends the full-width form of a half-width code point, except for the two marks in
     * hardenable, which replace the last character of sb instead. A mark whose predecessor is not
     * a key of its inner map appends nothing and is dropped. This includes a mark at the start of
     * the text.
     */
    private fun formatHankaku(sb: StringBuilder, codePoint: Int) {
        val hankakuToZenkaku = hankakuToZenkakuKatakanaMap[codePoint]
        if (hardenable.keys.contains(codePoint)) {
            // 0 means sb is empty. No inner map has 0 as a key, so a leading mark is dropped.
            var previousCodePoint = 0
            if (sb.isNotEmpty()) {
                previousCodePoint = sb.codePointAt(sb.lastIndex)
            }
            val hardenables = hardenable[codePoint]
            if (hardenables == null) {
                if (hankakuToZenkaku != null) {
                    sb.appendCodePoint(hankakuToZenkaku)
                }
                return
            } else {
                // Matches any suitable full-width katakana at the end of sb, whether it came from
                // half-width input, converted hiragana or full-width input. For example, 0x30CF
                // followed by 0xFF9F yields 0x30D1.
                if (hardenables.keys.contains(previousCodePoint)) {
                    // カ + ﾞ -> ガ, ウ + ﾞ -> ヴ
                    sb.deleteCharAt(sb.lastIndex)
                    // deleteCharAt above removed one UTF-16 unit, which is the whole base letter
                    // because every inner key is a single unit. The lookup cannot miss, because
                    // the key was just checked.
                    hardenables[previousCodePoint]?.let {
                        sb.appendCodePoint(it)
                    }
                    return
                }
            }
        } else {
            // 濁点・半濁点以外は全角カタカナへ変換
            if (hankakuToZenkaku != null) {
                // Every half-width code point other than the two marks, from 0xFF61 to 0xFF9D, has
                // an entry, so each call from format's range appends exactly one full-width
                // character.
                sb.appendCodePoint(hankakuToZenkaku)
            }
        }
    }
}
