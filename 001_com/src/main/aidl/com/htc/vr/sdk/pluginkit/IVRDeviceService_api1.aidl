package com.htc.vr.sdk.pluginkit;

import android.content.res.AssetFileDescriptor;
import android.os.Bundle;

interface IVRDeviceService_api1 {
    void attachDeviceConfiguration(in Bundle config);
    AssetFileDescriptor getAssetFileDescriptor(String fileName);
}
