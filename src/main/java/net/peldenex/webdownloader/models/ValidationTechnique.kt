/*
 * Names the validation approaches None, Automated and Manual, with integer ids.
 */
package net.peldenex.webdownloader.models

enum class ValidationTechnique(val id: Int) {
    None(0),
    Automated(1),
    Manual(2)
}
