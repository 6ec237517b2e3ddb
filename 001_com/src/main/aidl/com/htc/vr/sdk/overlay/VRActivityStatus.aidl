package com.htc.vr.sdk.overlay;

parcelable VRActivityStatus;
