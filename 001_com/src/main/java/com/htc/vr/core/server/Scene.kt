/*
 * Groups render units into buckets by draw order and draws every unit through a TextureRenderer,
 * lowest order first.
 */
package com.htc.vr.core.server

import android.util.SparseArray
import com.htc.vr.core.TextureRenderer

internal class Scene {
    private val mPlanes = SparseArray<MutableList<RenderUnit>>()

    fun add(renderUnit: RenderUnit) {
        val order = renderUnit.order
        // A bucket is created the first time its order is seen.
        val units = mPlanes.get(order) ?: ArrayList<RenderUnit>().apply {
            mPlanes.put(order, this)
        }
        units.add(renderUnit)
    }

    fun remove(renderUnit: RenderUnit) {
        val units = mPlanes.get(renderUnit.order)
        if (units != null) {
            units.remove(renderUnit)
            // Empty buckets are dropped so isEmpty reports only orders that still hold units.
            if (units.isEmpty()) {
                mPlanes.remove(renderUnit.order)
            }
        }
    }

    fun render(renderer: TextureRenderer) {
        // SparseArray keeps its keys sorted, so index order is ascending draw order; for example,
        // orders 2 and 0 render 0 first.
        val planes = (0 until mPlanes.size()).map { mPlanes.valueAt(it) }
        planes.forEach { plane ->
            plane.forEach { unit ->
                unit.leftEyeBuffers.forEach {
                    renderer.render(unit.textureID, it.position, it.texture)
                }
                // Both eyes use the same texture ID and differ only in their buffers.
                unit.rightEyeBuffers.forEach {
                    renderer.render(unit.textureID, it.position, it.texture)
                }
            }
        }
    }

    fun isEmpty(): Boolean = mPlanes.size() == 0
}
