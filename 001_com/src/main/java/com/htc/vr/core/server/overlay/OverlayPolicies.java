/*
 * A list of overlay policies with linear lookups that return the first policy whose id or name
 * matches, logging and returning null when none does.
 */
package com.htc.vr.core.server.overlay;

import android.util.Log;

import java.util.ArrayList;

public class OverlayPolicies extends ArrayList<OverlayPolicy>{
    private final static String TAG = "OverlayPolicy";
    public OverlayPolicy getPolicyById(int id) {
        for(OverlayPolicy policy : this) {
            // Ids stay -1 until setId is called, so a search for -1 returns the first policy that
            // was never given an id.
            if(policy.getId() == id) {
                return policy;
            }
        }
        Log.d(TAG, "getPolicyById() cannot find policy by id = " + id);
        return null;
    }
    public OverlayPolicy getPolicyByName(String name) {
        for(OverlayPolicy policy : this) {
            if(policy.getName().equals(name)) {
                return policy;
            }
        }
        Log.d(TAG, "getPolicyByName() cannot find policy by name = " + name);
        return null;
    }
}
