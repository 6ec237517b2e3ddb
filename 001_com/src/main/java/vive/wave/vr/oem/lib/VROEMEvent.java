/*
 * Carries one device or button event as an immutable value. The two public constructors choose
 * which fields are filled, with the button one leaving every device-side enum null, and both pass
 * into the private constructor. writeToParcel sends the event type, the device index, the six
 * optional enums and the time in a fixed order, each enum as its ordinal or -1, and CREATOR reads
 * them back in that order through readEnum. The nested enums turn native ints into constants by
 * value with intToEnum, a mapping separate from the ordinal used on the binder.
 */
package vive.wave.vr.oem.lib;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.vr.sdk.VRInputId;

import java.util.HashMap;
import java.util.Map;

/**
 * An event forwarded to the OEM service: a device event (type, device, tracker, error, tracking
 * mode, arena visibility) or a button event (type, device, button). Fields the event does not
 * carry are null. The time is the event's monotonic time in ns, or the button's ticks.
 */
public class VROEMEvent implements Parcelable {

    /**
     * Event types, keyed by the native event codes.
     */
    public enum VREventType {
        VREventType_DeviceConnected(100),
        VREventType_DeviceDisconnected(101),
        VREventType_DeviceStatusUpdate(102),
        VREventType_IpdChanged(105),
        VREventType_DeviceSuspend(106),
        VREventType_DeviceResume(107),
        VREventType_ButtonPressed(200),
        VREventType_ButtonUnpressed(201),
        VREventType_TouchTapped(202),
        VREventType_TouchUntapped(203),
        VREventType_BatteryStatusUpdate(30004),
        VREventType_ChargeStatusUpdate(30005),
        VREventType_DeviceErrorStatusUpdate(30006),
        VREventType_BatteryTemperatureStatusUpdate(30007),
        VREventType_LeftToRightSwipe(30014),
        VREventType_RightToLeftSwipe(30015),
        VREventType_DownToUpSwipe(30016),
        VREventType_UpToDownSwipe(30017),
        VREventType_TrackingModeChanged(30106),
        VREventType_ArenaVisibleChanged(30107);

        /**
         * Filled once by the static block below from each constant's native code, so lookups go by
         * code: 30106 gives VREventType_TrackingModeChanged, and a code with no constant yields
         * null from intToEnum.
         */
        private static final Map<Integer, VREventType> sMap = new HashMap<Integer, VREventType>();
        private final int mValue;

        VREventType(int value) {
            mValue = value;
        }

        static {
            for (VREventType element : VREventType.values())
                sMap.put(element.mValue, element);
        }

        public static VREventType intToEnum(int value) {
            return sMap.get(value);
        }

        public static boolean contains(int value) {
            return sMap.containsKey(value);
        }
    }

    /**
     * Error status of a device (payload of event 30006). Only None is named.
     */
    public enum VRDeviceErrorStatus {
        VRDeviceErrorStatus_None(0);

        private static final Map<Integer, VRDeviceErrorStatus> sMap = new HashMap<Integer, VRDeviceErrorStatus>();
        private final int mValue;

        VRDeviceErrorStatus(int value) {
            mValue = value;
        }

        static {
            for (VRDeviceErrorStatus element : VRDeviceErrorStatus.values())
                sMap.put(element.mValue, element);
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Only 0 is mapped, so any other error code yields null.
         */
        public static VRDeviceErrorStatus intToEnum(int value) {
            return sMap.get(value);
        }

        public static boolean contains(int value) {
            return sMap.containsKey(value);
        }
    }

    /**
     * Tracking mode of a device (payload of event 30106).
     */
    public enum VRTrackingMode {
        VRTrackingMode_Invalid(0),
        VRTrackingMode_3DoF(1),
        VRTrackingMode_6DoF(2);

        private static final Map<Integer, VRTrackingMode> sMap = new HashMap<Integer, VRTrackingMode>();
        private final int mValue;

        VRTrackingMode(int value) {
            mValue = value;
        }

        static {
            for (VRTrackingMode element : VRTrackingMode.values())
                sMap.put(element.mValue, element);
        }

        public int getValue() {
            return mValue;
        }

        /**
         * intToEnum(2) gives VRTrackingMode_6DoF; values outside 0..2 yield null.
         */
        public static VRTrackingMode intToEnum(int value) {
            return sMap.get(value);
        }

        public static boolean contains(int value) {
            return sMap.containsKey(value);
        }
    }

    /**
     * Arena visibility setting (payload of event 30107): the arena_visible value, 0 or 1.
     */
    public enum VRArenaVisible {
        /**
         * Invalid holds -1 as its value, but its ordinal is 0, so on the binder it is written as 0
         * and cannot be mistaken for the -1 that writeEnum uses for null.
         */
        VRArenaVisible_Invalid(-1),
        VRArenaVisible_Off(0),
        VRArenaVisible_On(1);

        private static final Map<Integer, VRArenaVisible> sMap = new HashMap<Integer, VRArenaVisible>();
        private final int mValue;

        VRArenaVisible(int value) {
            mValue = value;
        }

        static {
            for (VRArenaVisible element : VRArenaVisible.values())
                sMap.put(element.mValue, element);
        }

