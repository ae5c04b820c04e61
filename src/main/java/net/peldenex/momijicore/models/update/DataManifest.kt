/*
 * Mutable holder for data update metadata; every field starts at an empty or Unassigned default
 * until set.
 */
package net.peldenex.momijicore.models.update

import net.peldenex.momijicore.models.callingcards.CallingCardsAvailability

class DataManifest {
    var certificateUrl: String = ""
    var certificateMd5: String = ""
    var certificateSha1: String = ""

    var callingCardsAvailability: CallingCardsAvailability = CallingCardsAvailability.Unassigned

    var momijiIndex: List<Map<String, Any>> = listOf()
}
