/*
 * Groups the app's fixed values in a companion object, so callers read them as Constants.name
 * without creating an instance. They cover unit conversion, result-count bounds, whitespace,
 * layout sizes, content-rating labels, algorithm names, stored hash strings and a seasonings list.
 * Initializers run once, top to bottom, when the companion is first loaded. Later values that
 * build on earlier ones (WhitespaceCharacters, algorithmConstants, seasonings) must stay below the
 * values they reference, or they would capture null.
 */
package net.peldenex.momiji.app

// This class is a common repository of constant values used throughout the Momiji app.
class Constants {
    companion object {
        val appName = "Momiji"
        val appId = "net.peldenex.Momiji"

        /**
         * Multiply kilometres by this to get miles, e.g. 10 km × 0.6213712 = 6.213712 miles.
         */
        val milesInOneKilometer = 0.6213712

        /**
         * Lower and upper bounds of the allowed maximum result count; both are Ints and inclusive
         * use is up to callers.
         */
        val maxResultCountLowerRange = 50
        val maxResultCountUpperRange = 1000

        /**
         * Stored as one-character Strings rather than Chars, so they can sit in a Set<String>
         * alongside " ".
         */
        val zenkakuSpace = '\u3000'.toString()
        val nonBreakingSpace = '\u00A0'.toString()

        /**
         * Holds the ordinary space, U+3000 ideographic space and U+00A0 no-break space as Strings.
         * A Char must be converted with toString() before a contains() check, or it will never
         * match.
         */
        val WhitespaceCharacters = setOf(" ", zenkakuSpace, nonBreakingSpace)

        val mainWindowSearchPaneWidth = 300
        val infoPanelWidth = 380
        /**
         * The value section is 100 units narrower than the 380-wide info panel that contains it.
         */
        val infoPanelValueSectionWidth = 280

        val uISectionLeftMargin = 20
        val uISectionTopMargin = 20
        val uISectionRightMargin = 20
        val uISectionBottomMargin = 20
        val UISectionRowSpacing = 10

        /**
         * Written as 100 × 1000.0 so the result is the Double 100000.0, not an Int.
         */
        val oneHundredKilometersInMeters = 100 * 1000.0

        /**
         * Each rating map uses the exact Double keys 0.0 to 1.0 in steps of 0.2. Lookups need an
         * exact key, so a computed 0.2 * 3 (0.6000000000000001) returns null where a literal 0.6
         * finds the label.
         */
        val discriminationLevelLabels: Map<Double, String> = mapOf(
                0.0 to "objectionable-content-discrimination-none-label",
                0.2 to "objectionable-content-discrimination-minor-label",
                0.4 to "objectionable-content-discrimination-medium-label",
                0.6 to "objectionable-content-discrimination-major-label",
                0.8 to "objectionable-content-discrimination-explicit-label",
                1.0 to "objectionable-content-discrimination-hurtful-label"
        )

        val narcoticsLevelLabels: Map<Double, String> = mapOf(
                0.0 to "objectionable-content-narcotics-none-label",
                0.2 to "objectionable-content-narcotics-implicit-label",
                0.4 to "objectionable-content-narcotics-minor-label",
                0.6 to "objectionable-content-narcotics-medium-label",
                0.8 to "objectionable-content-narcotics-major-label",
                1.0 to "objectionable-content-narcotics-explicit-label"
        )

        val profanityLevelLabels: Map<Double, String> = mapOf(
                0.0 to "objectionable-content-profanity-none-label",
                0.2 to "objectionable-content-profanity-cleanish-label",
                0.4 to "objectionable-content-profanity-minor-label",
                0.6 to "objectionable-content-profanity-medium-label",
                0.8 to "objectionable-content-profanity-major-label",
                1.0 to "objectionable-content-profanity-explicit-label"
        )

        val sexualLevelLabels: Map<Double, String> = mapOf(
                0.0 to "objectionable-content-sexual-none-label",
                0.2 to "objectionable-content-sexual-implicit-label",
                0.4 to "objectionable-content-sexual-minor-label",
                0.6 to "objectionable-content-sexual-sexy-label",
                0.8 to "objectionable-content-sexual-suggestive-label",
                1.0 to "objectionable-content-sexual-sub-gratuitous-label"
        )

        val substanceUseLevelLabels: Map<Double, String> = mapOf(
                0.0 to "objectionable-content-substance-use-none-label",
                0.2 to "objectionable-content-substance-use-casual-label",
                0.4 to "objectionable-content-substance-use-minor-label",
                0.6 to "objectionable-content-substance-use-major-label",
                0.8 to "objectionable-content-substance-use-irresponsible-label",
                1.0 to "objectionable-content-substance-use-addiction-label"
        )

        val violenceLevelLabels: Map<Double, String> = mapOf(
                0.0 to "objectionable-content-violence-none-label",
                0.2 to "objectionable-content-violence-cartoon-label",
                0.4 to "objectionable-content-violence-minor-label",
                0.6 to "objectionable-content-violence-medium-label",
                0.8 to "objectionable-content-violence-major-label",
                1.0 to "objectionable-content-violence-gratuitous-label"
        )

        /**
         * One three-letter key per rating category, matching the six label maps above in the same
         * order.
         */
        val objectionableContentKeyDiscrimination = "dis"
        val objectionableContentKeyNarcotics = "nar"
        val objectionableContentKeyProfanity = "pro"
        val objectionableContentKeySexual = "sex"
        val objectionableContentKeySubstanceUse = "sub"
        val objectionableContentKeyViolence = "vio"

        // Encryption constants
        val AlgorithmConstAES = "AES"
        val AlgorithmConstSHA256 = "SHA-256"
        val AlgorithmConstMD5 = "MD5"
        val AlgorithmConstAESGCMNoPadding = "AES/GCM/NoPadding"
        /**
         * Collects the four standard JCA algorithm names in declaration order; it must stay below
         * them to avoid capturing nulls.
         */
        val algorithmConstants = listOf(AlgorithmConstAES, AlgorithmConstSHA256, AlgorithmConstMD5, AlgorithmConstAESGCMNoPadding)

        /**
         * Starts at 0.0; only code inside the companion can assign it, while other classes can
         * only read it.
         */
        var unixMidnight: Double = 0.0
            private set

        // Integrity Manager variables
        val momijiCoreIntegrityManagerClassHash: String = "fe993852e407a9f4af38b06d20f32020598680513bb7e66be1dcbc0456dbac93fd696aa34d1ab0235a233d80fe1724342961afced37f5cd10dfc74c29e401e4f"
        val momijiAppIntegrityManagerClassHash: String = "740b62823099ca265d81d9a6ff86f7c16bfe1e02972948f9761ce274dbd24a1a74ac1e6831ae5bf47fa9b83634ca44d2b6a4290052d862ac18938eb198c911f0"
        val momijiClassHash: String = "36c08192f33632dc2dc227ddde999b89c90bd17caa1740541cbf8679d1a980a812b9beb289b098225b9513764d34f7ec7867440a6990e95c0004fb187be46ca5"
        val indexUpdateFileImportRequestPreHash: String = "c6fa7700386e4de7a4d01ce15074ec07eb8cd548750b4a98b6c47dc130d7975dbabf221b7bd44f7a861ab6101044ef24"
        /**
         * A fixed string in UUID layout, kept with the hash values.
         */
        val integrityHashId: String = "de38076e-5b8a-467c-9708-e8fbc9fd672e"

        // Named after Japanese seasonings (pepper, miso, salt and shichimi)
        val koshou = "ajitsukemasu"
        val miso = "misoraamenha"
        val shio = "shiomakubeki"
        val shichimi = "shichimifuru"
        /**
         * The list order is shio, koshou, miso, shichimi, which differs from the declaration
         * order, so reordering the declarations above does not change it.
         */
        val seasonings = listOf(shio, koshou, miso, shichimi)
    }
}
