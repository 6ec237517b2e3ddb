/*
 * Binder implementation of IVRServiceExtension_api1 that serves controller model files. It first
 * asks the VRDeviceRuntime for a descriptor by controller index. Only when that returns null does
 * it open a generic zip bundled in the app's assets.
 */
package com.htc.vr.core.server;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.RemoteException;

import com.htc.vr.core.IVRServiceExtension_api1;
import com.htc.vr.core.nano.VRCORE;

import java.io.IOException;

public class VRServiceExtension_api1 extends IVRServiceExtension_api1.Stub {

    final Context mOwner;
    VRDeviceRuntime mDeviceRuntime;

    public VRServiceExtension_api1(Context context, VRDeviceRuntime deviceRuntime) {
        mOwner = context;
        mDeviceRuntime = deviceRuntime;
    }

    @Override
    public AssetFileDescriptor getControllerModelFileDescriptor(int index) throws RemoteException {

        Logger.Log(VRCORE.Logger_BC, "[BC] IVRServiceExtension_api1::getControllerModelFileDescriptor");

        AssetFileDescriptor afd = mDeviceRuntime.getControllerModelFileDescriptor(index);

        if (afd != null)
            return afd;

        // Fall back to the generic model bundled in the assets.
        String filename = "GenericControllerModel.zip";

        Logger.Log("Loading " + filename);

        try {
            // openFd works only on assets stored uncompressed in the APK. On IOException the stack
            // trace is printed and the method returns null, so callers get null when neither
            // source has a model.
            return mOwner.getAssets().openFd(filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
