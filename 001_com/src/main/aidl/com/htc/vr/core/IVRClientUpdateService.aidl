package com.htc.vr.core;

import android.content.res.AssetFileDescriptor;

interface IVRClientUpdateService {
    boolean checkUpdate(int hostVersionCode, String hostVersionName, int moduleVersionCode, String moduleVersionName);
    AssetFileDescriptor openUpdateApk();
}
