/*
 * Runs the app's start-up inside a Robolectric test method and prints each step with a "[start]"
 * prefix. StandIns.install comes first; then every provider and service the manifest lists is
 * reached; then the VR service's api 1 and the NativeRuntime fields are read. Binding runs with
 * the robolectric.bindRealServices property set. The finally block unbinds every connection,
 * awaits the runtime again and clears the property, and only then are the OEM service's recorded
 * calls printed.
 */
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import com.htc.vr.core.IVRService;
import com.htc.vr.core.server.VRService;
import com.htc.vr.core.server.VRService_api1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.NativeRuntime;
import standin.OemService;
import standin.StandIns;

/**
 * The start command (see README): starts the app under Robolectric the way Android would, with
 * the stand-ins installed, binds each service its manifest declares and creates each provider,
 * prints what it got and the VR server's state, then unbinds everything and ends. Not a test:
 * surefire's default includes do not match its name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static void say(String line) {
        System.out.println("[start] " + line);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        say("application " + app.getClass().getName() + " (" + app.getPackageName() + ")");
        StandIns standIns = StandIns.install(app);
        say("stand-ins: HMD " + standIns.hmd.component.flattenToShortString() + ", controller "
                + standIns.controller.component.flattenToShortString() + ", device manager "
                + standIns.deviceManager.component.flattenToShortString() + ", OEM service "
                + standIns.oem.component.flattenToShortString());

        // Without GET_SERVICES and GET_PROVIDERS the package manager leaves pkg.services and
        // pkg.providers null, and the loops below would throw NullPointerException.
        PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS);
        for (ProviderInfo p : pkg.providers) {
            // try-with-resources closes each client; getLocalContentProvider returns the provider
            // object created in this process, which is printed through its toString.
            try (ContentProviderClient c = app.getContentResolver().acquireContentProviderClient(p.authority)) {
                say("provider " + p.name + " (content://" + p.authority + "): " + c.getLocalContentProvider());
            }
        }

        // Robolectric creates the app's own services on bind, as Android does.
        System.setProperty("robolectric.bindRealServices", "true");
        // LinkedHashMap keeps the binding order. Each value is the service's IBinder or the text
        // "null binding", keyed by the service's class name.
        Map<String, Object> bound = new LinkedHashMap<>();
        List<ServiceConnection> connections = new ArrayList<>();
        try {
            for (ServiceInfo s : pkg.services) {
                // Each connection captures its ServiceInfo, so its callbacks file results under
                // that service's name, whatever ComponentName they receive.
                ServiceConnection c = new ServiceConnection() {
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        bound.put(s.name, binder);
                    }

                    public void onNullBinding(ComponentName name) {
                        bound.put(s.name, "null binding");
                    }

                    public void onServiceDisconnected(ComponentName name) {}
                };
                boolean ok = app.bindService(new Intent().setClassName(s.packageName, s.name), c,
                        Context.BIND_AUTO_CREATE);
                say("bind " + s.name + ": " + ok);
                connections.add(c);
            }
            standIns.runtime.await();
            // A service whose callback has not run by this point prints null.
            for (ServiceInfo s : pkg.services) say("service " + s.name + " -> " + bound.get(s.name));

            // The binder is looked up by VRService's class name; a "null binding" entry there
            // would make the cast throw ClassCastException.
            IVRService vr = IVRService.Stub.asInterface((IBinder) bound.get(VRService.class.getName()));
            VRService_api1 api = (VRService_api1) vr.getApi(1);
            say("VR service api " + vr.getMinApiVersion() + ".." + vr.getMaxApiVersion() + " version "
                    + api.getApiVersion() + ", server state " + api.getServerState());
            NativeRuntime rt = standIns.runtime;
            // The debug flag's value is never printed, only whether it is set.
            say("native runtime: started=" + rt.started + " devices=" + rt.devices.keySet() + " logger flag="
                    + rt.loggerFlag + " debug flag " + (rt.debugFlag != null ? "set" : "unset"));
        } finally {
            // Because this is in finally, unbinding also happens when a step above throws.
            // Clearing the property afterwards restores the default for whatever runs next in this
            // JVM.
            for (ServiceConnection c : connections) app.unbindService(c);
            standIns.runtime.await();
            System.clearProperty("robolectric.bindRealServices");
        }
        say("unbound every service");
        List<String> oemCalls = new ArrayList<>();
        for (OemService.Call call : standIns.oem.calls) {
            // A call shows its argument only when it had exactly one Boolean argument, e.g.
            // name(true); other calls show the name alone.
            oemCalls.add(call.name() + (call.args().length == 1 && call.args()[0] instanceof Boolean ? "(" + call.args()[0] + ")" : ""));
        }
        say("the OEM service was called: " + oemCalls);
    }
}
