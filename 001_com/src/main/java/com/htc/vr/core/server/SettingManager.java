/*
 * Keeps a final reference to the Application passed to its constructor for as long as the manager
 * lives.
 */
package com.htc.vr.core.server;

import android.app.Application;

/**
 * The server's settings holder, one per application component.
 */
public class SettingManager {
    private final Application mApplication;

    public SettingManager(Application application) {
        mApplication = application;
    }
}
