/*
 * Holds shared values for the core library in one companion object: the logger name, language
 * codes, a database filename, whitespace characters, distances in metres and the update manifest
 * URLs. Calling-card identifiers and several fixed hex strings are also kept here. The manifest
 * URLs are computed from a system property each time they are read, while every other value is
 * fixed.
 */
package net.peldenex.momijicore.extra

class Constants {
    companion object {
        val loggerName = "Momiji"
        var unixMidnight = 0.0
            private set
        val languageEnglish = "en";
        val languageJapanese = "ja";
        val curatedIndexDbFilename = "curated-index.db"
        val upDown8Encoding = 8
        val applicationNameAppleMaps = "Maps"
        val organizationNameOpenStreetMapFoundation = "OpenStreetMap Foundation"
        /**
         * Each of these whitespace values is a one-character String, not a Char, so the set below
         * holds Strings and is matched against String values.
         */
        val zenkakuSpace = 0x3000.toChar().toString()
        val nonBreakingSpace = 0xa0.toChar().toString()
        /**
         * Holds three entries: the ASCII space, the ideographic space U+3000 and the no-break
         * space U+00A0.
         */
        val WhitespaceCharacters = setOf(" ", zenkakuSpace, nonBreakingSpace)
        // The system property path10Url, when set, names another update server (e.g. the stand-in
        // in stubs/updateserver); EnvironmentUtils and MomijiBitTorrentClient read it too.
        val path10Url get() = System.getProperty("path10Url") ?: "https://www.app-vendor.example"
        /**
         * Both manifest URLs are built from path10Url, so changing the host moves both.
         */
        val appUpdatesManifestUrl get() = "$path10Url/momiji/updates/app-manifest.json"
        /**
         * Because these are getters and not stored values, each read evaluates path10Url again, so
         * setting the system property after this class loads still changes the URLs returned.
         */
        val dataUpdatesManifestUrl get() = "$path10Url/momiji/updates/data-manifest.json"
        /**
         * Distances are in metres, going by FiveMeters being 5.0; OneMillimeter is 0.001 of that
         * unit.
         */
        val OneMillimeter = 0.001
        val OneCentimeter = 0.01
        val FiveMeters = 5.0
        val TenMeters = 10.0
        /**
         * 1000e3 equals 1,000,000, that is, a thousand kilometres expressed in metres.
         */
        val OneThousandKilometers = 1000e3
        /**
         * 10e6 is ten million, not one million: a value of 35.5 scaled by it gives 355,000,000.
         */
        val coordinateAsIntFactor = 10e6

        // Calling Cards
        val objectionableContentAdjustmentFeatureId = "c19a29c1-8ba9-4e3c-8fe9-7aba69ed4f5e"
        val callingCardRegistrationFeatureId = "acc001df-bd60-4a79-895f-12083912d021"
        val path10CallingCardCustomerId = "2169424e-bf49-4fa1-88c6-bc5c18ddb86d"
        val path10CallingCardId = "da30e341-12d2-4ac4-8050-62d2d16430f0"
        val encryptionUtilsClassHash = "1458922cc9278d3cc9ce7cc70333d020a70824e0927684f53ba57080139c6b893fed21b78ca7e1e3f5067b070fb126d6d37d2fc14a1efbd5bb00cac684864ac9"
        val momijiCoreClassHash = "a71a729fd3bbe4e2eefbaf858e579b4b72f0a9b1a6f01632f3033d32d6e01c58858a82783dfae068adec85f1c12765283016b9c75a8a736df5c6ab3da62b8b03"
        val integrityManagerClassHash = "a153c2b4c51c34fb538bcb0c2bd6e54f4f270ec8de5b8d27badf8418e9bdeee4b65d903cb255036ba2ba8e80fcba168ae61debe9b4232dc1ec58a8ca8ad5b732"
        val indexUpdateFileImportRequestHash = "f02c678d5e8ff63a3e07e7459d0764e49ab67449dd50b70c9b410dbd51db20da76be31c802f2ab5ce9a05a6fda043dcce19854e119753200553a15565275c7a3"
        val curatedResultsCodecKeyHash = "26901b86f962440145b28bb53bbfc455de78ae5e9829651b981fe6cf7e96f4e8315b5f58614118c031e9ebb4b6bab430909d5f430dfac1fbb0d2d9978ab523da"

    }
}
