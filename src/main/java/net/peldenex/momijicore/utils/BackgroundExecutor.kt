/*
 * Runs lambdas as fire-and-forget tasks on one shared pool of eight threads; the returned Future
 * is discarded, so results and exceptions are lost.
 */
package net.peldenex.momijicore.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

val innerExecThreadPool: ExecutorService = Executors.newFixedThreadPool(8)

inline fun <T> executeInBackground(crossinline body: () -> T) {
    innerExecThreadPool.submit(Runnable {
        body.invoke()
    })
}

inline fun <T> executeAsMinPriorityInBackground(crossinline body: () -> T) {
    innerExecThreadPool.submit(Runnable {
        // Pool threads are reused, so this priority stays on the thread for later tasks that don't
        // set their own.
        Thread.currentThread().priority = Thread.MIN_PRIORITY
        body.invoke()
    })
}

inline fun <T> executeAsMaxPriorityInBackground(crossinline body: () -> T) {
    innerExecThreadPool.submit(Runnable {
        Thread.currentThread().priority = Thread.MAX_PRIORITY
        body.invoke()
    })
}
