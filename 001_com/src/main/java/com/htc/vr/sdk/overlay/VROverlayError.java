/*
 * Names the outcomes of an overlay request, and hasErrors() splits them into success and failure.
 * The Parcelable code sends a value as its ordinal and rebuilds it through values().
 */
package com.htc.vr.sdk.overlay;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of an overlay request. Crosses the binder as its ordinal, so the order of the constants
 * is part of the parcel format.
 */
public enum VROverlayError implements Parcelable {
    None,
    RequestFailed,
    OverlayUnavailable,
    DeadObjectException,
    RemoteException;

    /**
     * Every value but None reports a failed request.
     */
    public boolean hasErrors() {
        return this != None;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Parcelable.Creator<VROverlayError> CREATOR = new Parcelable.Creator<VROverlayError>() {
        @Override
        public VROverlayError createFromParcel(Parcel in) {
            // Reads back what writeToParcel wrote: OverlayUnavailable arrives as 2, and an int
            // outside 0..4 throws ArrayIndexOutOfBoundsException.
            return VROverlayError.values()[in.readInt()];
        }

        @Override
        public VROverlayError[] newArray(int size) {
            return new VROverlayError[size];
        }
    };
}
