/*
 * Runs the server's smaller services under Robolectric: the bootstrap service's update API, FOTA
 * notifying the OEM service, the VR listener's logging, and what the application's onCreate
 * prepares. Each test builds or binds its service through one AppHarness with the OEM service
 * present, and reads results from assets, logs or recorded OEM calls. The last test restarts the
 * app's onCreate and then checks that VRService_api1, DeviceHost_api1 and FotaService share one
 * VRAssistHelper.
 */
package com.htc.vr.core.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;
import android.service.vr.IVrListener;
import android.service.vr.VrListenerService;
import android.util.Log;

import com.htc.vr.core.IVRBootstrapService;
import com.htc.vr.core.IVRClientUpdateService;
import com.htc.vr.core.server.ext.FotaService;
import com.htc.vr.sdk.pluginkit.IVRDeviceHostService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

/** The bootstrap, FOTA and VR listener services and the app start. */
@RunWith(RobolectricTestRunner.class)
public class OtherServicesTest {
    private final AppHarness h = new AppHarness(true);

    private byte[] asset(String name) throws Exception {
        // Reads a whole bundled asset so its bytes can be compared with what a service serves or
        // writes.
        try (InputStream in = h.app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void bootstrapOffersNoUpdateAndTheClientModuleApk() throws Exception {
        IVRClientUpdateService update =
                IVRBootstrapService.Stub.asInterface(h.bind(VRBootstrapService.class)).getClientUpdateService();
        // No update is reported for these version arguments.
        assertFalse(update.checkUpdate(1, "1.0", 1, "1.0"));
        try (AssetFileDescriptor fd = update.openUpdateApk(); InputStream in = fd.createInputStream()) {
            // The apk served is exactly the bundled wavevr/client-module.apk asset.
            assertArrayEquals(asset("wavevr/client-module.apk"), in.readAllBytes());
        }
    }

    @Test
    public void fotaServiceTellsTheOemServiceWhileItRuns() throws Exception {
        h.vrApi(); // the VR server is up, its OEM service connected
        h.standIns.runtime.await();
        // Creating and then destroying FOTA gives the true and then the false below.
        ServiceController<FotaService> fota = Robolectric.buildService(FotaService.class).create();
        fota.destroy();
        List<Object> told = h.standIns.oem.calls("notifyFotaRunning").stream().map(c -> c.args()[0]).toList();
        assertEquals(List.of(false, true, false), told); // the value on connect, then created, destroyed
    }

    @Test
    public void vrListenerLogsItsLifecycleAndActivityChanges() throws Exception {
        Intent intent = new Intent(VrListenerService.SERVICE_INTERFACE).setClass(h.app, VRListenerService.class);
        // Built with the VrListenerService interface intent, as the system uses when it binds a VR
        // listener.
        ServiceController<VRListenerService> c = Robolectric.buildService(VRListenerService.class, intent).create();
        ComponentName vrApp = new ComponentName("com.example.vr", "com.example.vr.Main");
        IVrListener.Stub.asInterface(c.get().onBind(intent)).focusedActivityChanged(vrApp, false, 0);
        // Idles the main looper to run the activity-change callback the listener posted there.
        shadowOf(Looper.getMainLooper()).idle();
        // Unbind, rebind and unbind again give the three middle log lines, in that order.
        c.unbind().rebind().unbind().destroy();
        // Keeps only INFO lines under the listener's tag, so other log levels do not change the
        // expected list.
        List<String> logged = ShadowLog.getLogsForTag("WVR_VRListenerService").stream()
                .filter(l -> l.type == Log.INFO).map(l -> l.msg).toList();
        assertEquals(List.of("onCreate called", "onBind called", "onCurrentVrActivityChanged called with: " + vrApp,
                "onUnbind called", "onRebind called", "onUnbind called", "onDestroy called"), logged);
    }

    @Test
    public void appStartPreparesTheNativeCoreAndOneComponentServesEveryService() throws Exception {
        // The prepared flag is static and Robolectric keeps it between tests: start as a new process.
        ReflectionHelpers.setStaticField(Class.forName("com.htc.vr.core.jni.NativeCoreConfig"), "mPrepared", false);
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().callApplicationOnCreate(h.app);
        String bin = "wavevr/legacy/vr_device_mirror_32";
        // onCreate copies the bundled binary into the code cache directory byte for byte.
        assertArrayEquals(asset(bin), Files.readAllBytes(new File(h.app.getCodeCacheDir(), bin).toPath()));
        // The native runtime receives the canonical path of the code cache directory.
        assertEquals(h.app.getCodeCacheDir().getCanonicalPath(), h.standIns.runtime.codeCacheDir);

        VRAssistHelper helper = ((VRService_api1) h.vrApi()).mAssistHelper;
        IBinder host = IVRDeviceHostService.Stub.asInterface(h.bind(DeviceHostService.class)).getApi(1);
        // VRService_api1, the device host API and FotaService all hold the same VRAssistHelper
        // instance.
        assertSame(helper, ((DeviceHost_api1) host).mAssistHelper);
        FotaService fota = Robolectric.buildService(FotaService.class).create().get();
        assertSame(helper, ReflectionHelpers.getField(fota, "mAssistHelper"));
    }
}
