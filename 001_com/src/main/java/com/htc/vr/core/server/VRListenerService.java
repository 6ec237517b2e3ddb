/*
 * Receives the platform's VR mode callbacks as a VrListenerService. Each lifecycle and binding
 * event is only logged before the base class handles it. onCurrentVrActivityChanged logs the
 * component of the current VR activity and takes no other action.
 */
package com.htc.vr.core.server;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.service.vr.VrListenerService;
import android.util.Log;

public class VRListenerService extends VrListenerService {
    private static final String TAG = "WVR_" + VRListenerService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind called");
        return super.onBind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "onRebind called");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind called");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate called");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy called");
        super.onDestroy();
    }

    @Override
    public void onCurrentVrActivityChanged(ComponentName component) {
        // The component is only concatenated into the log, so a null component prints as "null".
        Log.i(TAG, "onCurrentVrActivityChanged called with: " + component);
    }
}
