/*
 * Names what a recenter resets. Each constant carries an int value for the event payload, kept
 * apart from the ordinal used on the binder.
 */
package vive.wave.vr.oem.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a recenter resets. The value is the payload of the recenter event (30018) sent to clients.
 * Crosses the binder as its ordinal.
 */
public enum RecenterType implements Parcelable {
    RecenterType_All(1);

    private final int mValue;

    RecenterType(int value) {
        mValue = value;
    }

    /**
     * RecenterType_All gives 1 here but is parcelled as its ordinal 0, so the two numbers are not
     * interchangeable.
     */
    public int getValue() {
        return mValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Parcelable.Creator<RecenterType> CREATOR = new Parcelable.Creator<RecenterType>() {
        @Override
        public RecenterType createFromParcel(Parcel in) {
            // Reading any int but 0 throws ArrayIndexOutOfBoundsException.
            return RecenterType.values()[in.readInt()];
        }

        @Override
        public RecenterType[] newArray(int size) {
            return new RecenterType[size];
        }
    };
}
