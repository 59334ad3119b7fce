/*
 * Enumerates the ways a recording can fail and lets each value cross a Parcel as its constant
 * name, so both sides must share the same set of names.
 */
package io.lorvorio.bridge.model;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RecordingFailure implements Parcelable {
    CAPTURE_START_FAILED,
    CAPTURE_READ_FAILED,
    ENGINE_UNAVAILABLE,
    PERMISSION_DENIED,
    CALLER_UNTRUSTED;

    public static final Parcelable.Creator<RecordingFailure> CREATOR = new RecordingFailure.Creator();
    /**
     * Built once from values(), so getEntries returns the same list in declaration order on every
     * call.
     */
    private static final EnumEntries<RecordingFailure> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static final class Creator implements Parcelable.Creator<RecordingFailure> {
        public final RecordingFailure createFromParcel(Parcel parcel) {
            // A name that is not one of these constants makes valueOf throw
            // IllegalArgumentException.
            return RecordingFailure.valueOf(parcel.readString());
        }

        public final RecordingFailure[] newArray(int size) {
            return new RecordingFailure[size];
        }
    }

    public static EnumEntries<RecordingFailure> getEntries() {
        return ENTRIES;
    }

    public final int describeContents() {
        return 0;
    }

    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name());
    }

}