        public int getValue() {
            return mValue;
        }

        public static VRArenaVisible intToEnum(int value) {
            return sMap.get(value);
        }

        public static boolean contains(int value) {
            return sMap.containsKey(value);
        }
    }

    private final VREventType mEventType;
    /**
     * Set by both constructors, so it is present for device and button events alike.
     */
    private final int mDeviceIndex;
    private final VRDeviceType mDeviceType;
    private final VRExternalTrackerType mTrackerType;
    private final VRDeviceErrorStatus mErrorStatus;
    private final VRTrackingMode mTrackingMode;
    private final VRArenaVisible mArenaVisible;
    /**
     * Non-null only for button events built with the four-argument constructor.
     */
    private final VRInputId mInputId;
    /**
     * Its unit depends on the constructor used: monotonic nanoseconds for device events, ticks for
     * button events.
     */
    private final long mTime;

    private VROEMEvent(VREventType type, int devIdx, VRDeviceType devType,
            VRExternalTrackerType trackerType, VRDeviceErrorStatus errorStatus,
            VRTrackingMode trackingMode, VRArenaVisible arenaVisible, VRInputId inputId, long time) {
        mEventType = type;
        mDeviceIndex = devIdx;
        mDeviceType = devType;
        mTrackerType = trackerType;
        mErrorStatus = errorStatus;
        mTrackingMode = trackingMode;
        mArenaVisible = arenaVisible;
        mInputId = inputId;
        mTime = time;
    }

    /**
     * Builds a device event: every device-side enum is taken as given, possibly null, and the
     * input id is left null.
     */
    public VROEMEvent(VREventType type, int devIdx, VRDeviceType devType,
            VRExternalTrackerType trackerType, VRDeviceErrorStatus errorStatus,
            VRTrackingMode trackingMode, VRArenaVisible arenaVisible, long monotimeNs) {
        this(type, devIdx, devType, trackerType, errorStatus, trackingMode, arenaVisible, null,
                monotimeNs);
    }

    /**
     * Builds a button event: device type, tracker type, error status, tracking mode and arena
     * visibility are all null and travel as -1.
     */
    public VROEMEvent(VREventType type, int devIdx, VRInputId inputId, long ticks) {
        this(type, devIdx, null, null, null, null, null, inputId, ticks);
    }

    public VREventType getEventType() {
        return mEventType;
    }

    public int getDeviceIndex() {
        return mDeviceIndex;
    }

    public VRDeviceType getDeviceType() {
        return mDeviceType;
    }

    public VRExternalTrackerType getExternalTrackerType() {
        return mTrackerType;
    }

    public VRDeviceErrorStatus getDeviceErrorStatus() {
        return mErrorStatus;
    }

    public VRTrackingMode getTrackingMode() {
        return mTrackingMode;
    }

    public VRArenaVisible getArenaVisible() {
        return mArenaVisible;
    }

    public VRInputId getInputId() {
        return mInputId;
    }

    public long getTime() {
        return mTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each enum is written as its ordinal, -1 for null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is the parcel format: CREATOR reads the same nine items in this order,
        // so adding or moving a field means changing both places together.
        writeEnum(dest, mEventType);
        dest.writeInt(mDeviceIndex);
        writeEnum(dest, mDeviceType);
        writeEnum(dest, mTrackerType);
        writeEnum(dest, mErrorStatus);
        writeEnum(dest, mTrackingMode);
        writeEnum(dest, mArenaVisible);
        // mInputId also goes through writeEnum, so VRInputId's ordinal crosses the binder and both
        // sides need the same VRInputId declaration order.
        writeEnum(dest, mInputId);
        dest.writeLong(mTime);
    }

    private static void writeEnum(Parcel dest, Enum<?> value) {
        // For example, a button event from the four-argument constructor writes -1 for each of its
        // five device-side enums.
        dest.writeInt(value == null ? -1 : value.ordinal());
    }

    /**
     * Generic over the array so that one helper serves every enum: the caller passes values() of
     * the type it expects. Any negative int yields null, and a non-negative one beyond the array
     * throws ArrayIndexOutOfBoundsException.
     */
    private static <T> T readEnum(Parcel in, T[] values) {
        int ordinal = in.readInt();
        return ordinal < 0 ? null : values[ordinal];
    }

    public static final Parcelable.Creator<VROEMEvent> CREATOR = new Parcelable.Creator<VROEMEvent>() {
        @Override
        public VROEMEvent createFromParcel(Parcel in) {
            // Java evaluates these arguments left to right, which keeps each read aligned with the
            // matching write in writeToParcel.
            return new VROEMEvent(readEnum(in, VREventType.values()), in.readInt(),
                    readEnum(in, VRDeviceType.values()),
                    readEnum(in, VRExternalTrackerType.values()),
                    readEnum(in, VRDeviceErrorStatus.values()),
                    readEnum(in, VRTrackingMode.values()),
                    readEnum(in, VRArenaVisible.values()),
                    readEnum(in, VRInputId.values()), in.readLong());
        }

        @Override
        public VROEMEvent[] newArray(int size) {
            return new VROEMEvent[size];
        }
    };
}
