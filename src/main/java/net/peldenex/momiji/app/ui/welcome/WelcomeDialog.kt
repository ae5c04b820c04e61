/*
 * Shows the first-run welcome dialog: an introduction, the HTML user license, an agreement check
 * box and Close and Start buttons, all laid out with SpringLayout inside an 800 by 600 panel. The
 * dialog owns a WelcomeDialogController, which is created before the UI and subscribed to the hub,
 * and the dialog unsubscribes it in removeNotify. The widgets do no work beyond publishing: button
 * clicks and license link clicks go out as pub/sub messages, and the controller handles them and
 * hides the dialog. Because the dialog is application-modal, showing it at the end of construction
 * blocks the constructing thread until the dialog is hidden.
 */
package net.peldenex.momiji.app.ui.welcome

import java.awt.Dialog
import java.awt.Dimension
import java.awt.Font
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JDialog
import javax.swing.JEditorPane
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SpringLayout
import javax.swing.SpringLayout.EAST
import javax.swing.SpringLayout.NORTH
import javax.swing.SpringLayout.SOUTH
import javax.swing.SpringLayout.WEST
import javax.swing.SwingUtilities
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

import kotlin.text.Charsets

import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.ui.common.FontManager
import net.peldenex.momiji.app.ui.common.LocaleManager
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.momiji.pubsub.messages.PubSubUserDidSelectWelcomeDialogLinkMessage
import net.peldenex.pubsub.PubSubHub

/**
 * Application-modal, so the owner frame and the other windows take no input while the dialog is
 * shown.
 */
class WelcomeDialog(window: JFrame): JDialog(window, Dialog.ModalityType.APPLICATION_MODAL) {

    /**
     * Built in the field initializer, so it is subscribed before initUI runs and before any button
     * can publish. It holds a reference to this dialog while the dialog is only partly
     * constructed.
     */
    private val controller = WelcomeDialogController(this)

    /**
     * Each widget field is filled once by its lazyInit method and stays null until then.
     */
    private var contentPanel: JPanel? = null
    private var introductionLabel: JTextArea? = null
    private var licenseWebView: JScrollPane? = null
    private var agreementCheckBox: JCheckBox? = null
    private var closeButton: JButton? = null
    private var startButton: JButton? = null

    init {
        // Closing from the title bar disposes the dialog, which releases its native peer and so
        // leads to removeNotify below.
        defaultCloseOperation = DISPOSE_ON_CLOSE
        addWindowListener(object: WindowAdapter() {
            override fun windowClosing(e: WindowEvent?) {
            }
        })
        initUI()
    }

    override fun removeNotify() {
        // Unsubscribes the controller when the native peer is released, as on dispose; hiding the
        // dialog alone does not run this.
        PubSubHub.remove(controller)
        super.removeNotify()
    }

    private fun initUI() {
        isResizable = false
        // The locale is used only for the title here; the other widgets get their text from
        // resource keys, with fallbacks.
        val locale = LocaleManager.getPreferredLocale()
        title = UIResourceUtil.getLocalizedText("text.welcome-dialog.window-title", locale, "Welcome to Momiji")
        initContentPanel(this)
        // pack sizes the dialog from the panel's 800 by 600 preferred size, and the null argument
        // centres the dialog on the screen.
        pack()
        setLocationRelativeTo(null)
        // Making a modal dialog visible blocks here until the controller or the window close hides
        // it, so the WelcomeDialog constructor returns only after the user has chosen.
        isVisible = true
    }

