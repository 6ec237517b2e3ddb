// Stands in for a device service (an HMD's or a controller's driver app; category
// com.htc.intent.category.VRDEV, action vrcore.plugin.action.START): IVRDeviceService (api 1) and
// IVRDeviceService_api1. It keeps the configuration bundle it is attached with, serves asset files
// it holds, and attaches its device to the native runtime once attached with the configuration,
// as a device service does after the server binds it.
package standin;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.htc.vr.core.nano.CommonConfigure;
import com.htc.vr.core.nano.ControllerConfigure;
import com.htc.vr.core.nano.DeviceConfigure;
import com.htc.vr.core.nano.DevicePackageInfo;
import com.htc.vr.core.nano.HmdConfigure;
import com.htc.vr.core.nano.TrackedDeviceConfigure;
import com.htc.vr.sdk.pluginkit.IVRDeviceService;
import com.htc.vr.sdk.pluginkit.IVRDeviceService_api1;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceService extends StandInService {
    public static final String CATEGORY = "com.htc.intent.category.VRDEV";
    public static final String ACTION_START = "vrcore.plugin.action.START";

    /** The device as this service reports it to the runtime. */
    public final NativeRuntime.Device device;
    /** Files served by getAssetFileDescriptor, by file name. */
    public final Map<String, File> files = new ConcurrentHashMap<>();
    /** Service metadata (the HMD declares supportCamera). */
    public final Bundle metaData = new Bundle();
    /** Attach the device to the runtime when attached with the configuration. */
    public volatile boolean attachOnConfiguration = true;
    /** The configuration bundle the server attached last. */
    public volatile Bundle configuration;

    public DeviceService(ComponentName component, DeviceConfigure config) {
        super(component);
        config.packageInfo = new DevicePackageInfo();
        config.packageInfo.packageName = component.getPackageName();
        config.packageInfo.serviceName = component.getClassName();
        device = new NativeRuntime.Device(config);
    }

    /** An HMD at device index 0 with a proximity sensor, a camera and battery values. */
    public static DeviceService hmd(ComponentName component) {
        DeviceConfigure c = config(0, "HMD", 1);
        c.hmd = new HmdConfigure();
        c.hmd.containsProximitySensor = true;
        c.hmd.hasCamera = true;
        DeviceService s = new DeviceService(component, c);
        s.device.batteryPercentage = 80f;
        s.device.batteryTemperature = 30f;
        s.metaData.putBoolean("supportCamera", true);
        return s;
    }

    /** A controller at the given device index, with a render model name. */
    public static DeviceService controller(ComponentName component, int index) {
        DeviceConfigure c = config(index, "Controller", 2);
        c.controller = new ControllerConfigure();
        c.controller.renderModelName = "controller";
        return new DeviceService(component, c);
    }

    private static DeviceConfigure config(int index, String name, int type) {
        DeviceConfigure c = new DeviceConfigure();
        c.id = index;
        c.name = name;
        c.versionCode = 1;
        c.common = new CommonConfigure();
        c.common.deviceType = type;
        c.common.deviceProvidesBatteryStatus = true;
        c.tracked = new TrackedDeviceConfigure();
        c.tracked.containsRecenter = true;
        return c;
    }

    public void attach() {
        NativeRuntime.get().attach(device);
    }

    public void detach() {
        NativeRuntime.get().detach(device.config.id);
    }

    /** The device leaves the runtime with the service's process. */
    @Override
    public void kill() {
        if (NativeRuntime.get().devices.get(device.config.id) == device) detach();
        super.kill();
    }

    @Override
    protected Bundle metaData() {
        return metaData;
    }

    @Override
    protected List<Intent> bindIntents() {
        return List.of(new Intent(ACTION_START).setComponent(component));
    }

    @Override
    protected IntentFilter filter() {
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addAction(ACTION_START);
        f.addCategory(CATEGORY);
        return f;
    }

    @Override
    protected IBinder create() {
        IVRDeviceService_api1.Stub api = new IVRDeviceService_api1.Stub() {
            @Override
            public void attachDeviceConfiguration(Bundle config) {
                configuration = config;
                if (attachOnConfiguration) attach();
            }

            @Override
            public AssetFileDescriptor getAssetFileDescriptor(String fileName) {
                File f = files.get(fileName);
                if (f == null) return null;
                try {
                    return new AssetFileDescriptor(
                            ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 0, f.length());
                } catch (FileNotFoundException e) {
                    return null;
                }
            }
        };
        // This Stub is an android.os.Binder, which for a local binder ignores linkToDeath and
        // unlinkToDeath and always reports alive; these overrides send all three to
        // StandInService's link, unlink and alive instead.
        return new IVRDeviceService.Stub() {
            @Override
            public int getMinApiVersion() {
                return 1;
            }

            @Override
            public int getMaxApiVersion() {
                return 1;
            }

            @Override
            public IBinder getApi(int version) {
                return version == 1 ? api : null;
            }

            @Override
            public void linkToDeath(DeathRecipient r, int flags) {
                link(this, r);
            }

            @Override
            public boolean unlinkToDeath(DeathRecipient r, int flags) {
                return unlink(this, r);
            }

            @Override
            public boolean isBinderAlive() {
                return alive(this);
            }
        };
    }
}
