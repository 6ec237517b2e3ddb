package com.htc.vr.core;

import com.htc.vr.core.IVRClientUpdateService;

interface IVRBootstrapService {
    IVRClientUpdateService getClientUpdateService();
}
