package com.htc.vr.sdk.overlay;

interface IVRDashboardService {
}
