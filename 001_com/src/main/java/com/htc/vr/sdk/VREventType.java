/*
 * Parcelable enum whose constants each carry a native event code, returned by getValue.
 */
package com.htc.vr.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Button and touch event types passed to overlays, with the native event codes (the keys that
 * overlay.VRTypes translates to its WVR_EventType values). Crosses the binder as its ordinal, so
 * the order of the constants is part of the parcel format.
 */
public enum VREventType implements Parcelable {
    ButtonPressed(200),
    ButtonUnpressed(201),
    TouchTapped(202),
    TouchUntapped(203);

    private final int id;

    VREventType(int id) {
        this.id = id;
    }

    /**
     * Get the native event code of VREventType
     * @return event code as an integer
     */
    public int getValue() {
        return id;
    }

    @Override
    public int describeContents() {
        // Nothing in the parcel is a file descriptor, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Parcelable.Creator<VREventType> CREATOR = new Parcelable.Creator<VREventType>() {
        @Override
        public VREventType createFromParcel(Parcel in) {
            // Reads the ordinal back, so TouchTapped travels as 2, not its code 202. An int
            // outside 0 to 3 throws ArrayIndexOutOfBoundsException, and values() builds a new
            // array on each call.
            return VREventType.values()[in.readInt()];
        }

        @Override
        public VREventType[] newArray(int size) {
            return new VREventType[size];
        }
    };
}
