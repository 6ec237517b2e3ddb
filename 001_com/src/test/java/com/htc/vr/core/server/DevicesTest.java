/*
 * Runs the device side of the VR server under Robolectric through AppHarness and the objects in
 * h.standIns: the device host API that device services call, which device services a session
 * binds, and the device manager binding. The tests also check the controller count that the
 * dominant-hand setting depends on. install must run first, because every helper reads h and s.
 * start binds VRService at most once and then opens a session. select writes a vr_data2 selection
 * and waits for the runtime to react, and bound() reports which device services the server then
 * holds.
 */
package com.htc.vr.core.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.PointF;
import android.os.IBinder;

import com.google.protobuf.nano.MessageNano;
import com.htc.vr.core.IVRServiceExtension_api1;
import com.htc.vr.core.IVRService_api1;
import com.htc.vr.core.nano.DeviceConfigure;
import com.htc.vr.core.nano.DevicePackageInfo;
import com.htc.vr.core.nano.VRDebugFlag;
import com.htc.vr.sdk.VRInputId;
import com.htc.vr.sdk.pluginkit.IVRDeviceHostService;
import com.htc.vr.sdk.pluginkit.IVRDeviceHost_api1;
import com.htc.vr.tools.VRData;
import com.htc.vr.tools.VRData2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import standin.DeviceService;
import standin.NativeRuntime;
import standin.OemService;
import standin.StandIns;
import vive.wave.vr.oem.lib.VROEMEvent;

