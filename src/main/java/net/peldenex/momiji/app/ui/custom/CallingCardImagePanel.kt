/*
 * Shows an image with a centered, wrapped description under it, placed with SpringLayout. The
 * constructor builds both children through lazy initializers, which create each component once and
 * then return the cached one. The description initializer also calls the image initializer,
 * because the image is its layout anchor. updatePanel looks up a locally cached file for imageUrl
 * on a background pool. Then, on the event dispatch thread, it loads the image and scales it to
 * the view's width, resizes the panel and publishes a dimension-change message.
 */
package net.peldenex.momiji.app.ui.custom

import java.awt.Dimension
import java.awt.Image
import java.net.URL

import javax.imageio.ImageIO
import javax.swing.ImageIcon
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.SpringLayout
import javax.swing.SwingUtilities

import net.peldenex.momiji.app.ui.themes.Theme
import net.peldenex.momiji.app.ui.util.UIResourceUtil
import net.peldenex.momiji.app.ui.util.UIUtils
import net.peldenex.momiji.pubsub.messages.PubSubAppDidUpdatePanelDimensionsMessage
import net.peldenex.momiji.utils.innerExecThreadPool

/* Panel that renders an image with a label */
class CallingCardImagePanel(parent: JPanel, val imageUrl: String, val description: String) :
    UserPreferenceAwarePanel() {
    /**
     * Starts as the placeholder icon's name and is replaced by the cached file path once
     * updatePanel finds one; the image label is created from whatever value it holds at that
     * moment.
     */
    private var imageFilePath: String = "picture-placeholder.svg"
    /**
     * Both views stay null only until initUI runs, since the constructor calls both lazy
     * initializers.
     */
    private var imageView: UserPreferenceAwareLabel? = null
    private var descriptionLabel: JTextArea? = null

    init {
        setOpaque(false)
        initUI()
    }

    private fun initUI() {
        val parent = this
        // Must be set before the initializers run, because they cast parent.layout to SpringLayout
        // and would throw ClassCastException on any other layout.
        val parentPanelLayout = SpringLayout()
        layout = parentPanelLayout

        /* Initialize the image view */
        lazyInitImageView(parent)

        /* Initialize description label */
        lazyInitDescriptionLabel(parent)
    }

    /* Create and layout the user preference aware image label */
    private fun lazyInitImageView(parent: JPanel): UserPreferenceAwareLabel {
        if (imageView == null) {
            val imageLabel = UserPreferenceAwareLabel(this.imageFilePath, 0, 0, Theme.Label.None)
            imageLabel.isOpaque = false

            val parentLayout = parent.layout as SpringLayout
            // Pinning both side edges makes the label's width follow the panel's width, which
            // updatePanel later reads as the scaling width.
            parentLayout.putConstraint(SpringLayout.WEST, imageLabel, 0, SpringLayout.WEST, parent)
            parentLayout.putConstraint(SpringLayout.EAST, imageLabel, 0, SpringLayout.EAST, parent)
            parentLayout.putConstraint(SpringLayout.NORTH, imageLabel, 10, SpringLayout.NORTH, parent)

            parent.add(imageLabel)
            imageView = imageLabel
        }
        return imageView!!
    }

    /* Create and layout the user preference aware description text area */
    private fun lazyInitDescriptionLabel(parent: JPanel): JTextArea? {
        if (descriptionLabel == null) {
            // The cast throws if the shared factory returns any other text area type.
            val label = UIResourceUtil.getUserPreferenceAwareTextAreaLabel() as UserPreferenceAwareTextArea
            label.maximumSize = Dimension(250, 60)
            label.text = description
            label.setIsAutoResizeWidthToFit(true)

            // Calling the image initializer here makes sure the anchor exists even if this runs
            // first; otherwise it just returns the cached label.
            val anchor = lazyInitImageView(parent)

            val parentLayout = parent.layout as SpringLayout
            parentLayout.putConstraint(SpringLayout.HORIZONTAL_CENTER, label, 0, SpringLayout.HORIZONTAL_CENTER, parent)
            // The description sits 10 px below the image's bottom edge, so it moves down when the
            // scaled image grows taller.
            parentLayout.putConstraint(SpringLayout.NORTH, label, 10, SpringLayout.SOUTH, anchor)

            descriptionLabel = label
            parent.add(label)
        }
        return descriptionLabel
    }

    override fun updatePanel() {
        // The file lookup runs off the calling thread, so the description refresh below does not
        // wait for it.
        innerExecThreadPool.submit(Runnable {
            synchronized(this)
            {
                // A null or empty result leaves the placeholder in place and schedules no UI work.
                val cachedImageFilepath = UIResourceUtil.getCacheableImageFilePath("", this.imageUrl)
                if (!cachedImageFilepath.isNullOrEmpty()) {
                    imageFilePath = cachedImageFilepath

                    // Builds the Swing updates as one block so they can be run on the event
                    // dispatch thread.
                    val func = {
                        val myUrl = URL("file:///$imageFilePath")
                        val image = ImageIO.read(myUrl)
                        if (image != null) {
                            val imageHeight: Int = image.height
                            val imageWidth: Int = image.width
                            // For example, an 800x400 image gives a ratio of 2.0.
                            val aspectRatio = (imageWidth.toDouble()) / (imageHeight.toDouble())
                            val imageView = this.lazyInitImageView(this)
                            // Scaling is driven by the view's current width; before the first
                            // layout that width can be zero, so the image's own width is used
                            // instead.
                            val viewWidth = if (imageView.size.width > 0) imageView.size.width else imageWidth
                            // With that 2.0 ratio and a view 300 px wide, the height becomes 150,
                            // which keeps the image's proportions.
                            val idealScaleHeight = (viewWidth.toDouble() / aspectRatio).toInt()
                            val scaledImg = image.getScaledInstance(viewWidth, idealScaleHeight, Image.SCALE_SMOOTH)
                            if (scaledImg != null) {
                                imageView.setIconFilename(imageFilePath);
                                imageView.icon = ImageIcon(scaledImg);
                                imageView.preferredSize = Dimension(viewWidth, idealScaleHeight)
                                // The size is set as well as the preferred size, so the new bounds
                                // apply before the layout runs again.
                                imageView.size = imageView.preferredSize

                                    //Invokes later to make sure the dimension is applied
                                    SwingUtilities.invokeLater {
                                        imageView.revalidate()
                                        imageView.repaint()

                                        descriptionLabel?.let {
                                            it.revalidate()
                                            it.repaint()
                                        }

                                        this.revalidate()
                                        this.repaint()

                                        // The panel's size is recomputed from its children, and
                                        // the message then lets listeners lay out around the new
                                        // height.
                                        val preferredSize = UIUtils.getRecommendedSize(this, 0)
                                        this.preferredSize = preferredSize
                                        this.size = preferredSize
                                        PubSubAppDidUpdatePanelDimensionsMessage(this).sendViaMainHub()
                                    }
                                }
                            }
                        }

                    //Make sure we execute UI operations only on the EDT thread
                    if (SwingUtilities.isEventDispatchThread()) {
                        func()
                    }
                    else {
                        SwingUtilities.invokeLater {
                            func()
                        }
                    }
                }
            }
        })

        // The description text is refreshed at once on the calling thread, without waiting for the
        // image task.
        if (description != null) {
            lazyInitDescriptionLabel(this)?.let {
                it.text = description
            }
        }
    }
}
