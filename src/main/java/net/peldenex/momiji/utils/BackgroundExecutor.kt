/*
 * Runs submitted work on one shared pool of four threads, queuing any extra tasks.
 */
package net.peldenex.momiji.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

val innerExecThreadPool: ExecutorService = Executors.newFixedThreadPool(4)

inline fun <T> executeInBackground(crossinline body: () -> T) {
    innerExecThreadPool.submit(Runnable { body() })
}
