/*
 * Copies a bundled binary asset into the app's code cache directory once per process, creating
 * parent directories first, and then passes that directory's canonical path to native code.
 */
package com.htc.vr.core.jni

import android.content.Context

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

internal object NativeCoreConfig {
    private external fun nativeSetCodeCacheDir(dir: String)

    private var mPrepared = false

    @Throws(IOException::class)
    fun prepare(context: Context) {
        // Later calls return at once, and the flag is set before the copy starts.
        if (mPrepared) return
        mPrepared = true

        val binPath = "wavevr/legacy/vr_device_mirror_32"
        val binFile = File(context.codeCacheDir, binPath)

        context.assets.open(binPath).use { inStream ->
            binFile.parentFile.mkdirs()
            FileOutputStream(binFile).use { os ->
                inStream.copyTo(os)
            }
        }

        nativeSetCodeCacheDir(context.codeCacheDir.canonicalPath)
    }
}
