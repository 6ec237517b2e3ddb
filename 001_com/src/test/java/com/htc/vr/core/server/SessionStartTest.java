/*
 * Starts a VR session through VRService's api with a 3.1.1 client and waits for the runtime, then
 * checks that the HMD and controller configurations both got a cameraManager binder, the runtime's
 * first two devices are connected, the client got exactly one serverReady, and the server state is
 * RUNNING.
 */
package com.htc.vr.core.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.htc.vr.core.IVRService_api1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;
import vive.wave.vr.oem.lib.VRServerState;

/** A VR app starts a session through VRService: the selected devices come up and it gets serverReady. */
@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {
    @Test
    public void sessionBindsDevicesAndReachesServerReady() throws Exception {
        AppHarness h = new AppHarness(true);
        StandIns s = h.standIns;
        IVRService_api1 api = h.vrApi();
        AppHarness.Client client = new AppHarness.Client("3.1.1");
        api.startServer(client, true);
        s.runtime.await();

        assertNotNull(s.hmd.configuration.getBinder("cameraManager"));
        assertNotNull(s.controller.configuration.getBinder("cameraManager"));
        assertTrue(s.runtime.devices.get(0).connected && s.runtime.devices.get(1).connected);
        assertEquals(1, client.serverReady);
        // The cast reaches getServerState on the implementing class.
        assertEquals(VRServerState.VRServerState_RUNNING, ((VRService_api1) api).getServerState());
    }
}
