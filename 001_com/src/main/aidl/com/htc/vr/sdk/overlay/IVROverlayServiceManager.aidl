package com.htc.vr.sdk.overlay;

import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;
import com.htc.vr.sdk.overlay.IVRDashboardService;
import com.htc.vr.sdk.overlay.IVROverlayActivityCallback;
import com.htc.vr.sdk.overlay.IVROverlayEventCallback;
import com.htc.vr.sdk.overlay.VRActivityStatus;
import com.htc.vr.sdk.overlay.VROverlayError;
import com.htc.vr.sdk.overlay.VROverlayServiceStatus;

interface IVROverlayServiceManager {
    // VR activity side
    void registerCallback(IVROverlayActivityCallback cb);
    void registerCallbackVersion(String version, IVROverlayActivityCallback cb);
    boolean isCurrentVRActivityDied();
    void notifyActivityCallbackDied();
    boolean isNoShowDashboardInCurrentVRActivity();
    IVROverlayActivityCallback getActivityCallback();
    void onVROverlayResume();
    void onVROverlayPause();
    void onVROverlayDestroy();
    void onButtonEvent(in VREventType type, in VRInputId which);
    void onButtonDeviceEvent(in VREventType type, in VRInputId which, int source);
    void onReceiveEvent(int eventType, int param1, int param2);
    void onOverlayShow(int overlayId);
    void onOverlayDismiss(int overlayId);
    void onRayEvent(int rayId, float deltaX, float deltaY, int actionFlags);
    void triggerClientReady();
    void notifyControlMode(int mode);
    void onDefaultTriggerIdChanged(in VRInputId id);
    void onInteractionModeChange(int mode);
    void onGazeTriggerTypeChange(int type);

    // Overlay service side
    void registerEventCallback(String name, IVROverlayEventCallback cb);
    void unRegisterEventCallback(String serviceName);
    VROverlayServiceStatus[] getVROverlayServices();
    boolean startVROverlayService(String packageName, String serviceName);
    boolean stopVROverlayService(String packageName, String serviceName);
    int genOverlay(int clientId);
    int genOverlayWithName(String name, int clientId);
    int regenOverlay(int id, int clientId);
    VROverlayError delOverlay(int id);
    VRActivityStatus getVRActivityStatus();
    VROverlayError setBlendOverlayColor(int id, float red, float green, float blue);
    float[] getBlendOverlayColor(int id);
    VROverlayError setBlendOverlayAlpha(int id, float alpha);
    float getBlendOverlayAlpha(int id);
    VROverlayError setOverlayPose(int id, in double[] locations);
    VROverlayError setOverlayAbsolutePosition(int id, in double[] position);
    VROverlayError setOverlayFixedPosition(int id, in double[] position);
    float[] getOverlayFixedPosition(int id);
    int getOverlayTransformType(int id);
    VROverlayError showOverlay(int id);
    VROverlayError hideOverlay(int id);
    boolean isOverlayShow(int id);
    VROverlayError setOverlayFocus(boolean focus);
    VROverlayError setShadowAlpha(float alpha);
    VROverlayError setOverlaySize(int id, float scale);
    VROverlayError setOverlayWidth(int id, float ratio);
    VROverlayError setOverlayHeight(int id, float ratio);
    VROverlayError setShowGaze(int id, boolean show);
    int getClientVersion();
    int getTrackingMode();
    IVRDashboardService getDashboardServiceCallback();
    VRInputId getDefaultTriggerId();
}
