/*
 * Exposes per-category objectionable-content thresholds for search filtering, plus a flag for
 * unrated results. Each getter reads app properties through lazyLoadProperties on every call, so
 * nothing is cached in this object.
 */
package net.peldenex.momiji.app.models

import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momijicore.models.search.ObjectionableContentSearchFilterDataSource

class MomijiObjectionableContentSearchFilterDataSource: ObjectionableContentSearchFilterDataSource {
    /**
     * All six threshold getters share one shape. Only the Constants key passed to
     * getObjectionableContentLevel differs, so a new category needs a new key and a matching
     * getter.
     */
    override fun getDiscriminationThreshold(): Double {
        return AppProperties.lazyLoadProperties().getObjectionableContentLevel(Constants.objectionableContentKeyDiscrimination)
    }

    override fun getNarcoticsThreshold(): Double {
        return AppProperties.lazyLoadProperties().getObjectionableContentLevel(Constants.objectionableContentKeyNarcotics)
    }

    override fun getProfanityThreshold(): Double {
        return AppProperties.lazyLoadProperties().getObjectionableContentLevel(Constants.objectionableContentKeyProfanity)
    }

    override fun getSexualThreshold(): Double {
        return AppProperties.lazyLoadProperties().getObjectionableContentLevel(Constants.objectionableContentKeySexual)
    }

    override fun getSubstanceUseThreshold(): Double {
        return AppProperties.lazyLoadProperties().getObjectionableContentLevel(Constants.objectionableContentKeySubstanceUse)
    }

    override fun getViolenceThreshold(): Double {
        return AppProperties.lazyLoadProperties().getObjectionableContentLevel(Constants.objectionableContentKeyViolence)
    }

    /**
     * Unlike the thresholds, this is a separate Boolean property rather than a level looked up by
     * key.
     */
    override fun getTreatUnratedSearchResultsAsObjectionable(): Boolean {
        return AppProperties.lazyLoadProperties().getTreatUnratedSearchResultsAsObjectionable()
    }
}
