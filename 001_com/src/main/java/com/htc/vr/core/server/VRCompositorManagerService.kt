/*
 * Offers one compositor, created at construction, to listeners: subscribing reports it available
 * with its info, and unsubscribing reports it unavailable. No listener list is kept, so each call
 * notifies only the listener passed in.
 */
package com.htc.vr.core.server

import android.content.Context
import android.os.Bundle
import android.os.DeadObjectException
import com.htc.vr.core.IVRCompositor
import com.htc.vr.core.IVRCompositorListener
import com.htc.vr.core.IVRCompositorManager

class VRCompositorManagerService(context: Context): IVRCompositorManager.Stub() {
    private val mCompositor = VRCompositorService(context)

    override fun registerCompositor(compositor: IVRCompositor?, compositorInfo: Bundle?) {
        TODO("not implemented")
    }

    override fun unregisterCompositor(compositor: IVRCompositor?) {
        TODO("not implemented")
    }

    override fun subscribeListener(listener: IVRCompositorListener) {
        try {
            // Only DeadObjectException is swallowed; other remote errors still reach the caller.
            listener.compositorAvailable(mCompositor, mCompositor.info)
        } catch (e: DeadObjectException) {
            // the listener's process has died; ignore it.
        }
    }

    override fun unsubscribeListener(listener: IVRCompositorListener) {
        try {
            listener.compositorUnavailable(mCompositor)
        } catch (e: DeadObjectException) {
            // the listener's process has died; ignore it.
        }
    }
}
