/*
 * Builds a fixed-size modal dialog that offers an update for one OS entry and reports the user's
 * choice over the pub-sub hub. The constructor sets the localized title and lays out the panel
 * once, and display then shows the dialog. Each lazyInit method creates its component only while
 * its field is null, pins it in place with SpringLayout constraints and adds it to the panel, so
 * repeat calls return the same instance. Each of the three buttons sends its own message and then
 * disposes the dialog, so one press ends the dialog.
 */
package net.peldenex.momiji.app.ui.app.update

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
import javax.swing.WindowConstants

import net.peldenex.momiji.app.Momiji
import net.peldenex.momiji.app.ui.UIMode
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.themes.Theme
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToDownloadAppUpdateMessage
import net.peldenex.momiji.pubsub.messages.PubSubUserDidElectToSkipAppUpdateMessage
import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.models.update.AppManifest
import net.peldenex.pubsub.PubSubHub

class AppUpdateDialog(owner: JFrame, private val osEntry: AppManifest.OsEntry) : JDialog(owner, true) {
    private var contentPanel: JPanel? = null
    private var appIcon: JLabel? = null
    private var messageLabel: JTextArea? = null
    private var downloadButton: JButton? = null
    private var remindButton: JButton? = null
    private var skipButton: JButton? = null

    init {
        val locale: String = LocaleManager.getPreferredLocale()
        title = UIResourceUtil.getLocalizedText("dialog.notify-app-update-title", locale, "Momiji App Update")
        initUI()
        isVisible = false
    }

    /**
     * Because the dialog is modal, show() returns only after the dialog is hidden or disposed,
     * which here means after a button press; the result is always true.
     */
    fun display(): Boolean {
        show()
        return true
    }

