/*
 * Base class for settings section panels, each refilling its controls through setValues.
 */
package net.peldenex.momiji.app.ui.settings

import net.peldenex.momiji.app.ui.custom.UserPreferenceAwarePanel

abstract class SettingsPanel : UserPreferenceAwarePanel() {
    abstract fun setValues()
}
