/*
 * Lists the lifecycle states a VR activity can report and carries one across a Parcel as a single
 * int, its ordinal, which createFromParcel turns back into a constant through values().
 */
package com.htc.vr.sdk.overlay;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Lifecycle state of the foreground VR activity as last reported to the overlay service manager.
 * Crosses the binder as its ordinal.
 */
public enum VRActivityStatus implements Parcelable {
    ON_UNKNOWN,
    ON_RESUME,
    ON_PAUSE,
    ON_DESTROYED;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Parcelable.Creator<VRActivityStatus> CREATOR = new Parcelable.Creator<VRActivityStatus>() {
        @Override
        public VRActivityStatus createFromParcel(Parcel in) {
            // An int outside 0..3 throws ArrayIndexOutOfBoundsException; ON_PAUSE, for example,
            // travels as 2.
            return VRActivityStatus.values()[in.readInt()];
        }

        @Override
        public VRActivityStatus[] newArray(int size) {
            return new VRActivityStatus[size];
        }
    };
}
