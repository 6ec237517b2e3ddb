/*
 * Runs a VR app's session against VRService's api 1 binder: negotiating the api, start and
 * validation, suspend and resume, stop and client death, focus broadcasts, configuration lookups,
 * controller models and client version parsing. setUp builds a harness, gets the api and waits on
 * the runtime, so each test starts with the OEM service connected. Delayed suspends and stops run
 * on the main looper and happen only when a test idles it, so timings are checked by advancing the
 * clock in exact steps. AppHarness.Client records how often each client was told the server is
 * ready or was finished, and tests assert on those counts and on the OEM calls logged.
 */
package com.htc.vr.core.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Looper;

import com.htc.vr.core.IVRService;
import com.htc.vr.core.IVRService_api1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import standin.NativeRuntime;
import standin.StandIns;
import vive.wave.vr.oem.lib.VRServerState;

/** A VR app's session through VRService, bound with an Intent, with the OEM stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VRSessionTest {
    /**
     * Rebuilt by setUp before each test, so no state carries from one test to the next.
     */
    AppHarness h;
    StandIns s;
    IVRService_api1 api;

    /** A VR app whose process can die: keeps the death recipient the server links. */
    static class App extends AppHarness.Client {
        /**
         * Holds the recipient the server linked for this client; a test calls binderDied on it to
         * act out the process dying.
         */
        DeathRecipient death;

        App(String version) {
            super(version);
        }

        @Override
        public void linkToDeath(DeathRecipient r, int flags) { death = r; }

        /**
         * Reports success so the server's unlink goes through.
         */
        @Override
        public boolean unlinkToDeath(DeathRecipient r, int flags) { return true; }
    }

    @Before
    public void setUp() throws Exception {
        h = new AppHarness(true);
        s = h.standIns;
        api = h.vrApi();
        s.runtime.await(); // the OEM service connects, as it has by the time a VR app starts
    }

    static void idle(int ms) {
        // Runs every main-looper task due within the given time; the delayed suspend and stop fire
        // only through this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    VRServerState state() {
        // Reads the state through the service class, since the AIDL interface does not return it.
        return ((VRService_api1) api).getServerState();
    }

    @Test
    public void negotiatesApi() throws Exception {
        // Binds again through the service itself; only api version 1 is offered, so getApi(2)
        // returns null.
        IVRService service = IVRService.Stub.asInterface(h.vrService.get().onBind(new Intent(h.app, VRService.class)));
        assertEquals(1, service.getMinApiVersion());
        assertEquals(1, service.getMaxApiVersion());
        assertNotNull(IVRService_api1.Stub.asInterface(service.getApi(1)));
        assertNull(service.getApi(2));
        assertEquals("3.1.1", api.getApiVersion());
    }

    @Test
    public void validatedStartReachesServerReadyOnce() throws Exception {
        AppHarness.Client c1 = new AppHarness.Client("3.1.1"), c2 = new AppHarness.Client("3.1.1");
        assertEquals(VRServerState.VRServerState_STOP, state());
        Bundle b = new Bundle();
        b.putBoolean("validate", true);
        // The registration bundle asks for validation with "validate" set to true.
        api.registerClient(c1, b);
        api.startServer(c1, true); // the OEM service answers later, once the HMD is attached
        assertTrue(s.runtime.started);
        assertEquals(1, s.oem.calls("start").size());
        // Starting moves the state from STOP to CHECKING and calls the OEM start once; RUNNING and
        // the single serverReady follow only after the runtime's pending work is done.
        assertEquals(VRServerState.VRServerState_CHECKING, state());
        s.runtime.await();
        assertEquals(VRServerState.VRServerState_RUNNING, state());
        assertEquals(1, c1.serverReady);
        api.startServer(c2, true); // on the running server the OEM service answers at once
        assertEquals(VRServerState.VRServerState_RUNNING, state());
        // c1 is not told again, and c2 receives the OEM service's internal binder.
        assertEquals(1, c1.serverReady);
        assertEquals(1, c2.serverReady);
        assertEquals(s.oem.internalBinder(), c2.oemBinder);
        assertEquals(0, c1.finished + c2.finished);
    }

    @Test
    public void failedValidationFinishesClient() throws Exception {
        AppHarness.Client c1 = new AppHarness.Client("3.1.1"), c2 = new AppHarness.Client("3.1.1");
        api.startServer(c1, true);
        s.runtime.await();
        s.runtime.detach(0); // the HMD leaves the running server: a new app is not valid
        s.runtime.await();
        api.startServer(c2, true);
        // In the order serverReady then finished: c1 got ready and was not finished, and c2 was
        // finished without ever being ready.
        assertEquals(List.of(1, 0, 0, 1), List.of(c1.serverReady, c1.finished, c2.serverReady, c2.finished));
    }

    @Test
    public void suspendResumeAndLeaving() throws Exception {
        App c1 = new App("3.1.1"), c2 = new App("3.1.1"), c3 = new App("3.1.1");
        api.startServer(c1, false);
        s.runtime.await(); // c1 is ready before others come
        // c2 is only registered, never started, yet it still counts as a client that can be
        // resumed and suspended.
        api.registerClient(c2, null);
        api.startServer(c3, false);
        s.runtime.await();
        api.resumeServer(c1);
        api.resumeServer(c2);
        // Suspending needs every resumed client suspended: with c2 still resumed, even 6000 ms
        // pass without a suspend.
        api.suspendServer(c1);
        idle(6000);
        assertFalse(s.runtime.suspended); // c2 is still active
        api.suspendServer(c2);
        // After the last client suspends, the runtime suspends after more than 4900 ms and by 5100
        // ms.
        idle(4900);
        assertFalse(s.runtime.suspended);
        idle(200);
        assertTrue(s.runtime.suspended);
        // Resuming takes effect at once, with no delay.
        api.resumeServer(c2);
        assertFalse(s.runtime.suspended);
        api.suspendServer(c2);
        idle(4000);
        api.resumeServer(c1); // before the suspend: cancels it
        idle(2000);
        // Resuming c1 4000 ms into the second wait cancels that suspend, so only the first one was
        // counted.
        assertEquals(1, s.runtime.suspends);

        api.stopServer(c2); // registered, not legacy: stays
        // With c1 stopped, c2 unregistered and c3 dead, no client is left; the runtime stops after
        // more than 9900 ms and by 10100 ms, and the OEM stop is called once.
        api.stopServer(c1);
        api.unregisterClient(c2);
        c3.death.binderDied();
        idle(9900);
        assertTrue(s.runtime.started);
        idle(200);
        assertFalse(s.runtime.started);
        assertEquals(VRServerState.VRServerState_STOP, state());
        assertEquals(1, s.oem.calls("stop").size());
    }

    @Test
    public void focusBroadcastCarriesPackage() throws Exception {
        int uid = 10123;
        // The name for the uid carries a ":10123" suffix, while the broadcast is expected to carry
        // the plain package, so the suffixed name is not used as it is.
        shadowOf(h.app.getPackageManager()).setNameForUid(uid, "com.example.vr:10123");
        shadowOf(h.app.getPackageManager()).setPackagesForUid(uid, "com.example.vr");
        ActivityInfo info = new ActivityInfo();
        info.packageName = "com.example.vr";
        Bundle b = new Bundle();
        b.putParcelable("activityInfo", info);
        // The version's "-R..." suffix is dropped: the runtime gets 3001012 as an integer and
        // "3.1.12" as the focus version.
        AppHarness.Client c = new AppHarness.Client("3.1.12-R.1.0.0.123");
        ShadowBinder.setCallingUid(uid); // the VR app's calls come from its own uid
        api.registerClient(c, b);
        api.startServer(c, false);
        api.resumeServer(c);
        api.notifyClientFocusd(c, true);
        // Resets the calling uid so later calls in this test do not appear to come from the VR
        // app.
        ShadowBinder.reset();

        List<Intent> sent = shadowOf(h.app).getBroadcastIntents();
        // The focus broadcast is the last one sent.
        Intent focus = sent.get(sent.size() - 1);
        assertEquals("VR_APP_STATE_CHANGE", focus.getAction());
        assertEquals("com.example.vr", focus.getStringExtra("VR_APP_PACKAGE_NAME"));
        assertEquals("START", focus.getStringExtra("VR_APP_STATE"));
        assertTrue(focus.hasExtra("TIMESTAMP"));
        // The OEM service's focus callback got the single argument true, and the foreground notice
        // was sent once.
        assertEquals(List.of(true), List.of(s.oem.calls("notifyClientFocused").get(0).args()));
        assertEquals(1, s.oem.calls("notifyClientForeground").size());
        assertEquals("com.example.vr", s.runtime.foregroundName);
        assertEquals(3001012, s.runtime.foregroundVersion);
        assertEquals("3.1.12", s.runtime.focusVersion);
        s.runtime.send(NativeRuntime.event(30104, 1)); // a controller asks for the client version
        s.runtime.await();
        // The same clientVersion payload goes to controller -1 and to controller 1 from the event.
        assertEquals(List.of(new NativeRuntime.ToController(-1, "clientVersion=3001012"),
                new NativeRuntime.ToController(1, "clientVersion=3001012")), s.runtime.toControllers);
        api.notifyClientFocusd(c, false);
        sent = shadowOf(h.app).getBroadcastIntents();
        // Losing focus sends a STOP broadcast and a second focus call to the OEM service.
        assertEquals("STOP", sent.get(sent.size() - 1).getStringExtra("VR_APP_STATE"));
        assertEquals(2, s.oem.calls("notifyClientFocused").size());
    }

    @Test
    public void configFromOemStore() throws Exception {
        // Stores "overlayPolicy" under the "overlay" group with type 1; getConfigData looks up the
        // key and getConfigBundle the whole group.
        s.oem.put("overlay", "overlayPolicy", "2", 1);
        assertEquals("2", api.getConfigData("overlayPolicy"));
        assertEquals("2", api.getConfigBundle("overlay").getString("overlayPolicy"));
        assertNull(api.getConfigData("missing"));
    }

    @Test
    public void controllerModel() throws Exception {
        // A 3-byte file registered as the controller's render model, so its length can be told
        // apart from the bundled asset's.
        File model = File.createTempFile("model", ".zip");
        Files.write(model.toPath(), new byte[] {1, 2, 3});
        s.controller.files.put("rendermodels/controller.zip", model);
        api.startServer(new AppHarness.Client("3.1.1"), false);
        s.runtime.await();
        AssetFileDescriptor fromDevice = api.getExtension_2().getControllerModelFileDescriptor(1);
        // Controller 1 gets the device's own file, of length 3.
        assertEquals(3, fromDevice.getLength());
        long bundled = h.app.getAssets().openFd("GenericControllerModel.zip").getLength();
        // Controller 0 gets the generic model bundled in the app's assets.
        assertEquals(bundled, api.getExtension_2().getControllerModelFileDescriptor(0).getLength());
        s.controller.files.clear();
        // With the device files gone, controller 1 falls back to the bundled model too.
        assertEquals(bundled, api.getExtension_2().getControllerModelFileDescriptor(1).getLength());
    }

    @Test
    public void clientConfigurationAssetsCameraPlugin() throws Exception {
        AppHarness.Client c = new AppHarness.Client("3.1.1");
        Bundle config = api.getClientConfiguration(c);
        // The configuration bundle is expected to hold first as false and second as true.
        assertFalse(config.getBoolean("first"));
        assertTrue(config.getBoolean("second"));
        assertTrue(List.of(api.getAssetManager(c).list("")).contains("GenericControllerModel.zip"));
        assertTrue(List.of(api.getAssetManager(c).list("wavevr")).contains("client-module.apk"));
        assertNotNull(api.getAssetManager(c).open("wavevr/client-module.apk"));
        assertTrue(api.getCameraManager(c) instanceof VRCameraService);
        // No module is offered for "InputMapper", so the lookup returns null.
        assertNull(api.getPluginModule(c, "InputMapper"));
    }

    @Test
    public void makeConnection() throws Exception {
        assertNull(api.makeConnection()); // the stand-in runtime hands out no descriptor
    }

    @Test
    public void versionParsing() throws Exception {
        // Each pair is a client version and the integer the runtime is given: "2.5.7" gives
        // 2*1000000 + 5*1000 + 7 = 2005007, a "-R..." suffix is ignored, and a two-part version or
        // null gives 0.
        String[][] cases = {{"2.5.7", "2005007"}, {"1.0.12-R.1.0.0.123456", "1000012"}, {"1.0", "0"}, {null, "0"}};
        for (String[] v : cases) {
            AppHarness.Client c = new AppHarness.Client(v[0]);
            api.startServer(c, false);
            assertEquals(Integer.parseInt(v[1]), s.runtime.foregroundVersion);
            // Stopping each client before the next start means foregroundVersion always shows the
            // latest start.
            api.stopServer(c);
        }
    }

    @Test
    public void loneUnreadyClientIsFinished() throws Exception {
        AppHarness.Client a = new AppHarness.Client("3.1.1"), b = new AppHarness.Client("3.1.1");
        AppHarness.Client c = new AppHarness.Client("3.1.1"), d = new AppHarness.Client("3.1.1");
        api.startServer(a, true);
        api.startServer(b, true); // a is alone and not ready: finished and dropped
        s.runtime.await();
        api.registerClient(c, null); // b is alone but ready: kept
        api.startServer(d, true); // c is not ready but not alone: kept
        // Only a, alone and not ready when b started, was finished; b, c and d were all kept.
        assertEquals(1, a.finished);
        assertEquals(0, a.serverReady);
        assertEquals(1, b.serverReady);
        assertEquals(0, b.finished + c.finished + d.finished);
    }

    @Test
    public void idleStopWindow() throws Exception {
        AppHarness.Client c = new AppHarness.Client("3.1.1");
        api.startServer(c, false);
        api.stopServer(c);
        // 9000 ms after the stop, so the stop delay has not yet run out.
        idle(9000);
        api.startServer(c, false); // inside the window: the stop is cancelled
        idle(20000);
        assertTrue(s.runtime.started);
        // After a further 20000 ms the runtime is still started and was started only once, so the
        // second start reused the running server.
        assertEquals(1, s.runtime.starts);
        api.resumeServer(c);
        h.vrService.destroy(); // the service goes: suspended and stopped at once
        assertEquals(1, s.runtime.suspends);
        assertFalse(s.runtime.started);
        // Destroying the service also unregisters the client from the OEM service once.
        assertEquals(1, s.oem.calls("unregisterClient").size());
    }
}
