/*
 * Encodes 16-bit PCM into the codec's compressed format with MediaCodec and writes the result into
 * a container through MediaMuxer on the given file descriptor. The constructor checks the
 * settings, then configures and starts the encoder. Each encode call splits the PCM into input
 * buffers and drains finished output into the muxer. The muxer track is added and started lazily,
 * when the codec first reports its output format. Callers end a recording with finish, which
 * queues end-of-stream and drains until the codec confirms it, then call release, which frees both
 * objects.
 */
package io.lorvorio.core.audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer

import io.lorvorio.bridge.model.RecordingCodec
import io.lorvorio.core.logging.BridgeLogger

import java.io.FileDescriptor
import java.nio.ByteBuffer

import kotlin.math.min

/**
 * The descriptor is used only to create the muxer and is not kept, so the caller keeps ownership
 * of it.
 */
internal class AudioEncoder(
    descriptor: FileDescriptor,
    private val codec: RecordingCodec,
    private val channelCount: Int,
    private val bitrate: Int,
) {
    /**
     * One BufferInfo is reused for every dequeueOutputBuffer call, so it only describes the buffer
     * most recently dequeued.
     */
    private val bufferInfo = MediaCodec.BufferInfo()
    private var mediaMuxer: MediaMuxer? = null
    private var mediaCodec: MediaCodec? = null

    /**
     * Stays -1 until the first INFO_OUTPUT_FORMAT_CHANGED adds the track, and is reset to -1 by
     * release.
     */
    private var audioTrack = -1
    private var muxerStarted = false
    private var codecStarted = false
    private var inputEnded = false

    /**
     * Volatile so that release, which is not synchronized, can stop encode, finish and the drain
     * loops on other threads at their next check.
     */
    @Volatile
    private var released = false

    init {
        // Channel counts other than one or two fail here, before any codec or muxer is created.
        require(channelCount == 1 || channelCount == 2) { "Unsupported audio channel count: $channelCount" }
        // Applies only when the codec declares a minimum stereo bitrate; a mono stream skips this
        // check.
        codec.minStereoBitRate?.let { min ->
            require(channelCount != 2 || bitrate >= min) {
                "Bitrate is too low to encode stereo audio with codec '${codec.name}'. Minimum: $min bps."
            }
        }
        require(channelCount != 1 || !codec.isStereoOnly()) {
            "Codec '${codec.name}' only supports stereo audio."
        }

        // Anything thrown from here on frees whatever has already been created and is then
        // rethrown, so a failed constructor does not leak a codec or muxer.
        try {
            val encoder = MediaCodec.createEncoderByType(codec.mimeType)
            mediaCodec = encoder
            mediaMuxer = MediaMuxer(descriptor, codec.outputFormat)

            val format =
                MediaFormat.createAudioFormat(codec.mimeType, 16000, channelCount).apply {
                    setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                    // Tells the codec the largest input chunk to expect; for stereo that is 640 ×
                    // 2 × 2 = 2560 bytes.
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, inputChunkBytes(channelCount))
                    codec.applyCodecFormat(this)
                }

            // The VBR probe is optional; if it throws, the failure is only logged and the encoder
            // is configured with its default bitrate mode.
            runCatching {
                val capabilities = encoder.codecInfo.getCapabilitiesForType(codec.mimeType)
                val supportsVbr =
                    capabilities.encoderCapabilities?.isBitrateModeSupported(
                        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR,
                    ) == true

                if (supportsVbr) {
                    format.setInteger(
                        MediaFormat.KEY_BITRATE_MODE,
                        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR,
                    )
                    BridgeLogger.d(
                        TAG,
                        "VBR encoding enabled for ${codec.key}",
                    )
                }
            }.onFailure { error ->
                BridgeLogger.w(
                    TAG,
                    "Failed to query codec VBR capabilities. Continuing with default.",
                    error,
                )
            }

            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
            codecStarted = true
        } catch (error: Throwable) {
            release()
            throw error
        }
    }

    @Synchronized
    fun encode(
        pcm: ByteBuffer,
        presentationTimeUs: Long,
    ) {
        check(!released) { "AudioEncoder has already been released." }
        // Shadows the codec constructor property with the MediaCodec for the rest of this method.
        val codec =
            checkNotNull(mediaCodec) {
                "AudioEncoder MediaCodec is not initialized."
            }
        val bytesPerFrame = channelCount * Short.SIZE_BYTES
        var encodedBytes = 0

        // Runs until all remaining PCM is queued, or until release or an input timeout stops it;
        // in the timeout case the rest of pcm is left unconsumed.
        while (pcm.hasRemaining() && !released) {
            // Draining before each input request frees codec output, which in turn lets the codec
            // hand back input buffers.
            drainOutput(endOfStream = false)

            val inputIndex = waitForInputBuffer()

            if (inputIndex < 0) {
                break
            }

            val input =
                codec.getInputBuffer(inputIndex)
                    ?: error("MediaCodec returned null input buffer.")
            input.clear()

            // A chunk is bounded by the codec's input buffer size, so one large PCM buffer is
            // spread over several input buffers.
            val bytesToWrite = min(pcm.remaining(), input.remaining())
            if (bytesToWrite == pcm.remaining()) {
                input.put(pcm)
            } else {
                // Narrow the source temporarily so only what fits is copied.
                val originalLimit = pcm.limit()
                pcm.limit(pcm.position() + bytesToWrite)
                input.put(pcm)
                pcm.limit(originalLimit)
            }

            // Each chunk's timestamp is offset by the frames queued earlier in this call; for
            // stereo after 2560 bytes that is 640 frames × 1,000,000 / 16,000 = 40,000 µs past
            // presentationTimeUs.
            codec.queueInputBuffer(
                inputIndex,
                0,
                bytesToWrite,
                presentationTimeUs +
                    (encodedBytes / bytesPerFrame) * 1_000_000L / 16_000L,
                0,
            )
            encodedBytes += bytesToWrite
        }

        drainOutput(endOfStream = false)
    }

    @Synchronized
    fun finish() {
        // Guarded by inputEnded so that end-of-stream is queued at most once; repeated calls do
        // nothing.
        if (released || !codecStarted || inputEnded) {
            return
        }

        val codec = mediaCodec ?: return

        val inputIndex = waitForInputBuffer()

        if (inputIndex < 0 || released) {
            return
        }

        // An empty input buffer that carries only BUFFER_FLAG_END_OF_STREAM marks the end of
        // input.
        codec.queueInputBuffer(
            inputIndex,
            0,
            0,
            0,
            MediaCodec.BUFFER_FLAG_END_OF_STREAM,
        )

        inputEnded = true

        // Drains in end-of-stream mode, polling until the codec emits its EOS buffer or the
        // three-second deadline passes.
        drainOutput(endOfStream = true)
    }

    fun release() {
        if (released) {
            return
        }

        released = true
        // Waits for a running encode or finish, which stop at their next check, to return before
        // the codec and muxer are freed.
        synchronized(this) {}

        // The field is cleared before stopping, so any later drainOutput or waitForInputBuffer
        // call returns at once.
        val codecToRelease = mediaCodec
        mediaCodec = null

        // Stop and release are each wrapped separately, so a failure in one is logged and the
        // codec and muxer are still released.
        codecToRelease?.let { codec ->
            runCatching {
                if (codecStarted) {
                    codec.stop()
                }
            }.onFailure { error ->
                BridgeLogger.w(
                    TAG,
                    "Failed to stop MediaCodec.",
                    error,
                )
            }

            runCatching {
                codec.release()
            }.onFailure { error ->
                BridgeLogger.w(
                    TAG,
                    "Failed to release MediaCodec.",
                    error,
                )
            }
        }

        codecStarted = false

        val muxerToRelease = mediaMuxer
        mediaMuxer = null

        muxerToRelease?.let { muxer ->
            runCatching {
                // The muxer is stopped only if it was started; a muxer that never got a format
                // change is only released.
                if (muxerStarted) {
                    muxer.stop()
                }
            }.onFailure { error ->
                BridgeLogger.w(
                    TAG,
                    "Failed to stop MediaMuxer.",
                    error,
                )
            }

            runCatching {
                muxer.release()
            }.onFailure { error ->
                BridgeLogger.w(
                    TAG,
                    "Failed to release MediaMuxer.",
                    error,
                )
            }
        }

        muxerStarted = false
        audioTrack = -1
    }

    private fun drainOutput(endOfStream: Boolean) {
        val codec = mediaCodec ?: return
        val muxer = mediaMuxer ?: return

        // Without end-of-stream there is no deadline, since that mode returns on the first empty
        // poll.
        val deadline =
            if (endOfStream) {
                System.nanoTime() + MAX_CODEC_WAIT_NS
            } else {
                0L
            }

        while (!released) {
            val index = codec.dequeueOutputBuffer(bufferInfo, CODEC_TIMEOUT_US)

            when (index) {
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // The muxer accepts its track only before start, so a second format change
                    // cannot be handled and aborts the drain.
                    if (muxerStarted) {
                        error("MediaCodec output format changed after MediaMuxer started.")
                    }

                    audioTrack = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                    muxerStarted = true

                    BridgeLogger.i(
                        TAG,
                        "MediaMuxer started. codec=${this.codec.key}, track=$audioTrack",
                    )
                }

                MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    // During normal encoding, draining stops as soon as the codec has nothing
                    // ready, so encode does not block.
                    if (!endOfStream) {
                        return
                    }

                    if (System.nanoTime() >= deadline) {
                        BridgeLogger.w(
                            TAG,
                            "Timed out waiting for MediaCodec EOS.",
                        )
                        return
                    }
                }

                else -> {
                    // Other negative status codes are skipped, but end-of-stream mode still honors
                    // its deadline.
                    if (index < 0) {
                        if (endOfStream && System.nanoTime() >= deadline) {
                            BridgeLogger.w(
                                TAG,
                                "Timed out draining MediaCodec output before EOS.",
                            )
                            return
                        }

                        continue
                    }

                    try {
                        val output = codec.getOutputBuffer(index)

                        // Codec-config buffers are not written as samples; with empty buffers they
                        // are only released.
                        val shouldWriteEncodedFrame =
                            output != null &&
                                bufferInfo.size > 0 &&
                                bufferInfo.flags and
                                MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0

                        if (shouldWriteEncodedFrame) {
                            val track = audioTrack

                            check(muxerStarted && track >= 0) {
                                "Attempted to write encoded audio before MediaMuxer started."
                            }

                            muxer.writeSampleData(track, output!!, bufferInfo)
                        }
                    } finally {
                        // The output buffer goes back to the codec even if writeSampleData throws,
                        // so the codec does not run out of output buffers.
                        codec.releaseOutputBuffer(index, false)
                    }

                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        return
                    }

                    if (endOfStream && System.nanoTime() >= deadline) {
                        BridgeLogger.w(
                            TAG,
                            "Timed out waiting for MediaCodec EOS flag.",
                        )
                        return
                    }
                }
            }
        }
    }

    private fun waitForInputBuffer(): Int {
        val codec = mediaCodec ?: return -1

        // Each wait lasts at most three seconds, and every failed poll drains output in between.
        val deadline = System.nanoTime() + MAX_CODEC_WAIT_NS

        while (!released) {
            val inputIndex =
                codec.dequeueInputBuffer(
                    CODEC_TIMEOUT_US,
                )

            if (inputIndex >= 0) {
                return inputIndex
            }

            drainOutput(endOfStream = false)

            if (System.nanoTime() >= deadline) {
                BridgeLogger.w(
                    TAG,
                    "Timed out waiting for MediaCodec input buffer.",
                )
                return -1
            }
        }

        // Reached only after release, which the caller treats as the same as a timeout.
        return -1
    }

    private fun inputChunkBytes(channelCount: Int): Int = 640 * channelCount * Short.SIZE_BYTES

    companion object {
        private const val TAG = "AudioEncoder"

        /**
         * The timeout for each dequeue poll is 1 ms, so the loops check released and their
         * deadlines often.
         */
        private const val CODEC_TIMEOUT_US = 1_000L
        private const val MAX_CODEC_WAIT_NS: Long = 3_000_000_000L
    }
}
