/*
 * When the menu item fires, shares the held result in the given language through the given Sharer.
 * The result must be non-null by then, or !! throws.
 */
package net.peldenex.momiji.app.ui.main

import java.awt.event.ActionEvent
import java.awt.event.ActionListener

import net.peldenex.momijicore.models.results.Result
import net.peldenex.momijicore.processing.sharing.Sharer

internal class OpenSharePopupMenuListener(private val availableSharer: Sharer, private val result: Result?, private val languageCode: String)
    : ActionListener {

    override fun actionPerformed(it: ActionEvent) {
        availableSharer.doShareActionFor(result!!, languageCode)
    }
}
