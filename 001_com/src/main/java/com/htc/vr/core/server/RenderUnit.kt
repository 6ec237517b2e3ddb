/*
 * Holds one plane's draw order, texture, surface texture and the coordinate buffers for each eye.
 */
package com.htc.vr.core.server

import android.graphics.SurfaceTexture

/**
 * Renderer for each plane
 */
internal data class RenderUnit(val order: Int,
                               val textureID: Int,
                               val surfaceTexture: SurfaceTexture,
                               val leftEyeBuffers: List<CoordinateBuffers>,
                               val rightEyeBuffers: List<CoordinateBuffers>) {

    /**
     * Declared in the body, so data-class equals, hashCode and copy ignore it.
     */
    var detached: Boolean = false
}
