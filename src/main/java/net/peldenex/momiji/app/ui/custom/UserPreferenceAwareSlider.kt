/*
 * Keeps a JSlider's background, thumb color and filled-track color in step with the current theme
 * and UI mode. Colors are applied by setting background and foreground and then installing a fresh
 * CustomSliderUI that carries the track color. This happens at construction, on each
 * theme-preference message, and on the first addNotify after a removeNotify, since removeNotify
 * takes the slider out of PubSubHub. CustomSliderUI narrows a horizontal track, centers the thumb
 * on it and fills one side of the track in the track color.
 */
package net.peldenex.momiji.app.ui.custom

import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.geom.RoundRectangle2D

import javax.swing.JComponent
import javax.swing.JSlider
import javax.swing.SwingConstants
import javax.swing.plaf.basic.BasicSliderUI

import net.peldenex.momiji.app.ui.common.UIModeManager
import net.peldenex.momiji.app.ui.themes.Theme
import net.peldenex.momiji.pubsub.PubSubTopics
import net.peldenex.pubsub.PubSubHub
import net.peldenex.pubsub.PubSubMessage
import net.peldenex.pubsub.PubSubSubscriber

class UserPreferenceAwareSlider(orientation:Int, min:Int, max: Int, value:Int
                                , backgroundColorLabel: Theme.Label? = null
                                , foregroundColorLabel: Theme.Label? = null
                                , trackColorLabel: Theme.Label? = null)
    : JSlider(orientation, min, max, value), PubSubSubscriber {

    /**
     * A null argument falls back to a fixed theme label, so all three labels are non-null after
     * construction.
     */
    val backgroundColorLabel: Theme.Label = backgroundColorLabel ?: Theme.Label.PaneBackground
    val foregroundColorLabel: Theme.Label = foregroundColorLabel ?: Theme.Label.SelectionForeground
    val trackColorLabel: Theme.Label = trackColorLabel ?: Theme.Label.SelectionBackground

    companion object {
        val topicsOfInterest = setOf(PubSubTopics.userDidModifyPreferredThemeSetting)
    }

    /**
     * Runs after the label initializers above, so setColors sees the resolved labels.
     */
    init {
        setColors()
        setUpSubscriptions()
    }

    private var isDetached = false

    override fun addNotify() {
        super.addNotify()
        // Shown again after a removal: subscribe again and catch up on changes missed meanwhile.
        if (isDetached) {
            isDetached = false
            setUpSubscriptions()
            setColors()
        }
    }

    override fun removeNotify() {
        PubSubHub.remove(this)
        isDetached = true
        super.removeNotify()
    }

    override fun setUpSubscriptions() {
        PubSubHub.add(this)
    }

    override fun getTopicsOfInterest() = Companion.topicsOfInterest

    /**
     * Returns true only for the theme-preference topic, after reapplying colors; any other topic
     * returns false and changes nothing.
     */
    override fun didReceive(message: PubSubMessage): Boolean {
        when (message.topic) {
            PubSubTopics.userDidModifyPreferredThemeSetting -> handleUserDidModifyPreferredThemeSetting(message)
            else -> return false
        }
        return true
    }

    private fun handleUserDidModifyPreferredThemeSetting(message: PubSubMessage) {
        setColors()
    }

    /**
     * Looks up the mode and theme on each call, and replaces the UI rather than updating it
     * because the track color is fixed in the CustomSliderUI constructor.
     */
    private fun setColors() {
        val uiMode = UIModeManager.getUIMode()
        val theme = UIModeManager.theme
        setBackground(theme.getColor(uiMode, backgroundColorLabel.label))
        setForeground(theme.getColor(uiMode, foregroundColorLabel.label))
        val trackColor = theme.getColor(uiMode, trackColorLabel.label)
        setUI(CustomSliderUI(this, trackColor))
    }

    override fun updateUI()
    {
        // The JSlider constructor calls updateUI before the labels are initialized
        trackColorLabel?.let {
            val uiMode = UIModeManager.getUIMode()
            val theme = UIModeManager.theme
            val trackColor = theme.getColor(uiMode, trackColorLabel.label)
            setUI(CustomSliderUI(this, trackColor))
        }
    }

    class CustomSliderUI constructor(b: JSlider?, private val trackColor: Color) : BasicSliderUI(b) {
        private val trackShape = RoundRectangle2D.Float()

        override fun calculateTrackRect() {
            super.calculateTrackRect()
            if (isHorizontal) {
                // Centers a fixed-height band in the default track: height 20 at y 10 becomes y 10
                // + (20 - 8) / 2 = 16 with height 8, while vertical tracks keep the default
                // rectangle.
                trackRect.y = trackRect.y + (trackRect.height - TrackHeight) / 2
                trackRect.height = TrackHeight
            }
            trackShape.setRoundRect(trackRect.x.toDouble(), trackRect.y.toDouble(), trackRect.width.toDouble(), trackRect.height.toDouble(), 3f.toDouble(), 3f.toDouble())
        }

        override fun calculateThumbLocation() {
            super.calculateThumbLocation()
            if (isHorizontal) {
                // Centers the 18-pixel thumb on the narrowed track, so track y 16 with height 8
                // gives thumb y 16 + (8 - 18) / 2 = 11.
                thumbRect.y = trackRect.y + (trackRect.height - thumbRect.height) / 2
            }
        }

        override fun getThumbSize() = ThumbSize

        val isHorizontal: Boolean
            get() = slider.orientation == SwingConstants.HORIZONTAL

        @Synchronized
        override fun paint(g: Graphics, c: JComponent?) {
            (g as Graphics2D).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            super.paint(g, c)
        }

        override fun paintFocus(g: Graphics?) {}

        override fun paintTrack(g: Graphics?) {
            val g2d = g as Graphics2D
            val clip: Shape = g2d.clip
            var horizontal = isHorizontal
            var inverted = slider.inverted
            // Fills the track dark gray, then clips to it and refills it lighter one pixel lower,
            // which leaves a one-pixel darker band along the top edge.
            g2d.color = Color(170, 170, 170)
            g2d.fill(trackShape)
            g2d.color = Color(200, 200, 200)
            g2d.clip = trackShape
            trackShape.y += 1f
            g2d.fill(trackShape)
            // Restores the shape's y so the trackColor fill below and later paints use the
            // laid-out position.
            trackShape.y = trackRect.y.toFloat()
            g2d.clip = clip
            // Only horizontal sliders are clipped, so a vertical slider gets its whole track
            // filled in trackColor.
            when {
                horizontal -> {
                    // Left-to-right flips inverted, so a plain left-to-right slider fills from the
                    // left edge to the thumb center and a plain right-to-left one fills from the
                    // thumb rightward.
                    horizontal = slider.componentOrientation.isLeftToRight
                    if (horizontal) {
                        inverted = !inverted
                    }
                    val thumbPos = thumbRect.x + thumbRect.width / 2
                    if (inverted) {
                        g2d.clipRect(0, 0, thumbPos, slider.height)
                    } else {
                        g2d.clipRect(thumbPos, 0, slider.width - thumbPos, slider.height)
                    }
                }
            }

            g2d.color = trackColor
            g2d.fill(trackShape)
            g2d.clip = clip
        }

        override fun paintThumb(g: Graphics) {
            g.color = slider.foreground
            g.fillOval(thumbRect.x, thumbRect.y, thumbRect.width, thumbRect.height)
        }

        companion object {
            private val TrackHeight = 8
            private val ThumbSize = Dimension(18, 18)
        }
    }

}
