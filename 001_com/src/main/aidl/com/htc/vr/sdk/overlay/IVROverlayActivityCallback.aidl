package com.htc.vr.sdk.overlay;

import com.htc.vr.sdk.overlay.VROverlayError;

interface IVROverlayActivityCallback {
    void setSystemOverlayDuration(int duration);
    boolean isNativeDashboardCreated();
    boolean isDashboardShown();
    int genOverlay(int clientId);
    int regenOverlay(int id, int clientId);
    VROverlayError delOverlay(int id);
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
}
