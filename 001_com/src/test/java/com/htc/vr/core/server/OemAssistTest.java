/*
 * Runs the server's OEM integration, VRAssistHelper, under Robolectric, both with the recorded OEM
 * service s.oem and without it. session binds VRService, starts and resumes a session for client c
 * and gives it focus, so each test begins with a validated, focused app. Calls from the server to
 * the OEM service are read back from s.oem.calls. Calls from the OEM service to the server go
 * through s.oem.client, and messages to apps through s.runtime.eventsToClient and broadcasts.
 * Device input enters through the device host API that deviceHost returns. Without the OEM
 * service, the tests check that the server waits for the HMD before it reports ready.
 */
package com.htc.vr.core.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcel;

import com.google.protobuf.nano.MessageNano;
import com.htc.vr.core.IVRService_api1;
import com.htc.vr.core.InteractionMode;
import com.htc.vr.core.nano.VREvent;
import com.htc.vr.core.nano.VREvent_ArenaVisibleSetting;
import com.htc.vr.core.nano.VREvent_Data;
import com.htc.vr.core.nano.VREvent_TrackingMode;
import com.htc.vr.core.server.ext.FotaService;
import com.htc.vr.sdk.VRInputId;
import com.htc.vr.sdk.pluginkit.IVRDeviceHostService;
import com.htc.vr.sdk.pluginkit.IVRDeviceHost_api1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

import standin.NativeRuntime;
import standin.OemService;
import standin.StandIns;
import vive.wave.vr.oem.lib.IVROEMClient_api1;
import vive.wave.vr.oem.lib.RecenterType;
import vive.wave.vr.oem.lib.VRGazeTriggerType;
import vive.wave.vr.oem.lib.VRInteractionMode;
import vive.wave.vr.oem.lib.VROEMEvent;
import vive.wave.vr.oem.lib.VROEMEvent.VREventType;
import vive.wave.vr.oem.lib.VRServerState;

/** VRAssistHelper with the OEM stand-in and without it. */
@RunWith(RobolectricTestRunner.class)
public class OemAssistTest {
    AppHarness h;
    StandIns s;
    IVRService_api1 api;
    /**
     * One client shared by each test; its fields (serverReady, finished, configs, oemBinder, mode)
     * record what the server called back on it.
     */
    final AppHarness.Client c = new AppHarness.Client("3.1.1");

    /** Binds VRService, then a VR app starts a validated session and takes focus. */
    void session(boolean withOem) throws Exception {
        h = new AppHarness(withOem);
        s = h.standIns;
        api = h.vrApi();
        // Waits after binding so the OEM connection and its first calls have finished before the
        // session starts.
        s.runtime.await();
        api.startServer(c, true);
        api.resumeServer(c);
        api.notifyClientFocusd(c, true);
        s.runtime.await();
    }

    /** The device host API a device service gets from DeviceHostService. */
    IVRDeviceHost_api1 deviceHost() throws Exception {
        return IVRDeviceHost_api1.Stub.asInterface(
                IVRDeviceHostService.Stub.asInterface(h.bind(DeviceHostService.class)).getApi(1));
    }

    byte[] controllerPackage() {
        // Encodes the package info of the controller device, which identifies s.controller to the
        // device host.
        return MessageNano.toByteArray(s.controller.device.config.packageInfo);
    }

    List<VROEMEvent> oemEvents() {
        List<VROEMEvent> events = new ArrayList<>();
        // Collects the event argument of every recorded onEvent call, oldest first.
        for (OemService.Call call : s.oem.calls("onEvent")) events.add((VROEMEvent) call.args()[0]);
        return events;
    }

    List<NativeRuntime.ToClient> toClients(int event) {
        List<NativeRuntime.ToClient> found = new ArrayList<>();
        // Filters the runtime's messages to clients by event code, keeping their order.
        for (NativeRuntime.ToClient t : s.runtime.eventsToClient) if (t.event() == event) found.add(t);
        return found;
    }

