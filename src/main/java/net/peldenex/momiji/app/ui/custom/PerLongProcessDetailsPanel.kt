/*
 * Shows one LongProcess as a 350-by-50 row: a bold caption naming the process type on the upper
 * left, a percentage label on the upper right and a progress bar underneath. initUI creates all
 * three through lazyInit methods, which build each component once and afterwards return that same
 * instance, so update() can fetch them freely. Callers run update() whenever they want the row
 * refreshed; it reads process.percent at call time and does not listen for changes itself.
 */
package net.peldenex.momiji.app.ui.custom

import java.awt.Dimension
import java.awt.Font

import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.SpringLayout

import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.themes.Theme
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momijicore.models.data.LongProcess

internal class PerLongProcessDetailsPanel(val process: LongProcess, backgroundColorLabel: Theme.Label? = null) : UserPreferenceAwarePanel(backgroundColorLabel) {
    private var label: UserPreferenceAwareLabel? = null
    private var percentageLabel: UserPreferenceAwareLabel? = null

    private var progressBar: UserPreferenceAwareProgressBar? = null

    init {
        this.initUI()
    }

    /**
     * With percent null, the bar becomes indeterminate and the label keeps its last text; with 42,
     * the bar is set to 42 and the label reads "42%".
     */
    fun update() {
        val pb = lazyInitProgressBar(this)
        val percent = process.percent
        pb.isIndeterminate = percent == null
        if (percent != null) {
            lazyInitProgressBar(this).setValue(percent)
            lazyInitPercentageLabel(this).setText("$percent%")
        }
    }

    private fun initUI() {
        val layout = SpringLayout()
        this.layout = layout
        // Both labels sit 8 pixels above the vertical centre and the bar 8 pixels below, stacking
        // them within the 50-pixel height.
        this.preferredSize = Dimension(350, 50)

        lazyInitLabel(this)
        lazyInitProgressBar(this)
        lazyInitPercentageLabel(this)


    }

    private fun lazyInitLabel(parent: JPanel): UserPreferenceAwareLabel {
        if (this.label == null) {
            // Each known type picks a resource key and an English fallback text; any other type
            // keeps the generic "Long process" text.
            var location = ""
            var fallBackText = "Long process"
            if (process.type == LongProcess.Type.IndexUpdateDownload) {
                location = "long-process-label-downloading-index-update"
                fallBackText = "Downloading index update"
            }
            if (process.type == LongProcess.Type.IndexUpdateImport) {
                location = "long-process-label-importing-index-update"
                fallBackText = "Importing index update"
            } else if (process.type == LongProcess.Type.BookmarkImport) {
                location = "long-process-label-importing-bookmarks"
                fallBackText = "Importing bookmarks"
            } else if (process.type == LongProcess.Type.BookmarkExport) {
                location = "long-process-label-exporting-bookmarks"
                fallBackText = "Exporting bookmarks"
            }
            val label = UIResourceUtil.getUserPreferenceAwareLabel(location, fallBackText)
            label.font = Font(FontManager.getPreferredFont(), Font.BOLD, 11)
            // this.layout is the parent's layout here because every caller passes this panel
            // itself.
            val parentLayout = this.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, label, 10,
                    SpringLayout.WEST, parent)
            // Ending 40 pixels short of the right edge leaves room for the percentage label,
            // anchored 10 pixels from that edge.
            parentLayout.putConstraint(SpringLayout.EAST, label, -40,
                    SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, -8,
                    SpringLayout.VERTICAL_CENTER, parent)

            this.label = label;
            parent.add(label)
        }
        return this.label!!
    }

    private fun lazyInitProgressBar(parent: JPanel): JProgressBar {
        if (this.progressBar == null) {
            val progressBar = UserPreferenceAwareProgressBar()
            val parentLayout = this.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, progressBar, 10,
                    SpringLayout.WEST, parent)
            // The bar spans the full width, inset 10 pixels on both sides.
            parentLayout.putConstraint(SpringLayout.EAST, progressBar, -10,
                    SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, progressBar, 8,
                    SpringLayout.VERTICAL_CENTER, parent)

            this.progressBar = progressBar;
            parent.add(progressBar)
        }
        return this.progressBar!!
    }

    private fun lazyInitPercentageLabel(parent: JPanel): UserPreferenceAwareLabel {
        if (this.percentageLabel == null) {
            val location = ""
            // Until the first update with a percent, "0%" is passed as this label's fallback text.
            val fallBackText = "0%"
            val label = UIResourceUtil.getUserPreferenceAwareLabel(location, fallBackText)
            label.font = Font(FontManager.getPreferredFont(), Font.BOLD, 11)
            val parentLayout = this.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, label, -10,
                    SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.VERTICAL_CENTER, label, -8,
                    SpringLayout.VERTICAL_CENTER, parent)

            this.percentageLabel = label;
            parent.add(label)
        }
        return this.percentageLabel!!
    }

}
