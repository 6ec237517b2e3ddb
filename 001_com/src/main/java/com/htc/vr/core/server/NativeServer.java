/*
 * Bridges the Java side of the VR server to the native vrcore_server library. The constructor
 * wires up the camera service, device runtime and authentication manager, then initializes the
 * native side. After that, start(), stop(), suspend() and resume() drive the native server
 * lifecycle. Data crosses the boundary as serialized protobuf nano messages, decoded with
 * mergeFrom and encoded with encode(). Decoded VREvent messages go to each registered listener,
 * the device runtime among them. Static helpers query server status and device configuration or
 * push events, settings and flags to the native side. start() sends the display configuration that
 * the constructor builds.
 */
package com.htc.vr.core.server;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.htc.vr.core.IVRCameraManager;
import com.htc.vr.core.nano.AnalogConfigure;
import com.htc.vr.core.nano.DeviceConfigure;
import com.htc.vr.core.nano.DisplayConfigure;
import com.htc.vr.core.nano.VRCORE;
import com.htc.vr.core.nano.VRDeviceState;
import com.htc.vr.core.nano.VREvent;
import com.htc.vr.core.nano.VRServerStatus;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

public class NativeServer {
    static {
        // Runs when the class is initialized, so the native library is loaded before any native
        // method below can be invoked.
        System.loadLibrary("vrcore_server");
    }

    /**
     * Callback for decoded events; onEvent(byte[]) hands each decoded event to every registered
     * listener.
     */
    public static interface IEventListener {
        public void onEvent(VREvent e);
    }

    final IVRCameraManager mCameraManager;
    final VRDeviceRuntime mDeviceRuntime;
    private Context mApplicationContext;

    private AuthenticateManager mAuthenticate;

    private DisplayConfigure mDisplay;

    /**
     * A HashSet, so adding the same listener twice registers it once, and listeners are notified
     * in no defined order.
     */
    private Set<IEventListener> mEventListener = new HashSet<>();

    /**
     * Filled by NativeServer_MembersInjector through app.getAppComponent().inject(this);
     * package-private so the injector can assign it directly.
     */
    @Inject
    Logger mLogger;
    @Inject
    DebugFlag mDebugFlag;
    @Inject
    SettingManager mSettings;
    /**
     * Stays null until the last step of the constructor; onEvent skips the client-version message
     * while it is null.
     */
    private VRService_api1 mServiceApi1 = null;

    public NativeServer(VRService service, VRService_api1 serviceApi1) {
        mApplicationContext = service.getApplicationContext();

        /** Dependency Injection */
        VRServerApp app = (VRServerApp) mApplicationContext;
        // Assigns mLogger, mDebugFlag and mSettings via the members injector; the application
        // context must be a VRServerApp or the cast above throws ClassCastException.
        app.getAppComponent().inject(this);

        mCameraManager = new VRCameraService(mApplicationContext);

        // The runtime takes the camera manager created just above, so it has to be built after it.
        mDeviceRuntime = new VRDeviceRuntime(mCameraManager);

        mAuthenticate = new AuthenticateManager(mApplicationContext, mDeviceRuntime);
        // Registering the runtime here means every successfully decoded event reaches it.
        addEventListener(mDeviceRuntime);

        // nativeInit is the only non-static native method, so this is the one call where the
        // native side receives this instance.
        nativeInit();

        // Starts from the default display configuration and replaces only its primary display with
        // the one derived from the context; start() later encodes and sends it.
        mDisplay = DefaultConfig.getDisplay();
        mDisplay.primary = DefaultConfig.getPrimaryDisplay(mApplicationContext);
        this.mServiceApi1 = serviceApi1;
    }

    public void start() {
        // The native server is started before the display configuration is pushed and before
        // authentication begins; stop() tears down in the reverse order.
        nativeStartServer();

        setDisplayConfigure(encode(mDisplay));

        mAuthenticate.start();
    }

    public void stop() {
        mAuthenticate.stop();
        nativeStopServer();
    }

    public void suspend() {
        nativeNotifySuspend();
    }

    public void resume() {
        nativeNotifyResume();
    }

