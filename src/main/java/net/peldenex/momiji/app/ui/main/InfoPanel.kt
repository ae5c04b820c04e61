package net.peldenex.momiji.app.ui.main

import net.peldenex.momiji.app.ui.custom.UserPreferenceAwarePanel

/**
 * Base info panel type
 */
open class InfoPanel : UserPreferenceAwarePanel(){

    /**
     * Subclasses override this to fill their fields; the base panel has no values to set.
     */
    open fun setValues() {
        // NOOP
    }
}
