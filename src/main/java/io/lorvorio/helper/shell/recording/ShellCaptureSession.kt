/*
 * Runs one recording on two threads. A capture thread reads PCM from a primary and an optional
 * secondary capture into pooled frames, and an encoder thread turns those frames into blocks for
 * the encoder. Frames circulate between `emptyQueue` and `readyQueue`, so the pool size caps
 * memory, and a lagging encoder causes dropped reads rather than growth. `recordingActive` is the
 * shared run flag, and whichever loop fails first clears it and reports a single failure. Explicit
 * stop, client death and JVM shutdown all reach `cleanupSessionLocked` under `sessionLock`.
 */
package io.lorvorio.helper.shell.recording

import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.Process
import io.lorvorio.bridge.IRecordingCallback
import io.lorvorio.bridge.model.RecordingFailure
import io.lorvorio.bridge.model.RecordingPlan
import io.lorvorio.core.audio.AudioConfig
import io.lorvorio.core.audio.AudioEncoder
import io.lorvorio.core.audio.PcmProcessor
import io.lorvorio.core.audio.RecordingClock
import io.lorvorio.core.logging.BridgeLogger
import io.lorvorio.helper.shell.recording.capture.IAudioCapture
import io.lorvorio.helper.shell.recording.capture.parseAudioRecordError
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Called with this session on a separate cleanup thread after either loop fails.
 */
internal class ShellCaptureSession(val releaseIfCurrent: (ShellCaptureSession) -> Unit) {
    /**
     * Serializes cleanup when the client, the death recipient and the shutdown hook call `stop`
     * concurrently.
     */
    val sessionLock = Any()
    /**
     * Read by both loops; a compareAndSet from true to false picks the single caller that counts
     * as having ended recording.
     */
    val recordingActive = AtomicBoolean(false)
    /**
     * While set, the capture loop keeps reading but returns frames to the pool instead of queuing
     * them, so nothing is encoded.
     */
    val recordingPaused = AtomicBoolean(false)
    var recordingCallback: IRecordingCallback? = null
    var currentPlan: RecordingPlan? = null
    var primaryCapture: IAudioCapture? = null
    var secondaryCapture: IAudioCapture? = null
    var outputFile: ParcelFileDescriptor? = null
    var encoder: AudioEncoder? = null
    var captureThread: Thread? = null
    var encoderThread: Thread? = null
    /**
     * `cleanupSessionLocked` unlinks this from the callback's binder once the session ends.
     */
    val ownerDeath = IBinder.DeathRecipient {
        BridgeLogger.w(TAG, "Recording client process died. Ending shell capture session.")
        stop()
    }
    /**
     * Cleanup removes this hook from Runtime, so a finished session leaves no hook registered.
     */
    val shutdownHookThread = Thread(
        { stop() },
        "ShellRecordingEngine-ShutdownHook",
    )
    /**
     * Both queues share this capacity, so with 640-byte buffers the pooled audio is bounded at 100
     * × 640 = 64,000 bytes per channel.
     */
    val poolSize = 100

    /** Frames free for the capture loop to fill. */
    val emptyQueue = ArrayBlockingQueue<AudioFrame>(poolSize)

    /** Filled frames waiting for the encoder loop. */
    val readyQueue = ArrayBlockingQueue<AudioFrame>(poolSize)

