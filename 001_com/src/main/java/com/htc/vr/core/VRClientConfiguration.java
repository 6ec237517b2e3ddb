/*
 * Holds two booleans fixed at construction and copies them into a new Bundle on each toBundle
 * call, so callers get a fresh Bundle they can change without touching this object.
 */
package com.htc.vr.core;

import android.os.Bundle;

/**
 * The configuration a VR client gets from IVRService_api1.getClientConfiguration: two switches
 * that the server fixes when it builds it. The bundle keys are "first" and "second".
 */
public class VRClientConfiguration {
    private final boolean mFirst;
    private final boolean mSecond;

    public VRClientConfiguration(boolean first, boolean second) {
        mFirst = first;
        mSecond = second;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("first", mFirst);
        bundle.putBoolean("second", mSecond);
        return bundle;
    }
}
