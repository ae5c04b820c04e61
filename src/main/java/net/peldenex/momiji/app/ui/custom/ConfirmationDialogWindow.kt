/*
 * Builds a fixed-size modal confirmation dialog with an app icon, a message and two buttons, laid
 * out with SpringLayout on a themed panel. Each component is made by a lazy initializer that
 * caches it in a nullable field, so it is created and added to the panel only once. display blocks
 * on the modal dialog until a button records the choice in selection and disposes the window. The
 * caller then reads didConfirm.
 */
package net.peldenex.momiji.app.ui.custom

import java.awt.Dimension
import java.awt.Font
import java.awt.Image
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.InputStream

import javax.imageio.ImageIO
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.SpringLayout

import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.util.UIResourceUtil

class ConfirmationDialogWindow(
    owner: JFrame,
    title: String,
    private val confirmationMessage: String,
    private val confirmButtonText: String,
    private val cancelButtonText: String,
) : JDialog(owner, true) {

    /**
     * These fields cache the components so that a repeated lazyInit call returns the existing
     * component instead of adding a second one.
     */
    private var contentPanel : JPanel? = null
    private var appIcon : JLabel? = null
    private var confirmationMessageLabel : JTextArea? = null
    private var confirmButton : JButton? = null
    private var cancelButton : JButton? = null

    /**
     * Stays null until a button is clicked: true means confirm, false means cancel.
     */
    private var selection : Boolean? = null

    init {
        this.title = title
        initUI()
        isVisible = false
    }

    /**
     * On a modal dialog, show blocks until dispose runs in a button handler. The return value is
     * always true, so the user's choice must be read from didConfirm.
     */
    fun display(): Boolean {
        show()
        return true
    }

    /**
     * Comparing with true makes a null selection count as not confirmed.
     */
    fun didConfirm(): Boolean = selection == true

    //region Initialization
    private fun initUI() {
        // Setting the minimum, preferred and maximum sizes to the same 450x220 keeps pack from
        // resizing the dialog.
        minimumSize = Dimension(450, 220)
        preferredSize = Dimension(450, 220)
        maximumSize = Dimension(450, 220)
        // Together with the no-op windowClosing handler, this makes the title-bar close control do
        // nothing, so only the two buttons end the dialog.
        defaultCloseOperation = DO_NOTHING_ON_CLOSE

        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) {
                // no-op
            }
        })

        val panel = JPanel().apply {
            layout = SpringLayout()
            val uiMode = UIModeManager.getUIMode()
            val theme = UIModeManager.theme
            background = theme.getPaneBackgroundColor(uiMode)
        }
        add(panel)
        this.contentPanel = panel

        lazyInitAppIcon(panel)
        lazyInitConfirmationMessageLabel(panel)
        lazyInitConfirmButton(panel)
        lazyInitCancelButton(panel)
        // pack comes after all components are added, and setLocationRelativeTo(null) then centers
        // the dialog on the screen.
        pack()
        setLocationRelativeTo(null)
    }

    /**
     * The !! throws if the icon resource is missing. If ImageIO cannot decode the bytes, the
     * method returns null and nothing is added. Otherwise the icon is scaled to 50x50 and pinned
     * 20px from the panel's top-left corner.
     */
    private fun lazyInitAppIcon(parent: JPanel): JLabel? {
        if (appIcon == null) {
            val iconBytes: ByteArray = UIResourceUtil.getIconResource("app-icon.png")!!
            val iconStream: InputStream = ByteArrayInputStream(iconBytes)
            val icon: BufferedImage? = ImageIO.read(iconStream)
            if (icon == null) {
                return null
            } else {
                val image: Image? = ImageIcon(icon).image
                val newImg: Image? = image?.getScaledInstance(50, 50, Image.SCALE_SMOOTH)
                val label = JLabel(ImageIcon(newImg))
                val parentLayout = parent.layout as SpringLayout
                parentLayout.putConstraint(SpringLayout.WEST, label, 20, SpringLayout.WEST, parent)
                parentLayout.putConstraint(SpringLayout.NORTH, label, 20, SpringLayout.NORTH, parent)
                parent.add(label)
                appIcon = label
            }
        }
        return appIcon!!
    }

    private fun lazyInitConfirmationMessageLabel(parent: JPanel): JTextArea {
        if (confirmationMessageLabel == null) {
            val label =
                UIResourceUtil.getUserPreferenceAwareTextAreaLabel().apply {
                    val fontName = FontManager.getPreferredFont()
                    setFont(Font(fontName, Font.BOLD, 14))
                    setText(confirmationMessage)
                }
            // Returns the cached icon label. The message then spans from 20px right of the icon to
            // 20px before the panel's right edge, aligned with the icon's top.
            val anchor = lazyInitAppIcon(parent)
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, label, 20, SpringLayout.EAST, anchor)
            parentLayout.putConstraint(SpringLayout.EAST, label, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 20, SpringLayout.NORTH, parent)
            parent.add(label)
            confirmationMessageLabel = label
        }
        return confirmationMessageLabel!!
    }

    private fun lazyInitCancelButton(parent: JPanel): JButton {
        if (cancelButton == null) {
            val button =
                UIResourceUtil.getButton(cancelButtonText, false).apply {
                    // Recording the selection before dispose ensures the value is set by the time
                    // the blocking display call returns.
                    addActionListener {
                        selection = false
                        dispose()
                    }
                }
            val parentLayout = parent.layout as SpringLayout
            // Cancel is placed 20px from the bottom-left corner, and confirm is mirrored 20px from
            // the bottom-right.
            parentLayout.putConstraint(SpringLayout.WEST, button, 20, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, button, -20, SpringLayout.SOUTH, parent)
            cancelButton = button
            parent.add(button)
        }
        return cancelButton!!
    }

    private fun lazyInitConfirmButton(parent: JPanel): JButton {
        if (confirmButton == null) {
            val button =
                UIResourceUtil.getButton(confirmButtonText, true).apply {
                    addActionListener {
                        selection = true
                        dispose()
                    }
                }
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, button, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, button, -20, SpringLayout.SOUTH, parent)
            confirmButton = button
            parent.add(button)
        }
        return confirmButton!!
    }
    //endregion Initialization
}
