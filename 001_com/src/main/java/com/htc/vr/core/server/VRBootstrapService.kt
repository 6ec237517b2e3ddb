/*
 * A bound Android service whose binder hands out a single ClientUpdateService constructed with
 * this service.
 */
package com.htc.vr.core.server

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.htc.vr.core.IVRBootstrapService
import com.htc.vr.core.IVRClientUpdateService
import com.htc.vr.core.server.bootstrap.ClientUpdateService

class VRBootstrapService : Service() {
    private val mClientUpdateService = ClientUpdateService(this)

    private val mBinder = object : IVRBootstrapService.Stub() {
        override fun getClientUpdateService(): IVRClientUpdateService = mClientUpdateService
    }

    /**
     * Every bind returns the same binder, so all clients share one update service.
     */
    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }
}
