/*
 * Exposes the app's packaged assets over a binder interface and turns IO failures into empty
 * results instead of exceptions.
 */
package com.htc.vr.core.server

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.util.Log
import com.htc.vr.core.IVRAssetManager
import java.io.IOException

class VRAssetManagerService(context: Context) : IVRAssetManager.Stub() {
    private val mAssets = context.assets

    override fun list(path: String): Array<String> {
        return try {
            Log.d(TAG, "[BC] IVRAssetManager::list")
            mAssets.list(path)
        } catch (e: IOException) {
            Log.w(TAG, "AssetManagerService: failed to list path=${path}", e)
            // An unlistable path yields an empty array, so callers cannot tell it from an empty
            // folder.
            arrayOf()
        }
    }

    override fun open(fileName: String) : AssetFileDescriptor? {
        return try {
            Log.d(TAG, "[BC] IVRAssetManager::open")
            mAssets.openFd(fileName)
        } catch (e: IOException) {
            Log.w(TAG, "AssetManagerService: failed to open file=${fileName}", e)
            // Null means the asset could not be opened as a descriptor, for example when it is
            // stored compressed.
            null
        }
    }
}
