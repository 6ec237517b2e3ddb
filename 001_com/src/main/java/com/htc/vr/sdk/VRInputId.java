/*
 * Maps controller buttons to fixed numeric input ids and to single-bit flags, and converts between
 * these forms. A lookup table built once from the constants turns an id back into a constant.
 * getInputIdFlag turns a constant into its bit, and getInputIdsFromFlags walks a bit mask back
 * into a list of constants. Instances cross process boundaries as Parcelables by ordinal, not by
 * id.
 */
package com.htc.vr.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * VRInputId describes button IDs.
 * </p>
 */
@Deprecated
public enum VRInputId  implements Parcelable {
    /**
     * Ids are not contiguous (3 to 6 and 10 to 15 are unused), so id and ordinal differ for every
     * constant from VRInputId_Volume_Up on. Keep ids unique, since the lookup table keeps only the
     * last constant for each id.
     */
    System(0),
    Menu(1),
    Grip(2),
    VRInputId_Volume_Up(7),
    VRInputId_Volume_Down(8),
    Digital_Trigger(9),

    Touchpad(16),
    Trigger(17),;
    
    public static final int MenuFlag = 0x01;
    public static final int GripFlag = 0x02;
    public static final int VRInputId_Volume_UpFlag = 0x04;
    public static final int VRInputId_Volume_DownFlag = 0x08;
    public static final int TouchpadFlag = 0x10;
    public static final int TriggerFlag = 0x20;
    public static final int DigitalTriggerFlag = 0x40;
    
	/**
	 * Equals 0x70, the touchpad and both trigger bits; getInputIdFlag returns it for System, which
	 * has no bit of its own.
	 */
	public static final int DefaultFlag = TouchpadFlag 
			| TriggerFlag | DigitalTriggerFlag;

	/**
	 * Equals 0x7F, all seven bits defined above.
	 */
	public static final int MaxFlag = VRInputId_Volume_UpFlag | VRInputId_Volume_DownFlag | MenuFlag | GripFlag
			| TouchpadFlag| TriggerFlag | DigitalTriggerFlag;

	private final int id;
    /**
     * Must stay above the static block that fills it. Enum constants are built first, then static
     * initializers run in textual order, so moving this below the block would leave map null while
     * it is being filled.
     */
    private static Map<Integer, VRInputId> map = new HashMap<Integer, VRInputId>();
    private static final String TAG = "VRInputId";

    VRInputId(int id) {
        this.id = id;
    }

    /**
     * Get the input id value of VRInputId
     * @return input id as an integer
     */
    public int getValue() {
        return id;
    }

    static {
        for (VRInputId element : VRInputId.values())
            map.put(element.id, element);
    }

    /**
     * Get the corresponding VRInputId with specified input id
     * @param value input id as an integer
     * @return VRInputId
     */
    public static VRInputId intToEnum(int value) {
        // Returns null for any id no constant carries, for example 3.
        return map.get(value);
    }

    /**
     * Does contain the specified input id value in VRInputId?
     * @param value input id as an integer
     * @return contain or not contain
     */
    public static boolean contains(int value) {
        return map.containsKey(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the ordinal rather than the id, so CREATOR must decode against the same
        // declaration order; inserting or reordering constants changes what an in-flight value
        // decodes to.
        dest.writeInt(ordinal());
    }

    /**
     * Parcelable, Do not use otherwise. 
     */
	public static final Parcelable.Creator<VRInputId> CREATOR = new Parcelable.Creator<VRInputId>() { 
        @Override
        public VRInputId createFromParcel(Parcel in) { 
                // An index outside values() throws ArrayIndexOutOfBoundsException instead of
                // yielding null.
                return VRInputId.values()[in.readInt()]; 
        } 
 
        @Override
        public VRInputId[] newArray(int size) { 
                return new VRInputId[size]; 
        } 
	};        

	public static int getInputIdFlag(VRInputId inputId) {
		int retFlag = DefaultFlag;
		// A null argument throws NullPointerException here.
		switch (inputId) {
			case Menu:
				retFlag = MenuFlag;
				break;
			case Grip:
				retFlag = GripFlag;
				break;
			case VRInputId_Volume_Up:
				retFlag = VRInputId_Volume_UpFlag;
				break;
			case VRInputId_Volume_Down:
				retFlag = VRInputId_Volume_DownFlag;
				break;
			case Touchpad:
				retFlag = TouchpadFlag;
				break;
			case Trigger:
				retFlag = TriggerFlag ;
				break;
			case Digital_Trigger:
				retFlag = DigitalTriggerFlag ;
				break;
		}
		return retFlag;
	}
	
	public static boolean containInputIdFlag(int flags, VRInputId inputId) {
		return (flags & getInputIdFlag(inputId)) != 0;
	}

	public static List<VRInputId> getInputIdsFromFlags(int flags) {
		List<VRInputId> inputIds = new ArrayList<VRInputId>();
		// Tests run in this fixed order, so the list goes from Menu to Digital_Trigger whatever
		// the bit order, and System is never added. For 0x31 the result is Menu, Touchpad,
		// Trigger.
		if (containInputIdFlag(flags, VRInputId.Menu))
		{
			inputIds.add(VRInputId.Menu);
		}
		if (containInputIdFlag(flags, VRInputId.Grip))
		{
			inputIds.add(VRInputId.Grip);
		}
		if (containInputIdFlag(flags, VRInputId.VRInputId_Volume_Up))
		{
			inputIds.add(VRInputId.VRInputId_Volume_Up);
		}
		if (containInputIdFlag(flags, VRInputId.VRInputId_Volume_Down))
		{
			inputIds.add(VRInputId.VRInputId_Volume_Down);
		}
		if (containInputIdFlag(flags, VRInputId.Touchpad))
		{
			inputIds.add(VRInputId.Touchpad);
		}
		if (containInputIdFlag(flags, VRInputId.Trigger))
		{
			inputIds.add(VRInputId.Trigger);
		}
		if (containInputIdFlag(flags, VRInputId.Digital_Trigger))
		{
			inputIds.add(VRInputId.Digital_Trigger);
		}
		return inputIds;
	}
}
