/*
 * Holds one call event as a parcelable record: an id, a package name, an optional caller name and
 * raw handle, three flags, and a millisecond timestamp. Fields are written and read strictly in
 * declaration order. Adding or reordering a field therefore needs the same change in writeToParcel
 * and createFromParcel.
 */
package io.lorvorio.bridge.model

import android.os.Parcel
import android.os.Parcelable

data class VoipCallEvent(
    val eventId: String,
    val packageName: String,
    val callerName: String?,
    val rawHandle: String?,
    val isIncoming: Boolean,
    val isVoipAudio: Boolean,
    val isActive: Boolean,
    val timestampMs: Long
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(eventId)
        parcel.writeString(packageName)
        // callerName and rawHandle may be null, and writeString and readString carry that null
        // through.
        parcel.writeString(callerName)
        parcel.writeString(rawHandle)
        parcel.writeInt(if (isIncoming) 1 else 0)
        parcel.writeInt(if (isVoipAudio) 1 else 0)
        parcel.writeInt(if (isActive) 1 else 0)
        // The timestamp is written last as a 64-bit long, and readLong is the final matching read.
        parcel.writeLong(timestampMs)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VoipCallEvent> = object : Parcelable.Creator<VoipCallEvent> {
            override fun createFromParcel(parcel: Parcel): VoipCallEvent {
                // eventId and packageName are forced with !!, so a null in either slot throws
                // instead of building an event.
                return VoipCallEvent(
                    eventId = parcel.readString()!!,
                    packageName = parcel.readString()!!,
                    callerName = parcel.readString(),
                    rawHandle = parcel.readString(),
                    isIncoming = parcel.readInt() != 0,
                    isVoipAudio = parcel.readInt() != 0,
                    isActive = parcel.readInt() != 0,
                    timestampMs = parcel.readLong()
                )
            }

            override fun newArray(size: Int): Array<VoipCallEvent?> = arrayOfNulls(size)
        }
    }
}
