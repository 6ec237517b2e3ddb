/*
 * Binder stub for IVRCameraManager that keeps the Context given at construction; binder calls
 * arrive through the generated Stub.
 */
package com.htc.vr.core.server;

import android.content.Context;

import com.htc.vr.core.IVRCameraManager;

/**
 * The camera manager binder that the server hands to device services and VR apps.
 */
public class VRCameraService extends IVRCameraManager.Stub {
    private final Context mContext;

    public VRCameraService(Context context) {
        mContext = context;
    }
}
