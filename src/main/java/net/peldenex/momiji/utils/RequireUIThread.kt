/*
 * requireUIThread runs the body only on the Swing event dispatch thread and throws otherwise.
 * executeInUIThread runs the body immediately on that thread, or queues it with invokeLater.
 */
package net.peldenex.momiji.utils

import javax.swing.SwingUtilities

import net.peldenex.momiji.exceptions.NotInUIThreadException

inline fun <T> requireUIThread(body: () -> T) {
    if (SwingUtilities.isEventDispatchThread())
        body()
    else
        throw NotInUIThreadException()
}

inline fun <T> executeInUIThread(crossinline body: () -> T) {
    if (SwingUtilities.isEventDispatchThread())
        body()
    else {
        SwingUtilities.invokeLater { body() }
    }
}
