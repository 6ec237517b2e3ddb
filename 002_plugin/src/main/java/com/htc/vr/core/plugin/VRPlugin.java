/*
 * Has only apply, with no arguments and no result, so a plug-in does its work there.
 */
package com.htc.vr.core.plugin;

/**
 * A plug-in the VR client loads and applies.
 */
public interface VRPlugin {
    void apply();
}
