/*
 * Parses a client's layer Bundle into per-eye lists of RenderTarget, each pairing a destination
 * rect with the part of the texture to show there. from reads both eyes the same way through
 * readTargets.
 */
package com.htc.vr.core

import android.graphics.RectF
import android.os.Bundle

/**
 * Where a layer's texture is drawn in each eye. A client's config Bundle holds, under
 * "leftEyeTargets" and "rightEyeTargets", a float array of 8 values per target: the target rect
 * (left, top, right, bottom) in the eye's normalized device coordinates, then the texture rect in
 * texture coordinates. An eye without its key shows the whole texture over the whole eye.
 */
data class VRCompositorLayerConfig(
    val leftEyeTargets: List<RenderTarget>,
    val rightEyeTargets: List<RenderTarget>
) {
    data class RenderTarget(val targetRect: RectF, val textureRect: RectF)

    companion object {
        private const val VALUES_PER_TARGET = 8

        @JvmStatic
        fun from(bundle: Bundle?): VRCompositorLayerConfig {
            return VRCompositorLayerConfig(
                readTargets(bundle?.getFloatArray("leftEyeTargets")),
                readTargets(bundle?.getFloatArray("rightEyeTargets"))
            )
        }

        private fun readTargets(values: FloatArray?): List<RenderTarget> {
            if (values == null) {
                // A SurfaceTexture's first row is the image's top, at texture coordinate t = 0.
                return listOf(RenderTarget(RectF(-1f, 1f, 1f, -1f), RectF(0f, 0f, 1f, 1f)))
            }
            // Targets are counted in whole groups of 8, so trailing values short of a group are
            // dropped: 20 floats give 2 targets and ignore the last 4. An empty array gives an
            // empty list, which differs from a missing key.
            return (0 until values.size / VALUES_PER_TARGET).map { i ->
                val v = i * VALUES_PER_TARGET
                RenderTarget(
                    RectF(values[v], values[v + 1], values[v + 2], values[v + 3]),
                    RectF(values[v + 4], values[v + 5], values[v + 6], values[v + 7])
                )
            }
        }
    }
}
