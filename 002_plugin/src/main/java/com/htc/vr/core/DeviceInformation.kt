/*
 * Describes what one device offers and carries it between processes as a Bundle. from reads
 * exactly the keys toBundle writes, so a round trip keeps the type, the id, the masks and the axis
 * types for ids 0..31. getCapability and count both answer by testing bits of the masks.
 */
package com.htc.vr.core

import android.os.Bundle

/**
 * What one device offers: its type and id, and for each input id 0..31 a bit in the button, touch
 * and analog masks. axisType holds the axis type of those inputs that report one.
 */
class DeviceInformation private constructor(
    val type: Int,
    val id: Int,
    val button: Int,
    val touch: Int,
    val analog: Int,
    val axisType: Map<Int, Int>
) {

    /**
     * The axis map is copied into a new HashMap, so the copy never shares its map object with the
     * source.
     */
    constructor(other: DeviceInformation) :
            this(other.type, other.id, other.button, other.touch, other.analog, HashMap(other.axisType))

    /** Number of input ids with any capability. */
    val count: Int
        get() = Integer.bitCount(button or touch or analog)

    /** The input's flags, Button 1, Touch 2, Analog 4; 0 when the device lacks the input. */
    fun getCapability(inputId: Int): Int {
        // The flags add up per mask, e.g. an input set in button and analog but not in touch gives
        // 1 or 4 = 5.
        var cap = 0
        if (Utils.getValueBoolean(button, inputId)) cap = cap or 1
        if (Utils.getValueBoolean(touch, inputId)) cap = cap or 2
        if (Utils.getValueBoolean(analog, inputId)) cap = cap or 4
        return cap
    }

    fun toBundle(): Bundle {
        val axis = Bundle()
        for ((inputId, value) in axisType) {
            // Keys take the "InputId_<id>" form that from scans for; from checks only ids 0..31,
            // so an entry under any other id would not come back.
            axis.putInt("InputId_$inputId", value)
        }
        val bundle = Bundle()
        bundle.putInt("type", type)
        bundle.putInt("id", id)
        bundle.putInt("button", button)
        bundle.putInt("touch", touch)
        bundle.putInt("analog", analog)
        bundle.putBundle("axisType", axis)
        return bundle
    }

    override fun toString(): String {
        return "DeviceInformation(type=$type, id=$id, button=0x${Integer.toHexString(button)}, " +
                "touch=0x${Integer.toHexString(touch)}, analog=0x${Integer.toHexString(analog)}, " +
                "axisType=$axisType)"
    }

    companion object {
        // Missing values read as 0; axis types are read for input ids 0..31.
        fun from(bundle: Bundle): DeviceInformation {
            val axisType = HashMap<Int, Int>()
            val axis = bundle.getBundle("axisType")
            if (axis != null) {
                for (i in 0 until 32) {
                    if (axis.containsKey("InputId_$i")) {
                        axisType[i] = axis.getInt("InputId_$i")
                    }
                }
            }
            return DeviceInformation(bundle.getInt("type"), bundle.getInt("id"), bundle.getInt("button"),
                    bundle.getInt("touch"), bundle.getInt("analog"), axisType)
        }
    }
}
