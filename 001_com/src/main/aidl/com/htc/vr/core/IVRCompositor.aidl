package com.htc.vr.core;

import android.os.Bundle;
import android.view.Surface;
import com.htc.vr.core.IVRCompositorLayer;

interface IVRCompositor {
    void registerOutputSurface(IBinder token, in Surface surface, int width, int height);
    void unregisterOutputSurface(IBinder token);
    void registerLayer(IVRCompositorLayer layer, int width, int height, int order, in Bundle configBundle);
    void unregisterLayer(IVRCompositorLayer layer);
}