    private fun initUI() {
        // The minimum, preferred and maximum sizes are all 500x220, so pack keeps that size and
        // the buttons anchored to the bottom stay 20 px above the lower edge.
        minimumSize = Dimension(500, 220)
        preferredSize = Dimension(500, 220)
        maximumSize = Dimension(500, 220)
        // With DO_NOTHING_ON_CLOSE, a close request sends no message, so a choice is reported only
        // through a button.
        defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) {
                // Close requests are ignored; the dialog is left through its buttons.
            }
        })
        val panel = JPanel()
        panel.layout = SpringLayout()
        val uiMode: UIMode = UIModeManager.getUIMode()
        val theme: Theme = UIModeManager.getTheme()
        panel.setBackground(theme.getPaneBackgroundColor(uiMode))
        this.add(panel)
        contentPanel = panel
        // The icon is created first, and lazyInitMessageLabel asks for it again to use the cached
        // label as its west anchor.
        lazyInitAppIcon(panel)
        lazyInitMessageLabel(panel)
        lazyInitDownloadButton(panel)
        lazyInitSkipButton(panel)
        lazyInitRemindButton(panel)
        this.pack()
        // A null argument centres the dialog on the screen instead of over the owner frame.
        this.setLocationRelativeTo(null)
    }

    private fun lazyInitAppIcon(parent: JPanel): JLabel? {
        if (appIcon == null) {
            val iconBytes: ByteArray? = UIResourceUtil.getIconResource("app-icon.png")
            val iconStream = ByteArrayInputStream(iconBytes)
            // If the bytes cannot be decoded, ImageIO.read gives null; this returns null without
            // setting appIcon, so a later call tries the read again.
            val icon: Image? = ImageIO.read(iconStream)
            if (icon == null) {
                return null
            }
            var image: Image? = ImageIcon(icon).image
            // The image is scaled to 50x50, and the label is pinned 20 px in from the panel's
            // top-left corner.
            val newImg = image?.getScaledInstance(50, 50, Image.SCALE_SMOOTH)
            image = newImg
            val label = JLabel(ImageIcon(image))
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, label, 20, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 20, SpringLayout.NORTH, parent)
            parent.add(label)
            appIcon = label
        }
        return appIcon!!
    }

    private fun lazyInitMessageLabel(parent: JPanel): JTextArea {
        if (messageLabel == null) {
            val localVersion = Momiji.getAppVersion()
            val newVersion = osEntry.version
            val label: JTextArea = UIResourceUtil.getUserPreferenceAwareTextAreaLabel()
            var fontName: String = FontManager.getPreferredFont()
            label.setFont(Font(fontName, Font.BOLD, 14))
            val locale: String = LocaleManager.getPreferredLocale()
            // Each placeholder maps to a per-language value, and both languages get the same
            // version string.
            val vars: MutableMap<String, MutableMap<String, String>> = mutableMapOf()
            vars["<variable-a>"] = mutableMapOf(Constants.languageEnglish to newVersion, Constants.languageJapanese to newVersion)
            vars["<variable-b>"] = mutableMapOf(Constants.languageEnglish to localVersion, Constants.languageJapanese to localVersion)
            // With a new version 2.1.0 and a local version 2.0.3, the fallback text reads "v2.1.0
            // of Momiji is now available ... Currently you are running v2.0.3."
            val message: String = UIResourceUtil.getLocalizedText(
                "dialog.notify-app-update-message", locale,
                "v<variable-a> of Momiji is now available.  Would you like to download the update?\n\nCurrently you are running v<variable-b>.",
                vars
            )
            label.setText(message)
            val anchor = lazyInitAppIcon(parent)
            val parentLayout = parent.layout as SpringLayout
            // The west edge sits 20 px right of the icon and the east edge 20 px inside the panel,
            // so the text area gets the width between them; its top lines up with the icon's top.
            parentLayout.putConstraint(SpringLayout.WEST, label, 20, SpringLayout.EAST, anchor)
            parentLayout.putConstraint(SpringLayout.EAST, label, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, label, 20, SpringLayout.NORTH, parent)
            parent.add(label)
            this.messageLabel = label
        }
        return messageLabel!!
    }

    private fun lazyInitSkipButton(parent: JPanel): JButton {
        if (skipButton == null) {
            val locale: String = LocaleManager.getPreferredLocale()
            val vars: MutableMap<String, MutableMap<String, String>> = mutableMapOf()
            vars["<variable>"] = mutableMapOf(Constants.languageEnglish to osEntry.version, Constants.languageJapanese to osEntry.version)
            // For version 2.1.0 the fallback text reads "Skip v2.1.0".
            val text: String = UIResourceUtil.getLocalizedText("dialog.notify-app-update-skip-button", locale, "Skip v<variable>", vars)
            val button: JButton = UIResourceUtil.getButton(text, false)
            button.addActionListener {
                // The message carries the version being skipped, and the dialog is disposed
                // straight after it is sent.
                PubSubUserDidElectToSkipAppUpdateMessage(osEntry.version).sendViaMainHub()
                dispose()
            }
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.WEST, button, 20, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, button, -20, SpringLayout.SOUTH, parent)
            skipButton = button
            parent.add(button)
        }
        return skipButton!!
    }

    private fun lazyInitRemindButton(parent: JPanel): JButton {
        if (remindButton == null) {
            val locale: String = LocaleManager.getPreferredLocale()
            val text: String = UIResourceUtil.getLocalizedText("dialog.notify-app-update-remind-button", locale, "Remind me later")
            val button: JButton = UIResourceUtil.getButton(text, false)
            button.addActionListener {
                // This sends a topic-only message with no payload, unlike the other two buttons,
                // which send typed messages.
                PubSubHub.sendBasicMessage(PubSubTopics.userDidElectToBeRemindedLaterAboutAppUpdate)
                dispose()
            }
            val parentLayout = parent.layout as SpringLayout
            // All three buttons sit 20 px above the bottom: skip on the left, remind centred,
            // download on the right.
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, button, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, button, -20, SpringLayout.SOUTH, parent)
            remindButton = button
            parent.add(button)
        }
        return remindButton!!
    }

    private fun lazyInitDownloadButton(parent: JPanel): JButton {
        if (downloadButton == null) {
            val locale: String = LocaleManager.getPreferredLocale()
            val text: String = UIResourceUtil.getLocalizedText("dialog.notify-app-update-download-button", locale, "Download now...")
            // Only this button is created with true; the other two pass false.
            val button: JButton = UIResourceUtil.getButton(text, true)
            button.addActionListener {
                // Each press picks one of osEntry.paths at random, and random() throws
                // NoSuchElementException if paths is empty.
                val path = osEntry.paths.random()
                PubSubUserDidElectToDownloadAppUpdateMessage(path).sendViaMainHub()
                dispose()
            }
            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.EAST, button, -20, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.SOUTH, button, -20, SpringLayout.SOUTH, parent)
            downloadButton = button
            parent.add(button)
        }
        return (downloadButton)!!
    }
}
