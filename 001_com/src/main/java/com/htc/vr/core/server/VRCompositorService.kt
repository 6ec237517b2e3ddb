/*
 * Runs a binder service that composites client layers onto one output surface chosen from those
 * registered by token. A SurfaceSelector picks the current output surface. Whenever that choice
 * changes, every layer's render unit is torn down on the old surface and rebuilt on the new one
 * through the composition thread. Layers are keyed by their binder, and each layer has a render
 * unit only while an output surface is current. Callbacks to clients run on a worker handler
 * rather than under the service lock, and every registered binder is linked to death so that a
 * dead client gets unregistered.
 */
package com.htc.vr.core.server

import android.content.Context
import android.graphics.Point
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.Log
import android.view.Surface
import android.view.WindowManager
import com.htc.vr.core.IVRCompositor
import com.htc.vr.core.IVRCompositorLayer
import com.htc.vr.core.VRCompositorInfo
import com.htc.vr.core.VRCompositorLayerConfig
import com.htc.vr.core.VRCompositorLayerConfig.RenderTarget
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.Future

internal const val TAG = "VRCORE"

internal val LEFT_EYE_RECT = RectF(-1f, 1f, 0f, -1f)
internal val RIGHT_EYE_RECT = RectF(0f, 1f, 1f, -1f)

/**
 * The rect is in the eye's normalized device coordinates (-1 to 1, 2 wide and high). A full-screen
 * rect (-1,1,1,-1) onto LEFT_EYE_RECT gives xRatio 0.5 and yRatio 1, so the result is (-1,1,0,-1).
 */
private fun RectF.project(dest: RectF): RectF {
    // The source rect spans 2 units on each axis, so half the destination's width and height gives
    // the scale per source unit. yRatio takes top minus bottom because top is the larger y value
    // here.
    val xRatio = (dest.right - dest.left) / 2
    val yRatio = (dest.top - dest.bottom) / 2
    return RectF(
            dest.left + (left + 1) * xRatio,
            dest.bottom + (top + 1) * yRatio,
            dest.left + (right + 1) * xRatio,
            dest.bottom + (bottom + 1) * yRatio
    )
}

/**
 * Each target's targetRect is mapped into dest while its textureRect stays unchanged. Order and
 * size are kept, and an empty list gives an empty list.
 */
internal fun List<RenderTarget>.project(dest: RectF): List<RenderTarget> {
    val list = ArrayList<RenderTarget>(size)
    for (t in this) {
        list.add(RenderTarget(t.targetRect.project(dest), t.textureRect))
    }
    return list
}

/**
 * The size comes from getRealSize, and it is passed again as half the width and the full height in
 * the last two arguments.
 */
internal fun loadCompositorInfo(context: Context): VRCompositorInfo {
    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val d = wm.defaultDisplay
    val p = Point()
    d.getRealSize(p)
    return VRCompositorInfo(p.x, p.y, d.refreshRate, p.x / 2, p.y)
}

class VRCompositorService(context: Context) : IVRCompositor.Stub() {

    /**
     * Guarded by synchronized(this). Insertion order decides the order in which render units are
     * rebuilt when the output surface switches.
     */
    private val mLayerMap: MutableMap<IBinder, LayerRecord> = LinkedHashMap()
    private val mSurfaceSelector = SurfaceSelector()

    private val mInfo = loadCompositorInfo(context)
    /**
     * The threads are lazy, so they only start when an output surface or layer first needs them.
     */
    private val mCompositionThread: CompositionThread by lazy { CompositionThread() }
    private val mWorkerThread: HandlerThread by lazy { HandlerThread("compositor-worker").apply { start() } }
    /**
     * Client callbacks and blocking waits on render-unit futures run here, off the service lock.
     */
    private val mHandler: Handler by lazy { Handler(mWorkerThread.looper) }

    val info: Bundle
        get() = mInfo.toBundle()

    override fun registerOutputSurface(token: IBinder, surface: Surface, width: Int, height: Int) {
        val record = SurfaceRecord(surface, width, height)
        Log.i(TAG, "CompositorService registerOutputSurface: token=$token, record=$record")

        // A size mismatch is only logged, and the surface is still registered.
        if (width != mInfo.displayWidth || height != mInfo.displayHeight) {
            val message = String.format(
                "expect size to be %dx%d, but get %dx%d",
                mInfo.displayWidth, mInfo.displayHeight, width, height
            )
            Log.w(TAG, message)
        }

        synchronized(this) {
            // prev is read before add so that a change in the selector's choice can be detected
            // afterwards.
            val prev = mSurfaceSelector.current
            // If add rejects the record, the call returns with no death link and no switch.
            if (!mSurfaceSelector.add(token, record)) {
                return
            }

            record.deathRecipient = object : IBinder.DeathRecipient {
                override fun binderDied() {
                    Log.i(TAG, "CompositorService outputSurface binderDied: $token")
                    unregisterOutputSurface(token)
                }
            }
            token.linkToDeath(record.deathRecipient, 0)

            switchOutputSurfaceLocked(prev, mSurfaceSelector.current)
        }
    }

