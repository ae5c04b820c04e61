/*
 * Checks for and creates the shared system-level data folder whose path EnvironmentUtils supplies,
 * and recognises a fixed set of UUIDs. Both checks need their target, the folder or the curated
 * index database file inside it, to exist and be writable by this process. Creation runs an
 * elevated external command chosen by operating system, waits for it to finish and turns the
 * outcome into a Boolean. Each failure is logged and reported as false, not thrown.
 */
package net.peldenex.momiji.app.ui.util

import java.io.File
import java.nio.file.Paths

import net.peldenex.momijicore.extra.Constants
import net.peldenex.momijicore.utils.EnvironmentUtils

class SetupUtils {
    companion object {
        /**
         * A missing folder skips the canWrite call, and any exception leaves the result false.
         */
        fun isSystemLevelMomijiDataFolderAvailable(): Boolean {
            var result = false

            val folderPath = EnvironmentUtils.getSystemLevelMomijiDataFolderPath()

            try {
                val file = File(folderPath)
                result = file.exists()
                if(result) {
                    result = file.canWrite()
                }
            } catch(ex: Exception) {
                ex.printStackTrace()
            }

            return result
        }

        fun isSharedIndexSetUp(): Boolean {
            var result = false

            val folderPath = EnvironmentUtils.getSystemLevelMomijiDataFolderPath()

            // The index file is resolved inside the same system-level folder, so this can only be
            // true when that folder exists too.
            val path = Paths.get(
                folderPath, Constants.curatedIndexDbFilename
            )

            try {
                val file = File(path.toAbsolutePath().toString())
                result = file.exists()
                if(result) {
                    result = file.canWrite()
                }
            } catch(ex: Exception) {
                ex.printStackTrace()
            }

            return result
        }

        fun initSystemLevelMomijiDataFolder(): Boolean {

            // On Linux: mkdir -m 777 -p /etc/momiji
            if(EnvironmentUtils.isRunningInLinux()) {
                try {
                    val command = listOf("pkexec", "mkdir", "-m", "777", "-p", "/etc/momiji")
                    val runtime = Runtime.getRuntime()

                    // Run the "mkdir" command
                    val process = runtime.exec(command.toTypedArray())

                    // Wait until the process is complete
                    val result = process.waitFor()

                    // "0" indicates successful completion
                    return result == 0
                } catch(ex: Exception) {
                    ex.printStackTrace()
                }
            }

            // On Mac: mkdir -m 777 -p /Library/Application\ Support/Momiji
            if(EnvironmentUtils.isRunningInMacOs()) {
                try {

                    // The command to create the directory
                    val command = "\"mkdir -m 777 -p \\\"/Library/Application Support/Momiji\\\"\""

                    val applescript = StringBuilder()
                    applescript.appendLine("""set command to $command""")
                    applescript.append("""do shell script command with administrator privileges""")

                    // osascript runs the two-line script, which asks for administrator privileges
                    // before the shell runs mkdir; its exit code decides the result.
                    val processCommand = listOf("osascript", "-e", applescript.toString())
                    val runtime = Runtime.getRuntime()

                    // Run the "mkdir" command
                    val process = runtime.exec(processCommand.toTypedArray())

                    // Wait until the process is complete
                    val result = process.waitFor()

                    // "0" indicates successful completion
                    return result == 0
                } catch(ex: Exception) {
                    ex.printStackTrace()
                }
            }

            // On Windows running:
            //
            // mkdir "C:\ProgramData\Momiji"
            // icacls "C:\ProgramData\Momiji" /grant *S-1-1-0:(OI)(CI)WR /t /c
            //
            // where *S-1-1-0 is another way of writing "Everyone" group

            if(EnvironmentUtils.isRunningInWindows()) {

                // Create the data directory
                try {
                    val folder = File("C:/ProgramData/Momiji")
                    // mkdir runs only when the folder is missing. Success is judged by checking
                    // the folder again afterwards, not by the command's exit code.
                    if(!folder.exists()) {

                        val mkdirCommand = listOf("cmd", "/c", "mkdir", "C:\\ProgramData\\Momiji")
                        val runtime = Runtime.getRuntime()

                        // Run the "mkdir" command
                        val process = runtime.exec(mkdirCommand.toTypedArray())
                        process.waitFor()

                        if(!folder.exists()) {
                            return false
                        }
                    }
                } catch(ex: Exception) {
                    ex.printStackTrace()
                }

                // Now, grant access to this data folder to all users
                try {

                    // A different command to grant access on Windows:
                    val command = listOf("icacls", "C:\\ProgramData\\Momiji", "/grant", "*S-1-1-0:(OI)(CI)WR", "/t", "/c")
                    // The grant runs even when the folder already existed. OI and CI make the
                    // grant inherit to files and subfolders, /t applies it recursively and /c
                    // continues past errors. Only icacls' exit code decides the Windows result.
                    val runtime = Runtime.getRuntime()

                    // Run the "icacls" command
                    val process = runtime.exec(command.toTypedArray())
                    val result = process.waitFor()

                    // "0" indicates successful completion
                    return result == 0

                } catch(ex: Exception) {
                    ex.printStackTrace()
                }
            }

            return false
        }

        /**
         * Performs an exact, case-sensitive membership test against Constants.path10CallingCardId
         * and eight more fixed UUID strings; the set is rebuilt on every call.
         */
        fun isPath10RelatedUuid(uuid: String): Boolean {
            val uuids = setOf(Constants.path10CallingCardId, "1e873ebd-8ad0-423e-a5fb-0d756013a75b", "1534ccd9-2427-488f-9d29-df725a1b46c1",
                "fb071367-14c9-471c-ad45-2fc81bec0783", "2b6a455b-25d0-4c70-bbed-06396098441d", "3a6c69ac-f3ce-4a4f-aac5-6963d2845706", "8bcdb0cf-0c34-4303-8cc8-c8b30fcf1c6b",
                "529b1439-a7f9-475d-b67b-cdf7be5d0a64",
                "23b3226e-eaf7-436e-aee4-0c7670a24b19")

            return uuids.contains(uuid)
        }
    }

}
