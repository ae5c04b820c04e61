/*
 * Builds and shows a modal help dialog that explains the search query syntax, with each operator
 * family in its own themed panel inside a vertically scrolling view. All the work happens during
 * construction. initUI sets the window properties, pins a scroll pane inside a SpringLayout
 * content panel, then calls builder methods that each create one component once, cache it in a
 * nullable field and return it on every later call. Each builder first asks for the components it
 * is anchored to, so those anchors exist before its own constraints are written, whatever order
 * the top-level calls use. Final sizing runs on a later event-queue pass, which sets the scrolled
 * panel's preferred width to the viewport width so the content never needs to scroll sideways.
 */
package net.peldenex.momiji.app.ui.search

import java.awt.Dialog
import java.awt.Dimension
import java.awt.Font
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.ScrollPaneConstants
import javax.swing.SpringLayout
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.WindowConstants

import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.app.ui.util.UIUtils
import net.peldenex.momijicore.utils.EnvironmentUtils

/**
 * Application-modal dialog owned by the given frame. It is built and shown from the constructor,
 * so creating an instance is what displays the help, and nothing else calls into it afterwards.
 */
class SearchSyntaxWindow(window: JFrame) : JDialog(window, Dialog.ModalityType.APPLICATION_MODAL) {

    /**
     * Each field below holds one component made by its matching lazyInit method. Null means the
     * component is not built yet. Once a field is set it is never reassigned, so repeated builder
     * calls hand back the same instance.
     */
    private var contentPanel: JPanel? = null
    /**
     * Panel placed inside the scroll pane's viewport. All top-level content is laid out on it with
     * its own SpringLayout, and its preferred size is replaced after the first layout pass in
     * initUI.
     */
    private var scrollableView: JPanel? = null
    private var scrollPane: JScrollPane? = null
    private var introExplanationLabel: JTextArea? = null
    private var fieldsExplanationIcon: JLabel? = null
    private var fieldsExplanationLabel: JTextArea? = null
    /**
     * Left-column panel for the + and - operators, followed by the components it contains.
     */
    private var trueFalseOperatorsPanel: JPanel? = null
    private var trueFalseOperatorsHeaderLabel: JLabel? = null
    private var trueLabel: JLabel? = null
    private var trueExplanationLabel: JTextArea? = null
    private var trueExampleLabel: JLabel? = null
    private var trueExplanationImplicitInfoIcon: JLabel? = null
    private var trueExplanationImplicitLabel: JTextArea? = null
    private var falseLabel: JLabel? = null
    private var falseExplanationLabel: JTextArea? = null
    private var falseExampleLabel: JLabel? = null
    /**
     * Right-column panel for & and |, at the same height as the +/- panel, followed by its
     * contents.
     */
    private var andOrOperatorsPanel: JPanel? = null
    private var andOrOperatorsHeaderLabel: JLabel? = null
    private var andLabel: JLabel? = null
    private var andExplanationLabel: JTextArea? = null
    private var andExampleLabel: JLabel? = null
    private var andExplanationImplicitInfoIcon: JLabel? = null
    private var andExplanationImplicitLabel: JTextArea? = null
    private var orLabel: JLabel? = null
    private var orExplanationLabel: JTextArea? = null
    private var orExampleLabel: JLabel? = null
    /**
     * Left-column panel placed under the +/- panel, for ~ and exact-match quotes, followed by its
     * contents.
     */
    private var beginsEndsWithExactMatchOperatorsPanel: JPanel? = null
    private var beginsEndsWithExactMatchOperatorsHeaderLabel: JLabel? = null
    private var beginsEndsWithLabel: JLabel? = null
    private var beginsEndsWithExplanationLabel: JTextArea? = null
    private var beginsWithExampleLabel: JLabel? = null
    private var endsWithExampleLabel: JLabel? = null
    private var exactMatchLabel: JLabel? = null
    private var exactMatchExplanationLabel: JTextArea? = null
    private var exactMatchExampleLabel: JLabel? = null
    private var beginsEndsWithExactMatchExclusiveUseExplanationIcon: JLabel? = null
    private var beginsEndsWithExactMatchExclusiveUseExplanationLabel: JTextArea? = null
    /**
     * Right-column panel placed under the &/| panel, for parenthesised groups, followed by its
     * contents.
     */
    private var compoundOperatorsPanel: JPanel? = null
    private var compoundOperatorsHeaderLabel: JLabel? = null
    private var compoundBeginLabel: JLabel? = null
    private var compoundEndLabel: JLabel? = null
    private var compoundExplanationLabel: JTextArea? = null
    private var compoundSimpleExampleLabel: JLabel? = null
    private var compoundComplexExampleLabel: JLabel? = null
    private var compoundFalseExampleLabel: JLabel? = null

    /**
     * initUI ends by making the dialog visible. For an application-modal dialog that call blocks
     * until the dialog is closed, so the constructor does not return while the help is open.
     */
    init {
        initUI()
    }