    /** Takes filled frames, turns them into PCM blocks and feeds the encoder. */
    fun encodeLoop() {
        // Runs below the audio priority that `captureLoop` gives the reader thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND)
        val running = recordingActive
        // Without a plan the loop ends before encoding anything.
        val activePlan = currentPlan ?: return
        val processor = PcmProcessor(activePlan)
        val clock = RecordingClock()
        // Holds one 640-byte frame per channel, so split output needs 1280 bytes.
        val buffer = ByteBuffer.allocateDirect(
            if (activePlan.isAudioChannelSplitEnabled) {
                1280
            } else {
                640
            },
        ).order(ByteOrder.nativeOrder())
        var blockCount = 0L
        try {
            // Keeps draining queued frames after recording stops.
            while (running.get() || readyQueue.isNotEmpty()) {
                // The 100 ms timeout lets the loop recheck the run flag when no frame arrives.
                val frame = readyQueue.poll(
                    100,
                    TimeUnit.MILLISECONDS,
                ) ?: continue
                blockCount++
                buffer.clear()
                val written = processor.process(
                    frame.primaryBuffer,
                    frame.primaryRead,
                    frame.secondaryBuffer,
                    frame.secondaryRead,
                    buffer,
                )
                if (written > 0) {
                    // The timestamp is read before the clock advances, so each block carries the
                    // start time of its samples. The frame count is bytes / (channels × 2); for
                    // example, 1280 split bytes / (2 × 2) = 320.
                    val ptsUs = clock.currentPresentationTimeUs()
                    // 16-bit samples, one or two channels per frame.
                    val frames = written / ((if (activePlan.isAudioChannelSplitEnabled) 2 else 1) * 2)
                    // Switches to read mode so the encoder sees exactly the bytes just written.
                    buffer.flip()
                    encoder?.encode(buffer, ptsUs)
                    clock.advance(frames.toLong())
                    if (blockCount % AudioConfig.LOG_INTERVAL_BLOCKS == 0L) {
                        BridgeLogger.d(TAG, "Encoding blocks=$blockCount, ptsUs=$ptsUs")
                    }
                }
                // Every polled frame returns to the pool, even when processing wrote nothing.
                emptyQueue.offer(frame)
            }
        } catch (error: Throwable) {
            // Only the first loop to fail clears the flag, so the client hears one failure and
            // cleanup is scheduled once. A failure after `stop` is not reported.
            if (recordingActive.compareAndSet(true, false)) {
                BridgeLogger.e(TAG, "Encoding loop failed.", error)
                dispatchFailure(RecordingFailure.CAPTURE_READ_FAILED)
                scheduleAsyncCleanup()
            }
        }
    }

    /** Reads PCM from the captures into free frames and hands them to the encoder loop. */
    fun captureLoop() {
        // Audio priority keeps the reader ahead of the encoder thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        val running = recordingActive
        val primary = primaryCapture ?: return
        val secondary = secondaryCapture
        // Scratch buffers used when no free frame is available; what they read is dropped.
        val fallbackPrimary = ByteBuffer.allocateDirect(640).order(ByteOrder.nativeOrder())
        val fallbackSecondary = if (secondary != null) {
            ByteBuffer.allocateDirect(640).order(ByteOrder.nativeOrder())
        } else {
            null
        }
        var primaryZeroReads = 0L
        var secondaryZeroReads = 0L
        var droppedFrames = 0L
        try {
            while (running.get()) {
                // When no free frame arrives within 5 ms, the read still happens into the fallback
                // buffers so the source keeps being drained, and that data is discarded.
                val frame = emptyQueue.poll(5, TimeUnit.MILLISECONDS)
                val primaryBuffer = frame?.primaryBuffer ?: fallbackPrimary
                val secondaryBuffer = frame?.secondaryBuffer ?: fallbackSecondary
                primaryBuffer.clear()
                val primaryRead = primary.read(primaryBuffer)
                if (primaryRead < 0) {
                    // Negative results are error codes; the throw ends the loop through the catch
                    // below.
                    throw IllegalStateException("Primary read failed: ${parseAudioRecordError(primaryRead)}")
                }
                // Consecutive zero-byte reads are logged at every 50th, such as 50 and 100, and
                // any positive read resets the count.
                if (primaryRead == 0 && ++primaryZeroReads % 50L == 0L) {
                    BridgeLogger.w(TAG, "Primary 0-byte reads=$primaryZeroReads, silenced=${primary.isCaptureSilenced}")
                } else if (primaryRead > 0) {
                    primaryZeroReads = 0L
                }
                if (primaryRead > 0) {
                    // Limits the buffer to the fresh bytes and rewinds it; after a zero read it
                    // stays cleared.
                    primaryBuffer.limit(primaryRead)
                    primaryBuffer.position(0)
                }
                var secondaryRead = 0
                if (secondary != null && secondaryBuffer != null) {
                    secondaryBuffer.clear()
                    val recentSecondary = secondary.read(secondaryBuffer)
                    when {
                        recentSecondary < 0 -> throw IllegalStateException("Secondary read failed: ${parseAudioRecordError(recentSecondary)}")
                        recentSecondary == 0 && ++secondaryZeroReads % 50L == 0L -> BridgeLogger.w(TAG, "Secondary 0-byte reads=$secondaryZeroReads, silenced=${secondary.isCaptureSilenced}")
                        recentSecondary > 0 -> secondaryZeroReads = 0L
                    }
                    secondaryRead = recentSecondary
                    if (secondaryRead > 0) {
                        secondaryBuffer.limit(secondaryRead)
                        secondaryBuffer.position(0)
                    }
                }
                // Dropped reads are logged at every tenth.
                if (frame == null) {
                    if (++droppedFrames % 10L == 0L) {
                        BridgeLogger.w(TAG, "Encoder lagging; dropped $droppedFrames frames.")
                    }
                } else if (recordingPaused.get()) {
                    // While paused, the read data is discarded and the frame goes back to the
                    // pool.
                    emptyQueue.offer(frame)
                } else {
                    frame.primaryRead = primaryRead
                    frame.secondaryRead = secondaryRead
                    // Retries the hand-off in 10 ms steps until it succeeds or recording stops, in
                    // which case the frame is not queued.
                    while (running.get()) {
                        if (readyQueue.offer(frame, 10, TimeUnit.MILLISECONDS)) {
                            break
                        }
                    }
                }
            }
        } catch (error: Throwable) {
            if (recordingActive.compareAndSet(true, false)) {
                BridgeLogger.e(TAG, "Capture loop failed.", error)
                dispatchFailure(RecordingFailure.CAPTURE_READ_FAILED)
                scheduleAsyncCleanup()
            }
        }
    }

