/*
 * Holds three immutable flags from a validation and flattens them to a Parcel as three ints, 1 for
 * true and 0 for false. CREATOR reads them back in the same order: success, external display and
 * dim screen.
 */
package vive.wave.vr.oem.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of validating a VR session: whether it may run, and the display flags handed on to the
 * clients' serverReady.
 */
public class VRValidationResult implements Parcelable {
    private final boolean mSuccess;
    private final boolean mHasExternalDisplay;
    private final boolean mDimScreen;

    public VRValidationResult(boolean success, boolean hasExternalDisplay, boolean dimScreen) {
        mSuccess = success;
        mHasExternalDisplay = hasExternalDisplay;
        mDimScreen = dimScreen;
    }

    public boolean getSuccess() {
        return mSuccess;
    }

    public boolean getHasExternalDisplay() {
        return mHasExternalDisplay;
    }

    public boolean getDimScreen() {
        return mDimScreen;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mSuccess ? 1 : 0);
        dest.writeInt(mHasExternalDisplay ? 1 : 0);
        dest.writeInt(mDimScreen ? 1 : 0);
    }

    public static final Parcelable.Creator<VRValidationResult> CREATOR = new Parcelable.Creator<VRValidationResult>() {
        @Override
        public VRValidationResult createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, matching the write order; any non-zero int
            // reads as true, so a 2 would also give true.
            return new VRValidationResult(in.readInt() != 0, in.readInt() != 0, in.readInt() != 0);
        }

        @Override
        public VRValidationResult[] newArray(int size) {
            return new VRValidationResult[size];
        }
    };
}
