package io.lorvorio.helper.shell.recording.capture

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiopolicy.AudioMix
import android.media.audiopolicy.AudioMixingRule
import android.media.audiopolicy.AudioPolicy
import android.os.Build
import io.lorvorio.bridge.model.CapturePlan
import io.lorvorio.helper.shell.utils.FakeContext
import java.nio.ByteBuffer

/**
 * Starts the capture a plan names. A capture the system refuses surfaces as SecurityException, so
 * the engine can report it as PERMISSION_DENIED.
 */
internal fun openAudioCapture(plan: CapturePlan): IAudioCapture {
    check(plan.isSupportedForAndroidVersion()) { "$plan is not supported on API ${Build.VERSION.SDK_INT}." }
    val format = AudioFormat.Builder()
        .setSampleRate(16_000)
        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
        .build()
    return when (plan) {
        is CapturePlan.AudioRecord -> {
            val builder = AudioRecord.Builder()
                .setAudioSource(plan.audioSource)
                .setAudioFormat(format)
                .setBufferSizeInBytes(maxOf(AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 640) * 4)
            // Attributes the capture to the shell's package; older releases take it from the process.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setContext(FakeContext.get())
            val record = try {
                builder.build()
            } catch (error: UnsupportedOperationException) {
                throw SecurityException("AudioRecord refused for source ${plan.audioSource}.", error)
            }
            AudioRecordCapture(record) {}
        }
        // The playback mix is looped back through an audio policy that keeps it audible, which
        // the shell may register thanks to MODIFY_AUDIO_ROUTING; call audio also needs
        // CAPTURE_VOICE_COMMUNICATION_OUTPUT.
        CapturePlan.AudioPlayback -> {
            val context = FakeContext.get()
            val rule = AudioMixingRule.Builder().apply {
                for (usage in listOf(AudioAttributes.USAGE_VOICE_COMMUNICATION, AudioAttributes.USAGE_MEDIA, AudioAttributes.USAGE_GAME, AudioAttributes.USAGE_UNKNOWN)) {
                    addMixRule(AudioMixingRule.RULE_MATCH_ATTRIBUTE_USAGE, AudioAttributes.Builder().setUsage(usage).build())
                }
            }.allowPrivilegedPlaybackCapture(true).voiceCommunicationCaptureAllowed(true).build()
            val mix = AudioMix.Builder(rule)
                .setFormat(format)
                .setRouteFlags(AudioMix.ROUTE_FLAG_LOOP_BACK_RENDER)
                .build()
            val policy = AudioPolicy.Builder(context).addMix(mix).build()
            val audioManager = checkNotNull(context.getSystemService(AudioManager::class.java))
            val status = audioManager.registerAudioPolicy(policy)
            if (status != AudioManager.SUCCESS) throw SecurityException("Playback capture policy refused ($status).")
            val record = try {
                policy.createAudioRecordSink(mix)
            } catch (error: Throwable) {
                audioManager.unregisterAudioPolicy(policy)
                throw error
            }
            AudioRecordCapture(record) { audioManager.unregisterAudioPolicy(policy) }
        }
    }
}

/** Reads 640-byte blocks (20 ms) from a started AudioRecord; [onRelease] runs after the record is released. */
internal class AudioRecordCapture(
    private val record: AudioRecord,
    private val onRelease: () -> Unit,
) : IAudioCapture {
    init {
        try {
            if (record.state != AudioRecord.STATE_INITIALIZED) throw SecurityException("AudioRecord not initialized.")
            record.startRecording()
            if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) throw SecurityException("AudioRecord refused to start.")
        } catch (error: Throwable) {
            stop()
            throw error
        }
    }

    override val isCaptureSilenced: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            runCatching { record.activeRecordingConfiguration?.isClientSilenced == true }.getOrDefault(false)

    override fun read(buffer: ByteBuffer): Int = record.read(buffer, 640)

    /** Stopping unblocks a pending read; release and onRelease run even if stop throws. */
    override fun stop() {
        try {
            runCatching { record.stop() }
            record.release()
        } finally {
            onRelease()
        }
    }
}

/** Names an AudioRecord error code for logs. */
internal fun parseAudioRecordError(code: Int): String = when (code) {
    AudioRecord.ERROR_INVALID_OPERATION -> "ERROR_INVALID_OPERATION"
    AudioRecord.ERROR_BAD_VALUE -> "ERROR_BAD_VALUE"
    AudioRecord.ERROR_DEAD_OBJECT -> "ERROR_DEAD_OBJECT"
    AudioRecord.ERROR -> "ERROR"
    else -> "unknown error"
} + " ($code)"
