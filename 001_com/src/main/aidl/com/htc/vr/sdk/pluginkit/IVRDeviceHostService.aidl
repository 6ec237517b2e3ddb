package com.htc.vr.sdk.pluginkit;

interface IVRDeviceHostService {
    int getMinApiVersion();
    int getMaxApiVersion();
    String getApiVersion();
    IBinder getApi(int version);
}