    @Test
    public void forwardsSessionDevicesAndInput() throws Exception {
        session(true);
        assertNotNull(s.oem.client);
        // The OEM service is started with the client binder it registered, and is told once each
        // about validation, focus and foreground.
        assertEquals(s.oem.client, s.oem.calls("start").get(0).args()[0]);
        assertEquals(1, s.oem.calls("checkValidation").size());
        assertEquals(1, s.oem.calls("notifyClientFocused").size());
        assertEquals(1, s.oem.calls("notifyClientForeground").size());
        // The first event the OEM service receives is the HMD connecting.
        VROEMEvent hmd = oemEvents().get(0);
        assertEquals(VREventType.VREventType_DeviceConnected, hmd.getEventType());
        assertEquals("VRDeviceType_HMD", hmd.getDeviceType().name());

        // Two runtime events for device 1 that carry tracking-mode and arena data; trmode 2
        // arrives as 6DoF and value 1 as arena visible On, as the last two OEM events.
        VREvent mode = NativeRuntime.event(30106, 1), arena = NativeRuntime.event(30107, 1);
        mode.data = new VREvent_Data().setTrackingMode(new VREvent_TrackingMode());
        mode.data.getTrackingMode().trmode = 2;
        arena.data = new VREvent_Data().setArenaVisibleSetting(new VREvent_ArenaVisibleSetting());
        arena.data.getArenaVisibleSetting().value = 1;
        s.runtime.send(mode);
        s.runtime.send(arena);
        s.runtime.await();
        List<VROEMEvent> events = oemEvents();
        VROEMEvent m = events.get(events.size() - 2), a = events.get(events.size() - 1);
        assertEquals("VRDeviceType_Controller", m.getDeviceType().name());
        assertEquals(VROEMEvent.VRTrackingMode.VRTrackingMode_6DoF, m.getTrackingMode());
        assertEquals(VROEMEvent.VRArenaVisible.VRArenaVisible_On, a.getArenaVisible());

        IVRDeviceHost_api1 host = deviceHost();
        // Button id 1 reaches the OEM service as Menu; in the analog call below, id 16 reaches it
        // as Touchpad.
        assertTrue(host.SetButtonValue(controllerPackage(), 1, 200, 1, 77));
        VROEMEvent button = oemEvents().get(oemEvents().size() - 1);
        assertEquals(VREventType.VREventType_ButtonPressed, button.getEventType());
        assertEquals(VRInputId.Menu, button.getInputId());
        assertTrue(host.SetAnalogValue(controllerPackage(), 1, 16, new PointF(0.5f, 0f), 78));
        assertEquals(VRInputId.Touchpad, s.oem.calls("onAnalogData").get(0).args()[1]);
        host.triggerProximity(true);
        assertEquals(true, s.oem.calls("notifyProximityTriggered").get(0).args()[0]);

        VRAssistHelper helper = ((VRService_api1) api).mAssistHelper; // no caller in the app
        // Both calls pass their two arguments on to the OEM service unchanged and return true.
        assertTrue(helper.setPerformanceLevel(1, 2));
        assertTrue(helper.setThreadSchedPolicy(3, 4));
        assertEquals(List.of(1, 2), List.of(s.oem.calls("setPerformanceLevel").get(0).args()));
        assertEquals(List.of(3, 4), List.of(s.oem.calls("setThreadSchedPolicy").get(0).args()));

        api.unregisterClient(c);
        api.stopServer(c);
        // Idles 10 s of looper time so the deferred end of the session runs and stop reaches the
        // OEM service once.
        VRSessionTest.idle(10_000);
        assertEquals(1, s.oem.calls("stop").size());
    }

