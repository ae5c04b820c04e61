/*
 * Records whether a feature is switched on or off for a locale from a start time, with an end time
 * that may be null and an attached justification.
 */
package net.peldenex.momijicore.models.jurisdictions

import java.util.Locale

class JurisdictionFeature(val type: Type, val featureId: String, val locale: Locale, val startTimestamp: Double,
                          val endTimestamp: Double?, val justification: JurisdictionFeatureJustification)
{
    enum class Type(val id: Int)
    {
        Unassigned (0),
        On         (1),
        Off        (2);
    }
}
