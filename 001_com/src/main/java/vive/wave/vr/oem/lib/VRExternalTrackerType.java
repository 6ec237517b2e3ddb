/*
 * Maps tracker-type ints to constants by value through a HashMap built in the static block; with a
 * single constant, only 0 is known.
 */
package vive.wave.vr.oem.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * Kind of an external tracker, keyed by the tracker type of its configuration. Only Invalid is
 * named: it stands for devices that are not trackers and for types it does not know.
 */
public enum VRExternalTrackerType {
    VRExternalTrackerType_Invalid(0);

    private static final Map<Integer, VRExternalTrackerType> sMap = new HashMap<Integer, VRExternalTrackerType>();
    private final int mValue;

    VRExternalTrackerType(int value) {
        mValue = value;
    }

    static {
        for (VRExternalTrackerType element : VRExternalTrackerType.values())
            sMap.put(element.mValue, element);
    }

    public int getValue() {
        return mValue;
    }

    public static VRExternalTrackerType intToEnum(int value) {
        // Returns null for any value but 0; contains() answers the same question as a boolean
        // beforehand.
        return sMap.get(value);
    }

    public static boolean contains(int value) {
        return sMap.containsKey(value);
    }
}
