/*
 * Maps device-type ints to constants through a HashMap that the static block fills once from each
 * constant's value.
 */
package vive.wave.vr.oem.lib;

import java.util.HashMap;
import java.util.Map;

/**
 * Kind of a tracked device, keyed by the device type of its configuration (2: controller,
 * 4: external tracker). Types it does not know are reported as Invalid.
 */
public enum VRDeviceType {
    VRDeviceType_Invalid(0),
    VRDeviceType_HMD(1),
    VRDeviceType_Controller(2),
    VRDeviceType_ExternalTracker(4);

    private static final Map<Integer, VRDeviceType> sMap = new HashMap<Integer, VRDeviceType>();
    private final int mValue;

    VRDeviceType(int value) {
        mValue = value;
    }

    static {
        for (VRDeviceType element : VRDeviceType.values())
            sMap.put(element.mValue, element);
    }

    public static VRDeviceType intToEnum(int value) {
        // Looks up by value, not ordinal: 4 gives VRDeviceType_ExternalTracker, whose ordinal is
        // 3, while 3 has no constant and yields null.
        return sMap.get(value);
    }

    public static boolean contains(int value) {
        return sMap.containsKey(value);
    }
}
