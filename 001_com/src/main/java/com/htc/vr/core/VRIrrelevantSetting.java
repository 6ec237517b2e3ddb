/*
 * Holds the provider's content URI and the sw_ipd table URI built from it, which is the base URI
 * with sw_ipd appended as a path segment.
 */
package com.htc.vr.core;

import android.net.Uri;

/**
 * The contract of the com.htc.vr.irrelevantsetting provider.
 */
public final class VRIrrelevantSetting {
    public static final Uri CONTENT_URI = Uri.parse("content://com.htc.vr.irrelevantsetting");

    /** Software IPD rows, one per component, keyed by package name for notifications. */
    public static final class SoftwareIPD {
        public static final Uri URI = Uri.withAppendedPath(CONTENT_URI, "sw_ipd");
    }
}
