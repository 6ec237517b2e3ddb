package vive.wave.vr.oem.lib;

import android.graphics.PointF;
import android.os.Bundle;
import com.htc.vr.sdk.VRInputId;
import vive.wave.vr.oem.lib.IVROEMClient_api1;
import vive.wave.vr.oem.lib.VROEMEvent;
import vive.wave.vr.oem.lib.VRServerState;
import vive.wave.vr.oem.lib.VRValidationResult;

/**
 * API 1 of the OEM service, called by the server's assist helper.
 */
interface IVROEMService_api1 {
    String getApiVersion();
    void registerClient(IVROEMClient_api1 client);
    void unregisterClient(IVROEMClient_api1 client);
    void start(IVROEMClient_api1 client);
    void stop(IVROEMClient_api1 client);
    VRValidationResult checkValidation();
    void notifyVRServerState(in VRServerState state);
    void notifyClientFocused(boolean focused);
    void notifyClientForeground(boolean foreground);
    void notifyFotaRunning(boolean running);
    void notifyProximityTriggered(boolean triggered);
    void onEvent(in VROEMEvent event);
    void onAnalogData(int devId, in VRInputId inputId, in PointF data, long ticks);
    String getConfigData(String key);
    Bundle getConfigBundle(String key);
    boolean setPerformanceLevel(int performanceDomain, int level);
    boolean setThreadSchedPolicy(int policy, int prio);
}
