/*
 * Collects the binder a device service needs and packs it into a Bundle under KEY_CAMERA_MANAGER.
 * setCameraManager must come before toBundle, or the Bundle carries null under that key.
 */
package com.htc.vr.core;

import android.os.Bundle;
import android.os.IBinder;

/**
 * What the server hands a device service in IVRDeviceService_api1.attachDeviceConfiguration.
 */
public class VRDeviceConfiguration {
    private static final String KEY_CAMERA_MANAGER = "cameraManager";

    private IBinder mCameraManager;

    public void setCameraManager(IBinder cameraManager) {
        mCameraManager = cameraManager;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putBinder(KEY_CAMERA_MANAGER, mCameraManager);
        return bundle;
    }
}
