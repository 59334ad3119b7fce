package io.lorvorio.core.audio

import java.nio.ByteBuffer
import java.nio.ShortBuffer
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Automated AGC and state-machine auto-ducking processor for two PCM streams.
 * Normalizes the volume of both streams and ducks a stream while only the other one carries voice,
 * using attack/hold/release transitions to avoid clicks.
 */
class PcmVadDuckingProcessor {

    enum class DuckingState {
        IDLE, ATTACK, HOLD, RELEASE
    }

    /**
     * Per-stream memory carried across process() calls, so one instance must always receive the
     * same two streams in the same order.
     */
    class StreamState {
        var vadActive: Boolean = false
        var backgroundNoiseRms: Float = BASE_NOISE_FLOOR

        // AGC parameters
        var targetAgcGain: Float = 1.0f
        var currentAgcGain: Float = 1.0f

        // Ducking FSM parameters
        var state: DuckingState = DuckingState.IDLE
        var currentDuckingMultiplier: Float = 1.0f
        var holdCounter: Int = 0

        fun updateVad(rms: Float) {
            // Adaptive background noise floor
            if (rms > backgroundNoiseRms) {
                // The floor climbs 0.5% of the gap per block but falls 10% per block, so steady
                // loud input is slow to count as noise while quiet gaps pull the floor down
                // quickly.
                backgroundNoiseRms += NOISE_ADAPTATION_UP * (rms - backgroundNoiseRms)
            } else {
                backgroundNoiseRms += NOISE_ADAPTATION_DOWN * (rms - backgroundNoiseRms)
            }
            backgroundNoiseRms = max(backgroundNoiseRms, BASE_NOISE_FLOOR)

            val snr = rms / backgroundNoiseRms
            // Voice means the block RMS exceeds 1.5x the floor. With the floor at 100, an RMS of
            // 151 counts and an RMS of 150 does not.
            vadActive = snr > SNR_VOICE_THRESHOLD && rms > BASE_NOISE_FLOOR
        }

        fun updateAgcTarget(rms: Float) {
            // Automated Gain Control normalization
            if (rms > BASE_NOISE_FLOOR) {
                // Example: RMS 500 gives 2500/500 = 5.0. RMS 100 would give 25, which is capped to
                // 8.0. RMS 10000 gives 0.25, which is raised to 0.4.
                targetAgcGain = (TARGET_RMS / rms).coerceIn(MIN_AGC_GAIN, MAX_AGC_GAIN)
            } else {
                // Near-silent blocks get unity gain, so noise is not amplified up to the 8x cap.
                targetAgcGain = 1.0f
            }
        }
    }

    private val primaryState = StreamState()
    private val secondaryState = StreamState()

    /**
     * Processes two blocks of 16-bit PCM samples.
     * Modifies buffers in-place applying AGC and Ducking logic.
     *
     * @param primaryBuffer Primary stream
     * @param secondaryBuffer Secondary stream
     * @param byteLength Number of bytes to process
     * @throws IllegalArgumentException if either buffer has fewer than [byteLength] bytes remaining
     */
    fun process(
        primaryBuffer: ByteBuffer,
        secondaryBuffer: ByteBuffer,
        byteLength: Int
    ) {
        if (byteLength < 2) return

        if (primaryBuffer.remaining() < byteLength) {
            throw IllegalArgumentException("Primary buffer is too small for $byteLength bytes.")
        }
        if (secondaryBuffer.remaining() < byteLength) {
            throw IllegalArgumentException("Secondary buffer is too small for $byteLength bytes.")
        }

        // An odd byteLength leaves its last byte untouched.
        val sampleCount = byteLength / 2
        if (sampleCount <= 0) return

        // The short views share content with the byte buffers, and absolute get/put leave both
        // positions unchanged.
        val pShort = primaryBuffer.asShortBuffer()
        val sShort = secondaryBuffer.asShortBuffer()

        // 1. Compute RMS for each block
        var pRmsSum = 0L
        var sRmsSum = 0L
        for (i in 0 until sampleCount) {
            val pS = pShort.get(i).toLong()
            val sS = sShort.get(i).toLong()
            // Each square is at most 2^30, so the Long sum cannot overflow at any realistic block
            // size.
            pRmsSum += pS * pS
            sRmsSum += sS * sS
        }
        val pRms = sqrt(pRmsSum / sampleCount.toDouble()).toFloat()
        val sRms = sqrt(sRmsSum / sampleCount.toDouble()).toFloat()

        // 2. Adaptive noise floor tracking and Voice Activity Detection
        primaryState.updateVad(pRms)
        secondaryState.updateVad(sRms)

        // 3. Automated Gain Normalization targets
        primaryState.updateAgcTarget(pRms)
        secondaryState.updateAgcTarget(sRms)

        // 4. Determine which stream to duck
        val duckPrimary = secondaryState.vadActive && !primaryState.vadActive
        val duckSecondary = primaryState.vadActive && !secondaryState.vadActive

        // 5. Sample loop: apply smooth gain transitions per sample
        for (i in 0 until sampleCount) {
            processStreamSample(primaryState, pShort, i, duckPrimary, primaryState.vadActive)
            processStreamSample(secondaryState, sShort, i, duckSecondary, secondaryState.vadActive)
        }
    }

