/*
 * Implements VRPlugin so that apply() writes one info-level message to Logcat under the VRCORE
 * tag.
 */
package com.htc.vr.core.plugin

import android.util.Log

private const val TAG = "VRCORE"

class VRClientPlugin : VRPlugin {
    override fun apply() {
        Log.i(TAG, "Hello World!")
    }

}
