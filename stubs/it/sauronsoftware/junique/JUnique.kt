// Stand-in for the JUnique library (it.sauronsoftware.junique), written for this project. It
// declares only what the program uses.
package it.sauronsoftware.junique

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URLEncoder
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException

/**
 * Single-instance locks for this user on this machine: each id maps to a lock file in
 * user.home/.junique, locked with FileChannel.tryLock and held until the JVM ends (the operating
 * system releases it then, also on a crash).
 */
object JUnique {
    private val heldLocks = HashMap<String, Pair<FileChannel, FileLock>>()

    @JvmStatic
    @Synchronized
    fun acquireLock(id: String) {
        if (heldLocks.containsKey(id)) throw AlreadyLockedException(id)
        val folder = File(System.getProperty("user.home"), ".junique")
        folder.mkdirs()
        val name = URLEncoder.encode(id, Charsets.UTF_8).replace("*", "%2A")
        val channel = try {
            RandomAccessFile(File(folder, "$name.lock"), "rw").channel
        } catch (ex: IOException) {
            throw AlreadyLockedException(id)
        }
        val lock = try {
            channel.tryLock()
        } catch (ex: OverlappingFileLockException) {
            null
        } catch (ex: IOException) {
            null
        }
        if (lock == null) {
            channel.close()
            throw AlreadyLockedException(id)
        }
        heldLocks[id] = Pair(channel, lock)
    }
}
