package net.peldenex.momiji.app.ui.custom

import io.nayuki.qrcodegen.QrCode

import java.awt.Dimension
import java.awt.Image
import java.awt.image.BufferedImage

import javax.swing.ImageIcon

import net.peldenex.momiji.app.Constants
import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.themes.Theme
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubMessage

/**
 * Label showing textToEncode as a QR image drawn in theme colors; subscription and removal come
 * from UserPreferenceAwareLabel.
 */
class UserPreferenceAwareQrCodeLabel(
    backgroundColorLabel: Theme.Label? = null,
    foregroundColorLabel: Theme.Label? = null
) : UserPreferenceAwareLabel(
    "", "",
    backgroundColorLabel = backgroundColorLabel ?: Theme.Label.QRCodeBackground,
    foregroundColorLabel = foregroundColorLabel ?: Theme.Label.QRCodeForeground
) {

    /**
     * Starts empty, so the first image encodes an empty string until setTextToEncode is called.
     */
    private var textToEncode: String = ""

    fun setTextToEncode(textToEncode: String) {
        this.textToEncode = textToEncode
        // The image is regenerated on each new text, since the icon is a fixed bitmap.
        setColors()
    }

    init {
        putClientProperty("FlatLaf.style", "background: #ffffff; border: 5,10,5,10,,,15")
        // Square cap: both sides are the info panel width less 40 pixels.
        setMaximumSize(
            Dimension(
                Constants.infoPanelWidth - 40,
                Constants.infoPanelWidth - 40
            )
        )
        setColors()
    }

    override fun didReceive(message: PubSubMessage): Boolean {
        when (message.topic) {
            PubSubTopics.userDidModifyPreferredThemeSetting -> {
                handleUserDidModifyPreferredThemeSetting()
                return true
            }
        }
        // Other topics go to the parent label, which may still handle them.
        return super.didReceive(message)
    }

    private fun handleUserDidModifyPreferredThemeSetting() {
        setColors()
    }

    private fun setColors() {
        val uiMode = UIModeManager.uiMode
        val theme = UIModeManager.theme

        val backgroundColor = theme.getColor(uiMode, backgroundColorLabel.label)
        val foregroundColor = theme.getColor(uiMode, foregroundColorLabel.label)

        // Medium error correction lets a reader recover a partly damaged code.
        val qr0 = QrCode.encodeText(textToEncode, QrCode.Ecc.MEDIUM)
        val lightColor = backgroundColor.rgb
        val darkColor = foregroundColor.rgb
        // 4 pixels per module with an 8-module quiet zone; for a 21-module code the image is (21 +
        // 16) * 4 = 148 pixels square.
        val img = generateQrCodeImage(qr0, 4, 8, lightColor, darkColor)
        // Scaled to a fixed 120 pixel square, so larger codes get smaller modules on screen.
        val scaledImg = img.getScaledInstance(120, 120, Image.SCALE_SMOOTH)
        icon = ImageIcon(scaledImg)
    }


    /**
     * Returns an image of the given QR Code, with the specified
     * scale and border modules, drawn with the given light and dark colors.
     *
     *
     * The returned image has size (qr.size + border * 2) * scale.
     * @param scale the side length (measured in pixels, must be positive) of each module
     * @param border the number of border modules to add, which must be non-negative
     * @return a new image representing the QR Code, with padding and scaling
     * @throws IllegalArgumentException if the scale or border is out of range, or if
     * {scale, border, size} cause the image dimensions to exceed Integer.MAX_VALUE
     */
    private fun generateQrCodeImage(
        qr: QrCode,
        scale: Int,
        border: Int,
        lightColor: Int,
        darkColor: Int
    ): BufferedImage {
        if (scale <= 0 || border < 0) throw IllegalArgumentException("Value out of range")
        // Uses Long arithmetic so the size check itself cannot overflow before comparing with
        // Int.MAX_VALUE.
        if (border > Int.MAX_VALUE / 2 || qr.size + border * 2L > Int.MAX_VALUE / scale) throw java.lang.IllegalArgumentException(
            "Scale or border too large"
        )

        val result = BufferedImage(
            (qr.size + border * 2) * scale,
            (qr.size + border * 2) * scale,
            BufferedImage.TYPE_INT_RGB
        )
        for (y in 0 until result.height) {
            for (x in 0 until result.width) {
                // Coordinates inside the border map to negative or too-large module indexes, which
                // getModule reports as light.
                val color = qr.getModule(x / scale - border, y / scale - border)
                if (color) {
                    result.setRGB(x, y, darkColor)
                } else {
                    result.setRGB(x, y, lightColor)
                }
            }
        }
        return result
    }
}
