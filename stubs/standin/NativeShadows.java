// Stands in for the native methods of libvrcore_server and libvrcore_jni: Robolectric shadows
// (listed in robolectric.properties) of NativeServer, VRAssistHelper, VRDataProvider,
// VRDataProvider2 and NativeCoreConfig, each doing its plain work on NativeRuntime's state.
package standin;

import android.os.SystemProperties;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.htc.vr.core.nano.DevicePackage;
import com.htc.vr.core.nano.DisplayConfigure;
import com.htc.vr.core.nano.VRDebugFlag;
import com.htc.vr.core.nano.VREvent;
import com.htc.vr.core.server.NativeServer;
import com.htc.vr.core.server.VRAssistHelper;
import com.htc.vr.core.server.VRDataProvider;
import com.htc.vr.core.server.VRDataProvider2;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public final class NativeShadows {
    private NativeShadows() {}

    private static NativeRuntime rt() {
        return NativeRuntime.get();
    }

    private static <T extends MessageNano> T decode(T message, byte[] bytes) {
        try {
            return MessageNano.mergeFrom(message, bytes);
        } catch (InvalidProtocolBufferNanoException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** null when the property is unset, as the callers expect. */
    private static String systemProperty(String key) {
        String value = SystemProperties.get(key);
        return value.isEmpty() ? null : value;
    }

    private static NativeRuntime.Device device(int index) {
        return rt().devices.get(index);
    }

    @Implements(NativeServer.class)
    public static class Server {
        @RealObject NativeServer real;

        @Implementation
        protected void nativeInit() {
            rt().server = real;
        }

        @Implementation
        protected static void nativeStartServer() {
            rt().started = true;
            rt().starts++;
        }

        @Implementation
        protected static void nativeStopServer() {
            rt().started = false;
            rt().stops++;
        }

        @Implementation
        protected static void nativeNotifySuspend() {
            rt().suspended = true;
            rt().suspends++;
        }

        @Implementation
        protected static void nativeNotifyResume() {
            rt().suspended = false;
            rt().resumes++;
        }

        /** No descriptor can be adopted under Robolectric. */
        @Implementation
        protected static int nativeMakeConnection() {
            return -1;
        }

        @Implementation
        protected static byte[] getServerStatus() {
            return NativeRuntime.encode(rt().status());
        }

        @Implementation
        protected static void setDebugFlag(byte[] bytes) {
            rt().debugFlag = decode(new VRDebugFlag(), bytes);
        }

        @Implementation
        protected static void setLoggerFlag(long flag) {
            rt().loggerFlag = flag;
        }

        @Implementation
        protected static void setDisplayConfigure(byte[] bytes) {
            rt().display = decode(new DisplayConfigure(), bytes);
        }

        @Implementation
        protected static void setAuthenticatePackages(byte[] bytes) {
            rt().authenticated = decode(new DevicePackage(), bytes);
        }

        @Implementation
        protected static void setSettings(byte[] bytes, int caller) {
            rt().settings.add(new NativeRuntime.Settings(bytes, caller));
        }

        @Implementation
        protected static void setActivityLevel(int level) {
            rt().activityLevel = level;
        }

        /** The value the device at that index reports, null when it reports none. */
        @Implementation
        protected static String getParameters(int caller, String key) {
            NativeRuntime.Device d = device(caller);
            return d == null ? null : d.parameters.get(key);
        }

        @Implementation
        protected static float getHmdBatteryPercentage() {
            NativeRuntime.Device d = device(0);
            return d == null ? -1f : d.batteryPercentage;
        }

        @Implementation
        protected static float getHmdBatteryTemperature() {
            NativeRuntime.Device d = device(0);
            return d == null ? -1f : d.batteryTemperature;
        }

        @Implementation
        protected static void nativeSetForegroundClientVersion(String fgInfo, int clientPid) {
            rt().foregroundName = fgInfo;
            rt().foregroundVersion = clientPid;
        }

        @Implementation
        protected static void nativeFocusClientVersion(String version) {
            rt().focusVersion = version;
        }

        @Implementation
        protected static int getDevicePropertyStatus(int trackedDeviceIndex, int deviceProperty) {
            NativeRuntime.Device d = device(trackedDeviceIndex);
            Integer status = d == null ? null : d.propertyStatus.get(deviceProperty);
            return status == null ? -1 : status;
        }

        @Implementation
        protected static void nativeSetEventToClient(int trackedDeviceIndex, int event) {
            rt().eventsToClient.add(new NativeRuntime.ToClient(trackedDeviceIndex, event));
        }

        @Implementation
        protected static void nativeBroadcastEventToClient(byte[] bytes) {
            rt().broadcasts.add(decode(new VREvent(), bytes));
        }

        @Implementation
        protected static void nativeInformClientVersionToController(int deviceIndex, String clientVersion) {
            rt().toControllers.add(new NativeRuntime.ToController(deviceIndex, clientVersion));
        }
    }

    @Implements(VRAssistHelper.class)
    public static class AssistHelper {
        @Implementation
        protected void initNative() {}

        @Implementation
        protected String nativeGetSystemProperty(String key) {
            return systemProperty(key);
        }
    }

    @Implements(VRDataProvider.class)
    public static class DataProvider {
        @Implementation
        protected static int nativeGetBuildFlag() {
            return rt().buildFlag;
        }
    }

    @Implements(VRDataProvider2.class)
    public static class DataProvider2 {
        @Implementation
        protected static String nativeGetSystemProperty(String key) {
            return systemProperty(key);
        }
    }

    @Implements(className = "com.htc.vr.core.jni.NativeCoreConfig")
    public static class CoreConfig {
        @Implementation
        protected void nativeSetCodeCacheDir(String dir) {
            rt().codeCacheDir = dir;
        }
    }
}
