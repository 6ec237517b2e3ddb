/*
 * Holds display and per-eye values set once at construction. Only displayWidth and displayHeight
 * are readable directly; refresh rate and eye size reach clients only through the Bundle keys that
 * toBundle writes.
 */
package com.htc.vr.core

import android.os.Bundle

/**
 * The display the compositor draws on, and the size of one eye's half of it; handed to clients
 * as a Bundle.
 */
class VRCompositorInfo(
    val displayWidth: Int,
    val displayHeight: Int,
    private val mRefreshRate: Float,
    private val mEyeWidth: Int,
    private val mEyeHeight: Int
) {
    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putInt("displayWidth", displayWidth)
        bundle.putInt("displayHeight", displayHeight)
        bundle.putFloat("refreshRate", mRefreshRate)
        bundle.putInt("eyeWidth", mEyeWidth)
        bundle.putInt("eyeHeight", mEyeHeight)
        return bundle
    }
}