    @Test
    public void replaysAfterLateConnectAndRebindsAfterDeath() throws Exception {
        h = new AppHarness(true);
        s = h.standIns;
        api = h.vrApi();
        // FOTA starts while the OEM service is still connected, which sends
        // notifyFotaRunning(true).
        Robolectric.buildService(FotaService.class).create();
        s.oem.kill(); // the OEM service dies: the server binds it again
        api.startServer(c, true); // before it is connected again
        s.runtime.await();
        // Two registrations: one on the first connection, one after the rebind.
        assertEquals(2, s.oem.calls("registerClient").size());
        // The first state sent is CHECKING, since the session is still being validated.
        assertEquals(VRServerState.VRServerState_CHECKING, s.oem.calls("notifyVRServerState").get(0).args()[0]);
        assertEquals(1, s.oem.calls("start").size());
        // false at the first connection, true when FOTA is created, and true again after the
        // rebind, because the running state is sent to the new connection.
        assertEquals(List.of(false, true, true), fota());
        assertEquals(1, c.serverReady);
        // The client was given the OEM service's internal binder once the session was ready.
        assertEquals(s.oem.internalBinder(), c.oemBinder);

        s.oem.kill(); // again, during the session
        // The death clears the client's OEM binder at once, before any rebind.
        assertNull(c.oemBinder);
        s.runtime.await();
        // After the rebind the state sent is RUNNING, and the client receives the new binder.
        assertEquals(VRServerState.VRServerState_RUNNING, s.oem.calls("notifyVRServerState").get(1).args()[0]);
        assertEquals(s.oem.internalBinder(), c.oemBinder);
        // Exactly one link is held on the OEM service after the second rebind.
        assertEquals(1, s.oem.linked());
    }

    List<Object> fota() {
        List<Object> values = new ArrayList<>();
        for (OemService.Call call : s.oem.calls("notifyFotaRunning")) values.add(call.args()[0]);
        return values;
    }

    @Test
    public void oemServiceCallsIntoServer() throws Exception {
        session(true);
        IVROEMClient_api1 server = s.oem.client;
        NativeRuntime.Device controller = s.controller.device;
        // Seeds the controller's values so the getParameters and getDevicePropertyStatus reads
        // below can be traced: "fw" is "1.2" and property 5 has status 7.
        controller.parameters.put("fw", "1.2");
        controller.propertyStatus.put(5, 7);
        assertEquals(s.runtime.display.hasExternalDisplay, server.hasExternalDisplay());
        assertTrue(server.hasProximitySensor());
        assertEquals(80f, server.getHmdBatteryPercentage(), 0f);
        assertEquals(30f, server.getHmdBatteryTemperature(), 0f);
        assertEquals(1, server.getConnectedCountrollerCount());
        assertTrue(server.isHMDConnected());
        assertEquals("1.2", server.getParameters(1, "fw"));
        // Device 0's PSensorCoveredState is kept as a string, "false" until triggerProximity(true)
        // makes it "true".
        assertEquals("false", server.getParameters(0, "PSensorCoveredState"));
        deviceHost().triggerProximity(true);
        assertEquals("true", server.getParameters(0, "PSensorCoveredState"));
        assertEquals(7, server.getDevicePropertyStatus(1, 5));
        // Device 9 is not attached, so its property status reads -1.
        assertEquals(-1, server.getDevicePropertyStatus(9, 5));
        server.triggerRecenter(RecenterType.RecenterType_All);
        server.setControllerPoseValid(false);
        // triggerRecenter and setControllerPoseValid each send one client message, with codes
        // 30018 and 30028.
        assertEquals(1, toClients(30018).size());
        assertEquals(1, toClients(30028).size());
        server.setActivityLevel(3);
        assertEquals(3, s.runtime.activityLevel);

        assertEquals(((VRService_api1) api).getFocusVRAPName(), server.getFocusVRAPName());
        assertNotNull(server.getFocusVRAPName());
        assertEquals("3.1.1", server.getFocusVRAPSDKVer());
        // Builds an InteractionMode from a parcel holding 3, which the server reports to the OEM
        // service as Controller.
        Parcel p = Parcel.obtain();
        p.writeInt(3);
        p.setDataPosition(0);
        c.mode = InteractionMode.CREATOR.createFromParcel(p);
        assertEquals(VRInteractionMode.VRInteractionMode_Controller, server.getFocusVRAPInteractionMode());
        server.notifyVRInteractionModeChanged(VRInteractionMode.VRInteractionMode_Gaze);
        server.notifyVRGazeTriggerTypeChanged(VRGazeTriggerType.VRGazeTriggerType_Button);
        List<VREvent> sent = s.runtime.broadcasts;
        // Gaze is broadcast as interaction mode 2, and the Button gaze trigger as type 2.
        assertEquals(2, sent.get(sent.size() - 2).data.getInteractionMode().mode);
        assertEquals(2, sent.get(sent.size() - 1).data.getGazeTrigger().type);
        Bundle config = new Bundle();
        server.notifyConfigChanged(config);
        // The config bundle is passed on to the focused client as is.
        assertEquals(List.of(config), c.configs);

        AppHarness.Client other = new AppHarness.Client("3.1.1");
        // A second client is registered without focus.
        api.registerClient(other, null);
        // finishVRAP(false) finishes only the focused client c; other is not finished.
        server.finishVRAP(false); // the focused one
        assertEquals(1, c.finished);
        assertEquals(0, other.finished);
        List<Object> focus = new ArrayList<>();
        for (OemService.Call call : s.oem.calls("notifyClientFocused")) focus.add(call.args()[0]);
        assertEquals(List.of(true, false), focus); // the OEM service is told the focus is gone
        // finishVRAP(true) finishes every client: c reaches 2 and other 1.
        server.finishVRAP(true);
        assertEquals(2, c.finished);
        assertEquals(1, other.finished);
    }

