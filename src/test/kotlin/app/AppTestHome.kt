package app

import java.io.File
import java.nio.file.Files

import net.peldenex.momijicore.utils.EnvironmentUtils

/**
 * One temporary home per test JVM: every per-user file of the program (settings, secure storage,
 * hidden results) lives under user.home, and the singletons that read it are built only once.
 */
object AppTestHome {
    val home: File = Files.createTempDirectory("momiji-app-home").toFile()
    val dataFolder: File

    init {
        // This must happen before any singleton is built, since each reads user.home only once.
        System.setProperty("user.home", home.absolutePath)
        // The home is deleted at JVM exit rather than after each test class, because the
        // singletons keep using it.
        Runtime.getRuntime().addShutdownHook(Thread { home.deleteRecursively() })
        // The program creates the per-user data folder at start-up (AppIntegrityManager's folder
        // check) before anything writes into it.
        dataFolder = File(EnvironmentUtils.getPerUserMomijiDataFolderPath())
        dataFolder.mkdirs()
    }
}
