/*
 * Names the two gaze triggers, each with the int sent in the client event. writeToParcel and
 * CREATOR move a trigger across the binder by its ordinal instead.
 */
package vive.wave.vr.oem.lib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What triggers a gaze selection: dwelling on the target, or a button. The value is the one sent
 * to clients in the gaze-trigger event. Crosses the binder as its ordinal.
 */
public enum VRGazeTriggerType implements Parcelable {
    VRGazeTriggerType_Timeout(1),
    VRGazeTriggerType_Button(2);

    private final int mValue;

    VRGazeTriggerType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 0 for Timeout and 1 for Button, not their values 1 and 2, so reordering the
        // constants changes what a reader on the other side decodes.
        dest.writeInt(ordinal());
    }

    public static final Parcelable.Creator<VRGazeTriggerType> CREATOR = new Parcelable.Creator<VRGazeTriggerType>() {
        @Override
        public VRGazeTriggerType createFromParcel(Parcel in) {
            return VRGazeTriggerType.values()[in.readInt()];
        }

        @Override
        public VRGazeTriggerType[] newArray(int size) {
            return new VRGazeTriggerType[size];
        }
    };
}
