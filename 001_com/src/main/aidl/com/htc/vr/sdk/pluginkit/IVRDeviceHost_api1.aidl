package com.htc.vr.sdk.pluginkit;

import android.graphics.PointF;
import android.os.ParcelFileDescriptor;

/**
 * Called by device services. The byte[] data is an encoded DevicePackageInfo naming the caller.
 */
interface IVRDeviceHost_api1 {
    boolean isRunning(in byte[] data);
    boolean launchHome(in byte[] data);
    boolean SetButtonValue(in byte[] data, int devId, int button, int ACTION, long ticks);
    boolean SetAnalogValue(in byte[] data, int devId, int axis, in PointF pos, long ticks);
    void triggerProximity(boolean isProximity);
    byte[] getDebugFlag();
    long getLoggerFlag();
    ParcelFileDescriptor makeGrpcConnection();
}
