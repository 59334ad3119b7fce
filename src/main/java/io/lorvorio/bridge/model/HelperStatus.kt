/*
 * Carries a snapshot of the helper's state across a Parcel: engine state, activation mode, shell
 * uid and three boolean flags. writeToParcel and createFromParcel must handle the six fields in
 * the same order, because Parcel values are read by position, with no names.
 */
package io.lorvorio.bridge.model

import android.os.Parcel
import android.os.Parcelable

data class HelperStatus(
    val engineRunning: Boolean,
    val activationMode: String,
    val shellUid: Int,
    val hasCaptureAudioOutput: Boolean,
    val hasCaptureVoiceCommOutput: Boolean,
    val voipDetectionEnabled: Boolean
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Each Boolean is written as an int, 1 for true and 0 for false. The reader treats any
        // nonzero int as true.
        parcel.writeInt(if (engineRunning) 1 else 0)
        parcel.writeString(activationMode)
        parcel.writeInt(shellUid)
        parcel.writeInt(if (hasCaptureAudioOutput) 1 else 0)
        parcel.writeInt(if (hasCaptureVoiceCommOutput) 1 else 0)
        parcel.writeInt(if (voipDetectionEnabled) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HelperStatus> = object : Parcelable.Creator<HelperStatus> {
            override fun createFromParcel(parcel: Parcel): HelperStatus {
                // activationMode is read with !!, so a parcel with a null string in that slot
                // throws a NullPointerException.
                return HelperStatus(
                    engineRunning = parcel.readInt() != 0,
                    activationMode = parcel.readString()!!,
                    shellUid = parcel.readInt(),
                    hasCaptureAudioOutput = parcel.readInt() != 0,
                    hasCaptureVoiceCommOutput = parcel.readInt() != 0,
                    voipDetectionEnabled = parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<HelperStatus?> = arrayOfNulls(size)
        }
    }
}
