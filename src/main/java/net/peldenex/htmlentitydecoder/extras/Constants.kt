package net.peldenex.htmlentitydecoder.extras

/**
 * Holds the lookup table for HtmlEntityDecoder.decode.
 */
class Constants {
    companion object {
        /**
         * Keys include both the leading '&' and the trailing ';', because decode looks up the
         * whole "&name;" text. Lookup is case-sensitive, so "&Alpha;" and "&alpha;" are different
         * keys. Only named entities are listed, so numeric forms such as "&#60;" are copied
         * through unchanged. Values are typed Any because some are Char and some are String. Both
         * work because StringBuilder.append(Any) appends the value's string form. With mapOf, a
         * key that appears twice keeps only its last value, so a new entry must not reuse an
         * existing name. Each value is a single character: "&amp;" gives "&", and "&nbsp;" gives
         * Char(160u), the no-break space. The Char entries hold spacing, joiner and direction
         * marks, which are hard to see in source. They are given as numeric code points; for
         * example, 8195 is U+2003 and 8204 is U+200C.
         */
        val HtmlEntityDecodingMap: Map<String, Any> = mapOf(
                "&acute;" to "\u00B4",
                "&Alpha;" to "\u0391",
                "&alpha;" to "\u03B1",
                "&amp;" to "&",
                "&and;" to "\u2227",
                "&ang;" to "\u2220",
                "&asymp;" to "\u2248",
                "&bdquo;" // -> U+201E
                to "\u201E",
                "&Beta;" // -> U+0392
                to "\u0392",
                "&beta;" // -> U+03B2
                to "\u03B2",
                "&brvbar;" to "\u00A6",
                "&bull;" // bullet (black small circle)
                to "\u2022",
                "&cap;" to "\u2229",
                "&cedil;" to "\u00B8",
                "&cent;" to "\u00A2",
                "&Chi;" // -> U+03A7
                to "\u03A7",
                "&chi;" to "\u03C7",
                "&circ;" to "\u02C6",
                "&clubs;" // black club suit (shamrock)
                to "\u2663",
                "&cong;" // congruent to
                to "\u2245",
                "&copy;" to "\u00A9",
                "&crarr;" // carriage return arrow
                to "\u21B5",
                "&cup;" to "\u222A",
                "&curren;" to "\u00A4",
                "&Dagger;" // -> U+2021
                to "\u2021",
                "&dagger;" // dagger, U+2020
                to "\u2020",
                "&darr;" to "\u2193",
                "&deg;" to "\u00B0",
                "&Delta;" to "\u0394",
                "&delta;" to "\u03B4",
                "&diams;" // -> U+2666 black(filled)
                to "\u2666",
                "&divide;" to "\u00F7",
                "&empty;" // -> U+2205
                to "\u2205",
                "&emsp;" // em space
                to Char(8195u),
                "&ensp;" // en space
                to Char(8194u),
                "&Epsilon;" // -> U+0395
                to "\u0395",
                "&epsilon;" // -> U+03B5
                to "\u03B5",
                "&equiv;" // -> U+2261
                to "\u2261",
                "&Eta;" to "\u0397",
                "&eta;" to "\u03B7",
                "&euro;" to "\u20AC",
                "&exist;" // -> U+2203
                to "\u2203",
                "&forall;" // -> U+2200
                to "\u2200",
                "&fnof;" // -> U+0192
                to "\u0192",
                "&frac12;" to "\u00BD",
                "&frac14;" to "\u00BC",
                "&frac34;" to "\u00BE",
                "&Gamma;" to "\u0393",
                "&gamma;" to "\u03B3",
                "&ge;" to "\u2265",
                "&gt;" to ">",
                "&harr;" // -> U+2194
                to "\u2194",
                "&hearts;" // -> U+2665 (black(filled)
                to "\u2665",
                "&hellip;" to "\u2026",
                "&iexcl;" to "\u00A1",
                "&infin;" to "\u221E",
                "&int;" to //  U+222B
                "\u222B",
                "&Iota;" // -> U+0399
                to "\u0399",
                "&iota;" // -> U+03B9 
                to "\u03B9",
                "&iquest;" to "\u00BF",
                "&isin;" // -> U+2208
                to "\u2208",
                "&Kappa;" to "\u039A",
                "&kappa;" to "\u03BA",
                "&Lambda;" to "\u039B",
                "&lambda;" to "\u03BB",
                "&laquo;" to "\u00AB",
                "&larr;" to "\u2190",
                "&lceil;" // -> U+2308 ?
                to "\u2308",
                "&ldquo;" to "\u201C",
                "&le;" to "\u2264",
                "&lfloor;" // -> U+230A)
                to "\u230A",
                "&lowast;" to "\u2217",
                "&loz;" // -> U+25CA; lozenge
                to "\u25CA",
                "&lrm;" to //left-to-right mark
                Char(8206u),
                "&lsaquo;" to "\u2039",
                "&lsquo;" to "\u2018",
                "&lt;" to "<",
                "&macr;" to "\u00AF",
                "&mdash;" to "\u2014",
                "&micro;" to "\u00B5",
                "&minus;" // -> U+2212 minus sign
                to "\u2212",
                "&Mu;" to "\u039C",
                "&mu;" to "\u03BC",
                "&nabla;" to "\u2207",
                "&nbsp;" to  // U+00A0 no-break space

                Char(160u),
                "&ndash;" to "\u2013",
                "&ne;" to "\u2260",
                "&ni;" to // U+220B contains as member (?)

                "\u220B",
                "&not;" to "\u00AC",
                "&notin;" // U+2209
                to "\u2209",
                "&nsub;" to "\u2284",
                "&Nu;" to "\u039D",
                "&nu;" to "\u03BD",
                "&OElig;" to "\u0152",
                "&oelig;" to "\u0153",
                "&oline;" // U+203E
                to "\u203E",
                "&Omega;" // U+03A9
                to "\u03A9",
                "&omega;" // U+03C9
                to "\u03C9",
                "&Omicron;" to "\u039F",
                "&omicron;" to "\u03BF",
                "&oplus;" to "\u2295",
                "&or;" to "\u2228",
                "&ordf;" to "\u00AA",
                "&ordm;" to "\u00BA",
                "&otimes;" to "\u2297",
                "&para;" to "\u00B6",
                "&part;" to  // U+2202

                "\u2202",
                "&permil;" to  // U+2030 per mille sign

                "\u2030",
                "&perp;" to  // U+22A5 up tack

                "\u22A5",
                "&Phi;" to "\u03A6",
                "&phi;" to "\u03C6",
                "&Pi;" to "\u03A0",
                "&pi;" to "\u03C0",
                "&plusmn;" to "\u00B1",
                "&pound;" to "\u00A3",
                "&Prime;" to  // U+2033

                "\u2033",
                "&prime;" to  // U+2032

                "\u2032",
                "&prod;" to  // U+220F

                "\u220F",
                "&prop;" to  // U+221D

                "\u221D",
                "&Psi;" to "\u03A8",
                "&psi;" to "\u03C8",
                "&radic;" to "\u221A",
                "&raquo;" to "\u00BB",
                "&rarr;" to  // U+2192

                "\u2192",
                "&rceil;" to  // U+2309

                "\u2309",
                "&rdquo;" to "\u201D",
                "&reg;" to "\u00AE",
                "&rfloor;" to "\u230B",
                "&Rho;" to  // U+03A1

                "\u03A1",
                "&rho;" to "\u03C1",
                "&rlm;" to Char(8207u),
                "&rsaquo;" to "\u203A",
                "&rsquo;" to "\u2019",
                "&sbquo;" to  // U+201A

                "\u201A",
                "&Scaron;" to "\u0160",
                "&scaron;" to "\u0161",
                "&sdot;" to  // U+22C5

                "\u22C5",
                "&sect;" to "\u00A7",
                "&shy;" to  // U+00AD soft hyphen

                Char(173u),
                "&Sigma;" to  // U+03A3

                "\u03A3",
                "&sigma;" to "\u03C3",
                "&sim;" to  // U+223C

                "\u223C",
                "&spades;" to  // U+2660

                "\u2660",
                "&sub;" to  // U+2282

                "\u2282",
                "&sube;" to  // U+2286

                "\u2286",
                "&sum;" to  // U+2211

                "\u2211",
                "&sup;" to  // U+2283

                "\u2283",
                "&supe;" to  // U+2287

                "\u2287",
                "&sup1;" to "\u00B9",
                "&sup2;" to "\u00B2",
                "&sup3;" to "\u00B3",
                "&Tau;" to  // U+03A4

                "\u03A4",
                "&tau;" to "\u03C4",
                "&Theta;" to "\u0398",
                "&theta;" to "\u03B8",
                "&there4;" to  // U+2234

                "\u2234",
                "&thinsp;" to  // U+2009 narrow space

                Char(8201u),
                "&tilde;" to // U+02DC

                "\u02DC",
                "&times;" to "\u00D7",
                "&trade;" to "\u2122",
                "&uarr;" to  // U+2191

                "\u2191",
                "&uml;" to "\u00A8",
                "&Upsilon;" to // U+03A5

                "\u03A5",
                "&upsilon;" to "\u03C5",
                "&Xi;" to // U+039E

                "\u039E",
                "&xi;" to "\u03BE",
                "&Yuml;" to // U+0178

                "\u0178",
                "&yuml;" to "\u00FF",
                "&yen;" to "\u00A5",
                "&Zeta;" to // U+0396 

                "\u0396",
                "&zeta;" to "\u03B6",
                "&zwj;" to // U+200D zero width joiner

                Char(8205u),
                "&zwnj;" to // U+200C zero width non-joiner

                Char(8204u));
    }

}