    private fun initContentPanel(parent: JDialog) {
        contentPanel = JPanel()
        contentPanel!!.layout = SpringLayout()
        val uiMode = UIModeManager.getUIMode()
        val theme = UIModeManager.getTheme()
        contentPanel!!.foreground = theme.getRegularLabelForegroundColor(uiMode)
        contentPanel!!.background = theme.getPaneBackgroundColor(uiMode)
        contentPanel!!.preferredSize = Dimension(800, 600)

        // Each lazyInit either builds and adds its widget or returns the one already built. A
        // widget anchored to another calls that one's lazyInit, so these calls work in any order
        // and nothing is added twice.
        lazyInitIntroductionLabel(contentPanel!!)
        lazyInitLicenseWebView(contentPanel!!)
        lazyInitAgreementCheckBox(contentPanel!!)
        lazyInitCloseButton(contentPanel!!)
        lazyInitStartButton(contentPanel!!)

        parent.add(contentPanel)
    }

    private fun lazyInitIntroductionLabel(parent: JPanel): JTextArea {
        if (introductionLabel == null) {
            val fallBackText = """
                Momiji is private web search that works for YOU.
                
                This means your searches are performed, anonymously, within this device.
                Soon Momiji will begin downloading the search index which makes all this possible.
                
                But before we get started, you must read and agree to the below user license.
                If you are not of the age of majority (an adult) in your jurisdiction please ask a parent or guardian, who is of the age of majority, to proceed on your behalf, or turn this software off.""".trimIndent()
            introductionLabel = UIResourceUtil.getUserPreferenceAwareTextAreaLabel(
                "text.welcome-dialog.introduction-label",
                fallBackText
            )
            introductionLabel!!.font = Font(FontManager.getPreferredFont(), Font.BOLD, 14)
            introductionLabel!!.foreground = parent.foreground
            introductionLabel!!.maximumSize = Dimension(350, 200)
            (parent.layout as SpringLayout).apply {
                putConstraint(
                    WEST,
                    introductionLabel!!,
                    Constants.uISectionLeftMargin,
                    WEST,
                    parent
                )
                putConstraint(
                    EAST,
                    introductionLabel!!,
                    -Constants.uISectionRightMargin,
                    EAST,
                    parent
                )
                putConstraint(
                    NORTH,
                    introductionLabel!!,
                    Constants.uISectionTopMargin,
                    NORTH,
                    parent
                )
            }
            parent.add(introductionLabel)
        }
        return introductionLabel!!
    }

