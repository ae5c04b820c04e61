/*
 * Result kinds, each paired with a fixed integer id; Unassigned holds 0.
 */
package net.peldenex.momijicore.models.results

enum class ResultType(val id: Int) {
    Unassigned(0),
    Web(1),
    Location(2),
    SiteSearch(3),
    AppSearch(4),
    CallingCard(5)
}
