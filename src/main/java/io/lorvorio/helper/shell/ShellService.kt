/*
 * Binder service in a helper process that grants permissions, checks this process's own
 * permissions, drives a recording engine and forwards logs to a client. Every call except destroy
 * runs with the Binder caller's identity and work source cleared, and most first make sure
 * one-time setup has happened. That setup routes BridgeLogger output to logcat and to the current
 * log callback, masking phone-number-like digit runs unless redaction is turned off. The recording
 * engine and command executor are created lazily on first use.
 */
package io.lorvorio.helper.shell

import android.content.pm.PackageManager
import android.os.Binder
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.Process
import android.util.Log
import io.lorvorio.bridge.ILogCallback
import io.lorvorio.bridge.IRecordingCallback
import io.lorvorio.bridge.IShellService
import io.lorvorio.bridge.model.RecordingFailure
import io.lorvorio.bridge.model.RecordingPlan
import io.lorvorio.core.logging.BridgeLogger
import io.lorvorio.helper.shell.recording.ShellRecordingEngine
import io.lorvorio.helper.shell.utils.FakeContext
import io.lorvorio.helper.shell.utils.ShellWorkarounds
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern
import kotlin.system.exitProcess

class ShellService : IShellService.Stub() {

    private val isInitialized = AtomicBoolean(false)

    /**
     * The log sink reads this on every message, so a callback set later takes effect without
     * reinstalling the sink.
     */
    @Volatile
    private var logCallback: ILogCallback? = null

    private val recordingEngine by lazy { ShellRecordingEngine() }
    private val commandExecutor by lazy { ShellCommandExecutor() }

    @Volatile
    private var logRedactionEnabled = true

    /** Run a Binder call body with the caller's identity and work source cleared. */
    private fun <T> clearIdentity(block: () -> T): T {
        val token = Binder.clearCallingIdentity()
        val ws = Binder.clearCallingWorkSource()
        // Restores in reverse order of clearing, even when the block throws.
        return try { block() } finally {
            Binder.restoreCallingWorkSource(ws)
            Binder.restoreCallingIdentity(token)
        }
    }

    private fun ensureInitialized() {
        // compareAndSet lets only the first caller install the sink and apply the workarounds,
        // even under concurrent calls.
        if (isInitialized.compareAndSet(false, true)) {
            BridgeLogger.sink = object : BridgeLogger.Sink {
                override fun log(level: String, tag: String, message: String, throwable: Throwable?) {
                    val callback = logCallback
                    val safeMsg = if (logRedactionEnabled) redact(message) else message

                    if (throwable != null) {
                        Log.println(levelToInt(level), tag, "$safeMsg\n${Log.getStackTraceString(throwable)}")
                    } else {
                        Log.println(levelToInt(level), tag, safeMsg)
                    }
                    // A failing or dead callback is ignored so logging never throws into the code
                    // that logged.
                    if (callback != null) {
                        try {
                            callback.onLogEvent(
                                level,
                                tag,
                                safeMsg,
                                throwable?.let { Log.getStackTraceString(it) }
                            )
                        } catch (_: Throwable) {
                        }
                    }
                }
            }
            ShellWorkarounds.apply()
            BridgeLogger.i(TAG, "ShellService initialized as UID ${Process.myUid()} PID ${Process.myPid()}")
        }
    }

    private fun levelToInt(level: String): Int = when (level) {
        "V" -> Log.VERBOSE
        "D" -> Log.DEBUG
        "I" -> Log.INFO
        "W" -> Log.WARN
        "E" -> Log.ERROR
        else -> Log.DEBUG
    }

    private fun redact(text: String): String {
        // Matches 9 to 15 digits, optionally led by a plus sign, with at most one dash, dot or
        // space after each digit but the last. The look-arounds forbid matching inside a longer
        // digit run, so a 10-digit run is masked while a 16-digit or 8-digit run is kept.
        val regex = Pattern.compile("(?<!\\d)(?:\\+?(?:\\d[-.\\s]?){8,14}\\d)(?!\\d)")
        return regex.matcher(text).replaceAll("[PHONE_REDACTED]")
    }

    override fun getShellUid(): Int = Process.myUid()

    override fun grantPermission(packageName: String, permission: String, userId: Int): Boolean =
        clearIdentity {
            ensureInitialized()
            commandExecutor.grantPermission(packageName, permission, userId)
        }

    override fun hasPermission(permission: String): Boolean =
        clearIdentity {
            ensureInitialized()
            // Checks this helper process's own pid and uid, not the caller's; any failure yields
            // false.
            try {
                FakeContext.get().checkPermission(
                    permission, Process.myPid(), Process.myUid()
                ) == PackageManager.PERMISSION_GRANTED
            } catch (_: Throwable) {
                false
            }
        }

    override fun startRecording(socket: ParcelFileDescriptor, plan: RecordingPlan, callback: IBinder?) =
        clearIdentity {
            ensureInitialized()
            // A null callback is replaced by a stub that ignores failures, so the engine always
            // gets a non-null callback.
            val recordingCallback = callback?.let { IRecordingCallback.Stub.asInterface(it) }
                ?: object : IRecordingCallback.Stub() {
                    override fun onRecordingFailure(failure: RecordingFailure?) {}
                }
            recordingEngine.start(socket, plan, recordingCallback)
        }

    override fun stopRecording() = clearIdentity {
        ensureInitialized()
        recordingEngine.stop()
    }

    override fun pauseRecording(): Unit = clearIdentity {
        ensureInitialized()
        val engine = recordingEngine
        // Under the engine's session lock, the paused flag flips only while a recording is active;
        // a second pause is a no-op.
        synchronized(engine.sessionLock) {
            if (engine.recordingActive.get()) {
                engine.recordingPaused.compareAndSet(false, true)
            }
        }
    }

    override fun resumeRecording(): Unit = clearIdentity {
        ensureInitialized()
        val engine = recordingEngine
        synchronized(engine.sessionLock) {
            if (engine.recordingActive.get()) {
                engine.recordingPaused.compareAndSet(true, false)
            }
        }
    }

    override fun setLogCallback(callback: IBinder?, redactPhoneNumbers: Boolean) = clearIdentity {
        // Set before ensureInitialized so the initialization log line already reaches this
        // callback; a null binder removes it.
        logCallback = callback?.let { ILogCallback.Stub.asInterface(it) }
        logRedactionEnabled = redactPhoneNumbers
        ensureInitialized()
    }

    override fun destroy() {
        BridgeLogger.i(TAG, "ShellService.destroy() shutting down UID ${Process.myUid()}")
        try {
            recordingEngine.stop()
        } catch (_: Throwable) {
        }
        // Ends the whole helper process, so this call does not return to the client; a failure
        // while stopping the engine does not prevent the exit.
        exitProcess(0)
    }

    companion object {
        private const val TAG = "LorvoRioHelperShell"
    }
}