    public void addEventListener(IEventListener listener) {
        mEventListener.add(listener);
    }

    /**
     * Decodes a serialized VREvent, logs it and passes it to each listener; a decode failure is
     * logged and drops the event without notifying anyone.
     */
    private void onEvent(byte[] bytes) {
        VREvent event = new VREvent();

        CodedInputByteBufferNano byteBuffer = CodedInputByteBufferNano.newInstance(bytes);
        try {
            event.mergeFrom(byteBuffer);

            Logger.Log(VRCORE.Logger_Event, "onEvent: " + event.eventType + " device: "
                            + event.trackedDeviceIndex);
        } catch (IOException e) {
            Logger.Error(e.toString());
            return;
        }

        for (IEventListener listener : mEventListener) {
            listener.onEvent(event);
        }

        // Sending Client version to controller.
        if (event.eventType == 30104 && mServiceApi1 != null) {
            // Runs only after all listeners have seen the event, and only for event type 30104
            // with a service API present; the version comes from getFocusVRAPSDKVer().
            informClientVersionToController(event.trackedDeviceIndex,
                            mServiceApi1.getFocusVRAPSDKVer());
        }
    }

    /**
     * Decodes a DeviceConfigure and hands it to the device runtime; unlike onEvent, a decode
     * failure is only logged, and the config, holding whatever was merged, is still passed on.
     */
    private void waitDeviceServiceConnect(byte[] bytes) {

        DeviceConfigure config = new DeviceConfigure();

        CodedInputByteBufferNano byteBuffer = CodedInputByteBufferNano.newInstance(bytes);
        try {
            config.mergeFrom(byteBuffer);
        } catch (IOException e) {
            Logger.Error(e.toString());
        }

        mDeviceRuntime.waitDeviceServiceConnect(config);
    }

    /** NOTE: Tool for Sending Message to Controller */
    public void informClientVersionToController(int deviceIndex, String version) {
        // Packs a dotted version into digits: with exactly three parts the minor and build parts
        // are zero-padded to three digits, e.g. "2.5.17" becomes "2005017"; any other part count
        // sends "0", and a null version sends nothing.
        String composedStr = "0";
        if (version != null) {
            String[] versionInfo = version.split("\\.");
            // Long.parseLong throws NumberFormatException if the minor or build part is not
            // numeric.
            if (versionInfo.length == 3) {
                // Major * 1000000 + Minor*1000 + BuildNumber
                composedStr =
                                versionInfo[0] + String.format("%03d", Long.parseLong(versionInfo[1]))
                                                + String.format("%03d",
                                                                Long.parseLong(versionInfo[2]));
            }
            // The controller receives key=value text such as "clientVersion=2005017".
            String msg = "clientVersion=" + composedStr;
            nativeInformClientVersionToController(deviceIndex, msg);
        }
    }

    /**
     * Looks up the device whose config.id equals the index in a fresh server status snapshot and
     * dumps its configuration on a match; returns null when the status can't be read, lists no
     * devices or has no match.
     */
    public static VRDeviceState getDeviceInfo(int trackedDeviceIndex) {
        Logger.Log(VRCORE.Logger_Attr, "trackedDeviceIndex: " + trackedDeviceIndex);

        VRServerStatus status = getVRServerStatus();
        if (status == null) {
            return null;
        }

        if (status.deviceState != null) {
            Logger.Log(VRCORE.Logger_Attr, "device count: " + status.deviceState.length);
        } else {
            Logger.Warning("no device");
            return null;
        }

        for (VRDeviceState state : status.deviceState) {
            // The first entry with a matching id is returned.
            if (state.config.id == trackedDeviceIndex) {

                dump(state.config);
                return state;
            }
        }

        return null;
    }

    public static VRServerStatus getVRServerStatus() {
        // Returns null both when the native side gives no bytes and when they fail to parse, so
        // callers cannot tell the two cases apart.
        byte[] bytes = getServerStatus();
        if (bytes == null) {
            Logger.Warning("byte is null");
            return null;
        }

        VRServerStatus serverStatus = new VRServerStatus();

        CodedInputByteBufferNano byteBuffer = CodedInputByteBufferNano.newInstance(bytes);
        try {
            serverStatus.mergeFrom(byteBuffer);
            return serverStatus;
        } catch (IOException e) {
            Logger.Error("IOException: " + e);
        }
        return null;
    }

