/*
 * Wraps one int mode so it can cross a Binder call as a Parcelable. writeToParcel writes only that
 * int, and CREATOR reads it back into a new instance, so any int comes through unchanged.
 */
package com.htc.vr.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The interaction mode a VR app reports through IVRClient_api1.getInteractionMode. It carries the
 * mode as an int, so a value the server does not know still arrives and can be checked.
 */
public final class InteractionMode implements Parcelable {

    /**
     * Parcels rebuild fresh objects, and equals is not overridden, so a mode read from a parcel is
     * never == this constant; compare getValue() results instead.
     */
    public static final InteractionMode InteractionMode_SystemDefult = new InteractionMode(1);

    private final int mValue;

    private InteractionMode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return "InteractionMode(" + mValue + ")";
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mValue);
    }

    public static final Creator<InteractionMode> CREATOR = new Creator<InteractionMode>() {
        @Override
        public InteractionMode createFromParcel(Parcel in) {
            return new InteractionMode(in.readInt());
        }

        @Override
        public InteractionMode[] newArray(int size) {
            return new InteractionMode[size];
        }
    };
}
