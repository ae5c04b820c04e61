/*
 * Wraps a single read-only label string and has no behavior.
 */
package net.peldenex.momiji.app.ui.themes

class ThemeColor(val label: String) {

}
