package io.lorvorio.bridge.model

import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Parcel
import android.os.Parcelable

/**
 * Encoders that MediaCodec offers at 16 kHz, each with the MediaMuxer container that takes it.
 * Parcelled by constant name, like RecordingFailure.
 */
enum class RecordingCodec(
    val key: String,
    val mimeType: String,
    val outputFormat: Int,
    /** Lowest bitrate accepted for two channels, or null when the codec sets no floor. */
    val minStereoBitRate: Int?,
    /** The AAC profile put in the format, or null for codecs without one. */
    private val aacProfile: Int?,
    private val stereoOnly: Boolean,
) : Parcelable {
    AAC_LC(
        "aac_lc",
        MediaFormat.MIMETYPE_AUDIO_AAC,
        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4,
        16_000,
        MediaCodecInfo.CodecProfileLevel.AACObjectLC,
        false,
    ),

    /** Parametric stereo carries two channels in one, so mono input is refused. */
    HE_AAC_V2(
        "he_aac_v2",
        MediaFormat.MIMETYPE_AUDIO_AAC,
        MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4,
        null,
        MediaCodecInfo.CodecProfileLevel.AACObjectHE_PS,
        true,
    ),

    /** The Ogg container needs API 29. */
    OPUS(
        "opus",
        MediaFormat.MIMETYPE_AUDIO_OPUS,
        MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG,
        null,
        null,
        false,
    );

    fun isStereoOnly(): Boolean = stereoOnly

    fun applyCodecFormat(format: MediaFormat) {
        aacProfile?.let { format.setInteger(MediaFormat.KEY_AAC_PROFILE, it) }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RecordingCodec> = object : Parcelable.Creator<RecordingCodec> {
            override fun createFromParcel(parcel: Parcel): RecordingCodec = valueOf(parcel.readString()!!)

            override fun newArray(size: Int): Array<RecordingCodec?> = arrayOfNulls(size)
        }
    }
}