    @Test
    public void withoutOemWaitsForHmd() throws Exception {
        session(false); // the HMD attaches after the start
        // Without an OEM service, the ready callback comes once the HMD has attached.
        assertEquals(1, c.serverReady);
        AppHarness.Client c2 = new AppHarness.Client("3.1.1");
        api.startServer(c2, true); // already validated: at once
        assertEquals(1, c2.serverReady);
        api.unregisterClient(c);
        api.stopServer(c2);
        VRSessionTest.idle(10_000);
        // Once both clients are gone and the deferred stop has run, the runtime is no longer
        // started.
        assertFalse(s.runtime.started);
        AppHarness.Client c3 = new AppHarness.Client("3.1.1");
        api.startServer(c3, true); // the HMD is still attached: at once
        s.runtime.await();
        assertEquals(List.of(1, 1, 1), List.of(c.serverReady, c2.serverReady, c3.serverReady));
    }

    @Test
    public void waitForHmdSwitchedOff() throws Exception {
        // With wvr.server.waithmd set to false, startServer reports ready at once, though no HMD
        // (device 0) is attached.
        ShadowSystemProperties.override("wvr.server.waithmd", "false");
        h = new AppHarness(false);
        api = h.vrApi();
        api.startServer(c, true);
        assertEquals(1, c.serverReady);
        assertFalse(h.standIns.runtime.devices.containsKey(0));
    }

    @Test
    public void systemButtonHeldRecenters() throws Exception {
        session(false);
        IVRDeviceHost_api1 host = deviceHost();
        // Four sequences of button 0 events on device indices 1 to 4; only index 1 keeps the
        // button down with no other button pressed and no release.
        host.SetButtonValue(controllerPackage(), 1, 200, 0, 1); // held
        host.SetButtonValue(controllerPackage(), 2, 200, 0, 1);
        host.SetButtonValue(controllerPackage(), 2, 200, 1, 2); // menu pressed meanwhile
        host.SetButtonValue(controllerPackage(), 3, 200, 0, 1);
        host.SetButtonValue(controllerPackage(), 3, 201, 0, 2); // released
        host.SetButtonValue(controllerPackage(), 4, 200, 0, 1); // pressed twice, then released
        host.SetButtonValue(controllerPackage(), 4, 200, 0, 2);
        host.SetButtonValue(controllerPackage(), 4, 201, 0, 3);
        Thread.sleep(3000); // the long-press timer runs on its own thread in real time
        // Exactly one recenter message, carrying RecenterType_All, reaches the clients.
        assertEquals(List.of(new NativeRuntime.ToClient(RecenterType.RecenterType_All.getValue(), 30018)),
                toClients(30018));
    }
}
