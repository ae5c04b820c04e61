/*
 * Supplies a justification's names as a map from strings to strings.
 */
package net.peldenex.momijicore.models.jurisdictions

interface JurisdictionFeatureJustification
{
    val names: Map<String, String>
}
