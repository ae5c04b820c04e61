/*
 * Contract for any source that supplies a list of jurisdiction features.
 */
package net.peldenex.momiji.app.contracts

import net.peldenex.momijicore.models.jurisdictions.JurisdictionFeature

interface JurisdictionFeatureDataSource {
    fun getJurisdictionFeatures(): List<JurisdictionFeature>
}
