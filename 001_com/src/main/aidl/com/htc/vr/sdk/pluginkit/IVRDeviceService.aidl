package com.htc.vr.sdk.pluginkit;

interface IVRDeviceService {
    int getMinApiVersion();
    int getMaxApiVersion();
    IBinder getApi(int version);
}