    private native void nativeInit();

    private static native void nativeStartServer();

    private static native void nativeStopServer();

    private static native void nativeNotifySuspend();

    private static native void nativeNotifyResume();

    private static native int nativeMakeConnection();

    private static native byte[] getServerStatus();

    public static native void setDebugFlag(byte[] bytes);

    public static native void setLoggerFlag(long flag);

    public static native void setDisplayConfigure(byte[] bytes);

    public static native void setAuthenticatePackages(byte[] bytes);

    public static native void setSettings(byte[] bytes, int caller);

    public static native void setActivityLevel(int level);

    public static native String getParameters(int caller, String key) throws RemoteException;

    public static native float getHmdBatteryPercentage() throws RemoteException;

    public static native float getHmdBatteryTemperature() throws RemoteException;

    public static native void nativeSetForegroundClientVersion(String fgInfo, int clientVersion);

    public static native void nativeFocusClientVersion(String version);

    public static native int getDevicePropertyStatus(int trackedDeviceIndex, int deviceProperty)
                    throws RemoteException;

    public static native void nativeSetEventToClient(int trackedDeviceIndex, int event);

    public static native void nativeBroadcastEventToClient(byte[] s);

    public static native void nativeInformClientVersionToController(int deviceIndex,
                    String clientVersion);

    /**
     * Serializes into an array sized exactly by getSerializedSize; returns null if writing fails.
     */
    static byte[] encode(MessageNano message) {
        byte[] bytes = new byte[message.getSerializedSize()];
        CodedOutputByteBufferNano cos = CodedOutputByteBufferNano.newInstance(bytes);
        try {
            message.writeTo(cos);
        } catch (IOException e) {
            Logger.Error(e.toString());
            return null;
        }
        return bytes;
    }

    /**
     * A negative descriptor from the native side means no connection and yields null; otherwise
     * adoptFd hands ownership of the descriptor to the returned ParcelFileDescriptor, which closes
     * it when it is closed.
     */
    static ParcelFileDescriptor makeConnection() {
        int fd = nativeMakeConnection();
        if (fd < 0) {
            return null;
        }
        return ParcelFileDescriptor.adoptFd(fd);
    }

    public static void setEventToClient(int deviceIndex, int eventId) {
        Logger.Log(VRCORE.Logger_Attr, "setEventToClient(" + deviceIndex + ", " + eventId + ")");
        nativeSetEventToClient(deviceIndex, eventId);
    }

    /**
     * Encodes with encode() before the native call, so the broadcast carries the same VREvent
     * protobuf form that onEvent decodes.
     */
    public static void broadcastEventToClient(VREvent event) {
        Logger.Log(VRCORE.Logger_Event, "broadcastEventToClient(+" + event.eventType + ")");
        byte[] bytes;
        bytes = encode(event);

        nativeBroadcastEventToClient(bytes);
    }

