package com.htc.vr.core;

import android.content.res.AssetFileDescriptor;

interface IVRAssetManager {
    String[] list(String path);
    AssetFileDescriptor open(String fileName);
}
