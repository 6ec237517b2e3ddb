/*
 * Sets up and tears down an EGL14 context for OpenGL ES 2 that draws into an Android Surface. The
 * companion functions each make one EGL call and, when it reports failure, raise the pending EGL
 * error as a RuntimeException through checkError. An instance holds the display, config, context
 * and current window surface and passes them to those functions. The expected order is initialize,
 * then useDefaultWindowSurface, attachCurrentThread and swapBuffers for each frame, then
 * detachCurrentThread, releaseSurface and terminate.
 */
package com.htc.vr.core

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLUtils
import android.view.Surface

class EGLHelper {
    companion object {
        /**
         * Reads and clears the thread's last EGL error. A call that returned failure without
         * setting an error passes through here silently.
         */
        fun checkError() {
            var e = EGL14.eglGetError();
            if (e != EGL14.EGL_SUCCESS) {
                throw RuntimeException("EGL error: ${GLUtils.getEGLErrorString(e)}");
            }
        }

        /**
         * Requests an RGB window-renderable config that supports ES 2 and keeps only the first
         * match, since configs has room for one.
         */
        fun getDefaultConfig(display: EGLDisplay): EGLConfig {
            var attribs = intArrayOf(
                EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_NONE);
            var configs = arrayOfNulls<EGLConfig>(1);
            var numConfig = intArrayOf(0);
            // eglChooseConfig can succeed with numConfig set to 0 when nothing matches. In that
            // case configs[0] stays null and the !! below throws.
            if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, configs.size, numConfig, 0)) {
                checkError();
            }
            return configs[0]!!;
        }

        /**
         * Client version 2 matches the ES2 renderable bit asked for in getDefaultConfig. Passing
         * EGL_NO_CONTEXT as shareContext creates a context that shares no objects.
         */
        fun createDefaultContext(display: EGLDisplay, config: EGLConfig, shareContext: EGLContext): EGLContext {
            val contextAttribs = intArrayOf(
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
            );
            var context = EGL14.eglCreateContext(display, config, shareContext, contextAttribs, 0);
            if (context == EGL14.EGL_NO_CONTEXT) {
                checkError();
            }
            return context;
        }

        fun destroyContext(display: EGLDisplay, context: EGLContext) {
            if (!EGL14.eglDestroyContext(display, context)) {
                checkError();
            }
        }

        fun createDefaultWindowSurface(display: EGLDisplay, config: EGLConfig, window: Surface): EGLSurface {
            val surfaceAttribs = intArrayOf(
                EGL14.EGL_NONE
            );
            var surface = EGL14.eglCreateWindowSurface(display, config, window, surfaceAttribs, 0);
            if (surface == EGL14.EGL_NO_SURFACE) {
                checkError();
            }
            return surface;
        }

        fun destroySurface(display: EGLDisplay, surface: EGLSurface) {
            if (!EGL14.eglDestroySurface(display, surface)) {
                checkError();
            }
        }

        fun swapBuffers(display: EGLDisplay, surface: EGLSurface) {
            if (!EGL14.eglSwapBuffers(display, surface)) {
                checkError();
            }
        }
    }

    /**
     * These sentinels mark what has not been created yet; the check calls on mSurface depend on
     * this.
     */
    private var mDisplay = EGL14.EGL_NO_DISPLAY;
    private var mSurface = EGL14.EGL_NO_SURFACE;
    private var mContext = EGL14.EGL_NO_CONTEXT;

    /**
     * Assigned only in initialize, so surface creation before initialize throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mConfig: EGLConfig;

    /**
     * Pass another context as shareContext so textures and programs can be shared with it.
     */
    fun initialize(shareContext: EGLContext = EGL14.EGL_NO_CONTEXT) {
        mDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (mDisplay == EGL14.EGL_NO_DISPLAY) {
            throw RuntimeException("EGL_NO_DISPLAY");
        }
        var versions = intArrayOf(0, 0);
        // Writes the major version into versions[0] and the minor into versions[1]. The values are
        // not used afterwards.
        if (!EGL14.eglInitialize(mDisplay, versions, 0, versions, 1)) {
            checkError();
        }
        mConfig = getDefaultConfig(mDisplay);
        mContext = createDefaultContext(mDisplay, mConfig, shareContext);
    }

    /**
     * Releases the context and the display connection but not mSurface, so call releaseSurface
     * first if a surface is held.
     */
    fun terminate() {
        destroyContext(mDisplay, mContext);
        mContext = EGL14.EGL_NO_CONTEXT;
        if (!EGL14.eglTerminate(mDisplay)) {
            checkError();
        }
        mDisplay = EGL14.EGL_NO_DISPLAY;
    }

    /**
     * Allows only one window surface at a time; a second call without releaseSurface fails the
     * check.
     */
    fun useDefaultWindowSurface(window: Surface) {
        check(mSurface == EGL14.EGL_NO_SURFACE, { "mSurface is not EGL_NO_SURFACE" });
        mSurface = createDefaultWindowSurface(mDisplay, mConfig, window);
    }

    /**
     * Resets mSurface after destroying it so useDefaultWindowSurface can be called again.
     */
    fun releaseSurface() {
        check(mSurface != EGL14.EGL_NO_SURFACE, { "mSurface is EGL_NO_SURFACE" });
        destroySurface(mDisplay, mSurface);
        mSurface = EGL14.EGL_NO_SURFACE;
    }

    /**
     * Binds mSurface for both drawing and reading together with mContext on the calling thread. GL
     * calls made here need this first.
     */
    fun attachCurrentThread() {
        if (!EGL14.eglMakeCurrent(mDisplay, mSurface, mSurface, mContext)) {
            checkError();
        }
    }

    /**
     * Unbinds everything from this thread so another thread can make the context current.
     */
    fun detachCurrentThread() {
        if (!EGL14.eglMakeCurrent(mDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)) {
            checkError();
        }
    }

    /**
     * Presents the frame drawn into the bound window surface.
     */
    fun swapBuffers() {
        swapBuffers(mDisplay, mSurface);
    }
}
