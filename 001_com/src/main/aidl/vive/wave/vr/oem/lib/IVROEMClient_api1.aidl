package vive.wave.vr.oem.lib;

import android.os.Bundle;
import vive.wave.vr.oem.lib.RecenterType;
import vive.wave.vr.oem.lib.VRGazeTriggerType;
import vive.wave.vr.oem.lib.VRInteractionMode;
import vive.wave.vr.oem.lib.VRValidationResult;

/**
 * The assist client: the server side that the OEM service calls back into.
 */
interface IVROEMClient_api1 {
    void finishVRAP(boolean finish);
    void broadcastServerReady(in VRValidationResult result);
    boolean hasExternalDisplay();
    boolean hasProximitySensor();
    float getHmdBatteryPercentage();
    float getHmdBatteryTemperature();
    int getConnectedCountrollerCount();
    void triggerRecenter(in RecenterType type);
    void setActivityLevel(int level);
    boolean isHMDConnected();
    String getParameters(int devId, String params);
    int getDevicePropertyStatus(int devId, int type);
    void setControllerPoseValid(boolean valid);
    String getFocusVRAPName();
    String getFocusVRAPSDKVer();
    VRInteractionMode getFocusVRAPInteractionMode();
    void notifyVRInteractionModeChanged(in VRInteractionMode newMode);
    void notifyVRGazeTriggerTypeChanged(in VRGazeTriggerType newType);
    void notifyConfigChanged(in Bundle bundle);
}
