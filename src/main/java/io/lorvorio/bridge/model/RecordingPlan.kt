/*
 * Bundles a primary capture plan, an optional secondary plan, a channel-split flag, a codec and a
 * bitrate into one parcelable value. Both plans go through writeParcelable, so the matching
 * CapturePlan CREATOR is chosen on read. The codec is written inline and read directly through
 * RecordingCodec.CREATOR.
 */
package io.lorvorio.bridge.model

import android.os.Parcel
import android.os.Parcelable

data class RecordingPlan(
    val primary: CapturePlan,
    val secondary: CapturePlan?,
    val isAudioChannelSplitEnabled: Boolean,
    val codec: RecordingCodec,
    val bitrate: Int
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(primary, flags)
        // A null secondary is written as a null marker and read back as null, so the fields after
        // it keep their positions.
        parcel.writeParcelable(secondary, flags)
        parcel.writeInt(if (isAudioChannelSplitEnabled) 1 else 0)
        codec.writeToParcel(parcel, flags)
        parcel.writeInt(bitrate)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RecordingPlan> = object : Parcelable.Creator<RecordingPlan> {
            // primary is forced with !!, so a null primary throws. This class's loader is passed
            // so that CapturePlan subclasses resolve.
            override fun createFromParcel(parcel: Parcel): RecordingPlan = RecordingPlan(
                primary = parcel.readParcelable(RecordingPlan::class.java.classLoader)!!,
                secondary = parcel.readParcelable(RecordingPlan::class.java.classLoader),
                isAudioChannelSplitEnabled = parcel.readInt() != 0,
                codec = RecordingCodec.CREATOR.createFromParcel(parcel),
                bitrate = parcel.readInt()
            )

            override fun newArray(size: Int): Array<RecordingPlan?> = arrayOfNulls(size)
        }
    }
}
