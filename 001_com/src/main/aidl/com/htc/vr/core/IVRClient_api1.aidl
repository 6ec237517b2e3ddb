package com.htc.vr.core;

import android.os.Bundle;
import com.htc.vr.core.InteractionMode;

/**
 * The VR app's callback, handed to the server with every IVRService_api1 call.
 */
interface IVRClient_api1 {
    String getSDKVersion();
    void serverReady(boolean hasExternalDisplay, boolean dimScreen);
    void finishActivity();
    void updateOEMInternalBinder(IBinder oemBinder);
    void notifyConfigChanged(in Bundle bundle);
    InteractionMode getInteractionMode();
}
