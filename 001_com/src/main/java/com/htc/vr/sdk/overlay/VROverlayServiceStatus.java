/*
 * Holds an immutable triple of package name, service name and start/stop status. It flattens the
 * triple to a Parcel as two strings and then the status ordinal, and createFromParcel reads the
 * same three items in the same order.
 */
package com.htc.vr.sdk.overlay;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An installed VR overlay service and whether it is running.
 */
public class VROverlayServiceStatus implements Parcelable {

    /**
     * The ordinal of these constants is what crosses the binder: VROverlayServiceStart is 0 and
     * VROverlayServiceStop is 1.
     */
    public enum Status {
        VROverlayServiceStart,
        VROverlayServiceStop
    }

    private final String mPackageName;
    private final String mServiceName;
    private final Status mStatus;

    public VROverlayServiceStatus(String packageName, String serviceName, Status status) {
        mPackageName = packageName;
        mServiceName = serviceName;
        mStatus = status;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public Status getStatus() {
        return mStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPackageName);
        dest.writeString(mServiceName);
        // mStatus must not be null here, since ordinal() is called on it; the two names may be
        // null, which Parcel.writeString allows.
        dest.writeInt(mStatus.ordinal());
    }

    public static final Parcelable.Creator<VROverlayServiceStatus> CREATOR = new Parcelable.Creator<VROverlayServiceStatus>() {
        @Override
        public VROverlayServiceStatus createFromParcel(Parcel in) {
            return new VROverlayServiceStatus(in.readString(), in.readString(), Status.values()[in.readInt()]);
        }

        @Override
        public VROverlayServiceStatus[] newArray(int size) {
            return new VROverlayServiceStatus[size];
        }
    };
}