    /**
     * Logs a DeviceConfigure field by field; package info, data direct address, tracked, hmd,
     * controller and tracker sections print only when present, while common is read
     * unconditionally and must be non-null.
     */
    static void dump(DeviceConfigure config) {
        Logger.Log(VRCORE.Logger_Attr, " ========== DeviceConfigure ==========");
        Logger.Log(VRCORE.Logger_Attr, "Device ID:\t\t\t" + config.id);
        Logger.Log(VRCORE.Logger_Attr, "Name:\t\t\t" + config.name);
        Logger.Log(VRCORE.Logger_Attr, "VERSION:\t\t\t" + config.versionCode);

        if (config.packageInfo != null) {
            Logger.Log(VRCORE.Logger_Attr, " ========== DevicePackageInfo ==========");
            Logger.Log(VRCORE.Logger_Attr, "Package Name:\t\t" + config.packageInfo.packageName);
            Logger.Log(VRCORE.Logger_Attr, "Service Name:\t\t" + config.packageInfo.serviceName);
        }

        if (config.dataDirectAddress != null) {
            Logger.Log(VRCORE.Logger_Attr, " ========== Data Direct Address ==========");
            Logger.Log(VRCORE.Logger_Attr, "Package Name:\t\t" + config.dataDirectAddress.packageName);

            // Device ids are listed with their position, e.g. "IDs(0):" for the first.
            if (config.dataDirectAddress.deviceIds != null) {
                Logger.Log(VRCORE.Logger_Attr,
                                "Device id count:\t" + config.dataDirectAddress.deviceIds.length);

                for (int i = 0; i < config.dataDirectAddress.deviceIds.length; i++) {
                    Logger.Log(VRCORE.Logger_Attr,
                                    "IDs(" + i + "):\t\t" + config.dataDirectAddress.deviceIds[i]);
                }
            }
        }

        Logger.Log(VRCORE.Logger_Attr, " ========== Common Configure ==========");
        Logger.Log(VRCORE.Logger_Attr, "Type:\t\t\t" + config.common.deviceType);
        Logger.Log(VRCORE.Logger_Attr, "Tracking System:\t" + config.common.trackingSystemName);
        Logger.Log(VRCORE.Logger_Attr, "Model Number:\t\t" + config.common.modelNumber);
        Logger.Log(VRCORE.Logger_Attr, "Hardware Revision:\t" + config.common.hardwareRevision);
        Logger.Log(VRCORE.Logger_Attr, "Firmware version\t" + config.common.firmwareVersion);
        Logger.Log(VRCORE.Logger_Attr, "Engineering ID:\t\t" + config.common.engineeringIdParamType);
        Logger.Log(VRCORE.Logger_Attr, "Provider battery status:\t\t"
                        + config.common.deviceProvidesBatteryStatus);

        if (config.tracked != null) {
            Logger.Log(VRCORE.Logger_Attr, " ========== Tracked Device Configure ==========");
            Logger.Log(VRCORE.Logger_Attr, "Support Recenter:\t"
                            + (config.tracked.containsRecenter ? "true" : "false"));
            Logger.Log(VRCORE.Logger_Attr,
                            "Support 6Dof:\t\t" + (config.tracked.contains6Dof ? "true" : "false"));
            Logger.Log(VRCORE.Logger_Attr, "Tracking Model Type:\t" + config.tracked.trackingModelType);
        }

        if (config.hmd != null) {
            Logger.Log(VRCORE.Logger_Attr, " ========== HMD Device Configure ==========");
            Logger.Log(VRCORE.Logger_Attr, "Support Proximity:\t"
                            + (config.hmd.containsProximitySensor ? "true" : "false"));
            Logger.Log(VRCORE.Logger_Attr,
                            "Support Camera:\t\t" + (config.hmd.hasCamera ? "true" : "false"));
        }

        if (config.controller != null) {
            Logger.Log(VRCORE.Logger_Attr, " ========== TrackerConfigure ==========");
            Logger.Log(VRCORE.Logger_Attr, "Render Model Name:\t" + config.controller.renderModelName);
            Logger.Log(VRCORE.Logger_Attr, "Supported Button:\t" + config.controller.supportedButton);
            Logger.Log(VRCORE.Logger_Attr, "Supported Touch:\t" + config.controller.supportedTouch);
            Logger.Log(VRCORE.Logger_Attr, "Supported Analog:\t" + config.controller.supportedAnalog);

            // Each analog input is printed as an (inputId, type) pair.
            if (config.controller.analog != null) {
                for (AnalogConfigure ip : config.controller.analog) {
                    Logger.Log(VRCORE.Logger_Attr,
                                    String.format(
                                                    "Supported Analog Type:\t(inputId, type) => (%d, %d)",
                                                    ip.inputId, ip.type));
                }
            }
        }
        if (config.tracker != null) {
            Logger.Log(VRCORE.Logger_Attr, " ========== TrackerConfigure ==========");
            Logger.Log(VRCORE.Logger_Attr, "Tracker Type:\t\t" + config.tracker.trackerType);
        }
    }
}
