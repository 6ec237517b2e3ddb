/*
 * Value type for one input as the mapping tables use it. It travels as a Bundle of three ints that
 * from reads back, and hashCode covers the same fields as equals, so equal attributes find each
 * other as HashMap keys.
 */
package com.htc.vr.core

import android.os.Bundle

/**
 * One input: its id, its capability flags (Button 1, Touch 2, Analog 4, Analog_2D 8) and its
 * axis type (1 for a 2D axis). Two attributes with the same three values are equal.
 */
class InputAttribute(val id: Int, val capability: Int, val axisType: Int) {

    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putInt("id", id)
        bundle.putInt("capability", capability)
        bundle.putInt("axisType", axisType)
        return bundle
    }

    override fun equals(other: Any?): Boolean {
        return other is InputAttribute && other.id == id && other.capability == capability &&
                other.axisType == axisType
    }

    override fun hashCode(): Int {
        // Folds the fields with the multiplier 31, e.g. (16, 7, 1) gives (16*31+7)*31+1 = 15594.
        return (id * 31 + capability) * 31 + axisType
    }

    companion object {
        // Missing values read as 0.
        fun from(bundle: Bundle): InputAttribute {
            return InputAttribute(bundle.getInt("id"), bundle.getInt("capability"), bundle.getInt("axisType"))
        }
    }
}