/** The device host, the device services a session binds, the device manager, the controller count. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    /**
     * A second controller service that a test makes available with s.add; selecting it moves the
     * controller binding away from s.controller.
     */
    static final ComponentName CTL2 = new ComponentName("com.example.ctl2", "com.example.ctl2.ControllerService");
    /**
     * A device service bound with the session; after it dies it is not bound again.
     */
    static final ComponentName CAMERA =
            new ComponentName("com.htc.vr.core.camera.apk", "com.htc.vr.core.camera.apk.DefaultService");

    AppHarness h;
    StandIns s;
    /**
     * Set lazily by start, or earlier by a test that needs the VRService API before the session
     * opens.
     */
    IVRService_api1 api;

    /**
     * withOem decides whether the OEM service is present, which changes how the server starts a
     * session and reports devices.
     */
    void install(boolean withOem) {
        h = new AppHarness(withOem);
        s = h.standIns;
    }

    /** A VR app binds VRService and starts a session. */
    void start() throws Exception {
        // Reuses an api a test already obtained, so the test can set up devices between binding
        // VRService and starting.
        if (api == null) api = h.vrApi();
        api.startServer(new AppHarness.Client("3.1.1"), true);
        // Waits until the runtime has handled startServer, so the session's devices are attached
        // before the test asserts.
        s.runtime.await();
    }

    /** The device host as a device service binds it, with an Intent. */
    IVRDeviceHostService hostService() {
        return IVRDeviceHostService.Stub.asInterface(h.bind(DeviceHostService.class));
    }

    /** Whether the next started service is the home launch of WVRService's start command. */
    boolean homeLaunched() {
        // getNextStartedService removes the intent it returns, so each call checks exactly one
        // start; tests clear the list first so an older start is not counted.
        Intent i = shadowOf(h.app).getNextStartedService();
        return i != null && WVRService.class.getName().equals(i.getComponent().getClassName())
                && WVRService.ACTION_LAUNCH_HOME.equals(i.getAction());
    }

    /**
     * Encodes the component as the DevicePackageInfo bytes that the host API uses to tell which
     * device service is calling.
     */
    static byte[] info(ComponentName c) {
        DevicePackageInfo info = new DevicePackageInfo();
        info.packageName = c.getPackageName();
        info.serviceName = c.getClassName();
        return MessageNano.toByteArray(info);
    }

    /** A settings app changes the selection in vr_data2. */
    void select(String name, ComponentName c) {
        // The selection is stored as the flattened "package/class" string; the await lets the
        // rebinding finish first.
        VRData.putString(h.app.getContentResolver(), VRData2.Auth.URI, name, c.flattenToString());
        s.runtime.await();
    }

    /** The device services the server holds bound. */
    Set<ComponentName> bound() {
        // Keeps only ExtServiceStub connections, so the device manager and OEM bindings are not
        // counted.
        return shadowOf(h.app).getBoundServiceConnections().stream().filter(c -> c instanceof ExtServiceStub)
                .map(c -> ((ExtServiceStub) c).name).collect(Collectors.toSet());
    }

    /**
     * The file holds only zeros; the tests tell model files apart by their length (3 or 5 bytes).
     */
    static File file(int size) throws Exception {
        File f = File.createTempFile("model", ".zip");
        f.deleteOnExit();
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    @Test
    public void deviceServiceCallsTheHost() throws Exception {
        install(true);
        start();
        // Turns on Logger.DISPLAY before the host is bound, so getLoggerFlag below reports it.
        h.app.getSharedPreferences("logger", 0).edit().putString(Logger.DISPLAY, "true").commit();
        IVRDeviceHostService service = hostService();
        // The host supports only API version 1 (minimum and maximum are both 1), so getApi(2)
        // returns null.
        assertEquals(List.of(1, 1, "3.1.1"),
                List.of(service.getMinApiVersion(), service.getMaxApiVersion(), service.getApiVersion()));
        assertNull(service.getApi(2));
        IVRDeviceHost_api1 host = IVRDeviceHost_api1.Stub.asInterface(service.getApi(1));
        byte[] hmd = info(s.hmd.component), controller = info(s.controller.component);

        // Clears earlier starts so homeLaunched sees only the intent that launchHome sends.
        shadowOf(h.app).clearStartedServices();
        assertTrue(host.isRunning(hmd) && host.launchHome(hmd) && homeLaunched());
        // A device service passes the event type (200: pressed), then the button id (16: touchpad).
        assertTrue(host.SetButtonValue(controller, 1, 200, 16, 7L));
        List<OemService.Call> events = s.oem.calls("onEvent");
        VROEMEvent button = (VROEMEvent) events.get(events.size() - 1).args()[0];
        assertEquals(List.of(VROEMEvent.VREventType.VREventType_ButtonPressed, 1, VRInputId.Touchpad, 7L),
                List.of(button.getEventType(), button.getDeviceIndex(), button.getInputId(), button.getTime()));
        assertTrue(host.SetAnalogValue(controller, 1, 16, new PointF(0.5f, -0.5f), 8L));
        Object[] analog = s.oem.calls("onAnalogData").get(0).args();
        assertEquals(List.of(1, VRInputId.Touchpad, 0.5f, 8L), List.of(analog[0], analog[1], ((PointF) analog[2]).x, analog[3]));
        host.triggerProximity(true);
        assertEquals(true, s.oem.calls("notifyProximityTriggered").get(0).args()[0]);

        // 1L << 5 is 32: with DISPLAY on, only bit 5 is expected to be set.
        assertEquals(1L << 5, host.getLoggerFlag());
        VRDebugFlag flag = MessageNano.mergeFrom(new VRDebugFlag(), host.getDebugFlag());
        // Of the three flags checked, only removedFiled4 is expected to be set.
        assertTrue(flag.removedFiled4 && !flag.removedFiled1 && !flag.removedFiled6);
        assertNull(host.makeGrpcConnection());
    }

    @Test
    public void sessionBindsSelectedDevicesAndRebinds() throws Exception {
        install(true);
        DeviceService camera = s.add(new DeviceService(CAMERA, new DeviceConfigure()));
        // With attachOnConfiguration off, these services do not attach a device themselves when
        // configured; the controller is attached by hand below.
        camera.attachOnConfiguration = false;
        s.hmd.metaData.putBoolean("supportCamera", false);
        // A 3-byte model file, so the length read later shows that it came from this service.
        s.controller.files.put("rendermodels/controller.zip", file(3));
        s.controller.attachOnConfiguration = false;
        api = h.vrApi();
        s.controller.attach(); // before the server binds its service: the runtime waits for the bind
        start();

        IBinder cameraManager = api.getCameraManager(null).asBinder();
        // Every configured device service, the camera's included, receives the same camera manager
        // binder in its configuration bundle.
        for (DeviceService d : List.of(s.hmd, s.controller, camera))
            assertSame(cameraManager, d.configuration.getBinder("cameraManager"));
        IVRServiceExtension_api1 ext = api.getExtension_2();
        assertEquals(3, ext.getControllerModelFileDescriptor(1).getLength());
        s.runtime.send(NativeRuntime.event(101, 1)); // the runtime reports device 1 detached
        s.runtime.await();
        AssetFileDescriptor afd = ext.getControllerModelFileDescriptor(1);
        assertTrue(afd == null || afd.getLength() != 3); // the bundled model now (none while aapt compresses it)

        // CTL2 reports device 2 and ships a 5-byte model, unlike the 3-byte one of s.controller.
        DeviceService ctl2 = s.add(DeviceService.controller(CTL2, 2));
        ctl2.files.put("rendermodels/controller.zip", file(5));
        select(VRData2.Auth.SELECTED_CONTROLLER, CTL2);
        // After the selection the server binds CTL2 in place of s.controller and keeps the HMD and
        // camera bindings.
        assertEquals(Set.of(s.hmd.component, CTL2, CAMERA), bound());
        // The runtime is also given the new controller's service name, and device 2's model comes
        // from CTL2 (5 bytes).
        assertEquals(CTL2.getClassName(), s.runtime.authenticated.packagesController[0].serviceName);
        assertEquals(5, ext.getControllerModelFileDescriptor(2).getLength());

        // Clearing the configurations makes a later non-null value show that a new bind configured
        // the service again.
        s.hmd.configuration = camera.configuration = null;
        s.hmd.kill();
        camera.kill();
        s.runtime.await();
        // 4900 ms after the deaths the HMD is not yet bound again; 100 ms more, 5000 ms in all,
        // and it is configured and its device reconnected.
        ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
        s.runtime.await();
        assertNull(s.hmd.configuration);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        s.runtime.await();
        assertNotNull(s.hmd.configuration);
        assertTrue(s.runtime.devices.get(0).connected);
        assertNull(camera.configuration); // the camera service is not rebound
        h.vrService.destroy(); // the session's end unbinds every device service, the camera's too
        assertEquals(Set.of(), bound());
    }

    /** The runtime's wait for a device service that is not bound ends when its thread is interrupted. */
    @Test
    public void deviceWaitEndsOnInterrupt() throws Exception {
        install(true);
        h.vrApi();
        DeviceConfigure config = new DeviceConfigure();
        config.id = 5;
        config.packageInfo = MessageNano.mergeFrom(new DevicePackageInfo(), info(CTL2));
        Object[] outcome = new Object[2];
        // Calls the private waitDeviceServiceConnect for device 5 of CTL2, a service no one binds,
        // so the call blocks until interrupted.
        Thread runtime = new Thread(() -> {
            try {
                ReflectionHelpers.callInstanceMethod(s.runtime.server, "waitDeviceServiceConnect",
                        ClassParameter.from(byte[].class, MessageNano.toByteArray(config)));
            } catch (Throwable e) {
                // Any throwable is recorded so the assertion can require that none was thrown.
                outcome[0] = e;
            }
            // Records whether the interrupt status is still set after the wait returns.
            outcome[1] = Thread.currentThread().isInterrupted();
        });
        runtime.start();
        // Polls up to 1000 times at 5 ms, about 5 s, until the thread is WAITING, so the interrupt
        // reaches it inside the wait and not before it starts.
        for (int i = 0; i < 1000 && runtime.getState() != Thread.State.WAITING; i++) Thread.sleep(5);
        runtime.interrupt();
        runtime.join(10_000);
        // Expects the wait to end without a throwable and to leave the thread's interrupt status
        // set.
        assertEquals(Arrays.asList(null, true), Arrays.asList(outcome));
    }

    @Test
    public void deviceManagerBoundWhileVRServiceLives() throws Exception {
        install(true);
        h.vrApi();
        // Runs the posted bind of the device manager so its connection is delivered.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(h.app).getBoundServiceConnections().stream().anyMatch(c -> c instanceof DeviceManagerClinet));
        // linked() counts links held on the device manager's binder: one while VRService lives,
        // zero after destroy.
        assertEquals(1, s.deviceManager.linked());
        h.vrService.destroy();
        assertTrue(shadowOf(h.app).getUnboundServiceConnections().stream().anyMatch(c -> c instanceof DeviceManagerClinet));
        assertEquals(0, s.deviceManager.linked());
    }

    // The count is what lets a settings app set the dominant hand (refused with two controllers).
    @Test
    public void controllerCountFollowsAttachAndDetach() throws Exception {
        install(true);
        start();
        ContentResolver r = h.app.getContentResolver();
        // putInt returns 1: with one controller the dominant-hand value is accepted.
        assertEquals(1, VRData.putInt(r, VRData2.Role.URI, VRData2.Role.DEFAULT, 1));
        s.runtime.attach(DeviceService.controller(s.controller.component, 2).device); // its second controller
        s.runtime.await();
        // Returns 0 once two controllers are attached.
        assertEquals(0, VRData.putInt(r, VRData2.Role.URI, VRData2.Role.DEFAULT, 2));
        s.runtime.detach(2);
        s.runtime.await();
        // After device 2 detaches, one controller is left and the value is accepted again.
        assertEquals(1, VRData.putInt(r, VRData2.Role.URI, VRData2.Role.DEFAULT, 2));
    }

    @Test
    public void hostServesOnlyTheSelectedDevices() throws Exception {
        // No OEM service and no session: the host decides from the vr_data2 selection alone.
        install(false);
        IVRDeviceHost_api1 host = IVRDeviceHost_api1.Stub.asInterface(hostService().getApi(1));
        byte[] ctl = info(s.controller.component), ctl2 = info(CTL2);
        // CTL2 is not the selected controller, so every call made on its behalf returns false.
        assertFalse(host.isRunning(ctl2) || host.launchHome(ctl2) || host.SetButtonValue(ctl2, 1, 200, 16, 1L)
                || host.SetAnalogValue(ctl2, 1, 16, new PointF(), 1L));
        // An empty package info is refused, and no home launch is started.
        assertFalse(host.launchHome(new byte[0]) || homeLaunched());
        // Device index -1 is refused for button and analog input even for the selected controller.
        assertFalse(host.SetButtonValue(ctl, -1, 200, 16, 1L) || host.SetAnalogValue(ctl, -1, 16, new PointF(), 1L));
        assertTrue(host.launchHome(ctl) && homeLaunched());
        select(VRData2.Auth.SELECTED_CONTROLLER, CTL2);
        // Once CTL2 is selected, it is served and s.controller is refused.
        assertTrue(host.launchHome(ctl2) && homeLaunched());
        assertFalse(host.launchHome(ctl) || homeLaunched());
    }

    @Test
    public void selectionRebindsOnlyToAnInstalledDeviceService() throws Exception {
        install(true);
        start();
        // A package that is not installed cannot be bound.
        select(VRData2.Auth.SELECTED_CONTROLLER, new ComponentName("com.example.none", "com.example.none.Service"));
        // This package is installed but lacks the service the server binds.
        select(VRData2.Auth.SELECTED_HMD, s.deviceManager.component); // installed, but no VRDEV service
        // Neither selection changes the bindings: the session keeps its original HMD and
        // controller.
        assertEquals(Set.of(s.hmd.component, s.controller.component), bound());
        // Each selection is still read as "package/service" and handed to the runtime.
        assertEquals("com.example.none.Service", s.runtime.authenticated.packagesController[0].serviceName);
        assertEquals("vive.wave.vr.device.manager", s.runtime.authenticated.packagesHmd[0].packageName);
    }
}