    private fun processStreamSample(
        state: StreamState,
        buffer: ShortBuffer,
        index: Int,
        duck: Boolean,
        voiced: Boolean
    ) {
        // State transitions and multiplier updates
        processDuckingState(state, duck, voiced)

        // Master gain smoothing
        val targetAgc = state.targetAgcGain

        // To compute the total multiplier smoothly, we first smooth AGC gain, then multiply by smoothed ducking multiplier.
        // AGC gain smooth transition:
        val agcRate = when {
            targetAgc < state.currentAgcGain -> {
                // Gain that must drop by more than 1.0 moves 50% of the way per sample, so a
                // sudden loud block is pulled down within a few samples.
                if (state.currentAgcGain - targetAgc > TRANSIENT_THRESHOLD) TRANSIENT_SLEW_RATE else AGC_ATTACK_RATE
            }
            else -> AGC_RELEASE_RATE
        }
        // One-pole smoothing runs once per sample, so the block's target is approached gradually
        // rather than stepped.
        state.currentAgcGain += agcRate * (targetAgc - state.currentAgcGain)

        // Apply combined gain to the sample
        val combinedGain = state.currentAgcGain * state.currentDuckingMultiplier
        val rawVal = buffer.get(index).toFloat()
        // toInt truncates toward zero. The clamp keeps gains above 1 from wrapping into the
        // opposite sign.
        val outVal = (rawVal * combinedGain).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
        buffer.put(index, outVal.toShort())
    }

    private fun processDuckingState(state: StreamState, duck: Boolean, voiced: Boolean) {
        // Overriding ducking if voice is active
        if (voiced) {
            if (state.state == DuckingState.ATTACK || state.state == DuckingState.HOLD) {
                state.state = DuckingState.RELEASE
            }
        } else if (duck) {
            if (state.state == DuckingState.IDLE || state.state == DuckingState.RELEASE) {
                state.state = DuckingState.ATTACK
            } else if (state.state == DuckingState.HOLD) {
                state.holdCounter = HOLD_SAMPLES
            }
        }

        when (state.state) {
            DuckingState.IDLE -> {
                state.currentDuckingMultiplier = 1.0f
            }
            DuckingState.ATTACK -> {
                state.currentDuckingMultiplier -= ATTACK_STEP
                if (state.currentDuckingMultiplier <= TARGET_DUCKING_MULTIPLIER) {
                    state.currentDuckingMultiplier = TARGET_DUCKING_MULTIPLIER
                    state.state = DuckingState.HOLD
                    state.holdCounter = HOLD_SAMPLES
                }
            }
            DuckingState.HOLD -> {
                state.currentDuckingMultiplier = TARGET_DUCKING_MULTIPLIER
                // duck is fixed for a whole block, so the multiplier stays down for 6400 samples
                // (400 ms at 16 kHz) after ducking ends.
                if (!duck) {
                    state.holdCounter--
                    if (state.holdCounter <= 0) {
                        state.state = DuckingState.RELEASE
                    }
                } else {
                    state.holdCounter = HOLD_SAMPLES
                }
            }
            DuckingState.RELEASE -> {
                state.currentDuckingMultiplier += RELEASE_STEP
                if (state.currentDuckingMultiplier >= 1.0f) {
                    state.currentDuckingMultiplier = 1.0f
                    state.state = DuckingState.IDLE
                }
            }
        }
    }

    companion object {
        // Noise floor and voice activity detection parameters
        private const val BASE_NOISE_FLOOR = 55.0f
        private const val SNR_VOICE_THRESHOLD = 1.5f
        private const val NOISE_ADAPTATION_UP = 0.005f
        private const val NOISE_ADAPTATION_DOWN = 0.100f

        private const val ATTACK_MS = 20
        private const val HOLD_MS = 400
        private const val RELEASE_MS = 200

        // Sample counts based on a 16000 Hz sample rate
        private const val ATTACK_SAMPLES = 16000 * ATTACK_MS / 1000
        private const val HOLD_SAMPLES = 16000 * HOLD_MS / 1000
        private const val RELEASE_SAMPLES = 16000 * RELEASE_MS / 1000

        // (1 - TARGET_DUCKING_MULTIPLIER) spread over ATTACK_SAMPLES and RELEASE_SAMPLES
        private const val ATTACK_STEP = 0.00171875f
        private const val RELEASE_STEP = 0.000171875f

        private const val TARGET_DUCKING_MULTIPLIER = 0.45f

        // AGC parameters
        private const val TARGET_RMS = 2500.0f
        private const val MIN_AGC_GAIN = 0.40f
        private const val MAX_AGC_GAIN = 8.00f

        private const val AGC_ATTACK_RATE = 0.04f    // Smooth slope for reducing volume
        private const val AGC_RELEASE_RATE = 0.004f  // Smooth slope for increasing volume

        // Transient spike protection
        private const val TRANSIENT_SLEW_RATE = 0.50f
        private const val TRANSIENT_THRESHOLD = 1.0f
    }
}