    /**
     * Sets up the window, builds the component tree and shows the dialog. Everything before
     * isVisible must run first: pack sizes the window from the components added here, and showing
     * a modal dialog blocks this method.
     */
    private fun initUI() {
        val preferredLocale = LocaleManager.getPreferredLocale()
        // The title is looked up for the preferred locale, with the English title passed as the
        // third argument.
        val titleText = UIResourceUtil.getLocalizedText("text.search-syntax-dialog.window-title", preferredLocale, "Search Syntax")
        title = titleText

        val uiMode = UIModeManager.getUIMode()
        // The window background follows the theme's pane colour for the current UI mode. It is
        // read once here, so a later mode change does not recolour an open dialog.
        background = UIModeManager.getTheme().getPaneBackgroundColor(uiMode)
        // pack later works from the preferred size, so the dialog opens at 680x500. The minimum
        // keeps the same size as a floor, and the maximum allows a much taller window at the same
        // width.
        minimumSize = Dimension(680, 500)
        preferredSize = Dimension(680, 500)
        maximumSize = Dimension(680, 5000)

        // Disposing on close frees the window and ends the modal wait that started at isVisible,
        // so the constructor can return.
        defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
        // This listener also disposes the window that raised the closing event. The event is
        // null-checked, so a null event does nothing.
        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent?) {
                e?.window?.dispose()
            }
        })

        // Set up window layout
        contentPanel = JPanel()
        // SpringLayout is used so that lazyInitScrollPane can pin the scroll pane to all four
        // edges of the content panel.
        val contentPanelLayout = SpringLayout()
        contentPanel?.layout = contentPanelLayout
        // The content panel is added to the dialog. The !! holds because contentPanel was assigned
        // two lines above.
        add(contentPanel!!)

        // Set up the scroll pane
        lazyInitScrollPane(contentPanel!!)

        // Set up components
        lazyInitIntroExplanationLabel(scrollableView!!)
        // These calls need no fixed order because each builder first builds what it is anchored
        // to. Tracing this call: the fields icon builds the fields label, which builds the ~/"
        // panel, which builds the +/- panel, which finds the intro label already made. As a
        // result, the +/- panel, the fields label and the ~/" panel calls that follow only return
        // cached instances.
        lazyInitFieldsExplanationIcon(scrollableView!!)
        // Every top-level builder must receive the scrolled panel, because its SpringLayout is
        // where their constraints are stored. The !! holds because lazyInitScrollPane created it.
        lazyInitFieldsExplanationLabel(scrollableView!!)
        lazyInitTrueFalseOperatorsPanel(scrollableView!!)
        // Building the &/| panel here places the right column. lazyInitCompoundOperatorsPanel
        // would also build it on demand, since the compound panel hangs below it.
        lazyInitAndOrOperatorsPanel(scrollableView!!)
        lazyInitBeginsEndsWithExactMatchOperatorsPanel(scrollableView!!)
        lazyInitCompoundOperatorsPanel(scrollableView!!)

        // pack lays out the whole tree from the preferred sizes set above. Passing null to
        // setLocationRelativeTo then centres that packed window on the screen.
        pack()
        setLocationRelativeTo(null)

        // Queued on the event dispatch thread to run after the current work. By then pack has laid
        // out the tree, so the viewport has a width to copy.
        SwingUtilities.invokeLater {
            scrollableView?.revalidate()
            scrollableView?.repaint()
            // Systems other than macOS get twice the bottom margin. If
            // Constants.uISectionBottomMargin were 10, the margin passed below would be 10 on
            // macOS and 20 elsewhere.
            val bottomMargin = if (EnvironmentUtils.isRunningInMacOs()) {
                Constants.uISectionBottomMargin
            } else {
                Constants.uISectionBottomMargin + Constants.uISectionBottomMargin
            }

            // UIUtils computes a recommended size for the scrolled panel using that margin. Only
            // its height is kept.
            var recommendedSize = UIUtils.getRecommendedSize(scrollableView!!, bottomMargin)
            // The scrolled panel's parent is the scroll pane's viewport, so this is the visible
            // width.
            val currentSize = scrollableView?.parent?.size
            // The viewport width is paired with the recommended height, so the view only ever
            // scrolls vertically. With the horizontal bar disabled, any extra width would be cut
            // off at the right edge instead of scrolling.
            recommendedSize = Dimension(currentSize!!.width, recommendedSize.height)
            scrollableView?.preferredSize = recommendedSize
        }

        // Showing an application-modal dialog blocks here until it is disposed, so any code added
        // after this line runs only once the user has closed the help.
        isVisible = true
    }

    /**
     * Creates the scrolled panel and the scroll pane together, so scrollableView is non-null after
     * the first call. Later calls skip both and return the cached scroll pane.
     */
    private fun lazyInitScrollPane(parent: JPanel): JScrollPane {
        if (scrollPane == null) {
            scrollableView = JPanel()  // This is the panel that will be scrolled
            // Builders position the children of the scrolled panel with SpringLayout and cast this
            // layout to SpringLayout, so it must stay SpringLayout.
            scrollableView?.layout = SpringLayout()

            scrollPane = JScrollPane(scrollableView)
            // With no horizontal scroll bar, the deferred block in initUI matches the view's width
            // to the viewport.
            scrollPane?.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            scrollPane?.minimumSize = Dimension(700, 0)
            scrollPane?.maximumSize = Dimension(700, 50000)
            // Like every builder here, this casts the parent's layout. A parent with any other
            // layout would throw ClassCastException.
            val layout = parent.layout as SpringLayout
            // Zero offsets on all four edges make the scroll pane fill the content panel exactly
            // and follow it when the dialog is resized.
            layout.putConstraint(SpringLayout.WEST, scrollPane, 0, SpringLayout.WEST, parent)
            layout.putConstraint(SpringLayout.EAST, scrollPane, 0, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.NORTH, scrollPane, 0, SpringLayout.NORTH, parent)
            layout.putConstraint(SpringLayout.SOUTH, scrollPane, 0, SpringLayout.SOUTH, parent)
            parent.add(scrollPane!!)
        }

        return scrollPane!!
    }

    /**
     * Top text of the scrolled panel. Both operator columns hang 10 pixels below its bottom edge,
     * so its height decides where they start.
     */
    private fun lazyInitIntroExplanationLabel(parent: JPanel): JTextArea {
        // The null check makes each builder idempotent. The first call creates, places and adds
        // the component, and later calls from initUI or from components anchored to it only return
        // it.
        if (introExplanationLabel == null) {
            // The text comes from a resource key, with the English sentence passed alongside. The
            // result is a JTextArea used in the place of a label so that long text can span lines.
            introExplanationLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.search-syntax-dialog.introduction-label", "Momiji features a simple yet powerful search function.  Get the most out of Momiji by familiarizing yourself with the syntax!")
            introExplanationLabel?.minimumSize = Dimension(30, 30)
            // WEST and EAST are both constrained below, so the width comes from the parent and not
            // from this 30. Only the 40-pixel height takes part in the layout.
            introExplanationLabel?.preferredSize = Dimension(30, 40)

            val layout = parent.layout as SpringLayout
            // Inset 20 pixels from the left, right and top edges of the scrolled panel. The
            // operator panels use the same 20-pixel side margins.
            layout.putConstraint(SpringLayout.WEST, introExplanationLabel, 20, SpringLayout.WEST, parent)
            layout.putConstraint(SpringLayout.EAST, introExplanationLabel, -20, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.NORTH, introExplanationLabel, 20, SpringLayout.NORTH, parent)
            // SpringLayout keeps constraints per component, so writing them before add still
            // applies them once the label joins the panel.
            parent.add(introExplanationLabel!!)
        }

        return introExplanationLabel!!
    }

    /**
     * Info icon beside the fields explanation. Its position comes entirely from that label, which
     * is built first if needed.
     */
    private fun lazyInitFieldsExplanationIcon(parent: JPanel): JLabel {
        if (fieldsExplanationIcon == null) {
            val uiMode = UIModeManager.getUIMode()
            val theme = UIModeManager.getTheme()
            val iconColor = theme.getRegularLabelForegroundColor(uiMode)
            // The 20x20 icon is tinted with the theme's regular label colour for the current mode.
            // The icons inside the operator panels use 15x15.
            val icon = UIResourceUtil.getSvgIcon("info.svg", 20, 20, iconColor)
            fieldsExplanationIcon = JLabel(icon)

            val fieldsExplanationLabel = lazyInitFieldsExplanationLabel(parent)
            val layout = parent.layout as SpringLayout
            // The icon's right edge sits 10 pixels left of the label's left edge. With the label
            // at x=50, the icon ends at x=40 and, being 20 wide, starts near x=20, in line with
            // the panels' left margin.
            layout.putConstraint(SpringLayout.EAST, fieldsExplanationIcon, -10, SpringLayout.WEST, fieldsExplanationLabel)
            layout.putConstraint(SpringLayout.NORTH, fieldsExplanationIcon, 0, SpringLayout.NORTH, fieldsExplanationLabel)
            parent.add(fieldsExplanationIcon!!)
        }

        return fieldsExplanationIcon!!
    }

    /**
     * Bottom text of the scrolled panel, covering which fields are searched, case and kana
     * handling, and the default contains-match. It sits below the left column's lower panel.
     */
    private fun lazyInitFieldsExplanationLabel(parent: JPanel): JTextArea {
        if(fieldsExplanationLabel == null) {
            fieldsExplanationLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.search-syntax-dialog.fields-explanation-label", "Search conditions are evaluated against the titles, tags, and URLs (when available) of links, locations, bookmarks and calling cards in Momiji.\n\nIn latin character-set languages, searches are case-insensitive.  In Japanese, searches are kana-insensitive.\n\nIf ~ or \" is not specified, text containing the search condition will evaluate to TRUE.\n\nExact match (\") searches apply to an entire title, URL or tag and are only recommended when the exact text is known in advance.")
            fieldsExplanationLabel?.minimumSize = Dimension(30, 30)
            // The 170 height is only a preference, because the NORTH and SOUTH constraints below
            // set both vertical edges.
            fieldsExplanationLabel?.preferredSize = Dimension(30, 170)

            // The ~/" panel is the top anchor. Building it here also builds the +/- panel above
            // it, which in turn needs the intro label.
            val beginsEndsWithExactMatchOperatorsPanel = lazyInitBeginsEndsWithExactMatchOperatorsPanel(parent)
            val layout = parent.layout as SpringLayout
            // Indented 50 pixels to leave room for the icon and its 10-pixel gap, and inset 20
            // from the right edge.
            layout.putConstraint(SpringLayout.WEST, fieldsExplanationLabel, 50, SpringLayout.WEST, parent)
            layout.putConstraint(SpringLayout.EAST, fieldsExplanationLabel, -20, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.NORTH, fieldsExplanationLabel, 20, SpringLayout.SOUTH, beginsEndsWithExactMatchOperatorsPanel)
            // Tying the bottom to the scrolled panel's bottom makes this label's height follow
            // that panel, whose height initUI sets later from the recommended size.
            layout.putConstraint(SpringLayout.SOUTH, fieldsExplanationLabel, 0, SpringLayout.SOUTH, parent)
            parent.add(fieldsExplanationLabel!!)
        }

        return fieldsExplanationLabel!!
    }

    /**
     * Builds the rounded +/- panel in the top-left under the intro text, then builds its nine
     * children inside it.
     */
    private fun lazyInitTrueFalseOperatorsPanel(parent: JPanel): JPanel {
        if(trueFalseOperatorsPanel == null) {
            trueFalseOperatorsPanel = JPanel()
            // In FlatLaf's border style this gives 5-pixel insets on each side and a corner arc of
            // 15. The chips inside the panels reuse the same string for their rounded look.
            trueFalseOperatorsPanel?.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
            trueFalseOperatorsPanel?.layout = SpringLayout()

            // Windows gets 300 pixels and other systems get 310. Two 310-pixel panels with
            // 20-pixel outer margins need 660 pixels of row width, and whatever the viewport adds
            // beyond that becomes the gap between the columns.
            val preferredWidth = if(EnvironmentUtils.isRunningInWindows()) 300 else 310
            val uiMode = UIModeManager.getUIMode()
            val theme = UIModeManager.getTheme()
            // The colours must be set before the children are built, because each child copies the
            // panel's foreground or background once when created and does not follow later
            // changes.
            trueFalseOperatorsPanel?.background = theme.getSelectionBackgroundColor(uiMode)
            trueFalseOperatorsPanel?.foreground = theme.getSelectionForegroundColor(uiMode)
            // This explicit preferred size is used as is and is not computed from the children.
            // The children chained inside must therefore fit in 300 pixels of height, or the
            // lowest ones are cut off.
            trueFalseOperatorsPanel?.preferredSize = Dimension(preferredWidth, 300)

            // Only WEST and NORTH are constrained, so the panel keeps its preferred width and
            // height. The intro label is built first so it can serve as the top anchor.
            val introExplanationLabel = lazyInitIntroExplanationLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.WEST, trueFalseOperatorsPanel, 20, SpringLayout.WEST, parent)
            layout.putConstraint(SpringLayout.NORTH, trueFalseOperatorsPanel, 10, SpringLayout.SOUTH, introExplanationLabel)
            // Children are built after the panel's layout and colours exist. Their order among
            // themselves does not matter, since each builds its own anchors first.
            lazyInitTrueFalseOperatorsHeaderLabel(trueFalseOperatorsPanel!!)
            lazyInitTrueLabel(trueFalseOperatorsPanel!!)
            lazyInitTrueExplanationLabel(trueFalseOperatorsPanel!!)
            lazyInitTrueExampleLabel(trueFalseOperatorsPanel!!)
            lazyInitTrueExplanationImplicitInfoIcon(trueFalseOperatorsPanel!!)
            lazyInitTrueExplanationImplicitLabel(trueFalseOperatorsPanel!!)
            lazyInitFalseLabel(trueFalseOperatorsPanel!!)
            lazyInitFalseExplanationLabel(trueFalseOperatorsPanel!!)
            lazyInitFalseExampleLabel(trueFalseOperatorsPanel!!)
            parent.add(trueFalseOperatorsPanel!!)
        }

        return trueFalseOperatorsPanel!!
    }

    /**
     * Bold 20-point heading centred across the top of its panel, 10 pixels down. Every other child
     * in the panel is anchored to it, either directly or through a chain.
     */
    private fun lazyInitTrueFalseOperatorsHeaderLabel(parent: JPanel): JLabel {
        if(trueFalseOperatorsHeaderLabel == null) {
            trueFalseOperatorsHeaderLabel = UIResourceUtil.getUserPreferenceAwareLabel("text.search-syntax-dialog.true-false-header-label", "+ and -")
            trueFalseOperatorsHeaderLabel?.font = Font(FontManager.getPreferredFont(), Font.BOLD, 20)

            val layout = parent.layout as SpringLayout
            // HORIZONTAL_CENTER with offset 0 keeps the heading centred whatever its localized
            // text width.
            layout.putConstraint(SpringLayout.HORIZONTAL_CENTER, trueFalseOperatorsHeaderLabel, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            layout.putConstraint(SpringLayout.NORTH, trueFalseOperatorsHeaderLabel, 10, SpringLayout.NORTH, parent)
            parent.add(trueFalseOperatorsHeaderLabel!!)
        }

        return trueFalseOperatorsHeaderLabel!!
    }

    /**
     * Square 30x30 chip showing a full-width plus sign, placed left of the + explanation and
     * aligned to its top.
     */
    private fun lazyInitTrueLabel(parent: JPanel): JLabel {
        if(trueLabel == null) {
            trueLabel = JLabel("＋")
            trueLabel?.font = Font(FontManager.getPreferredFont(), Font.BOLD, 18)
            trueLabel?.minimumSize = Dimension(30, 30)
            // No horizontal edge pair is constrained, so the chip takes this 30x30 preferred size.
            trueLabel?.preferredSize = Dimension(30, 30)
            trueLabel?.horizontalAlignment = SwingConstants.CENTER
            trueLabel?.verticalAlignment = SwingConstants.CENTER
            // The colours are swapped relative to the panel: the panel's foreground becomes this
            // chip's background and the panel's background its text colour.
            trueLabel?.background = parent.foreground
            trueLabel?.foreground = parent.background
            trueLabel?.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")

            val trueExplanationLabel = lazyInitTrueExplanationLabel(parent)
            val layout = parent.layout as SpringLayout
            // With the explanation at x=50 in the panel, this chip's right edge is at x=40 and, at
            // 30 wide, its left edge is at x=10.
            layout.putConstraint(SpringLayout.EAST, trueLabel, -10, SpringLayout.WEST, trueExplanationLabel)
            layout.putConstraint(SpringLayout.NORTH, trueLabel, 0, SpringLayout.NORTH, trueExplanationLabel)
            parent.add(trueLabel!!)
        }

        return trueLabel!!
    }

    /**
     * First text row in the panel, 20 pixels below the heading. The + chip, the + example and the
     * implicit note are all positioned from it.
     */
    private fun lazyInitTrueExplanationLabel(parent: JPanel): JTextArea {
        if(trueExplanationLabel == null) {
            trueExplanationLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.search-syntax-dialog.true-false-true-explanation-label", "What follows the + must be TRUE to satisfy the search condition")
            // The text colour is the panel's foreground, so the panel's colours must already be
            // set when this runs.
            trueExplanationLabel?.foreground = parent.foreground
            // Only the 40-pixel height matters, because WEST and EAST fix the width. That height
            // sets where the example chip below starts.
            trueExplanationLabel?.preferredSize = Dimension(50, 40)

            val trueFalseOperatorsHeaderLabel = lazyInitTrueFalseOperatorsHeaderLabel(parent)
            val layout = parent.layout as SpringLayout
            // The 50-pixel left inset leaves room for the 30-pixel chip and its gaps. In a
            // 310-wide panel the text is 310 - 50 - 10 = 250 pixels wide.
            layout.putConstraint(SpringLayout.WEST, trueExplanationLabel, 50, SpringLayout.WEST, parent)
            layout.putConstraint(SpringLayout.EAST, trueExplanationLabel, -10, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.NORTH, trueExplanationLabel, 20, SpringLayout.SOUTH, trueFalseOperatorsHeaderLabel)
            parent.add(trueExplanationLabel!!)
        }

        return trueExplanationLabel!!
    }

    /**
     * Example chip centred 5 pixels under the + explanation, 150x30 in bold 13-point.
     */
    private fun lazyInitTrueExampleLabel(parent: JPanel): JLabel {
        if(trueExampleLabel == null) {
            trueExampleLabel = UIResourceUtil.getUserPreferenceAwareLabel("text.search-syntax-dialog.true-false-true-example-label", "ex: +pizza")
            // JLabel is not opaque by default. Making it opaque is what paints the swapped
            // background colour behind the example text.
            trueExampleLabel?.isOpaque = true
            trueExampleLabel?.font = Font(FontManager.getPreferredFont(), Font.BOLD, 13)
            trueExampleLabel?.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
            trueExampleLabel?.horizontalAlignment = SwingConstants.CENTER
            trueExampleLabel?.background = parent.foreground
            trueExampleLabel?.foreground = parent.background
            trueExampleLabel?.preferredSize = Dimension(150, 30)

            val trueExplanationLabel = lazyInitTrueExplanationLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.HORIZONTAL_CENTER, trueExampleLabel, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            layout.putConstraint(SpringLayout.NORTH, trueExampleLabel, 5, SpringLayout.SOUTH, trueExplanationLabel)
            parent.add(trueExampleLabel!!)
        }

        return trueExampleLabel!!
    }

    /**
     * 15x15 info icon to the left of the implicit note, top-aligned with it.
     */
    private fun lazyInitTrueExplanationImplicitInfoIcon(parent: JPanel): JLabel {
        if(trueExplanationImplicitInfoIcon == null) {
            val uiMode = UIModeManager.getUIMode()
            val theme = UIModeManager.getTheme()
            val iconColor = theme.getRegularLabelForegroundColor(uiMode)
            val icon = UIResourceUtil.getSvgIcon("info.svg", 15, 15, iconColor)
            trueExplanationImplicitInfoIcon = JLabel(icon)

            val trueExplanationImplicitLabel = lazyInitTrueExplanationImplicitLabel(parent)
            val layout = parent.layout as SpringLayout
            // The implicit note starts at x=80 (30 to the right of the explanation's x=50), so
            // this icon ends at x=70.
            layout.putConstraint(SpringLayout.EAST, trueExplanationImplicitInfoIcon, -10, SpringLayout.WEST, trueExplanationImplicitLabel)
            layout.putConstraint(SpringLayout.NORTH, trueExplanationImplicitInfoIcon, 0, SpringLayout.NORTH, trueExplanationImplicitLabel)
            parent.add(trueExplanationImplicitInfoIcon!!)
        }

        return trueExplanationImplicitInfoIcon!!
    }

    /**
     * Smaller 11-point note under the + example. The - row below is anchored to this note's
     * bottom, so its 50-pixel preferred height moves the whole - row.
     */
    private fun lazyInitTrueExplanationImplicitLabel(parent: JPanel): JTextArea {
        if(trueExplanationImplicitLabel == null) {
            trueExplanationImplicitLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.search-syntax-dialog.true-false-true-implicit-label", "Implicitly added if no + or - operator precedes the search condition")
            trueExplanationImplicitLabel?.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 11)
            trueExplanationImplicitLabel?.preferredSize = Dimension(50, 50)

            val trueExplanationLabel = lazyInitTrueExplanationLabel(parent)
            val trueExampleLabel = lazyInitTrueExampleLabel(parent)
            val layout = parent.layout as SpringLayout
            // Indented 30 pixels beyond the explanation text so that the info icon fits in front
            // of it.
            layout.putConstraint(SpringLayout.WEST, trueExplanationImplicitLabel, 30, SpringLayout.WEST, trueExplanationLabel)
            layout.putConstraint(SpringLayout.EAST, trueExplanationImplicitLabel, -10, SpringLayout.EAST, parent)
            // The example label is the top anchor here, not the explanation, so the note follows
            // the example chip's height.
            layout.putConstraint(SpringLayout.NORTH, trueExplanationImplicitLabel, 10, SpringLayout.SOUTH, trueExampleLabel)
            parent.add(trueExplanationImplicitLabel!!)
        }

        return trueExplanationImplicitLabel!!
    }

    /**
     * Chip for the - row, built like the + chip but showing a full-width dash-like character as
     * the minus sign.
     */
    private fun lazyInitFalseLabel(parent: JPanel): JLabel {
        if(falseLabel == null) {
            falseLabel = JLabel("ー")
            falseLabel?.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
            falseLabel?.font = Font(FontManager.getPreferredFont(), Font.BOLD, 18)
            falseLabel?.minimumSize = Dimension(30, 30)
            falseLabel?.preferredSize = Dimension(30, 30)
            falseLabel?.horizontalAlignment = SwingConstants.CENTER
            falseLabel?.verticalAlignment = SwingConstants.CENTER
            falseLabel?.background = parent.foreground
            falseLabel?.foreground = parent.background

            // Placed from the - explanation label, which is built first if needed, just as the +
            // chip is placed from its own explanation.
            val falseExplanationLabel = lazyInitFalseExplanationLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.EAST, falseLabel, -10, SpringLayout.WEST, falseExplanationLabel)
            layout.putConstraint(SpringLayout.NORTH, falseLabel, 0, SpringLayout.NORTH, falseExplanationLabel)
            parent.add(falseLabel!!)
        }

        return falseLabel!!
    }

    /**
     * Second text row of the panel, 10 pixels under the implicit note.
     */
    private fun lazyInitFalseExplanationLabel(parent: JPanel): JTextArea {
        if(falseExplanationLabel == null) {
            falseExplanationLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.search-syntax-dialog.true-false-false-explanation-label", "What follows the - must be FALSE to satisfy the search condition")
            falseExplanationLabel?.foreground = parent.foreground
            falseExplanationLabel?.preferredSize = Dimension(50, 40)

            val trueExplanationImplicitLabel = lazyInitTrueExplanationImplicitLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.WEST, falseExplanationLabel, 50, SpringLayout.WEST, parent)
            // The right inset is 20 here against 10 for the + explanation, so in a 310 panel this
            // text is 240 wide instead of 250.
            layout.putConstraint(SpringLayout.EAST, falseExplanationLabel, -20, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.NORTH, falseExplanationLabel, 10, SpringLayout.SOUTH, trueExplanationImplicitLabel)
            parent.add(falseExplanationLabel!!)
        }

        return falseExplanationLabel!!
    }

    /**
     * Last child of the +/- panel, centred 5 pixels under the - explanation. Nothing is anchored
     * below it, so the panel's fixed height must leave room for it.
     */
    private fun lazyInitFalseExampleLabel(parent: JPanel): JLabel {
        if(falseExampleLabel == null) {
            falseExampleLabel = UIResourceUtil.getUserPreferenceAwareLabel("text.search-syntax-dialog.true-false-false-example-label", "ex: -pineapple")
            falseExampleLabel?.isOpaque = true
            falseExampleLabel?.font = Font(FontManager.getPreferredFont(), Font.BOLD, 13)
            falseExampleLabel?.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
            falseExampleLabel?.horizontalAlignment = SwingConstants.CENTER
            falseExampleLabel?.background = parent.foreground
            falseExampleLabel?.foreground = parent.background
            falseExampleLabel?.preferredSize = Dimension(150, 30)

            val falseExplanationLabel = lazyInitFalseExplanationLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.HORIZONTAL_CENTER, falseExampleLabel, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            layout.putConstraint(SpringLayout.NORTH, falseExampleLabel, 5, SpringLayout.SOUTH, falseExplanationLabel)
            parent.add(falseExampleLabel!!)
        }

        return falseExampleLabel!!
    }

    /**
     * Builds the &/| panel the same way as the +/- panel, but anchored to the right edge of the
     * scrolled panel at the same height under the intro text.
     */
    private fun lazyInitAndOrOperatorsPanel(parent: JPanel): JPanel {
        if(andOrOperatorsPanel == null) {
            andOrOperatorsPanel = JPanel()
            andOrOperatorsPanel?.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
            andOrOperatorsPanel?.layout = SpringLayout()

            // This uses the same width rule as the +/- panel, so the two columns stay equal on
            // every platform.
            val preferredWidth = if(EnvironmentUtils.isRunningInWindows()) 300 else 310
            val uiMode = UIModeManager.getUIMode()
            val theme = UIModeManager.getTheme()
            andOrOperatorsPanel?.background = theme.getSelectionBackgroundColor(uiMode)
            andOrOperatorsPanel?.foreground = theme.getSelectionForegroundColor(uiMode)
            andOrOperatorsPanel?.preferredSize = Dimension(preferredWidth, 300)

            val introExplanationLabel = lazyInitIntroExplanationLabel(parent)
            val layout = parent.layout as SpringLayout
            // EAST -20 puts the right edge 20 pixels inside the scrolled panel. That panel's width
            // is set to the viewport's, so this column tracks the visible width.
            layout.putConstraint(SpringLayout.EAST, andOrOperatorsPanel, -20, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.NORTH, andOrOperatorsPanel, 10, SpringLayout.SOUTH, introExplanationLabel)
            // Nine children are built in the same pattern as the +/- panel, each one placed from
            // the anchors it builds first.
            lazyInitAndOrOperatorsHeaderLabel(andOrOperatorsPanel!!)
            lazyInitAndLabel(andOrOperatorsPanel!!)
            lazyInitAndExplanationLabel(andOrOperatorsPanel!!)
            lazyInitAndExampleLabel(andOrOperatorsPanel!!)
            lazyInitAndExplanationImplicitInfoIcon(andOrOperatorsPanel!!)
            lazyInitAndExplanationImplicitLabel(andOrOperatorsPanel!!)
            lazyInitOrLabel(andOrOperatorsPanel!!)
            lazyInitOrExplanationLabel(andOrOperatorsPanel!!)
            lazyInitOrExampleLabel(andOrOperatorsPanel!!)
            parent.add(andOrOperatorsPanel!!)
        }

        return andOrOperatorsPanel!!
    }

    /**
     * Heading for the &/| panel: bold, centred, 10 pixels from the panel top.
     */
    private fun lazyInitAndOrOperatorsHeaderLabel(parent: JPanel): JLabel {
        if(andOrOperatorsHeaderLabel == null) {
            andOrOperatorsHeaderLabel = UIResourceUtil.getUserPreferenceAwareLabel("text.search-syntax-dialog.and-or-header-label", "& and |")
            andOrOperatorsHeaderLabel?.font = Font(FontManager.getPreferredFont(), Font.BOLD, 20)

            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.HORIZONTAL_CENTER, andOrOperatorsHeaderLabel, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            layout.putConstraint(SpringLayout.NORTH, andOrOperatorsHeaderLabel, 10, SpringLayout.NORTH, parent)
            parent.add(andOrOperatorsHeaderLabel!!)
        }

        return andOrOperatorsHeaderLabel!!
    }

    /**
     * Chip showing a full-width ampersand, placed left of the & explanation. It takes its colours
     * from this panel, so it inverts the panel's theme colours.
     */
    private fun lazyInitAndLabel(parent: JPanel): JLabel {
        if(andLabel == null) {
            andLabel = JLabel("＆")
            andLabel?.font = Font(FontManager.getPreferredFont(), Font.BOLD, 18)
            andLabel?.minimumSize = Dimension(30, 30)
            andLabel?.preferredSize = Dimension(30, 30)
            andLabel?.horizontalAlignment = SwingConstants.CENTER
            andLabel?.verticalAlignment = SwingConstants.CENTER
            andLabel?.background = parent.foreground
            andLabel?.foreground = parent.background
            andLabel?.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")

            val andExplanationLabel = lazyInitAndExplanationLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.EAST, andLabel, -10, SpringLayout.WEST, andExplanationLabel)
            layout.putConstraint(SpringLayout.NORTH, andLabel, 0, SpringLayout.NORTH, andExplanationLabel)
            parent.add(andLabel!!)
        }

        return andLabel!!
    }

    /**
     * First text row under the &/| heading. The & chip, the & example and the implicit note all
     * depend on it.
     */
    private fun lazyInitAndExplanationLabel(parent: JPanel): JTextArea {
        if(andExplanationLabel == null) {
            andExplanationLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.search-syntax-dialog.and-or-and-explanation-label", "Both the left and right must be TRUE to satisfy the search condition")
            andExplanationLabel?.foreground = parent.foreground
            andExplanationLabel?.preferredSize = Dimension(50, 40)

            val andOrOperatorsHeaderLabel = lazyInitAndOrOperatorsHeaderLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.WEST, andExplanationLabel, 50, SpringLayout.WEST, parent)
            // Inset 50 on the left and 10 on the right, giving the same 250-pixel text width as
            // the + row in a 310 panel.
            layout.putConstraint(SpringLayout.EAST, andExplanationLabel, -10, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.NORTH, andExplanationLabel, 20, SpringLayout.SOUTH, andOrOperatorsHeaderLabel)
            parent.add(andExplanationLabel!!)
        }

        return andExplanationLabel!!
    }

    /**
     * Centred example chip 5 pixels under the & explanation, drawn opaque so its inverted
     * background shows.
     */
    private fun lazyInitAndExampleLabel(parent: JPanel): JLabel {
        if(andExampleLabel == null) {
            andExampleLabel = UIResourceUtil.getUserPreferenceAwareLabel("text.search-syntax-dialog.and-or-and-example-label", "ex: ramen & gyoza")
            andExampleLabel?.isOpaque = true
            andExampleLabel?.font = Font(FontManager.getPreferredFont(), Font.BOLD, 13)
            andExampleLabel?.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
            andExampleLabel?.horizontalAlignment = SwingConstants.CENTER
            andExampleLabel?.background = parent.foreground
            andExampleLabel?.foreground = parent.background
            andExampleLabel?.preferredSize = Dimension(150, 30)

            val andExplanationLabel = lazyInitAndExplanationLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.HORIZONTAL_CENTER, andExampleLabel, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            layout.putConstraint(SpringLayout.NORTH, andExampleLabel, 5, SpringLayout.SOUTH, andExplanationLabel)
            parent.add(andExampleLabel!!)
        }

        return andExampleLabel!!
    }

    /**
     * 15x15 info icon sitting 10 pixels left of the &/| implicit note and top-aligned with it.
     */
    private fun lazyInitAndExplanationImplicitInfoIcon(parent: JPanel): JLabel{
        if(andExplanationImplicitInfoIcon == null) {
            val uiMode = UIModeManager.getUIMode()
            val theme = UIModeManager.getTheme()
            val iconColor = theme.getRegularLabelForegroundColor(uiMode)
            val icon = UIResourceUtil.getSvgIcon("info.svg", 15, 15, iconColor)
            andExplanationImplicitInfoIcon = JLabel(icon)

            val andExplanationImplicitLabel = lazyInitAndExplanationImplicitLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.EAST, andExplanationImplicitInfoIcon, -10, SpringLayout.WEST, andExplanationImplicitLabel)
            layout.putConstraint(SpringLayout.NORTH, andExplanationImplicitInfoIcon, 0, SpringLayout.NORTH, andExplanationImplicitLabel)
            parent.add(andExplanationImplicitInfoIcon!!)
        }

        return andExplanationImplicitInfoIcon!!
    }

    /**
     * Note that & is implied between two conditions. It is indented 30 past the explanation and
     * set 10 pixels under the & example.
     */
    private fun lazyInitAndExplanationImplicitLabel(parent: JPanel): JTextArea {
        if(andExplanationImplicitLabel == null) {
            andExplanationImplicitLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.search-syntax-dialog.and-or-and-implicit-label", "Implicitly added if no & or | operator precedes the 2nd condition")
            andExplanationImplicitLabel?.font = Font(FontManager.getPreferredFont(), Font.PLAIN, 11)
            andExplanationImplicitLabel?.preferredSize = Dimension(50, 50)

            val andExplanationLabel = lazyInitAndExplanationLabel(parent)
            val andExampleLabel = lazyInitAndExampleLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.WEST, andExplanationImplicitLabel, 30, SpringLayout.WEST, andExplanationLabel)
            layout.putConstraint(SpringLayout.EAST, andExplanationImplicitLabel, -10, SpringLayout.EAST, parent)
            // The | row below is anchored to this note, so changing this note's height shifts the
            // | chip, text and example together.
            layout.putConstraint(SpringLayout.NORTH, andExplanationImplicitLabel, 10, SpringLayout.SOUTH, andExampleLabel)
            parent.add(andExplanationImplicitLabel!!)
        }

        return andExplanationImplicitLabel!!
    }

    /**
     * Chip for the | row. Unlike the full-width characters on the other operator chips, it shows a
     * plain ASCII bar.
     */
    private fun lazyInitOrLabel(parent: JPanel): JLabel {
        if(orLabel == null) {
            orLabel = JLabel("|")
            orLabel?.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
            orLabel?.font = Font(FontManager.getPreferredFont(), Font.BOLD, 18)
            orLabel?.minimumSize = Dimension(30, 30)
            orLabel?.preferredSize = Dimension(30, 30)
            orLabel?.horizontalAlignment = SwingConstants.CENTER
            orLabel?.verticalAlignment = SwingConstants.CENTER
            orLabel?.background = parent.foreground
            orLabel?.foreground = parent.background

            val orExplanationLabel = lazyInitOrExplanationLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.EAST, orLabel, -10, SpringLayout.WEST, orExplanationLabel)
            layout.putConstraint(SpringLayout.NORTH, orLabel, 0, SpringLayout.NORTH, orExplanationLabel)
            parent.add(orLabel!!)
        }

        return orLabel!!
    }

    /**
     * Text row for |, 10 pixels under the & implicit note and inset 20 from the right.
     */
    private fun lazyInitOrExplanationLabel(parent: JPanel): JTextArea {
        if(orExplanationLabel == null) {
            orExplanationLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.search-syntax-dialog.and-or-or-explanation-label", "Either the left or right must be TRUE to satisfy the search condition")
            orExplanationLabel?.foreground = parent.foreground
            orExplanationLabel?.preferredSize = Dimension(50, 40)

            val andExplanationImplicitLabel = lazyInitAndExplanationImplicitLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.WEST, orExplanationLabel, 50, SpringLayout.WEST, parent)
            layout.putConstraint(SpringLayout.EAST, orExplanationLabel, -20, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.NORTH, orExplanationLabel, 10, SpringLayout.SOUTH, andExplanationImplicitLabel)
            parent.add(orExplanationLabel!!)
        }

        return orExplanationLabel!!
    }

    /**
     * Last child of the &/| panel, centred under the | explanation. As with the +/- panel, the
     * fixed 300 height must fit it.
     */
    private fun lazyInitOrExampleLabel(parent: JPanel): JLabel {
        if(orExampleLabel == null) {
            orExampleLabel = UIResourceUtil.getUserPreferenceAwareLabel("text.search-syntax-dialog.and-or-or-example-label", "ex: apple | orange")
            orExampleLabel?.isOpaque = true
            orExampleLabel?.font = Font(FontManager.getPreferredFont(), Font.BOLD, 13)
            orExampleLabel?.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
            orExampleLabel?.horizontalAlignment = SwingConstants.CENTER
            orExampleLabel?.background = parent.foreground
            orExampleLabel?.foreground = parent.background
            orExampleLabel?.preferredSize = Dimension(150, 30)

            val orExplanationLabel = lazyInitOrExplanationLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.HORIZONTAL_CENTER, orExampleLabel, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            layout.putConstraint(SpringLayout.NORTH, orExampleLabel, 5, SpringLayout.SOUTH, orExplanationLabel)
            parent.add(orExampleLabel!!)
        }

        return orExampleLabel!!
    }

    /**
     * Left-column panel placed 20 pixels under the +/- panel, 360 tall, the tallest of the four.
     * Its upper rows hang down from the heading, while the lower part is laid out bottom-up from
     * the exclusive-use note.
     */
    private fun lazyInitBeginsEndsWithExactMatchOperatorsPanel(parent: JPanel): JPanel {
        if(beginsEndsWithExactMatchOperatorsPanel == null) {
            beginsEndsWithExactMatchOperatorsPanel = JPanel()
            beginsEndsWithExactMatchOperatorsPanel?.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
            beginsEndsWithExactMatchOperatorsPanel?.layout = SpringLayout()

            val preferredWidth = if(EnvironmentUtils.isRunningInWindows()) 300 else 310
            val uiMode = UIModeManager.getUIMode()
            val theme = UIModeManager.getTheme()
            beginsEndsWithExactMatchOperatorsPanel?.background = theme.getSelectionBackgroundColor(uiMode)
            beginsEndsWithExactMatchOperatorsPanel?.foreground = theme.getSelectionForegroundColor(uiMode)
            beginsEndsWithExactMatchOperatorsPanel?.preferredSize = Dimension(preferredWidth, 360)

            // Building the +/- panel here guarantees it is placed before this panel is hung 20
            // pixels below it.
            val trueFalseOperatorsPanel = lazyInitTrueFalseOperatorsPanel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.WEST, beginsEndsWithExactMatchOperatorsPanel, 20, SpringLayout.WEST, parent)
            layout.putConstraint(SpringLayout.NORTH, beginsEndsWithExactMatchOperatorsPanel, 20, SpringLayout.SOUTH, trueFalseOperatorsPanel)
            // Ten children are built here. The builders of the lower rows pull in the bottom note
            // first, so the bottom-up chain is complete whichever of them runs first.
            lazyInitBeginsEndsWithExactMatchOperatorsHeaderLabel(beginsEndsWithExactMatchOperatorsPanel!!)
            lazyInitBeginsEndsWithLabel(beginsEndsWithExactMatchOperatorsPanel!!)
            lazyInitBeginsEndsWithExplanationLabel(beginsEndsWithExactMatchOperatorsPanel!!)
            lazyInitBeginsWithExampleLabel(beginsEndsWithExactMatchOperatorsPanel!!)
            lazyInitEndsWithExampleLabel(beginsEndsWithExactMatchOperatorsPanel!!)
            lazyInitExactMatchLabel(beginsEndsWithExactMatchOperatorsPanel!!)
            lazyInitExactMatchExplanationLabel(beginsEndsWithExactMatchOperatorsPanel!!)
            lazyInitExactMatchExampleLabel(beginsEndsWithExactMatchOperatorsPanel!!)
            lazyInitBeginsEndsWithExactMatchExclusiveUseExplanationIcon(beginsEndsWithExactMatchOperatorsPanel!!)
            lazyInitBeginsEndsWithExactMatchExclusiveUseExplanationLabel(beginsEndsWithExactMatchOperatorsPanel!!)
            parent.add(beginsEndsWithExactMatchOperatorsPanel!!)
        }

        return beginsEndsWithExactMatchOperatorsPanel!!
    }

    /**
     * Heading for the ~ and " panel: bold 20-point, centred, 10 pixels from the panel top.
     */
    private fun lazyInitBeginsEndsWithExactMatchOperatorsHeaderLabel(parent: JPanel): JLabel {
        if(beginsEndsWithExactMatchOperatorsHeaderLabel == null) {
            beginsEndsWithExactMatchOperatorsHeaderLabel = UIResourceUtil.getUserPreferenceAwareLabel("text.search-syntax-dialog.begins-ends-with-exact-match-header-label", "~ and \"")
            beginsEndsWithExactMatchOperatorsHeaderLabel?.font = Font(FontManager.getPreferredFont(), Font.BOLD, 20)

            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.HORIZONTAL_CENTER, beginsEndsWithExactMatchOperatorsHeaderLabel, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            layout.putConstraint(SpringLayout.NORTH, beginsEndsWithExactMatchOperatorsHeaderLabel, 10, SpringLayout.NORTH, parent)
            parent.add(beginsEndsWithExactMatchOperatorsHeaderLabel!!)
        }

        return beginsEndsWithExactMatchOperatorsHeaderLabel!!
    }

    /**
     * Chip showing a wave-dash character for ~, placed left of the ~ explanation and top-aligned
     * with it.
     */
    private fun lazyInitBeginsEndsWithLabel(parent: JPanel): JLabel {
        if(beginsEndsWithLabel == null) {
            beginsEndsWithLabel = JLabel("〜")
            beginsEndsWithLabel?.font = Font(FontManager.getPreferredFont(), Font.BOLD, 18)
            beginsEndsWithLabel?.minimumSize = Dimension(30, 30)
            beginsEndsWithLabel?.preferredSize = Dimension(30, 30)
            beginsEndsWithLabel?.horizontalAlignment = SwingConstants.CENTER
            beginsEndsWithLabel?.verticalAlignment = SwingConstants.CENTER
            beginsEndsWithLabel?.background = parent.foreground
            beginsEndsWithLabel?.foreground = parent.background
            beginsEndsWithLabel?.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")

            val beginsEndsWithExplanationLabel = lazyInitBeginsEndsWithExplanationLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.EAST, beginsEndsWithLabel, -10, SpringLayout.WEST, beginsEndsWithExplanationLabel)
            layout.putConstraint(SpringLayout.NORTH, beginsEndsWithLabel, 0, SpringLayout.NORTH, beginsEndsWithExplanationLabel)
            parent.add(beginsEndsWithLabel!!)
        }

        return beginsEndsWithLabel!!
    }

    /**
     * First text row, 20 pixels under the heading. Both ~ examples stack below it.
     */
    private fun lazyInitBeginsEndsWithExplanationLabel(parent: JPanel): JTextArea {
        if(beginsEndsWithExplanationLabel == null) {
            beginsEndsWithExplanationLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.search-syntax-dialog.begins-ends-with-exact-match-begins-ends-with-explanation-label", "For matching text which BEGINS or ENDS WITH the search condition")
            beginsEndsWithExplanationLabel?.foreground = parent.foreground
            beginsEndsWithExplanationLabel?.preferredSize = Dimension(50, 40)

            val beginsEndsWithExactMatchOperatorsHeaderLabel = lazyInitBeginsEndsWithExactMatchOperatorsHeaderLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.WEST, beginsEndsWithExplanationLabel, 50, SpringLayout.WEST, parent)
            layout.putConstraint(SpringLayout.EAST, beginsEndsWithExplanationLabel, -10, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.NORTH, beginsEndsWithExplanationLabel, 20, SpringLayout.SOUTH, beginsEndsWithExactMatchOperatorsHeaderLabel)
            parent.add(beginsEndsWithExplanationLabel!!)
        }

        return beginsEndsWithExplanationLabel!!
    }

    /**
     * Begins-with example, centred 5 pixels under the ~ explanation, with the operator written
     * after the text.
     */
    private fun lazyInitBeginsWithExampleLabel(parent: JPanel): JLabel {
        if(beginsWithExampleLabel == null) {
            beginsWithExampleLabel = UIResourceUtil.getUserPreferenceAwareLabel("text.search-syntax-dialog.begins-ends-with-exact-match-begins-with-example-label", "ex: vege~")
            beginsWithExampleLabel?.isOpaque = true
            beginsWithExampleLabel?.font = Font(FontManager.getPreferredFont(), Font.BOLD, 13)
            beginsWithExampleLabel?.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
            beginsWithExampleLabel?.horizontalAlignment = SwingConstants.CENTER
            beginsWithExampleLabel?.background = parent.foreground
            beginsWithExampleLabel?.foreground = parent.background
            beginsWithExampleLabel?.preferredSize = Dimension(150, 30)

            val beginsEndsWithExplanationLabel = lazyInitBeginsEndsWithExplanationLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.HORIZONTAL_CENTER, beginsWithExampleLabel, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            layout.putConstraint(SpringLayout.NORTH, beginsWithExampleLabel, 5, SpringLayout.SOUTH, beginsEndsWithExplanationLabel)
            parent.add(beginsWithExampleLabel!!)
        }

        return beginsWithExampleLabel!!
    }

    /**
     * Ends-with example stacked 5 pixels under the begins-with example, not under the explanation.
     * The exact-match text hangs from this chip.
     */
    private fun lazyInitEndsWithExampleLabel(parent: JPanel): JLabel {
        if(endsWithExampleLabel == null) {
            endsWithExampleLabel = UIResourceUtil.getUserPreferenceAwareLabel("text.search-syntax-dialog.begins-ends-with-exact-match-ends-with-example-label", "ex: ~noodles")
            endsWithExampleLabel?.isOpaque = true
            endsWithExampleLabel?.font = Font(FontManager.getPreferredFont(), Font.BOLD, 13)
            endsWithExampleLabel?.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
            endsWithExampleLabel?.horizontalAlignment = SwingConstants.CENTER
            endsWithExampleLabel?.background = parent.foreground
            endsWithExampleLabel?.foreground = parent.background
            endsWithExampleLabel?.preferredSize = Dimension(150, 30)

            val beginsWithExampleLabel = lazyInitBeginsWithExampleLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.HORIZONTAL_CENTER, endsWithExampleLabel, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            layout.putConstraint(SpringLayout.NORTH, endsWithExampleLabel, 5, SpringLayout.SOUTH, beginsWithExampleLabel)
            parent.add(endsWithExampleLabel!!)
        }

        return endsWithExampleLabel!!
    }

    /**
     * Chip showing a typographic closing double quote. Its top follows the exact-match
     * explanation's top, which is fixed by that label's NORTH constraint.
     */
    private fun lazyInitExactMatchLabel(parent: JPanel): JLabel {
        if(exactMatchLabel == null) {
            exactMatchLabel = JLabel("”")
            exactMatchLabel?.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
            exactMatchLabel?.font = Font(FontManager.getPreferredFont(), Font.BOLD, 18)
            exactMatchLabel?.minimumSize = Dimension(30, 30)
            exactMatchLabel?.preferredSize = Dimension(30, 30)
            exactMatchLabel?.horizontalAlignment = SwingConstants.CENTER
            exactMatchLabel?.verticalAlignment = SwingConstants.CENTER
            exactMatchLabel?.background = parent.foreground
            exactMatchLabel?.foreground = parent.background

            val exactMatchExplanationLabel = lazyInitExactMatchExplanationLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.EAST, exactMatchLabel, -10, SpringLayout.WEST, exactMatchExplanationLabel)
            layout.putConstraint(SpringLayout.NORTH, exactMatchLabel, 0, SpringLayout.NORTH, exactMatchExplanationLabel)
            parent.add(exactMatchLabel!!)
        }

        return exactMatchLabel!!
    }

    /**
     * Both vertical edges of this label are constrained. Its height is the space left between the
     * ends-with example and the exact-match example, and its 60-pixel preference does not decide
     * it.
     */
    private fun lazyInitExactMatchExplanationLabel(parent: JPanel): JTextArea {
        if(exactMatchExplanationLabel == null) {
            exactMatchExplanationLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.search-syntax-dialog.begins-ends-with-exact-match-exact-match-explanation-label", "The text within the double quotes must match exactly to satisfy the search condition")
            exactMatchExplanationLabel?.foreground = parent.foreground
            exactMatchExplanationLabel?.preferredSize = Dimension(50, 60)

            // Both anchors are built first. Building the exact-match example also builds the
            // exclusive-use note that it sits above.
            val endsWithExampleLabel = lazyInitEndsWithExampleLabel(parent)
            val exactMatchExampleLabel = lazyInitExactMatchExampleLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.WEST, exactMatchExplanationLabel, 50, SpringLayout.WEST, parent)
            layout.putConstraint(SpringLayout.EAST, exactMatchExplanationLabel, -10, SpringLayout.EAST, parent)
            // Top edge 20 pixels under the ends-with example and bottom edge 10 pixels above the
            // exact-match example.
            layout.putConstraint(SpringLayout.NORTH, exactMatchExplanationLabel, 20, SpringLayout.SOUTH, endsWithExampleLabel)
            layout.putConstraint(SpringLayout.SOUTH, exactMatchExplanationLabel, -10, SpringLayout.NORTH, exactMatchExampleLabel)
            parent.add(exactMatchExplanationLabel!!)
        }

        return exactMatchExplanationLabel!!
    }

    /**
     * Exact-match example, placed bottom-up so that it moves with the panel's bottom rather than
     * with the rows above it.
     */
    private fun lazyInitExactMatchExampleLabel(parent: JPanel): JLabel {
        if(exactMatchExampleLabel == null) {
            exactMatchExampleLabel = UIResourceUtil.getUserPreferenceAwareLabel("text.search-syntax-dialog.begins-ends-with-exact-match-exact-match-example-label", "ex: \"coffee\"")
            exactMatchExampleLabel?.isOpaque = true
            exactMatchExampleLabel?.font = Font(FontManager.getPreferredFont(), Font.BOLD, 13)
            exactMatchExampleLabel?.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
            exactMatchExampleLabel?.horizontalAlignment = SwingConstants.CENTER
            exactMatchExampleLabel?.background = parent.foreground
            exactMatchExampleLabel?.foreground = parent.background
            exactMatchExampleLabel?.preferredSize = Dimension(150, 30)

            val beginsEndsWithExactMatchExclusiveUseExplanationLabel = lazyInitBeginsEndsWithExactMatchExclusiveUseExplanationLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.HORIZONTAL_CENTER, exactMatchExampleLabel, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            // Its bottom sits 20 pixels above the top of the exclusive-use note. Only its 30-pixel
            // height then sets where its top falls.
            layout.putConstraint(SpringLayout.SOUTH, exactMatchExampleLabel, -20, SpringLayout.NORTH, beginsEndsWithExactMatchExclusiveUseExplanationLabel)
            parent.add(exactMatchExampleLabel!!)
        }

        return exactMatchExampleLabel!!
    }

    /**
     * Warning icon, unlike the info icons elsewhere, placed beside the note that ~ and " cannot be
     * combined and top-aligned with it.
     */
    private fun lazyInitBeginsEndsWithExactMatchExclusiveUseExplanationIcon(parent: JPanel): JLabel {
        if(beginsEndsWithExactMatchExclusiveUseExplanationIcon == null) {
            val uiMode = UIModeManager.getUIMode()
            val theme = UIModeManager.getTheme()
            val iconColor = theme.getRegularLabelForegroundColor(uiMode)
            val icon = UIResourceUtil.getSvgIcon("warning.svg", 15, 15, iconColor)
            beginsEndsWithExactMatchExclusiveUseExplanationIcon = JLabel(icon)

            val beginsEndsWithExactMatchExclusiveUseExplanationLabel = lazyInitBeginsEndsWithExactMatchExclusiveUseExplanationLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.EAST, beginsEndsWithExactMatchExclusiveUseExplanationIcon, -10, SpringLayout.WEST, beginsEndsWithExactMatchExclusiveUseExplanationLabel)
            layout.putConstraint(SpringLayout.NORTH, beginsEndsWithExactMatchExclusiveUseExplanationIcon, 0, SpringLayout.NORTH, beginsEndsWithExactMatchExclusiveUseExplanationLabel)
            parent.add(beginsEndsWithExactMatchExclusiveUseExplanationIcon!!)
        }

        return beginsEndsWithExactMatchExclusiveUseExplanationIcon!!
    }

    /**
     * The exclusive-use note is anchored only to the bottom of the panel, so with no NORTH
     * constraint its top is its bottom edge minus its 40-pixel height. It calls no other builder,
     * so every dependency chain in this panel ends here.
     */
    private fun lazyInitBeginsEndsWithExactMatchExclusiveUseExplanationLabel(parent: JPanel): JTextArea {
        if(beginsEndsWithExactMatchExclusiveUseExplanationLabel == null) {
            beginsEndsWithExactMatchExclusiveUseExplanationLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.search-syntax-dialog.begins-ends-with-exact-match-exclusive-use-explanation-label", "~ CANNOT be used with \" upon the same condition")
            beginsEndsWithExactMatchExclusiveUseExplanationLabel?.foreground = parent.foreground
            beginsEndsWithExactMatchExclusiveUseExplanationLabel?.preferredSize = Dimension(50, 40)

            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.WEST, beginsEndsWithExactMatchExclusiveUseExplanationLabel, 50, SpringLayout.WEST, parent)
            layout.putConstraint(SpringLayout.EAST, beginsEndsWithExactMatchExclusiveUseExplanationLabel, -10, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.SOUTH, beginsEndsWithExactMatchExclusiveUseExplanationLabel, -20, SpringLayout.SOUTH, parent)
            layout.putConstraint(SpringLayout.SOUTH, beginsEndsWithExactMatchExclusiveUseExplanationLabel, -10, SpringLayout.SOUTH, parent)
            parent.add(beginsEndsWithExactMatchExclusiveUseExplanationLabel!!)
        }

        return beginsEndsWithExactMatchExclusiveUseExplanationLabel!!
    }

    /**
     * Right-column panel 20 pixels under the &/| panel, 230 tall. Its seven children are a
     * heading, two bracket chips, one explanation and three examples.
     */
    private fun lazyInitCompoundOperatorsPanel(parent: JPanel): JPanel {
        if(compoundOperatorsPanel == null) {
            compoundOperatorsPanel = JPanel()
            compoundOperatorsPanel?.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
            compoundOperatorsPanel?.layout = SpringLayout()

            val preferredWidth = if(EnvironmentUtils.isRunningInWindows()) 300 else 310
            val uiMode = UIModeManager.getUIMode()
            val theme = UIModeManager.getTheme()
            compoundOperatorsPanel?.background = theme.getSelectionBackgroundColor(uiMode)
            compoundOperatorsPanel?.foreground = theme.getSelectionForegroundColor(uiMode)
            compoundOperatorsPanel?.preferredSize = Dimension(preferredWidth, 230)

            // The &/| panel is built first if needed, so that this panel can hang from its bottom
            // edge.
            val andOrOperatorsPanel = lazyInitAndOrOperatorsPanel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.EAST, compoundOperatorsPanel, -20, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.NORTH, compoundOperatorsPanel, 20, SpringLayout.SOUTH, andOrOperatorsPanel)
            lazyInitCompoundOperatorsHeaderLabel(compoundOperatorsPanel!!)
            lazyInitCompoundBeginLabel(compoundOperatorsPanel!!)
            lazyInitCompoundEndLabel(compoundOperatorsPanel!!)
            lazyInitCompoundExplanationLabel(compoundOperatorsPanel!!)
            lazyInitCompoundSimpleExampleLabel(compoundOperatorsPanel!!)
            lazyInitCompoundComplexExampleLabel(compoundOperatorsPanel!!)
            lazyInitCompoundFalseExampleLabel(compoundOperatorsPanel!!)
            parent.add(compoundOperatorsPanel!!)
        }

        return compoundOperatorsPanel!!
    }

    /**
     * Heading for the compound panel: bold 20-point, centred, 10 pixels from the panel top.
     */
    private fun lazyInitCompoundOperatorsHeaderLabel(parent: JPanel): JLabel {
        if(compoundOperatorsHeaderLabel == null) {
            compoundOperatorsHeaderLabel = UIResourceUtil.getUserPreferenceAwareLabel("text.search-syntax-dialog.compound-header-label", "( and )")
            compoundOperatorsHeaderLabel?.font = Font(FontManager.getPreferredFont(), Font.BOLD, 20)

            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.HORIZONTAL_CENTER, compoundOperatorsHeaderLabel, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            layout.putConstraint(SpringLayout.NORTH, compoundOperatorsHeaderLabel, 10, SpringLayout.NORTH, parent)
            parent.add(compoundOperatorsHeaderLabel!!)
        }

        return compoundOperatorsHeaderLabel!!
    }

    /**
     * The ( chip is placed from the ) chip rather than from the text: its right edge is 10 pixels
     * left of the ) chip's left edge.
     */
    private fun lazyInitCompoundBeginLabel(parent: JPanel): JLabel {
        if(compoundBeginLabel == null) {
            compoundBeginLabel = JLabel("(")
            compoundBeginLabel?.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
            compoundBeginLabel?.font = Font(FontManager.getPreferredFont(), Font.BOLD, 18)
            compoundBeginLabel?.minimumSize = Dimension(30, 30)
            compoundBeginLabel?.preferredSize = Dimension(30, 30)
            compoundBeginLabel?.horizontalAlignment = SwingConstants.CENTER
            compoundBeginLabel?.verticalAlignment = SwingConstants.CENTER
            compoundBeginLabel?.background = parent.foreground
            compoundBeginLabel?.foreground = parent.background

            val compoundEndLabel = lazyInitCompoundEndLabel(parent)
            val layout = parent.layout as SpringLayout
            // With the ) chip spanning x=50 to 80, this chip spans x=10 to 40.
            layout.putConstraint(SpringLayout.EAST, compoundBeginLabel, -10, SpringLayout.WEST, compoundEndLabel)
            layout.putConstraint(SpringLayout.NORTH, compoundBeginLabel, 0, SpringLayout.NORTH, compoundEndLabel)
            parent.add(compoundBeginLabel!!)
        }

        return compoundBeginLabel!!
    }

    /**
     * The ) chip sits directly left of the compound explanation and top-aligned with it. The (
     * chip is positioned from this one.
     */
    private fun lazyInitCompoundEndLabel(parent: JPanel): JLabel {
        if(compoundEndLabel == null) {
            compoundEndLabel = JLabel(")")
            compoundEndLabel?.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
            compoundEndLabel?.font = Font(FontManager.getPreferredFont(), Font.BOLD, 18)
            compoundEndLabel?.minimumSize = Dimension(30, 30)
            compoundEndLabel?.preferredSize = Dimension(30, 30)
            compoundEndLabel?.horizontalAlignment = SwingConstants.CENTER
            compoundEndLabel?.verticalAlignment = SwingConstants.CENTER
            compoundEndLabel?.background = parent.foreground
            compoundEndLabel?.foreground = parent.background

            val compoundExplanationLabel = lazyInitCompoundExplanationLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.EAST, compoundEndLabel, -10, SpringLayout.WEST, compoundExplanationLabel)
            layout.putConstraint(SpringLayout.NORTH, compoundEndLabel, 0, SpringLayout.NORTH, compoundExplanationLabel)
            parent.add(compoundEndLabel!!)
        }

        return compoundEndLabel!!
    }

    /**
     * Explanation for grouping, 20 pixels under the heading. The bracket chips and the first
     * example are placed from it.
     */
    private fun lazyInitCompoundExplanationLabel(parent: JPanel): JTextArea {
        if(compoundExplanationLabel == null) {
            compoundExplanationLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel("text.search-syntax-dialog.compound-explanation-label", "For treating multiple search conditions as one")
            compoundExplanationLabel?.foreground = parent.foreground
            compoundExplanationLabel?.preferredSize = Dimension(50, 40)

            val compoundOperatorsHeaderLabel = lazyInitCompoundOperatorsHeaderLabel(parent)
            val layout = parent.layout as SpringLayout
            // The left inset is 90 instead of 50 to fit two 30-pixel chips with three 10-pixel
            // gaps: 10 + 30 + 10 + 30 + 10 = 90.
            layout.putConstraint(SpringLayout.WEST, compoundExplanationLabel, 90, SpringLayout.WEST, parent)
            layout.putConstraint(SpringLayout.EAST, compoundExplanationLabel, -10, SpringLayout.EAST, parent)
            layout.putConstraint(SpringLayout.NORTH, compoundExplanationLabel, 20, SpringLayout.SOUTH, compoundOperatorsHeaderLabel)
            parent.add(compoundExplanationLabel!!)
        }

        return compoundExplanationLabel!!
    }

    /**
     * First compound example, centred 5 pixels under the explanation. The compound examples use
     * 250-pixel chips because their text is longer.
     */
    private fun lazyInitCompoundSimpleExampleLabel(parent: JPanel): JLabel {
        if(compoundSimpleExampleLabel == null) {
            compoundSimpleExampleLabel = UIResourceUtil.getUserPreferenceAwareLabel("text.search-syntax-dialog.compound-simple-example-label", "ex: (burger & fries)")
            compoundSimpleExampleLabel?.isOpaque = true
            compoundSimpleExampleLabel?.font = Font(FontManager.getPreferredFont(), Font.BOLD, 13)
            compoundSimpleExampleLabel?.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
            compoundSimpleExampleLabel?.horizontalAlignment = SwingConstants.CENTER
            compoundSimpleExampleLabel?.background = parent.foreground
            compoundSimpleExampleLabel?.foreground = parent.background
            compoundSimpleExampleLabel?.preferredSize = Dimension(250, 30)

            val compoundExplanationLabel = lazyInitCompoundExplanationLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.HORIZONTAL_CENTER, compoundSimpleExampleLabel, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            layout.putConstraint(SpringLayout.NORTH, compoundSimpleExampleLabel, 5, SpringLayout.SOUTH, compoundExplanationLabel)
            parent.add(compoundSimpleExampleLabel!!)
        }

        return compoundSimpleExampleLabel!!
    }

    /**
     * Grouping example nested two levels deep, stacked under the simple example. It uses 12-point
     * bold where the other example chips use 13.
     */
    private fun lazyInitCompoundComplexExampleLabel(parent: JPanel): JLabel {
        if(compoundComplexExampleLabel == null) {
            compoundComplexExampleLabel = UIResourceUtil.getUserPreferenceAwareLabel("text.search-syntax-dialog.compound-complex-example-label", "ex: ((fruit | vegetable | meat) & bread)")
            compoundComplexExampleLabel?.isOpaque = true
            compoundComplexExampleLabel?.font = Font(FontManager.getPreferredFont(), Font.BOLD, 12)
            compoundComplexExampleLabel?.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
            compoundComplexExampleLabel?.horizontalAlignment = SwingConstants.CENTER
            compoundComplexExampleLabel?.background = parent.foreground
            compoundComplexExampleLabel?.foreground = parent.background
            compoundComplexExampleLabel?.preferredSize = Dimension(250, 30)

            val compoundSimpleExampleLabel = lazyInitCompoundSimpleExampleLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.HORIZONTAL_CENTER, compoundComplexExampleLabel, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            layout.putConstraint(SpringLayout.NORTH, compoundComplexExampleLabel, 5, SpringLayout.SOUTH, compoundSimpleExampleLabel)
            parent.add(compoundComplexExampleLabel!!)
        }

        return compoundComplexExampleLabel!!
    }

    /**
     * Last row of the compound panel, under the complex example, showing a minus applied to a
     * whole group.
     */
    private fun lazyInitCompoundFalseExampleLabel(parent: JPanel): JLabel {
        if(compoundFalseExampleLabel == null) {
            compoundFalseExampleLabel = UIResourceUtil.getUserPreferenceAwareLabel("text.search-syntax-dialog.compound-false-example-label", "ex: -(pasta & beer)")
            compoundFalseExampleLabel?.isOpaque = true
            compoundFalseExampleLabel?.font = Font(FontManager.getPreferredFont(), Font.BOLD, 13)
            compoundFalseExampleLabel?.putClientProperty("FlatLaf.style", "border: 5,5,5,5,,,15")
            compoundFalseExampleLabel?.horizontalAlignment = SwingConstants.CENTER
            compoundFalseExampleLabel?.background = parent.foreground
            compoundFalseExampleLabel?.foreground = parent.background
            compoundFalseExampleLabel?.preferredSize = Dimension(250, 30)

            val compoundComplexExampleLabel = lazyInitCompoundComplexExampleLabel(parent)
            val layout = parent.layout as SpringLayout
            layout.putConstraint(SpringLayout.HORIZONTAL_CENTER, compoundFalseExampleLabel, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            layout.putConstraint(SpringLayout.NORTH, compoundFalseExampleLabel, 5, SpringLayout.SOUTH, compoundComplexExampleLabel)
            parent.add(compoundFalseExampleLabel!!)
        }

        return compoundFalseExampleLabel!!
    }
}
