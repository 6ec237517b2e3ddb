/*
 * Collects integer input ids, event type codes and single-bit button flags as plain constants,
 * with helpers that convert between them. getInputIdFlag maps an id to its bit, containInputIdFlag
 * tests that bit in a mask, and getInputIdsFromFlags expands a mask back to a list of ids. A table
 * filled once at class load lets getNewEventType translate a second set of event numbers into
 * WVR_EventType values, passing anything else through.
 */
package com.htc.vr.sdk.overlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VRTypes {

	public final static int WVR_InputId_System        = 0;
	public final static int WVR_InputId_Menu          = 1;
	public final static int WVR_InputId_Grip          = 2;
	/**
	 * Ids 3 to 6 have no flag bit: getInputIdFlag returns 0 for them, as it does for System.
	 */
	public final static int WVR_InputId_DPad_Left     = 3;
	public final static int WVR_InputId_DPad_Up       = 4;
	public final static int WVR_InputId_DPad_Right    = 5;
	public final static int WVR_InputId_DPad_Down     = 6;
	public final static int WVR_InputId_Volume_Up     = 7;
	public final static int WVR_InputId_Volume_Down   = 8;
	public final static int WVR_InputId_Digital_Trigger = 9;
	
	public final static int WVR_InputId_Touchpad        = 16;
	public final static int WVR_InputId_Trigger         = 17;
	public final static int WVR_InputId_Thumbstick      = 18;
	
	/**
	 * Enter and Back use ids 15 and 14 but flag bits 0x80 and 0x200, so bit position does not
	 * follow id order.
	 */
	public final static int WVR_InputId_Enter			= 15;
	
	public final static int WVR_InputId_Back            = 14;
	
	// Event type lists
	public final static int WVR_EventType_Quit                      = 1000;
	public final static int WVR_EventType_SystemInteractionModeChanged = 1001;
	public final static int WVR_EventType_SystemGazeTriggerTypeChanged = 1002;
	public final static int WVR_EventType_TrackingModeChanged = 1003;

	public final static int WVR_EventType_DeviceConnected     = 2000;
	public final static int WVR_EventType_DeviceDisconnected  = 2001;
	public final static int WVR_EventType_DeviceStatusUpdate  = 2002;
	public final static int WVR_EventType_DeviceSuspend       = 2003;
	public final static int WVR_EventType_DeviceResume        = 2004;
	public final static int WVR_EventType_IpdChanged          = 2005;
	public final static int WVR_EventType_DeviceRoleChanged   = 2006;
	public final static int WVR_EventType_BatteryStatusUpdate = 2007;
	public final static int WVR_EventType_ChargeStatusUpdate  = 2008;
	public final static int WVR_EventType_DeviceErrorStatusUpdate     = 2009;
	public final static int WVR_EventType_BatteryTemperatureStatusUpdate = 2010;
	public final static int WVR_EventType_RecenterSuccess = 2011;
	public final static int WVR_EventType_RecenterFail    = 2012;
	public final static int WVR_EventType_RecenterSuccess3DoF = 2013;
	public final static int WVR_EventType_RecenterFail3DoF    = 2014;


	public final static int WVR_EventType_ButtonPressed     = 3000;
	public final static int WVR_EventType_ButtonUnpressed   = 3001;
	public final static int WVR_EventType_TouchTapped       = 3002;
	public final static int WVR_EventType_TouchUntapped     = 3003;
	public final static int WVR_EventType_LeftToRightSwipe  = 3004;
	public final static int WVR_EventType_RightToLeftSwipe  = 3005;
	public final static int WVR_EventType_DownToUpSwipe     = 3006;
	public final static int WVR_EventType_UpToDownSwipe     = 3007;

	/**
	 * Bits 0x01 to 0x40 have the same values as in VRInputId; Enter, Thumbstick and Back add 0x80,
	 * 0x100 and 0x200.
	 */
	public final static int MenuFlag = 0x01;

	private static final String TAG  = "VRTypes";

	public final static int GripFlag = 0x02;

	public final static int VRInputId_Volume_UpFlag = 0x04;

	public final static int VRInputId_Volume_DownFlag = 0x08;

	public final static int TouchpadFlag = 0x10;

	public final static int TriggerFlag = 0x20;

	public final static int DigitalTriggerFlag = 0x40;

	public final static int ThumbstickFlag = 0x100;

	public final static int BackFlag = 0x200;

	public final static int EnterFlag = 0x80;


	/**
	 * Declared above the static block that fills it, because static initializers run in textual
	 * order; only that block writes it, so it is only read afterwards.
	 */
	private static Map<Integer, Integer> mNewEventType = new HashMap<Integer, Integer>();

	/**
	 * Equals 0xF0: touchpad, both triggers and Enter. Unlike VRInputId, getInputIdFlag here never
	 * returns it for an unmapped id.
	 */
	public final static int DefaultFlag = TouchpadFlag
			| TriggerFlag | DigitalTriggerFlag | EnterFlag;

	/**
	 * Equals 0x3FF, all ten bits defined here.
	 */
	public final static int MaxFlag = TouchpadFlag | VRInputId_Volume_UpFlag | VRInputId_Volume_DownFlag | MenuFlag | GripFlag
			| TriggerFlag | DigitalTriggerFlag | ThumbstickFlag | BackFlag | EnterFlag;

	static {
		// Keys are the numbers getNewEventType translates and values the WVR_EventType constants
		// they become; keys not listed, such as 103, pass through unchanged.
		mNewEventType.put(100, WVR_EventType_DeviceConnected);
		mNewEventType.put(101, WVR_EventType_DeviceDisconnected);
		mNewEventType.put(102, WVR_EventType_DeviceStatusUpdate);
		mNewEventType.put(105, WVR_EventType_IpdChanged);
		mNewEventType.put(106, WVR_EventType_DeviceSuspend);
		mNewEventType.put(107, WVR_EventType_DeviceResume);

		mNewEventType.put(200, WVR_EventType_ButtonPressed);
		mNewEventType.put(201, WVR_EventType_ButtonUnpressed);
		mNewEventType.put(202, WVR_EventType_TouchTapped);
		mNewEventType.put(203, WVR_EventType_TouchUntapped);


		mNewEventType.put(30004, WVR_EventType_BatteryStatusUpdate);
		mNewEventType.put(30005, WVR_EventType_ChargeStatusUpdate);
		mNewEventType.put(30006, WVR_EventType_DeviceErrorStatusUpdate);
		mNewEventType.put(30007, WVR_EventType_BatteryTemperatureStatusUpdate);
		mNewEventType.put(30014, WVR_EventType_LeftToRightSwipe);
		mNewEventType.put(30015, WVR_EventType_RightToLeftSwipe);
		mNewEventType.put(30016, WVR_EventType_DownToUpSwipe);
		mNewEventType.put(30017, WVR_EventType_UpToDownSwipe);
	}
	public static int getInputIdFlag(int inputId) {
		// Starts at 0 so ids without a case, such as System or a DPad direction, yield no bit;
		// containInputIdFlag then reports false for them whatever the mask.
		int retFlag = 0;

		switch (inputId) {
			case WVR_InputId_Menu:
				retFlag = MenuFlag;
				break;
			case WVR_InputId_Grip:
				retFlag = GripFlag;
				break;
			case WVR_InputId_Digital_Trigger:
				retFlag = DigitalTriggerFlag;
				break;
			case WVR_InputId_Thumbstick:
				retFlag = ThumbstickFlag;
				break;
			case WVR_InputId_Back:
				retFlag = BackFlag;
				break;
			case WVR_InputId_Enter:
				retFlag =EnterFlag;
				break;
			case WVR_InputId_Trigger:
				retFlag = TriggerFlag;
				break;
			case WVR_InputId_Touchpad:
				retFlag = TouchpadFlag;
				break;
			case WVR_InputId_Volume_Up:
				retFlag = VRInputId_Volume_UpFlag;
				break;
			case WVR_InputId_Volume_Down:
				retFlag = VRInputId_Volume_DownFlag;
				break;
		}
		return retFlag;
	}

	public static boolean containInputIdFlag(int flags, int inputId) {
		// For flags 0x30 and id 17, 0x30 & 0x20 is nonzero, so the result is true.
		return (flags & getInputIdFlag(inputId)) != 0;
	}

	public static List<Integer> getInputIdsFromFlags(int flags) {
		List<Integer> inputIds = new ArrayList<Integer>();
		// Checks run in this fixed order, so the list follows it rather than bit or id order. For
		// 0x290 (Back, Enter and Touchpad bits) the result is 16, 15, 14.
		if (containInputIdFlag(flags, WVR_InputId_Menu))
		{
			inputIds.add(WVR_InputId_Menu);
		}
		if (containInputIdFlag(flags, WVR_InputId_Grip))
		{
			inputIds.add(WVR_InputId_Grip);
		}
		if (containInputIdFlag(flags, WVR_InputId_Volume_Up))
		{
			inputIds.add(WVR_InputId_Volume_Up);
		}
		if (containInputIdFlag(flags, WVR_InputId_Volume_Down))
		{
			inputIds.add(WVR_InputId_Volume_Down);
		}
		if (containInputIdFlag(flags, WVR_InputId_Touchpad))
		{
			inputIds.add(WVR_InputId_Touchpad);
		}
		if (containInputIdFlag(flags, WVR_InputId_Trigger))
		{
			inputIds.add(WVR_InputId_Trigger);
		}
		if (containInputIdFlag(flags, WVR_InputId_Digital_Trigger))
		{
			inputIds.add(WVR_InputId_Digital_Trigger);
		}
		if (containInputIdFlag(flags, WVR_InputId_Enter))
		{
			inputIds.add(WVR_InputId_Enter);
		}
		if (containInputIdFlag(flags, WVR_InputId_Thumbstick))
		{
			inputIds.add(WVR_InputId_Thumbstick);
		}
		if (containInputIdFlag(flags, WVR_InputId_Back))
		{
			inputIds.add(WVR_InputId_Back);
		}
		return inputIds;
	}

	public static int getNewEventType(int type) {
		// For example, 200 becomes 3000 (ButtonPressed), while 3000 itself is not a key and comes
		// back as 3000.
		if (mNewEventType.containsKey(type)) {
			type = mNewEventType.get(type);
		}
		return type;
	}
}
