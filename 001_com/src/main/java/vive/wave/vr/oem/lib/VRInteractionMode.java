/*
 * Links interaction-mode ints to constants in two separate ways. intToEnum and contains look up
 * the value through a HashMap built once in the static block, while the Parcelable code moves a
 * constant as its ordinal and rebuilds it with values(). Code converting client ints must use the
 * value path; the binder path only needs both sides to share this declaration order.
 */
package vive.wave.vr.oem.lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * How the user interacts with the focused VR app. The values are those of the client's
 * com.htc.vr.core.InteractionMode and of the interaction-mode event sent to clients. Crosses the
 * binder as its ordinal.
 */
public enum VRInteractionMode implements Parcelable {
    VRInteractionMode_SystemDefault(1),
    VRInteractionMode_Gaze(2),
    VRInteractionMode_Controller(3);

    private static final Map<Integer, VRInteractionMode> sMap = new HashMap<Integer, VRInteractionMode>();
    private final int mValue;

    VRInteractionMode(int value) {
        mValue = value;
    }

    static {
        for (VRInteractionMode element : VRInteractionMode.values())
            sMap.put(element.mValue, element);
    }

    public int getValue() {
        return mValue;
    }

    public static VRInteractionMode intToEnum(int value) {
        // intToEnum(3) gives VRInteractionMode_Controller, yet that constant is parcelled as 2;
        // intToEnum(0) yields null.
        return sMap.get(value);
    }

    public static boolean contains(int value) {
        return sMap.containsKey(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Parcelable.Creator<VRInteractionMode> CREATOR = new Parcelable.Creator<VRInteractionMode>() {
        @Override
        public VRInteractionMode createFromParcel(Parcel in) {
            return VRInteractionMode.values()[in.readInt()];
        }

        @Override
        public VRInteractionMode[] newArray(int size) {
            return new VRInteractionMode[size];
        }
    };
}
