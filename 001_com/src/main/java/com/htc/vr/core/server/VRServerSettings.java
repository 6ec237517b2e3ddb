/*
 * Reads server-side settings from the application's default SharedPreferences, with defaults taken
 * from bundled resources. The Application, its preferences and its Resources are captured at
 * construction, so each read is a direct lookup with no caching.
 */
package com.htc.vr.core.server;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.htc.vr.tools.VRData;

public class VRServerSettings {
//------------------------------------------------------------------------------
// Fields
//------------------------------------------------------------------------------
    Application mApplication;
    SharedPreferences mSharedPreference;
    Resources mResources;
//------------------------------------------------------------------------------
// Constructor
//------------------------------------------------------------------------------
    public VRServerSettings(Application app) {
        mApplication = app;
        mSharedPreference = PreferenceManager.getDefaultSharedPreferences(app);
        mResources = app.getResources();
    }
//------------------------------------------------------------------------------
// Public Methods
//------------------------------------------------------------------------------
    public boolean getDeveloperMode() {
        // A stored DEVELOPER_MODE preference wins. If none has been saved, R.bool.developer_mode
        // supplies the value.
        return mSharedPreference.getBoolean(VRData.System.DEVELOPER_MODE, mResources.getBoolean(R.bool.developer_mode));
    }
}