    private fun switchOutputSurfaceLocked(prev: SurfaceRecord?, current: SurfaceRecord?) {
        Log.d(TAG, "CompositorService switchOutputSurfaceLocked: prev=$prev, current=$current")
        // The same record, or both null, means the current output is unchanged and no units are
        // rebuilt.
        if (prev == current) {
            return
        }

        // The old surface's units are destroyed before the composition thread lets go of that
        // surface.
        if (prev != null) {
            releaseOutputSurfaceLocked()
        }

        if (current != null) {
            useOutputSurfaceLocked(current)
        }
    }

    private fun useOutputSurfaceLocked(record: SurfaceRecord) {
        // The output surface must be set on the composition thread before any layer's render unit
        // is created on it.
        mCompositionThread.useOutputSurface(record.surface)

        for ((_, value) in mLayerMap) {
            createRenderUnitLocked(value)
        }
    }

    private fun releaseOutputSurfaceLocked() {
        for ((_, value) in mLayerMap) {
            destroyRenderUnitLocked(value)
        }

        mCompositionThread.releaseOutputSurface()
    }

    override fun unregisterOutputSurface(token: IBinder) {
        Log.i(TAG, "CompositorService unregisterOutputSurface: token=$token")

        synchronized(this) {
            val prev = mSurfaceSelector.current
            val record = mSurfaceSelector.remove(token)
            // The switch runs before the surface is released, so its units are detached and the
            // composition thread has released it before the Surface itself is released.
            switchOutputSurfaceLocked(prev, mSurfaceSelector.current)
            if (record != null) {
                record.surface.release()
                token.unlinkToDeath(record.deathRecipient, 0)
            }
        }
    }

    override fun registerLayer(layer: IVRCompositorLayer,
                               width: Int,
                               height: Int,
                               order: Int,
                               configBundle: Bundle?) {

        val token = layer.asBinder()
        val config = VRCompositorLayerConfig.from(configBundle)

        val record = LayerRecord(layer, width, height, order, config)
        Log.d(TAG, "CompositorService registerLayer: token=$token, record=$record")

        synchronized(this) {
            // A second registration from the same binder is ignored, so the first width, height,
            // order and config stay in effect.
            if (mLayerMap.containsKey(token)) {
                Log.w(TAG, "layer is already registered: token=$token")
                return
            }

            mLayerMap[token] = record

            record.deathRecipient = object : IBinder.DeathRecipient {
                override fun binderDied() {
                    Log.i(TAG, "layer binderDied: token=$token")
                    unregisterLayer(layer)
                }
            }
            token.linkToDeath(record.deathRecipient, 0)

            // With no current output, the layer waits; useOutputSurfaceLocked creates its unit
            // once a surface arrives.
            if (mSurfaceSelector.current != null) {
                createRenderUnitLocked(record)
            }
        }
    }

    private fun createRenderUnitLocked(record: LayerRecord) {
        Log.d(TAG, "CompositorService createRenderUnitLocked: record=$record")

        // The left-eye and right-eye targets are projected into the left and right halves of the
        // output's normalized coordinates.
        val future = mCompositionThread.createRenderUnit(
                record.width, record.height, record.order,
                record.config.leftEyeTargets.project(LEFT_EYE_RECT),
                record.config.rightEyeTargets.project(RIGHT_EYE_RECT)
        )

        // The future is stored so that destroyRenderUnitLocked can wait for the unit and detach
        // it.
        record.futureRenderUnit = future
        mHandler.post { doNotifySurfaceCreated(record, future) }
    }

    private fun doNotifySurfaceCreated(record: LayerRecord, future: Future<RenderUnit>) {
        // This blocks the worker thread, not the binder caller, until the composition thread has
        // built the unit.
        val unit = future.get()
        val surface = Surface(unit.surfaceTexture)

        try {
            record.compositorLayer.surfaceCreated(surface)
        } catch (e: DeadObjectException) {
            Log.i(TAG, "already dead: $record")
        }
    }

    override fun unregisterLayer(layer: IVRCompositorLayer) {
        val token = layer.asBinder()
        Log.d(TAG, "CompositorService unregisterLayer: token=$token")
        synchronized(this) {
            val record = mLayerMap.remove(token)
            if (record != null) {
                destroyRenderUnitLocked(record)
                token.unlinkToDeath(record.deathRecipient, 0)
            } else {
                Log.w(TAG, "layer is not registered: $token")
            }
        }
    }

    private fun destroyRenderUnitLocked(record: LayerRecord) {
        Log.d(TAG, "CompositorService destroyRenderUnitLocked: record=$record")

        val future = record.futureRenderUnit
        // The future is null when no unit was created (no output surface was current), so there is
        // nothing to detach or notify. Otherwise get() waits for the unit while the lock is held.
        if (future != null) {
            val unit = mCompositionThread.detachRenderUnit(future.get())
            mHandler.post { doNotifySurfaceDestroyed(record, unit) }
        }

        record.futureRenderUnit = null
    }

    /**
     * The SurfaceTexture is released only after surfaceDestroyed has been delivered or the client
     * has been found dead.
     */
    internal fun doNotifySurfaceDestroyed(record: LayerRecord, surfaceTexture: SurfaceTexture) {
        try {
            record.compositorLayer.surfaceDestroyed()
        } catch (e: DeadObjectException) {
            Log.i(TAG, "already dead: $record")
        }

        surfaceTexture.release()
    }
}
