package io.lorvorio.helper.shell.recording

import android.os.ParcelFileDescriptor
import io.lorvorio.bridge.IRecordingCallback
import io.lorvorio.bridge.model.RecordingFailure
import io.lorvorio.bridge.model.RecordingPlan
import io.lorvorio.core.audio.AudioEncoder
import io.lorvorio.core.logging.BridgeLogger
import io.lorvorio.helper.shell.recording.capture.openAudioCapture
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Holds at most one ShellCaptureSession. `sessionLock` guards which session is current and is
 * always taken before that session's own lock. The run and pause flags are the current session's.
 */
class ShellRecordingEngine {
    val sessionLock = Any()

    @Volatile
    private var currentSession: ShellCaptureSession? = null

    /** With no session this is a fresh false flag, so setting it affects nothing. */
    val recordingActive: AtomicBoolean
        get() = currentSession?.recordingActive ?: AtomicBoolean(false)

    val recordingPaused: AtomicBoolean
        get() = currentSession?.recordingPaused ?: AtomicBoolean(false)

    /**
     * Replaces any running session. A failed start is reported through the callback, not thrown,
     * so the client hears it once, and everything already acquired is released.
     */
    fun start(outputFile: ParcelFileDescriptor, plan: RecordingPlan, callback: IRecordingCallback) {
        synchronized(sessionLock) {
            currentSession?.stop()
            val session = ShellCaptureSession(::releaseIfCurrent)
            currentSession = session
            // Held while filling, so a client death or shutdown waits for a complete session.
            synchronized(session.sessionLock) {
                try {
                    session.recordingCallback = callback
                    session.currentPlan = plan
                    session.outputFile = outputFile
                    require(!plan.isAudioChannelSplitEnabled || plan.secondary != null) { "Split output needs a secondary capture." }
                    session.primaryCapture = openAudioCapture(plan.primary)
                    session.secondaryCapture = plan.secondary?.let(::openAudioCapture)
                    session.encoder = AudioEncoder(
                        outputFile.fileDescriptor,
                        plan.codec,
                        if (plan.isAudioChannelSplitEnabled) 2 else 1,
                        plan.bitrate,
                    )
                    repeat(session.poolSize) {
                        session.emptyQueue.add(ShellCaptureSession.AudioFrame(session.secondaryCapture != null))
                    }
                    callback.asBinder().linkToDeath(session.ownerDeath, 0)
                    Runtime.getRuntime().addShutdownHook(session.shutdownHookThread)
                    session.recordingActive.set(true)
                    session.captureThread = thread(name = "ShellEngine-Capture") { session.captureLoop() }
                    session.encoderThread = thread(name = "ShellEngine-Encoder") { session.encodeLoop() }
                    BridgeLogger.i(TAG, "Shell recording started: $plan")
                } catch (error: Throwable) {
                    BridgeLogger.e(TAG, "Shell recording start failed.", error)
                    val failure = if (error is SecurityException) RecordingFailure.PERMISSION_DENIED else RecordingFailure.CAPTURE_START_FAILED
                    runCatching { callback.onRecordingFailure(failure) }
                    session.stop()
                    currentSession = null
                }
            }
        }
    }

    fun stop() {
        synchronized(sessionLock) {
            currentSession?.stop()
            currentSession = null
        }
    }

    /** Called from a failed session's cleanup thread; a session that was already replaced is left alone. */
    private fun releaseIfCurrent(session: ShellCaptureSession) {
        synchronized(sessionLock) {
            if (currentSession === session) {
                session.stop()
                currentSession = null
            }
        }
    }

    companion object {
        private const val TAG = "ShellRecordingEngine"
    }
}