    /**
     * Returns without cleanup when recording was already off and nothing is held, so repeated
     * calls after the first cleanup do nothing.
     */
    fun stop() {
        synchronized(sessionLock) {
            val wasRecording = recordingActive.compareAndSet(
                true,
                false,
            )
            val hasResources = primaryCapture != null || secondaryCapture != null || encoder != null || outputFile != null || captureThread != null || encoderThread != null
            if (!wasRecording && !hasResources) return
            cleanupSessionLocked()
        }
    }

    /**
     * Runs on a new thread because the failing loop's own thread is among those cleanup joins.
     */
    private fun scheduleAsyncCleanup() {
        thread(name = "ShellEngine-Cleanup") {
            releaseIfCurrent(this)
        }
    }

    /**
     * Caller holds `sessionLock`. Captures are stopped first so their reads end, and the capture
     * thread is joined for up to 2 s. The encoder thread is then given up to 4 s to drain queued
     * frames before the encoder is finished and released and the file is closed. Each step absorbs
     * its own failure so later resources are still released.
     */
    private fun cleanupSessionLocked() {
        BridgeLogger.i(TAG, "Stopping shell recording session...")
        primaryCapture?.runCatching(IAudioCapture::stop)?.onFailure { error ->
            BridgeLogger.w(TAG, "Primary stop failed", error)
        }
        primaryCapture = null
        secondaryCapture?.runCatching(IAudioCapture::stop)?.onFailure { secondaryFailure ->
            BridgeLogger.w(TAG, "Secondary stop failed", secondaryFailure)
        }
        secondaryCapture = null
        // Skips the join when cleanup runs on this same thread, which would otherwise wait on
        // itself until the timeout.
        captureThread?.takeIf { thread -> thread !== Thread.currentThread() }?.runCatching { join(2_000) }
        captureThread = null
        encoderThread?.takeIf { thread -> thread !== Thread.currentThread() }?.runCatching { join(4_000) }
        encoderThread = null
        encoder?.runCatching(AudioEncoder::finish)?.onFailure { error ->
            BridgeLogger.e(TAG, "Encoder finish failed", error)
        }
        encoder?.runCatching(AudioEncoder::release)?.onFailure { error ->
            BridgeLogger.w(TAG, "Encoder release failed", error)
        }
        encoder = null
        currentPlan = null
        runCatching { outputFile?.close() }
        outputFile = null
        runCatching {
            recordingCallback?.asBinder()?.unlinkToDeath(ownerDeath, 0)
        }
        recordingCallback = null
        // Clears pause so the flag does not carry past this session.
        recordingPaused.set(false)
        runCatching { Runtime.getRuntime().removeShutdownHook(shutdownHookThread) }
        BridgeLogger.i(TAG, "Shell recording stopped.")
    }

    /**
     * Errors from the callback are swallowed so the failure path continues to cleanup.
     */
    private fun dispatchFailure(failure: RecordingFailure) {
        val callback = recordingCallback ?: return
        runCatching { callback.onRecordingFailure(failure) }
    }

    /**
     * A pooled pair of 640-byte buffers, with `secondaryBuffer` null when there is no secondary
     * capture. `primaryRead` and `secondaryRead` hold how many bytes the capture loop filled.
     */
    class AudioFrame(hasSecondary: Boolean) {
        val primaryBuffer: ByteBuffer =
            ByteBuffer.allocateDirect(640).order(ByteOrder.nativeOrder())

        val secondaryBuffer: ByteBuffer? =
            if (hasSecondary) {
                ByteBuffer.allocateDirect(640).order(ByteOrder.nativeOrder())
            } else {
                null
            }

        var primaryRead = 0
        var secondaryRead = 0
    }

    companion object {
        private const val TAG = "ShellRecordingEngine"
    }
}
