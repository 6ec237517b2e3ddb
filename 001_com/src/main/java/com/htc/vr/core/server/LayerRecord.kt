/*
 * Holds one compositor layer's creation parameters plus a death recipient and a render unit
 * future, both assigned after construction.
 */
package com.htc.vr.core.server

import android.os.IBinder

import com.htc.vr.core.IVRCompositorLayer
import com.htc.vr.core.VRCompositorLayerConfig

import java.util.concurrent.Future

internal data class LayerRecord(
    val compositorLayer: IVRCompositorLayer,
    val width: Int,
    val height: Int,
    val order: Int,
    val config: VRCompositorLayerConfig
) {
    lateinit var deathRecipient: IBinder.DeathRecipient
    var futureRenderUnit: Future<RenderUnit>? = null
}
