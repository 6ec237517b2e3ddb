/*
 * Runs all GL compositing on one handler thread. Construction starts the thread and initializes
 * EGL, useOutputSurface binds a window surface and sets up the renderer, and render units are
 * created and detached by tasks posted to that thread. Frame callbacks coalesce into one pending
 * render-and-swap pass. The scene and the scheduled flag are shared with those posted tasks.
 * Shutdown goes in order: detach every unit, release the output surface, then quit, which checks
 * that the scene is empty.
 */
package com.htc.vr.core.server

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Surface

import com.htc.vr.core.EGLHelper
import com.htc.vr.core.GLHelper
import com.htc.vr.core.TextureRenderer
import com.htc.vr.core.VRCompositorLayerConfig

import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.FutureTask

internal class CompositionThread {
    private val mEGLHelper: EGLHelper = EGLHelper()
    private val mTextureRenderer = TextureRenderer(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
    internal val mScene = Scene()
    private val mThread: HandlerThread = HandlerThread("compositor")
    private val mHandler: Handler

    private var mRenderingScheduled = false

    init {
        mThread.start()
        mHandler = Handler(mThread.looper)
        // Posted first, so EGL is initialized before any later task on this looper runs.
        mHandler.post(this::doInitialize)
    }

    fun quit() {
        Log.i(TAG, "CompositorService quit")
        mHandler.post(this::doTerminate)
        // quitSafely lets already queued tasks, including the terminate posted just above, run
        // before the looper stops, and join waits for that.
        mThread.quitSafely()
        mThread.join()
        check(mScene.isEmpty())
    }

    private fun doInitialize() {
        mEGLHelper.initialize()
    }

    private fun doTerminate() {
        mEGLHelper.terminate()
    }

    fun useOutputSurface(surface: Surface) {
        mHandler.post {
            mEGLHelper.useDefaultWindowSurface(surface)
            mEGLHelper.attachCurrentThread()
            mTextureRenderer.initialize()
        }
    }

    fun releaseOutputSurface() {
        val task = FutureTask {
            check(mScene.isEmpty())
            mTextureRenderer.terminate()
            mEGLHelper.detachCurrentThread()
            mEGLHelper.releaseSurface()
        }
        mHandler.post(task)
        // Blocks the caller until the surface is released, and a failure inside the task comes
        // back here as an ExecutionException.
        task.get()
    }

    fun createRenderUnit(
        width: Int, height: Int, order: Int,
        leftEyeTargets: List<VRCompositorLayerConfig.RenderTarget>,
        rightEyeTargets: List<VRCompositorLayerConfig.RenderTarget>
    ): Future<RenderUnit> {
        // Coordinate buffers are built on the caller's thread, and only the texture and
        // SurfaceTexture creation runs on the compositor thread.
        val leftEyeBuffers = leftEyeTargets.map { target ->
            CoordinateBuffers(
                GLHelper.createDirectBuffer(target.targetRect),
                GLHelper.createDirectBuffer(target.textureRect)
            )
        }
        val rightEyeBuffers = rightEyeTargets.map { target ->
            CoordinateBuffers(
                GLHelper.createDirectBuffer(target.targetRect),
                GLHelper.createDirectBuffer(target.textureRect)
            )
        }
        val task = FutureTask {
            val textureId = GLHelper.genTexture()
            val surfaceTexture = SurfaceTexture(textureId)
            val renderUnit = RenderUnit(
                order, textureId, surfaceTexture,
                leftEyeBuffers, rightEyeBuffers
            )
            renderUnit.surfaceTexture.let { texture ->
                texture.setDefaultBufferSize(width, height)
                texture.setOnFrameAvailableListener {
                    onFrameAvailable(renderUnit)
                }
            }
            mScene.add(renderUnit)
            renderUnit
        }
        mHandler.post(task)
        // Returns the pending task, and callers get the unit once the compositor thread has run
        // it.
        return task
    }

    /**
     * @return Detached surface texture
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun detachRenderUnit(renderUnit: RenderUnit): SurfaceTexture {
        val task = FutureTask {
            mScene.remove(renderUnit)
            renderUnit.surfaceTexture.setOnFrameAvailableListener(null)
            renderUnit.surfaceTexture.detachFromGLContext()
            GLHelper.deleteTexture(renderUnit.textureID)
            // Marked detached so a frame callback already queued for this unit returns without
            // touching a texture that is no longer attached.
            renderUnit.detached = true
            renderUnit.surfaceTexture
        }
        mHandler.post(task)
        return task.get()
    }

    internal fun onFrameAvailable(renderUnit: RenderUnit) {
        if (renderUnit.detached) {
            return
        }
        renderUnit.surfaceTexture.updateTexImage()
        // Coalesces frames: if several units signal before the posted render runs, they trigger
        // only one render and one swap.
        if (mRenderingScheduled) {
            return
        }
        mRenderingScheduled = true
        mHandler.post {
            mScene.render(mTextureRenderer)
            mEGLHelper.swapBuffers()
            // Cleared after the swap so the next available frame schedules a new pass.
            mRenderingScheduled = false
        }
    }
}
