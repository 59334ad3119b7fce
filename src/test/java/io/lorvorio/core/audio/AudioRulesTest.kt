/*
 * Robolectric unit tests for the audio path: PcmProcessor's split stereo and mixed mono output,
 * its mix clamping, PcmVadDuckingProcessor's ducking, RecordingClock's 16 kHz timestamps,
 * AudioEncoder's argument checks and its release while an encode runs on another thread, and
 * RecordingPlan's Parcel round trip. The helpers build native-order direct buffers of 16-bit
 * samples from a per-index function and read them back after a flip, so each test states its
 * inputs and expected samples as plain integers.
 */
package io.lorvorio.core.audio

import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Parcel
import io.lorvorio.bridge.model.CapturePlan
import io.lorvorio.bridge.model.RecordingCodec
import io.lorvorio.bridge.model.RecordingPlan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class AudioRulesTest {
    /**
     * The primary source is always the microphone. The secondary defaults to audio playback and
     * can be null for a single-source plan, the codec defaults to AAC_LC, and the bitrate is fixed
     * at 64 000.
     */
    private fun plan(split: Boolean, secondary: CapturePlan? = CapturePlan.AudioPlayback, codec: RecordingCodec = RecordingCodec.AAC_LC) =
        RecordingPlan(CapturePlan.AudioRecord(MediaRecorder.AudioSource.MIC), secondary, split, codec, 64_000)

    /**
     * Writes sample(i) as a short at index i, two bytes per sample, so 320 samples fill 640 bytes.
     * The absolute puts leave the position at 0, so the whole buffer reads as input.
     */
    private fun pcm(count: Int, sample: (Int) -> Int): ByteBuffer =
        ByteBuffer.allocateDirect(count * 2).order(ByteOrder.nativeOrder()).also { b -> repeat(count) { b.asShortBuffer().put(it, sample(it).toShort()) } }

    /**
     * flip makes the region the processor wrote readable from index 0; pass the byte count the
     * processor returned, and call it only once per buffer.
     */
    private fun ByteBuffer.samples(bytes: Int) = flip().let { List(bytes / 2) { asShortBuffer()[it].toInt() } }

    /**
     * 1280 bytes hold 640 samples, which is exactly the 320 stereo frames of the split case.
     */
    private fun out() = ByteBuffer.allocateDirect(1280).order(ByteOrder.nativeOrder())

    @Test
    fun splitGivesStereoLeftPrimaryRightSecondaryAndOtherwiseMixedMono() {
        val stereo = out()
        // With split on, 320 samples per source become 320 frames of two samples each, so 1280
        // bytes come back.
        val split = PcmProcessor(plan(split = true)).process(pcm(320) { 1000 }, 640, pcm(320) { -1000 }, 640, stereo)
        assertEquals(1280, split)
        val lr = stereo.samples(split)
        // Even indices are left and carry the primary's +1000; odd indices are right and carry the
        // secondary's -1000.
        assertTrue(lr.filterIndexed { i, _ -> i % 2 == 0 }.all { it > 0 } && lr.filterIndexed { i, _ -> i % 2 == 1 }.all { it < 0 })

        val mono = out()
        // Equal and opposite sources get equal gains, so their mix cancels.
        assertEquals(640, PcmProcessor(plan(split = false)).process(pcm(320) { 1000 }, 640, pcm(320) { -1000 }, 640, mono))
        assertEquals(List(320) { 0 }, mono.samples(640))
    }

    @Test
    fun monoCopyRoundsDownToWholeSamples() {
        val output = out()
        // Five input bytes hold two whole samples and half of a third; the half sample is dropped,
        // so 4 bytes holding samples 1 and 2 are copied.
        assertEquals(4, PcmProcessor(plan(split = false, secondary = null)).process(pcm(3) { it + 1 }, 5, null, 0, output))
        assertEquals(listOf(1, 2), output.samples(4))
    }

    @Test
    fun mixSoftensAndClampsAtTheClipLimits() {
        val output = out()
        PcmProcessor(plan(split = false)).mixMono(pcm(4) { listOf(32767, -32768, 20000, 32767)[it] }, pcm(4) { listOf(32767, -32768, 20000, -32768)[it] }, 8, output)
        // Equal full-scale inputs stay at the limits, 20000 with 20000 is softened to 27793
        // instead of summing to 40000, and opposite full-scale values give -1.
        assertEquals(listOf(32767, -32768, 27793, -1), output.samples(8))
    }

    @Test
    fun quietStreamIsDuckedOnlyWhileTheOtherAloneCarriesVoice() {
        // Runs three rounds of 320 samples: a sine primary of the given amplitude and a fresh
        // constant secondary of 50. It returns the secondary's last sample after the final round,
        // because the processor changes the secondary in place.
        fun lastSecondary(primaryAmplitude: Int): Int {
            val ducking = PcmVadDuckingProcessor()
            var secondary = pcm(320) { 50 }
            repeat(3) {
                secondary = pcm(320) { 50 }
                ducking.process(pcm(320) { (primaryAmplitude * sin(it * 0.17)).toInt() }, secondary, 640)
            }
            return secondary.asShortBuffer()[319].toInt()
        }
        assertEquals(22, lastSecondary(5000)) // 50 × 0.45
        assertEquals(50, lastSecondary(0))
    }

    @Test
    fun clockCountsMicrosecondsAt16kHz() {
        val clock = RecordingClock()
        clock.advance(1)
        // One frame at 16 kHz lasts 62.5 µs, truncated to 62; after 8000 frames in total the clock
        // reads exactly half a second.
        assertEquals(62L, clock.currentPresentationTimeUs())
        clock.advance(7_999)
        assertEquals(500_000L, clock.currentPresentationTimeUs())
        assertThrows(IllegalArgumentException::class.java) { clock.advance(-1) }
        clock.reset()
        assertEquals(0L, clock.currentPresentationTimeUs())
    }

    @Test
    fun encoderRefusesUnsupportedChannelsAndTooLowStereoBitrate() {
        // Three channels are refused, and so is a stereo bitrate of 15 999, while the mono 32 000
        // used in the next test is accepted.
        assertThrows(IllegalArgumentException::class.java) { AudioEncoder(FileDescriptor(), RecordingCodec.AAC_LC, 3, 64_000) }
        assertThrows(IllegalArgumentException::class.java) { AudioEncoder(FileDescriptor(), RecordingCodec.AAC_LC, 2, 15_999) }
    }

    @Test
    fun releaseFromAnotherThreadWaitsForTheRunningEncode() {
        val fed = AtomicLong()
        // The shadow encoder counts every byte it is fed and copies input to output, so the test
        // can see when encoding has started.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(4096, 4096) { input, output ->
            fed.addAndGet(input.remaining().toLong())
            output.put(input)
        })
        val file = File.createTempFile("enc", ".m4a")
        FileOutputStream(file).use { out ->
            val encoder = AudioEncoder(out.fd, RecordingCodec.AAC_LC, 1, 32_000)
            var failure: Throwable? = null
            // Eight megabytes of input keep encode busy long enough for release to land while it
            // is still running; any throw is kept for the final check.
            val encoding = thread { runCatching { encoder.encode(ByteBuffer.allocateDirect(8_000_000), 0) }.onFailure { failure = it } }
            // Spins until the codec has taken some input, so that release really overlaps a
            // running encode.
            while (fed.get() == 0L) Thread.sleep(1)
            encoder.release()
            encoding.join()
            assertNull(failure)
        }
        file.delete()
    }

    @Test
    fun plansSurviveParcelRoundTrips() {
        // Covers a split plan for each codec, a plan with no secondary, and a plan whose secondary
        // is a VOICE_CALL AudioRecord.
        val plans = RecordingCodec.entries.map { plan(split = true, codec = it) } +
            plan(split = false, secondary = null) + plan(split = false, secondary = CapturePlan.AudioRecord(MediaRecorder.AudioSource.VOICE_CALL))
        for (original in plans) {
            val parcel = Parcel.obtain()
            original.writeToParcel(parcel, 0)
            // The 42 written after the plan must read back intact, which shows createFromParcel
            // consumes exactly what writeToParcel wrote.
            parcel.writeInt(42)
            parcel.setDataPosition(0)
            assertEquals(original, RecordingPlan.CREATOR.createFromParcel(parcel))
            assertEquals(42, parcel.readInt())
            parcel.recycle()
        }
    }
}
