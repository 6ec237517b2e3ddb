package com.htc.vr.core.server

import android.os.IBinder
import android.view.Surface

/**
 * Pairs a Surface with its size; deathRecipient must be assigned before it is read.
 */
internal data class SurfaceRecord(val surface: Surface, val width: Int, val height: Int) {
    lateinit var deathRecipient: IBinder.DeathRecipient
}
