/*
 * Runs a microphone recording through the IShellService that HelperBinderRegistry returns. The
 * audio is synthetic PCM from Robolectric's AudioRecord shadow, and the AAC encoder is a
 * registered shadow codec that counts the bytes it receives. Each test calls startRecording on a
 * truncated temp file descriptor, then checks three things: the encoded byte count, the failures
 * reported to the callback, and whether the descriptor was closed. setUp must register the encoder
 * and the ShellService before any session starts, and tearDown stops recording and clears the
 * source so a session never carries into the next test.
 */
package io.lorvorio.helper.shell.recording

import android.media.AudioRecord
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.ParcelFileDescriptor
import io.lorvorio.bridge.IRecordingCallback
import io.lorvorio.bridge.IShellService
import io.lorvorio.bridge.model.CapturePlan
import io.lorvorio.bridge.model.RecordingCodec
import io.lorvorio.bridge.model.RecordingFailure
import io.lorvorio.bridge.model.RecordingPlan
import io.lorvorio.helper.ipc.HelperBinderRegistry
import io.lorvorio.helper.shell.ShellService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.sin

/** Starts at the registered IShellService (behind the bridge's trust check), as the bridge forwards a recording. */
@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    /**
     * The encoder callback adds to this while the test thread polls it in waitFor, so it is
     * atomic.
     */
    private val encodedBytes = AtomicLong()
    /**
     * Failures arrive through a binder callback and the test thread reads them, hence a concurrent
     * list.
     */
    private val failures = CopyOnWriteArrayList<RecordingFailure>()
    private val callback = object : IRecordingCallback.Stub() {
        override fun onRecordingFailure(failure: RecordingFailure?) { failures += failure }
    }
    private val file = File.createTempFile("rec", ".m4a")
    /**
     * The tests check fd.fileDescriptor.valid() to see whether the session closed this descriptor.
     */
    private val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_TRUNCATE)
    /**
     * The HE_AAC_V2 test copies this plan and changes only the codec.
     */
    private val plan = RecordingPlan(CapturePlan.AudioRecord(MediaRecorder.AudioSource.MIC), null, false, RecordingCodec.AAC_LC, 32_000)
    private lateinit var shell: IShellService

    @Before
    fun setUp() {
        // The host has no audio encoder: this one passes PCM through and counts what it is fed.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(4096, 4096) { input, output ->
            encodedBytes.addAndGet(input.remaining().toLong())
            // Input is copied to the output unchanged, so encodedBytes counts the PCM bytes fed,
            // not a compressed size.
            output.put(input)
        })
        HelperBinderRegistry.shellService = ShellService()
        // The !! makes setUp fail at once if registering the service left no active service.
        shell = HelperBinderRegistry.getActiveService()!!
    }

    @After
    fun tearDown() {
        // Runs after every test, including those whose session already ended, so no capture keeps
        // feeding encodedBytes into the next test.
        shell.stopRecording()
        ShadowAudioRecord.clearSource()
        file.delete()
    }

    private fun feed(read: (ByteBuffer, Int) -> Int) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
            // The 1 ms sleep per read slows the source so the counters grow at a pace the timed
            // waits and sleeps can observe.
            Thread.sleep(1)
            return read(buffer, sizeInBytes)
        }
    })

    private fun tone(buffer: ByteBuffer, size: Int): Int {
        val shorts = buffer.order(java.nio.ByteOrder.nativeOrder()).asShortBuffer()
        // Fills size/2 16-bit samples of a 440 Hz sine at 16 000 samples per second with amplitude
        // 8000; for example, a 4096-byte request gives 2048 samples. Absolute puts leave the
        // buffer position alone, and the phase restarts at zero on every call.
        for (i in 0 until size / 2) shorts.put(i, (8000 * sin(i * 2 * Math.PI * 440 / 16_000)).toInt().toShort())
        return size
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // Polls every 10 ms and throws IllegalStateException naming the condition after 5 seconds.
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            Thread.sleep(10)
        }
    }

    @Test
    fun monoToneIsEncodedIntoTheFileAndStopClosesIt() {
        feed(::tone)
        shell.startRecording(fd, plan, callback.asBinder())
        // Waits past 16 000 fed bytes so stopRecording lands while audio is still flowing.
        waitFor("encoded audio") { encodedBytes.get() > 16_000 }
        shell.stopRecording()
        // Checked right after stopRecording returns, so the stop must close the descriptor before
        // returning.
        assertFalse("file still open", fd.fileDescriptor.valid())
        assertTrue("empty file", file.length() > 0)
        assertEquals(emptyList<RecordingFailure>(), failures)
    }

    @Test
    fun pauseDropsFramesUntilResume() {
        feed(::tone)
        shell.startRecording(fd, plan, callback.asBinder())
        waitFor("encoded audio") { encodedBytes.get() > 0 }
        shell.pauseRecording()
        // Two windows: the first 300 ms drains frames queued before the pause, and during the
        // second no bytes may be added.
        Thread.sleep(300) // lets the frames queued before the pause drain
        val paused = encodedBytes.get()
        Thread.sleep(300)
        assertEquals(paused, encodedBytes.get())
        shell.resumeRecording()
        waitFor("encoding after resume") { encodedBytes.get() > paused }
    }

    @Test
    fun readErrorIsReportedOnceAndEndsTheSession() {
        // Every read returns ERROR_DEAD_OBJECT, so the capture fails on its first read.
        feed { _, _ -> AudioRecord.ERROR_DEAD_OBJECT }
        shell.startRecording(fd, plan, callback.asBinder())
        waitFor("session cleanup") { !fd.fileDescriptor.valid() }
        // The extra 200 ms leaves time for a second report to arrive, so the assertion below
        // really checks for exactly one.
        Thread.sleep(200)
        assertEquals(listOf(RecordingFailure.CAPTURE_READ_FAILED), failures)
    }

    @Test
    fun refusedStartIsReportedAndLeavesNothingRunning() {
        feed(::tone)
        // HE-AAC v2 cannot carry the mono this plan asks for.
        shell.startRecording(fd, plan.copy(codec = RecordingCodec.HE_AAC_V2), callback.asBinder())
        // Asserted with no wait, so the refusal must be reported within startRecording itself.
        assertEquals(listOf(RecordingFailure.CAPTURE_START_FAILED), failures)
        assertFalse(fd.fileDescriptor.valid())
        // The 100 ms pause gives any capture that did start a chance to feed the encoder before
        // the count is checked.
        Thread.sleep(100)
        assertEquals(0L, encodedBytes.get())
    }
}
