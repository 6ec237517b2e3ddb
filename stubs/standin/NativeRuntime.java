// Stands in for the native VR runtime (libvrcore_server, libvrcore_jni): the state it keeps from
// what Java hands it, its table of attached devices, and its calls back into NativeServer, made
// in order from its own thread as the runtime does. NativeShadows serves the native methods from
// here.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.google.protobuf.nano.MessageNano;
import com.htc.vr.core.nano.DeviceConfigure;
import com.htc.vr.core.nano.DevicePackage;
import com.htc.vr.core.nano.DisplayConfigure;
import com.htc.vr.core.nano.VRDebugFlag;
import com.htc.vr.core.nano.VRDeviceState;
import com.htc.vr.core.nano.VREvent;
import com.htc.vr.core.nano.VRServerStatus;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class NativeRuntime {
    private static volatile NativeRuntime sCurrent = new NativeRuntime();

    public static NativeRuntime get() {
        return sCurrent;
    }

    /** Drops all state (a fresh runtime); StandIns.install calls it. */
    public static void reset() {
        sCurrent.mThread.shutdown();
        sCurrent = new NativeRuntime();
    }

    public record ToClient(int deviceIndex, int event) {}
    public record ToController(int deviceIndex, String message) {}
    public record Settings(byte[] bytes, int caller) {}

    /** A device as its device service reports it to the runtime. */
    public static final class Device {
        public final DeviceConfigure config;
        public volatile boolean connected;
        public float batteryPercentage = -1f;
        public float batteryTemperature = -1f;
        public final Map<String, String> parameters = new HashMap<>();
        public final Map<Integer, Integer> propertyStatus = new HashMap<>();

        public Device(DeviceConfigure config) {
            this.config = config;
        }
    }

    // What Java hands the runtime
    public Object server;                 // the NativeServer that called nativeInit
    public DisplayConfigure display;
    public VRDebugFlag debugFlag;
    public long loggerFlag;
    public DevicePackage authenticated;
    public final List<Settings> settings = Collections.synchronizedList(new ArrayList<>());
    public int activityLevel;
    public String foregroundName;
    public int foregroundVersion;
    public String focusVersion;
    public final List<ToClient> eventsToClient = Collections.synchronizedList(new ArrayList<>());
    public final List<VREvent> broadcasts = Collections.synchronizedList(new ArrayList<>());
    public final List<ToController> toControllers = Collections.synchronizedList(new ArrayList<>());
    public String codeCacheDir;
    public int buildFlag;
    public boolean started, suspended;
    public int starts, stops, suspends, resumes;

    /** Attached devices by tracked device index. */
    public final Map<Integer, Device> devices = Collections.synchronizedMap(new TreeMap<>());

    private final ExecutorService mThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "native-runtime");
        t.setDaemon(true);
        return t;
    });
    private final AtomicInteger mPending = new AtomicInteger();
    private volatile Throwable mFailure;

    /** The runtime's status as getServerStatus encodes it. */
    public VRServerStatus status() {
        VRServerStatus status = new VRServerStatus();
        synchronized (devices) {
            List<VRDeviceState> states = new ArrayList<>();
            for (Device d : devices.values()) {
                VRDeviceState s = new VRDeviceState();
                s.config = d.config;
                s.connected = d.connected;
                states.add(s);
            }
            status.deviceState = states.toArray(new VRDeviceState[0]);
        }
        status.display = display != null ? display : new DisplayConfigure();
        return status;
    }

    /**
     * A device service attaches its device: on the runtime's thread it enters the table, the
     * runtime waits in NativeServer.waitDeviceServiceConnect until the service is bound, then
     * marks it connected and sends VREvent 100 for its index.
     */
    public void attach(Device device) {
        call(() -> {
            devices.put(device.config.id, device);
            callServer("waitDeviceServiceConnect", encode(device.config));
            device.connected = true;
            callServer("onEvent", encode(event(100, device.config.id)));
        });
    }

    /** The device at index leaves: it is dropped from the table, then VREvent 101 is sent. */
    public void detach(int index) {
        call(() -> {
            devices.remove(index);
            callServer("onEvent", encode(event(101, index)));
        });
    }

    /** Sends any event to NativeServer.onEvent from the runtime's thread (calls run in order). */
    public void send(VREvent event) {
        call(() -> callServer("onEvent", encode(event)));
    }

    /**
     * Idles the main looper and the app's other loopers until every call the runtime started has
     * ended (a device attach waits there for its service to be bound); rethrows what a call threw.
     */
    public void await() {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idleLoopers();
            boolean busy = mPending.get() > 0;
            if (mFailure != null) throw new AssertionError("native runtime call failed", mFailure);
            if (!busy) break;
            if (System.currentTimeMillis() > end) throw new AssertionError("native runtime call still waiting");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idleLoopers();
    }

    private static void idleLoopers() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An event of that type for that device index, stamped now. */
    public static VREvent event(int type, int index) {
        VREvent e = new VREvent();
        e.eventType = type;
        e.trackedDeviceIndex = index;
        e.monotimeNs = SystemClock.elapsedRealtimeNanos();
        return e;
    }

    static byte[] encode(MessageNano message) {
        return MessageNano.toByteArray(message);
    }

    private void call(Runnable body) {
        mPending.incrementAndGet();
        mThread.execute(() -> {
            try {
                body.run();
            } catch (Throwable e) {
                mFailure = e;
            } finally {
                mPending.decrementAndGet();
            }
        });
    }

    private void callServer(String method, byte[] bytes) {
        if (server == null) throw new IllegalStateException("no NativeServer has called nativeInit");
        ReflectionHelpers.callInstanceMethod(server, method, ClassParameter.from(byte[].class, bytes));
    }
}
