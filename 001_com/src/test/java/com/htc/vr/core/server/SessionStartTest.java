package com.htc.vr.core.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.htc.vr.core.IVRClient_api1;
import com.htc.vr.core.IVRService;
import com.htc.vr.core.IVRService_api1;
import com.htc.vr.core.InteractionMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIns;
import vive.wave.vr.oem.lib.VRServerState;

/** A VR app starts a session through VRService: the selected devices come up and it gets serverReady. */
@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {
    @Test
    public void sessionBindsDevicesAndReachesServerReady() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandIns s = StandIns.install(app);
        Intent intent = new Intent(app, VRService.class);
        IBinder binder = Robolectric.buildService(VRService.class, intent).create().get().onBind(intent);
        IVRService_api1 api = IVRService_api1.Stub.asInterface(IVRService.Stub.asInterface(binder).getApi(1));
        int[] ready = new int[1];
        api.startServer(new IVRClient_api1.Stub() {
            public String getSDKVersion() { return "3.1.1"; }
            public void serverReady(boolean hasExternalDisplay, boolean dimScreen) { ready[0]++; }
            public void finishActivity() {}
            public void updateOEMInternalBinder(IBinder oemBinder) {}
            public void notifyConfigChanged(Bundle bundle) {}
            public InteractionMode getInteractionMode() { return null; }
        }, true);
        s.runtime.await();

        assertNotNull(s.hmd.configuration.getBinder("cameraManager"));
        assertNotNull(s.controller.configuration.getBinder("cameraManager"));
        assertTrue(s.runtime.devices.get(0).connected && s.runtime.devices.get(1).connected);
        assertEquals(1, ready[0]);
        assertEquals(VRServerState.VRServerState_RUNNING, ((VRService_api1) api).getServerState());
    }
}
