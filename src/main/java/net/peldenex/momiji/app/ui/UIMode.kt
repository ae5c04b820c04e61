/*
 * Two UI appearance modes, each tagged with a fixed integer id.
 */
package net.peldenex.momiji.app.ui

enum class UIMode(val id: Int) {
    Light(1),
    Dark(2)
}
