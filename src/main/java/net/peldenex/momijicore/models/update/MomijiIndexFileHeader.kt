/*
 * Immutable header: three version parts and a Long entry count.
 */
package net.peldenex.momijicore.models.update

class MomijiIndexFileHeader(
    val majorVersion: Int,
    val minorVersion: Int,
    val bugfixVersion: Int,
    val entryCount: Long
)
