package com.htc.vr.sdk.overlay;

import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;

interface IVROverlayEventCallback {
    boolean isDashboardTab();
    int getVROverlayId();
    void onVROverlayResume();
    void onVROverlayPause();
    void onVROverlayDestroy();
    void onVRActivityChanged();
    void onButtonEvent(in VREventType type, in VRInputId which);
    void onButtonDeviceEvent(in VREventType type, in VRInputId which, int source);
    void onReceiveEvent(int eventType, int param1, int param2);
    void onRayEvent(int rayId, float deltaX, float deltaY, int actionFlags);
    void onOverlayShow(int overlayId);
    void onOverlayDismiss(int overlayId);
    void notifyServerHide();
    void onInteractionModeChange(int mode);
    void onGazeTriggerChange(int type);
    void onTrackingModeChanged(int trackingMode);
    void onDefaultTriggerIdChanged(in VRInputId id);
}
