/*
 * Lists the VR server's three states and parcels one as its ordinal (STOP 0, CHECKING 1, RUNNING
 * 2), rebuilt through values() on the far side, where any other int throws
 * ArrayIndexOutOfBoundsException.
 */
package vive.wave.vr.oem.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * State of the VR server as reported to the OEM service. Crosses the binder as its ordinal.
 */
public enum VRServerState implements Parcelable {
    VRServerState_STOP,
    VRServerState_CHECKING,
    VRServerState_RUNNING;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Parcelable.Creator<VRServerState> CREATOR = new Parcelable.Creator<VRServerState>() {
        @Override
        public VRServerState createFromParcel(Parcel in) {
            return VRServerState.values()[in.readInt()];
        }

        @Override
        public VRServerState[] newArray(int size) {
            return new VRServerState[size];
        }
    };
}
