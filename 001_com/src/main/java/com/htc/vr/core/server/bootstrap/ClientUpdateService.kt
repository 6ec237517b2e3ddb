/*
 * Serves the client update service over Binder; every update check reports no update, and the
 * client module APK is handed out from this app's bundled assets as a file descriptor.
 */
package com.htc.vr.core.server.bootstrap

import android.content.Context
import android.content.res.AssetFileDescriptor
import com.htc.vr.core.IVRClientUpdateService

private const val CLIENT_MODULE_APK = "wavevr/client-module.apk"

class ClientUpdateService(private val mContext: Context) : IVRClientUpdateService.Stub() {

    override fun checkUpdate(hostVersionCode: Int, hostVersionName: String,
                             moduleVersionCode: Int, moduleVersionName: String): Boolean {
        return false
    }

    override fun openUpdateApk(): AssetFileDescriptor {
        // AssetManager.openFd only works for assets stored uncompressed in the package, and throws
        // IOException if the asset is missing.
        return mContext.assets.openFd(CLIENT_MODULE_APK)
    }
}
