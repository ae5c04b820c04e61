/*
 * Outcomes a listener returns when asked for manual validation, with integer ids.
 */
package net.peldenex.webdownloader.models

enum class ManualValidationResult(val id: Int) {
    None(0),
    Passed(1),
    FailedFullStop(2),
    FailedTryAlternative(3)
}
