/*
 * Shows a fixed 400-by-200 modal dialog over its owner frame, on a theme-coloured panel laid out
 * with SpringLayout. The app icon sits at the top left, a bold message to its right, and a single
 * confirm button at the bottom right. The constructor builds the whole UI but leaves the dialog
 * hidden. display() then shows it, and because the dialog is modal that call waits until the
 * button or the window's close box disposes it.
 */
package net.peldenex.momiji.app.ui.custom

import java.awt.Dimension
import java.awt.Font
import java.awt.Image
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.ByteArrayInputStream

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

internal class MessageDialogWindow(owner: JFrame, title: String, private val message: String, private val okButtonText: String = "OK") : JDialog(owner, true) {

    /**
     * Each component field starts null and is filled once by its lazyInit method; later calls
     * return the same component.
     */
    private var contentPanel: JPanel? = null
    private var appIcon: JLabel? = null
    private var messageLabel: JTextArea? = null
    private var confirmButton: JButton? = null

    init {
        this.title = title
        initUI()
        this.isVisible = false
    }

    /**
     * Blocks while the modal dialog is open, and returns true however it was closed.
     */
    fun display(): Boolean {
        this.show()
        return true
    }


    private fun initUI() {
        // pack() sizes the dialog to the preferred 400 by 200 set here.
        minimumSize = Dimension(400, 200)
        preferredSize = Dimension(400, 200)
        maximumSize = Dimension(400, 200)
        defaultCloseOperation = DISPOSE_ON_CLOSE
        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent?) {
                e?.window?.dispose()
            }
        })

        val panel = JPanel()
        panel.layout = SpringLayout()

        val uiMode = UIModeManager.getUIMode()
        val theme = UIModeManager.theme

        panel.background = theme.getPaneBackgroundColor(uiMode)
        this.add(panel)
        contentPanel = panel

        // Order matters: the message label's left edge is anchored to the icon's right edge.
        lazyInitAppIcon(panel)
        lazyInitMessageLabel(panel)
        lazyInitOkButton(panel)

        pack()
        // A null reference centres the dialog on the screen rather than on the owner.
        setLocationRelativeTo(null)

    }

    private fun lazyInitAppIcon(parent: JPanel): JLabel? {
        if (this.appIcon == null) {
            // The !! throws if the icon resource is missing, which aborts construction. A file
            // that ImageIO cannot decode instead makes this method return null, and no icon is
            // added.
            val iconBytes = UIResourceUtil.getIconResource("app-icon.png")!!
            val iconStream = ByteArrayInputStream(iconBytes)
            val icon = ImageIO.read(iconStream) ?: return null
            val image = ImageIcon(icon).image
            val newImg = image?.getScaledInstance(50, 50, Image.SCALE_SMOOTH)

            val label = JLabel(ImageIcon(newImg))

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, label, 20,
                    SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 20,
                    SpringLayout.NORTH, parent)
            parent.add(label)

            this.appIcon = label
        }
        return this.appIcon!!
    }

    private fun lazyInitMessageLabel(parent: JPanel):JTextArea {
        if (this.messageLabel == null) {
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()

            val fontName = FontManager.getPreferredFont();
            label.font = Font(fontName, Font.BOLD, 14)
            label.text = this.message

            val anchor = lazyInitAppIcon(parent)

            val parentLayout = parent.layout as SpringLayout
            // The message runs from 20 pixels right of the icon to 20 pixels inside the panel's
            // right edge, so its width follows the space the icon leaves.
            parentLayout.putConstraint(SpringLayout.WEST, label, 20,
                    SpringLayout.EAST, anchor)
            parentLayout.putConstraint(SpringLayout.EAST, label, -20,
                    SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 20,
                    SpringLayout.NORTH, parent)

            parent.add(label)
            this.messageLabel = label
        }
        return this.messageLabel!!
    }

    private fun lazyInitOkButton(parent: JPanel): JButton {
        if (this.confirmButton == null) {
            val button = UIResourceUtil.getButton(this.okButtonText, true)
            // Disposing closes the dialog and ends the wait in display().
            button.addActionListener {
                dispose()
            }
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, button, -20,
                    SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, button, -20,
                    SpringLayout.SOUTH, parent)
            this.confirmButton = button
            parent.add(button)

        }
        return this.confirmButton!!
    }
}
