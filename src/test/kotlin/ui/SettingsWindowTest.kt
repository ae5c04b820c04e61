/*
 * Tests the Settings window opened from the main window's toolbar button. The tests write
 * AppProperties before opening the window, work its panels' controls on the event dispatch thread,
 * and then check what AppProperties or GeolocationProperties hold. After each test the window is
 * closed as its close box would close it, and the test waits for that.
 */
package ui

import java.awt.Window
import java.awt.event.FocusEvent
import java.awt.event.WindowEvent
import javax.swing.JTextField
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import net.peldenex.momiji.app.properties.AppProperties
import net.peldenex.momiji.app.properties.GeolocationProperties
import net.peldenex.momiji.app.ui.settings.SettingsWindow
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import ui.ProgramUnderTest.awaitOnUi

class SettingsWindowTest {
    private val mainWindow = ProgramUnderTest.mainWindow
    private val properties = AppProperties.lazyLoadProperties()
    /**
     * This field is set only by openSettings, so it stays null in any test that never opens the
     * window, and closeSettings then does nothing.
     */
    private var settings: SettingsWindow? = null

    /** Opens Settings the way the main window's toolbar button does and waits for it. */
    private fun openSettings(): SettingsWindow {
        // Clicking the toolbar button runs the same path a user takes.
        SwingUtilities.invokeAndWait { mainWindow.toolBarSettingsButton!!.doClick() }
        assertTrue(awaitOnUi {
            settings = Window.getWindows().filterIsInstance<SettingsWindow>().firstOrNull { it.isShowing }
            settings != null
        })
        return settings!!
    }

    @AfterEach
    fun closeSettings() {
        // If the window was never opened, there is nothing to close.
        val window = settings ?: return
        // As the window's close box does: the controller leaves the hub and another window may open.
        SwingUtilities.invokeAndWait { window.dispatchEvent(WindowEvent(window, WindowEvent.WINDOW_CLOSING)) }
        assertTrue(awaitOnUi { !window.isShowing })
    }

    @Test
    fun `clearing English in the settings opened from the toolbar is stored in AppProperties`() {
        // The properties are set before the window opens, so its checkboxes start from these
        // values.
        properties.setIncludeEnglishResults(true)
        properties.setIncludeJapaneseResults(true)
        val window = openSettings()

        SwingUtilities.invokeAndWait {
            val english = window.getSearchSectionPanel()!!.filtersIncludedSearchResultLanguageEnglish
            assertTrue(english.isSelected)
            english.doClick()
        }

        // The property is polled, so the test does not depend on the click storing it at once.
        assertTrue(awaitOnUi { !properties.getIncludeEnglishResults() })
        assertTrue(properties.getIncludeJapaneseResults())
    }

    @Test
    fun `the last included language cannot be cleared`() {
        // With English already cleared, Japanese is the only included language.
        properties.setIncludeEnglishResults(false)
        properties.setIncludeJapaneseResults(true)
        val window = openSettings()

        SwingUtilities.invokeAndWait {
            val japanese = window.getSearchSectionPanel()!!.filtersIncludedSearchResultLanguageJapanese
            japanese.doClick()
            // The controller ticks it again at once.
            assertTrue(japanese.isSelected)
        }
        assertTrue(properties.getIncludeJapaneseResults())
        assertFalse(properties.getIncludeEnglishResults())
    }

    @Test
    fun `turning auto-apply on turns pending-update notices off and disables their checkbox`() {
        properties.setAutoCheckForUpdates(true) // auto-apply is offered only with automatic checks
        properties.setAutoApplyUpdates(false)
        properties.setNotifyRegardingPendingIndexUpdates(true)
        val window = openSettings()

        SwingUtilities.invokeAndWait {
            val panel = window.getUpdatesSectionPanel()!!
            // The auto-apply click should both clear the notify box and disable it, as the
            // assertions below expect.
            panel.lazyInitAutoApplyIndexUpdatesCheckBox(panel).doClick()
            val notify = panel.lazyInitNotifyRegardingPendingIndexUpdatesCheckBox(panel)
            assertFalse(notify.isSelected)
            assertFalse(notify.isEnabled)
        }
        assertTrue(properties.getAutoApplyIndexUpdates())
        assertFalse(properties.getNotifyRegardingPendingIndexUpdates())
    }

    @Test
    fun `a latitude that isn't a coordinate is not stored`() {
        properties.setUseMyLocation(true)
        val window = openSettings()
        SwingUtilities.invokeAndWait {
            // The latitude field is the location section's first text field.
            val latitude = window.getLocationSectionPanel()!!.components.filterIsInstance<JTextField>().first()
            // The focus listeners are called directly because no real focus change happens. "35.5"
            // is stored first, then "abc" must leave it in place.
            for (typed in listOf("35.5", "abc")) {
                latitude.text = typed
                latitude.focusListeners.forEach { it.focusLost(FocusEvent(latitude, FocusEvent.FOCUS_LOST)) }
            }
        }
        // A new GeolocationProperties is created here to read what the focus listeners stored.
        assertEquals(35.5, GeolocationProperties().getLatitude())
    }
}
