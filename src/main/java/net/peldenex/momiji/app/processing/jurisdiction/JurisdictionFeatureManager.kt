/*
 * Builds a fixed list of feature switches, each tying a locale to a feature ID and a justification
 * that gives the reason in English and Japanese. The list is built on the first call and cached in
 * the manager instance, and getJurisdictionFeatures hands it to callers of the data source
 * contract. Every entry is Type.Off with no end timestamp. There are three groups: sanctioned
 * locales lose calling card registration, while UK and Canadian locales lose both objectionable
 * content adjustment and calling card registration.
 */
package net.peldenex.momiji.app.processing.jurisdiction

import java.util.Locale

import net.peldenex.momiji.app.contracts.JurisdictionFeatureDataSource
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.jurisdictions.JurisdictionFeature
import net.peldenex.momijicore.models.jurisdictions.JurisdictionFeatureJustification

class JurisdictionFeatureManager : JurisdictionFeatureDataSource {

    /**
     * Stays null until the first lazyInitJurisdictionFeatures call and never changes after that,
     * so every caller gets the same list.
     */
    private var cachedJurisdictionFeatures: ArrayList<JurisdictionFeature>? = null

    fun lazyInitJurisdictionFeatures(): List<JurisdictionFeature> {

        // The list is built only once, so a change to the locale sets below takes effect only in a
        // new manager instance.
        if (this.cachedJurisdictionFeatures == null) {

            val results = ArrayList<JurisdictionFeature>()

            // Each tag goes through Locale.forLanguageTag. Tags such as "zh-Hans" have a script
            // subtag but no region, so those locales come out with an empty country.
            val sanctionedCountryLocales = setOf(
                "prs-AF", "ps-AF", "fa-AF", "uz-AF", "ru-BY", "zh-Hans", "zh-Hant", "fr-CF",
                "zh-Hans-HK", "zh-Hant-HK", "zh-Hans-MO", "zh-Hant-MO", "ko-KP", "fr-CD",
                "fa-IR", "ar-IQ", "ar-LB", "ar-LY", "ta-MM", "ru-RU", "ar-SY", "fr-SY",
                "es-VE", "en-ZW"
            )

            /**
             * Sanctioned countries
             */
            val sanctionedJurisdictionJustification = SanctionedJurisdictionJustification()
            // Each of the 24 tags adds one entry starting at 0.0. All of them share one
            // justification instance.
            sanctionedCountryLocales.forEach {
                val locale = Locale.forLanguageTag(it)
                val callingCardRegistrationFeatureForSanctionedCountries = JurisdictionFeature(
                    type = JurisdictionFeature.Type.Off,
                    featureId = Constants.callingCardRegistrationFeatureId,
                    locale = locale,
                    startTimestamp = 0.0, endTimestamp = null,
                    justification = sanctionedJurisdictionJustification
                )
                results.add(callingCardRegistrationFeatureForSanctionedCountries)
            }

            /**
             * UK Online Safety Act (Pending)
             */
            val ukAndItsOverseasTerritoriesLocales = setOf(
                "en-GB",
                "en-AI",
                "en-BM",
                "en-AQ",
                "en-IO",
                "en-VG",
                "en-KY",
                "en-FK",
                "en-GI",
                "en-MS",
                "en-PN",
                "en-SH",
                "en-GS",
                "en-TC"
            )
            // This start timestamp is shared by every UK entry, whereas the sanctioned and
            // Canadian entries start at 0.0.
            val dateForUk = 1.6776288E9
            val compliantUKJurisdictionJustification = UKOnlineSafetyActJustification()
            // Each tag adds two entries in a fixed order, objectionable content adjustment first
            // and then calling card registration, so the 14 tags give 28 entries.
            ukAndItsOverseasTerritoriesLocales.forEach {
                val locale = Locale.forLanguageTag(it)
                val objectionableContentAdjustmentFeatureForUK = JurisdictionFeature(
                    type = JurisdictionFeature.Type.Off,
                    featureId = Constants.objectionableContentAdjustmentFeatureId,
                    locale = locale,
                    startTimestamp = dateForUk, endTimestamp = null,
                    justification = compliantUKJurisdictionJustification
                )
                val callingCardRegistrationFeatureForUK = JurisdictionFeature(
                    type = JurisdictionFeature.Type.Off,
                    featureId = Constants.callingCardRegistrationFeatureId,
                    locale = locale,
                    startTimestamp = dateForUk, endTimestamp = null,
                    justification = compliantUKJurisdictionJustification
                )
                results.add(objectionableContentAdjustmentFeatureForUK)
                results.add(callingCardRegistrationFeatureForUK)
            }

            /**
             * Canada (Pending review of online legislation)
             */
            val canadaLocales = setOf(
                "en-CA",
                "fr-CA"
            )
            val canadaPendingReviewOfOnlineLegislationJustification = CanadaPendingReviewOfOnlineLegislationJustification()
            // Uses the same two features as the UK block but with startTimestamp 0.0, so two tags
            // give four entries.
            canadaLocales.forEach {
                val locale = Locale.forLanguageTag(it)
                val objectionableContentAdjustmentFeatureForCanada = JurisdictionFeature(
                    type = JurisdictionFeature.Type.Off,
                    featureId = Constants.objectionableContentAdjustmentFeatureId,
                    locale = locale,
                    startTimestamp = 0.0, endTimestamp = null,
                    justification = canadaPendingReviewOfOnlineLegislationJustification
                )
                val callingCardRegistrationFeatureForCanada = JurisdictionFeature(
                    type = JurisdictionFeature.Type.Off,
                    featureId = Constants.callingCardRegistrationFeatureId,
                    locale = locale,
                    startTimestamp = 0.0, endTimestamp = null,
                    justification = canadaPendingReviewOfOnlineLegislationJustification
                )
                results.add(objectionableContentAdjustmentFeatureForCanada)
                results.add(callingCardRegistrationFeatureForCanada)
            }

            // Stores the finished list of 56 entries (24 + 28 + 4), and setOf keeps them in the
            // order they are listed above.
            this.cachedJurisdictionFeatures = results
        }
        // The non-null assertion holds because the branch above has just assigned the field
        // whenever it was null.
        return this.cachedJurisdictionFeatures!!
    }

    override fun getJurisdictionFeatures(): List<JurisdictionFeature> {
        // Delegates to the lazy builder, so the contract method and direct calls share the same
        // cached list.
        return this.lazyInitJurisdictionFeatures()
    }

}

private class UKOnlineSafetyActJustification : JurisdictionFeatureJustification {
    /**
     * Declared with get(), so each access builds a new map with one English entry and one Japanese
     * entry under the keys from Constants.
     */
    override val names: Map<String, String> get() {
        return mapOf(
            Constants.languageEnglish to "pending review of the UK Online Safety Act",
            Constants.languageJapanese to "イギリスのオンライン安全法の確認次第"
        )
    }
}

private class CanadaPendingReviewOfOnlineLegislationJustification : JurisdictionFeatureJustification {
    override val names: Map<String, String> get() {
        return mapOf(
            Constants.languageEnglish to "pending review of various online legislation in Canada",
            Constants.languageJapanese to "カナダのさまざまのオンライン法の確認次第"
        )
    }
}

private class SanctionedJurisdictionJustification : JurisdictionFeatureJustification {
    override val names: Map<String, String> get() {
        return mapOf(
            Constants.languageEnglish to "as you are located in a sanctioned country",
            Constants.languageJapanese to "制裁対象国"
        )
    }
}
