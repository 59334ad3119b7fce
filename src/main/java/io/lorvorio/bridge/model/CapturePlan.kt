/*
 * Describes one audio capture source as a parcelable value. The singleton AudioPlayback reports
 * support only from API 34. AudioRecord carries an audio source int and reports support on every
 * version. Each variant writes one int, and its own CREATOR reads it back. writeParcelable records
 * the class, so that class picks the variant when the value is read.
 */
package io.lorvorio.bridge.model

import android.os.Build
import android.os.Parcel
import android.os.Parcelable

sealed class CapturePlan : Parcelable {
    object AudioPlayback : CapturePlan() {
        /**
         * SDK_INT must be at least UPSIDE_DOWN_CAKE (API 34), so API 33 gets false.
         */
        override fun isSupportedForAndroidVersion(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE

        override fun describeContents(): Int = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The value is ignored on read, but createFromParcel must still consume it.
            parcel.writeInt(1)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<AudioPlayback> = object : Parcelable.Creator<AudioPlayback> {
            override fun createFromParcel(parcel: Parcel): AudioPlayback {
                // The int is discarded, but reading it keeps later values, such as RecordingPlan's
                // fields, at the right offset.
                parcel.readInt()
                return AudioPlayback
            }

            override fun newArray(size: Int): Array<AudioPlayback?> = arrayOfNulls(size)
        }
    }

    data class AudioRecord(
        val audioSource: Int
    ) : CapturePlan() {
        override fun isSupportedForAndroidVersion(): Boolean = true

        override fun describeContents(): Int = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The source int is the whole payload, so any added field needs matching code on both
            // sides, in the same order.
            parcel.writeInt(audioSource)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<AudioRecord> = object : Parcelable.Creator<AudioRecord> {
                override fun createFromParcel(parcel: Parcel): AudioRecord = AudioRecord(parcel.readInt())

                override fun newArray(size: Int): Array<AudioRecord?> = arrayOfNulls(size)
            }
        }
    }

    abstract fun isSupportedForAndroidVersion(): Boolean
}
