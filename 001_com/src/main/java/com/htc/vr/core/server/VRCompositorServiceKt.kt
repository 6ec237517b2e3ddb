@file:JvmName("VRCompositorServiceKt")

package com.htc.vr.core.server

import android.content.Context
import android.graphics.Point
import android.graphics.RectF
import android.view.WindowManager
import com.htc.vr.core.VRCompositorInfo
import com.htc.vr.core.VRCompositorLayerConfig.RenderTarget
import java.util.ArrayList

internal const val TAG = "VRCORE"

/**
 * Eye halves in normalized device coordinates: x from -1 to 1, with top = 1 and bottom = -1.
 */
internal val LEFT_EYE_RECT = RectF(-1f, 1f, 0f, -1f)
internal val RIGHT_EYE_RECT = RectF(0f, 1f, 1f, -1f)

/**
 * The rect is in the eye's normalized device coordinates (-1 to 1, 2 wide and high). A full-screen
 * rect (-1,1,1,-1) onto LEFT_EYE_RECT gives xRatio 0.5 and yRatio 1, so the result is (-1,1,0,-1).
 */
private fun RectF.project(dest: RectF): RectF {
    val xRatio = (dest.right - dest.left) / 2
    val yRatio = (dest.top - dest.bottom) / 2
    return RectF(
            dest.left + (left + 1) * xRatio,
            dest.bottom + (top + 1) * yRatio,
            dest.left + (right + 1) * xRatio,
            dest.bottom + (bottom + 1) * yRatio
    )
}

internal fun List<RenderTarget>.project(dest: RectF): List<RenderTarget> {
    val list = ArrayList<RenderTarget>(size)
    for (t in this) {
        list.add(RenderTarget(t.targetRect.project(dest), t.textureRect))
    }
    return list
}

internal fun loadCompositorInfo(context: Context): VRCompositorInfo {
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val d = wm.defaultDisplay
    val p = Point()
    d.getRealSize(p)
    // Per-eye width is half the real display width; an odd width such as 1441 gives 720.
    return VRCompositorInfo(p.x, p.y, d.refreshRate, p.x / 2, p.y)
}
