package com.htc.vr.core;

import android.content.res.AssetFileDescriptor;

interface IVRServiceExtension_api1 {
    AssetFileDescriptor getControllerModelFileDescriptor(int index);
}
