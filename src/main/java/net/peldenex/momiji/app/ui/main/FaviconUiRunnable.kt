/*
 * Paints the favicon from the path in the shared Ref holder onto the panel's control, scaled to 32
 * by 32. FaviconCacheRunnable queues it on the event dispatch thread.
 */
package net.peldenex.momiji.app.ui.main

import java.awt.Image
import javax.swing.ImageIcon
import kotlin.jvm.internal.Ref

class FaviconUiRunnable(private val faviconFilePath: Ref.ObjectRef<String?>,
                        private val panel: FullCallingCardInfoPanel) : Runnable{
    override fun run() {
        // The path is read when this runs, not when it is built.
        val favicon = ImageIcon(faviconFilePath.element)
        val scaledImg = favicon.image.getScaledInstance(32, 32, Image.SCALE_SMOOTH)
        scaledImg?.let {
            val control = panel.lazyInitFavicon(panel)
            control.setIconFilename(faviconFilePath.element!!)
            control.icon = ImageIcon(it)
            control.repaint()
        }
    }
}
