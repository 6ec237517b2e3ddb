package com.htc.vr.core;

interface IVRCameraManager {
}
