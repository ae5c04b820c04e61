/*
 * Enumerates verification failure kinds, plus None, each carrying a fixed integer id.
 */
package net.peldenex.momijicore.models.update

enum class FailToVerifyUpdateInformationError(val id: Int) {
    None(0),
    FileTooSmall(1),
    InvalidHeader(2),
    InvalidCertificate(3),
    InvalidFileIntegrity(4),
    MissingEntryMarker(5);
}
