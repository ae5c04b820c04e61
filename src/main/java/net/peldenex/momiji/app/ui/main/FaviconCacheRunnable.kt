/*
 * Resolves a cached image file path for the favicon URL, stores it in the shared Ref holder, and
 * shows a 32 by 32 smoothly scaled copy on the panel's favicon control. Off the event dispatch
 * thread it queues FaviconUiRunnable with the same holder and panel. On that thread it does the
 * same painting steps inline.
 */
package net.peldenex.momiji.app.ui.main

import java.awt.Image
import javax.swing.ImageIcon
import javax.swing.SwingUtilities
import kotlin.jvm.internal.Ref
import net.peldenex.momiji.app.ui.util.UIResourceUtil

class FaviconCacheRunnable(private val faviconFilePath: Ref.ObjectRef<String?>,
                           private val cacheSeparationId: String,
                           private val favUrl: String, private val panel: FullCallingCardInfoPanel) : Runnable {
    override fun run() {
        // The path goes into the shared holder before any dispatch so that the queued
        // FaviconUiRunnable reads it when it runs.
        faviconFilePath.element = UIResourceUtil.getCacheableImageFilePath(
            cacheSeparationId, favUrl)
        // A null or empty path leaves the panel untouched.
        if (!faviconFilePath.element.isNullOrEmpty()) {
            // Swing components may only be touched on the event dispatch thread
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(FaviconUiRunnable(faviconFilePath, panel))
            } else {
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
    }
}
