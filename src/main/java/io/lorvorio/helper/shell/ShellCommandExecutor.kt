/*
 * Runs the package manager's grant command for one package, permission and user as a child process
 * and reports success as a boolean. While the caller waits up to a fixed timeout, two daemon
 * threads read the command's output, and every path ends by closing the process streams.
 */
package io.lorvorio.helper.shell

import io.lorvorio.core.logging.BridgeLogger
import java.util.concurrent.TimeUnit

/**
 * Executes shell commands (grant permissions, etc.).
 */
class ShellCommandExecutor {

    /**
     * Run `pm grant` for the given target. Returns true on success.
     */
    fun grantPermission(packageName: String, permission: String, userId: Int): Boolean {
        // Build the command argv directly, without an outer shell.
        val command = arrayOf(
            "pm", "grant",
            "--user", userId.toString(),
            packageName, permission
        )
        // Declared outside the try so the finally block can clean up whatever process was started;
        // it stays null if start throws.
        var process: Process? = null
        return try {
            BridgeLogger.i(TAG, "Executing shell command: ${command.joinToString()}")
            process = ProcessBuilder(*command).start()
            val p = process
            // Drain stdout/stderr concurrently on background threads so a full pipe
            // buffer cannot block the command.
            var stdout = ""
            var stderr = ""
            // Each reader collects its whole stream into a trimmed string, or an empty string if
            // reading fails, so an unreadable stream never fails the grant.
            val tOut = Thread({ stdout = runCatching { p.inputStream.bufferedReader().use { it.readText() }.trim() }.getOrDefault("") }, "ShellCmd-Stdout").apply { isDaemon = true; start() }
            val tErr = Thread({ stderr = runCatching { p.errorStream.bufferedReader().use { it.readText() }.trim() }.getOrDefault("") }, "ShellCmd-Stderr").apply { isDaemon = true; start() }
            val finished = p.waitFor(COMMAND_TIMEOUT_SEC, TimeUnit.SECONDS)
            if (!finished) {
                // On timeout the process is killed, each reader gets half a second to finish, and
                // false is returned; the finally block still runs.
                p.destroyForcibly()
                tOut.join(500); tErr.join(500)
                BridgeLogger.e(TAG, "Command timed out after ${COMMAND_TIMEOUT_SEC}s: ${command.joinToString()}")
                return false
            }
            tOut.join(1000); tErr.join(1000)          // wait for the readers to reach EOF
            val exit = p.exitValue()
            when {
                // A zero exit counts as success even when stderr has text; that text is only
                // logged as a warning.
                exit == 0 && stderr.isNotEmpty() -> {
                    BridgeLogger.w(TAG, "Command exited 0 with stderr: $stderr")
                    true
                }
                exit == 0 -> { BridgeLogger.i(TAG, "Command succeeded: ${stdout.ifBlank { "OK" }}"); true }
                else -> {
                    BridgeLogger.e(TAG, "Command failed ($exit): out=$stdout err=$stderr")
                    false
                }
            }
        } catch (e: Exception) {
            // Any exception, including a failed process start, becomes false instead of reaching
            // the caller.
            BridgeLogger.e(TAG, "Exception executing ${command.joinToString()}", e)
            false
        } finally {
            process?.let { p ->
                runCatching { p.inputStream.close() }
                runCatching { p.errorStream.close() }
                runCatching { p.outputStream.close() }
                runCatching { p.destroy() }
            }
        }
    }

    companion object {
        private const val TAG = "ShellCommandExecutor"
        private const val COMMAND_TIMEOUT_SEC = 10L
    }
}