    private fun lazyInitLicenseWebView(parent: JPanel): JScrollPane {
        if (licenseWebView == null) {
            val editorPane = JEditorPane().apply {
                isEditable = false
                contentType = "text/html"
                val contents = UIResourceUtil.getTextResource("user-license-en.html")?.toString(Charsets.UTF_8)
                // A missing or empty resource leaves the pane with no text.
                if (!contents.isNullOrEmpty()) {
                    text = contents
                }
                addHyperlinkListener(object: HyperlinkListener {
                    override fun hyperlinkUpdate(e: HyperlinkEvent) {
                        // Only clicks are forwarded, and hover ENTERED and EXITED events are
                        // ignored. The URL string goes out as a message, and the controller opens
                        // it in a browser.
                        if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) {
                            val url = e.url.toString()
                            PubSubUserDidSelectWelcomeDialogLinkMessage(url).sendViaMainHub()
                        }
                    }
                })
            }
            licenseWebView = JScrollPane(editorPane)
            // With both WEST and EAST tied to the panel, the width follows the panel, so only the
            // 300 height of this size has any effect.
            licenseWebView!!.preferredSize = Dimension(50, 300)
            licenseWebView!!.border = BorderFactory.createEmptyBorder()

            // Fetched, or built, here so the license view can hang 20 pixels below the label
            // whatever the init order.
            val introductionLabel = lazyInitIntroductionLabel(parent);
            (parent.layout as SpringLayout).apply {
                putConstraint(WEST, licenseWebView!!, 0, WEST, parent)
                putConstraint(EAST, licenseWebView!!, 0, EAST, parent)
                putConstraint(NORTH, licenseWebView!!, 20, SOUTH, introductionLabel)
            }
            parent.add(licenseWebView)
            // Deferred to a later event so it runs after the pane has been laid out, leaving the
            // license shown from its top.
            SwingUtilities.invokeLater {
                licenseWebView!!.verticalScrollBar.value = 0
            }
        }
        return licenseWebView!!
    }

    private fun lazyInitAgreementCheckBox(parent: JPanel): JCheckBox {
        if (agreementCheckBox == null) {
            agreementCheckBox = UIResourceUtil.getUserPreferenceAwareCheckBox(
                "text.welcome-dialog.agreement-checkbox",
                "I am of the age of majority and have read and agree to the terms of the above license."
            )
            // Ticking enables Start and unticking disables it again. Start begins disabled, so the
            // license cannot be accepted without a tick.
            agreementCheckBox!!.addActionListener(object: ActionListener {
                override fun actionPerformed(e: ActionEvent?) {
                    val enableStart = agreementCheckBox!!.isSelected
                    lazyInitStartButton(parent).isEnabled = enableStart
                }
            })
            agreementCheckBox!!.isSelected = false

            val closeButton = lazyInitCloseButton(parent)
            (parent.layout as SpringLayout).apply {
                putConstraint(
                    WEST,
                    agreementCheckBox!!,
                    Constants.uISectionLeftMargin,
                    WEST,
                    parent
                )
                // Sits 10 pixels above the top edge of the Close button, which is pinned to the
                // bottom margin.
                putConstraint(SOUTH, agreementCheckBox!!, -10, NORTH, closeButton)
            }
            parent.add(agreementCheckBox)
        }
        return agreementCheckBox!!
    }

    private fun lazyInitCloseButton(parent: JPanel): JButton {
        if (closeButton == null) {
            closeButton = UIResourceUtil.getUserPreferenceAwareButton(
                textKey = "text.welcome-dialog.close-button",
                fallBackText = "Close Momiji"
            )
            // A fixed 200 by 30 size, the same as the Start button, so the two bottom corners
            // match.
            closeButton!!.minimumSize = Dimension(200, 30)
            closeButton!!.preferredSize = Dimension(200, 30)
            (parent.layout as SpringLayout).apply {
                putConstraint(
                    WEST,
                    closeButton!!,
                    Constants.uISectionLeftMargin,
                    WEST,
                    parent
                )
                putConstraint(
                    SOUTH,
                    closeButton!!,
                    -Constants.uISectionBottomMargin,
                    SOUTH,
                    parent
                )
            }
            // Only publishes; the controller clears the stored agreement timestamp and hides the
            // dialog.
            closeButton!!.addActionListener {
                PubSubHub.sendBasicMessage(PubSubTopics.userDidElectToCloseMomijiFromWelcomeDialog)
            }
            parent.add(closeButton)
        }
        return closeButton!!
    }

    private fun lazyInitStartButton(parent: JPanel): JButton {
        if (startButton == null) {
            startButton = UIResourceUtil.getUserPreferenceAwareButton(
                textKey = "text.welcome-dialog.start-button",
                fallBackText = "Start...",
                isDefaultButton = true
            )
            // Stays disabled until the agreement check box is ticked.
            startButton!!.isEnabled = false
            startButton!!.minimumSize = Dimension(200, 30)
            startButton!!.preferredSize = Dimension(200, 30)
            (parent.layout as SpringLayout).apply {
                // Bottom-right corner, mirroring the Close button at the bottom-left.
                putConstraint(
                    EAST,
                    startButton!!,
                    -Constants.uISectionRightMargin,
                    EAST,
                    parent
                )
                putConstraint(
                    SOUTH,
                    startButton!!,
                    -Constants.uISectionBottomMargin,
                    SOUTH,
                    parent
                )
            }
            startButton!!.addActionListener {
                // Only publishes; the controller records the acceptance time and hides the dialog.
                PubSubHub.sendBasicMessage(PubSubTopics.userDidAgreeToUserLicenseFromWelcomeDialog)
            }
            parent.add(startButton)
        }
        return startButton!!
    }
}
