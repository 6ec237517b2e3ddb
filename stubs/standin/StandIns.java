// Stands in for the rest of the device image: installs the stand-ins of the programs this machine
// lacks into Robolectric's package manager and service bindings (the OEM service optionally), so
// that the app finds and binds them by itself, and starts a fresh native runtime stand-in.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.htc.vr.core.server.R;
import com.htc.vr.core.server.VRService_api1;

import org.robolectric.util.ReflectionHelpers;

public final class StandIns {
    public final NativeRuntime runtime;
    public final DeviceService hmd, controller;
    public final DeviceManager deviceManager;
    /** null when installed without an OEM service. */
    public final OemService oem;
    private final Application mApp;

    public static StandIns install(Application app) {
        return install(app, true);
    }

    public static StandIns install(Application app, boolean withOem) {
        NativeRuntime.reset();
        // Robolectric keeps the app's classes between tests: the server's running flag starts
        // afresh with the runtime, as in a new process.
        ReflectionHelpers.setStaticField(VRService_api1.class, "sIsRunning", false);
        // As on a device, unbinding does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return new StandIns(app, withOem);
    }

    private StandIns(Application app, boolean withOem) {
        mApp = app;
        runtime = NativeRuntime.get();
        hmd = add(DeviceService.hmd(selected(R.string.selected_hmd_service)));
        controller = add(DeviceService.controller(selected(R.string.selected_controller_service), 1));
        deviceManager = add(new DeviceManager());
        oem = withOem ? add(new OemService()) : null;
    }

    private ComponentName selected(int res) {
        return ComponentName.unflattenFromString(mApp.getString(res));
    }

    /** Installs one more stand-in service (e.g. another device service). */
    public <T extends StandInService> T add(T service) {
        try {
            service.install(mApp);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return service;
    }
}
