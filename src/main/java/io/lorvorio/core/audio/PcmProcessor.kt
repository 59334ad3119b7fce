/*
 * Turns one or two 16-bit PCM capture buffers into a single output block for the encoder. With no
 * secondary buffer the primary is copied as mono. With both, the shorter even length is used, the
 * lazily created ducking processor is applied to the pair, and the plan then chooses between a
 * saturating mono mix and left/right interleaving. Every path returns the number of bytes written
 * to output, which process clears first.
 */
package io.lorvorio.core.audio

import io.lorvorio.bridge.model.RecordingPlan
import io.lorvorio.core.logging.BridgeLogger

import java.nio.ByteBuffer

import kotlin.math.min

internal class PcmProcessor(
    private val plan: RecordingPlan,
) {
    /**
     * Lazy, so the ducking processor is created only when a secondary buffer first arrives.
     */
    private val vadDuckingProcessor: PcmVadDuckingProcessor by lazy { PcmVadDuckingProcessor() }

    internal fun copyMono(
        primary: ByteBuffer,
        byteCount: Int,
        output: ByteBuffer,
    ): Int {
        if (byteCount <= 0) return 0

        require(byteCount <= primary.remaining()) {
            "Primary buffer too small (${primary.remaining()} < $byteCount) for mono PCM block."
        }

        // Rounds down to whole 16-bit samples, so 5 bytes copy as 4, and a single byte copies
        // nothing.
        val copyBytes = byteCount and 1.inv()
        if (copyBytes <= 0) return 0

        require(output.remaining() >= copyBytes) {
            "Output buffer too small (${output.remaining()} < $copyBytes) for mono PCM block."
        }

        // The primary's limit and position are restored after the copy, so the caller's buffer
        // looks untouched.
        val originalLimit = primary.limit()
        val originalPosition = primary.position()

        primary.limit(originalPosition + copyBytes)

        try {
            output.put(primary)
        } finally {
            primary.limit(originalLimit)
            primary.position(originalPosition)
        }

        return copyBytes
    }

    internal fun mixMono(
        primary: ByteBuffer,
        secondary: ByteBuffer,
        byteCount: Int,
        output: ByteBuffer,
    ): Int {
        require(output.remaining() >= byteCount) {
            "Output buffer too small for mono mix."
        }

        require(primary.remaining() >= byteCount) {
            "Primary buffer too small for mono mix."
        }

        require(secondary.remaining() >= byteCount) {
            "Secondary buffer too small for mono mix."
        }

        val sampleCount = byteCount / 2
        // Short views start at each buffer's current position and use indexed access, so primary
        // and secondary positions do not move.
        val primaryShort = primary.asShortBuffer()
        val secondaryShort = secondary.asShortBuffer()
        val outputShort = output.asShortBuffer()

        repeat(sampleCount) { i ->
            val a = primaryShort[i].toInt()
            val b = secondaryShort[i].toInt()

            val mixed =
                when {
                    // Two same-sign samples are summed minus their scaled product, which softens
                    // clipping; 16384 and 16384 give 32768 − 268435456 / 32767 = 24576.
                    a < 0 && b < 0 -> {
                        a + b - (a * b / -32768)
                    }

                    a > 0 && b > 0 -> {
                        a + b - (a * b / 32767)
                    }

                    else -> {
                        // Samples of opposite sign, or a zero, cannot overflow a 16-bit sample
                        // when added, so they are summed as they are.
                        a + b
                    }
                }

            outputShort.put(
                i,
                mixed
                    .coerceIn(
                        Short.MIN_VALUE.toInt(),
                        Short.MAX_VALUE.toInt(),
                    ).toShort(),
            )
        }

        // Only output's position advances; the indexed puts above did not move it.
        output.position(output.position() + byteCount)
        return byteCount
    }

    private fun interleaveStereo(
        primary: ByteBuffer,
        secondary: ByteBuffer,
        byteCount: Int,
        output: ByteBuffer,
    ): Int {
        require(byteCount >= 0) {
            "Byte count must be non-negative: $byteCount"
        }
        require(primary.remaining() >= byteCount) {
            "Primary buffer too small for stereo output."
        }
        require(secondary.remaining() >= byteCount) {
            "Secondary buffer too small for stereo output."
        }
        require(output.remaining() >= byteCount * 2) {
            "Output buffer too small for stereo output."
        }

        val sampleCount = byteCount / 2
        val primaryShort = primary.asShortBuffer()
        val secondaryShort = secondary.asShortBuffer()
        val outputShort = output.asShortBuffer()

        for (i in 0 until sampleCount) {
            // Sample i of each input fills output slots 2i and 2i+1, so the output is twice
            // byteCount.
            outputShort.put(i * 2, primaryShort[i]) // Primary to left
            outputShort.put(i * 2 + 1, secondaryShort[i]) // Secondary to right
        }

        output.position(output.position() + byteCount * 2)
        return byteCount * 2
    }

    fun process(
        primary: ByteBuffer,
        primaryLen: Int,
        secondary: ByteBuffer?,
        secondaryLen: Int,
        output: ByteBuffer,
    ): Int {
        // Output is written from position zero, so anything left from an earlier block is
        // overwritten.
        output.clear()

        if (secondary == null) {
            return copyMono(primary, primaryLen, output)
        }

        // The length is capped by the shorter input and made even; for 7 and 10 bytes, 6 are used.
        val usableBytes = min(primaryLen, secondaryLen) and 1.inv()
        if (usableBytes <= 0) {
            BridgeLogger.v(TAG, "Usable bytes <= 0 ($usableBytes). Skipping.")
            return 0
        }

        // Ducking runs on the same range before the two inputs are combined, so mixing and
        // interleaving both see its result.
        vadDuckingProcessor.process(
            primary,
            secondary,
            usableBytes,
        )

        return if (plan.isAudioChannelSplitEnabled) {
            interleaveStereo(primary, secondary, usableBytes, output)
        } else {
            mixMono(primary, secondary, usableBytes, output)
        }
    }

    companion object {
        private const val TAG = "PcmProcessor"
    }
}
