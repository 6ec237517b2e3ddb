// Stands in for the OEM service (action android.intent.action.VROEMSERVICE): IVROEMService
// (min/max api 1; getApi(1) = IVROEMService_api1, getApi(89124138) = its internal binder) and
// IVROEMService_api1 (api version "3.1.1"). Its config lives in its oem_data provider
// (OemDataProvider), which getConfigData / getConfigBundle read. It validates a started client
// from what that client reports (HMD connected, external display) and records every call.
package standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.htc.vr.sdk.VRInputId;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import vive.wave.vr.oem.lib.IVROEMClient_api1;
import vive.wave.vr.oem.lib.IVROEMService;
import vive.wave.vr.oem.lib.IVROEMService_api1;
import vive.wave.vr.oem.lib.OEMData;
import vive.wave.vr.oem.lib.VROEMEvent;
import vive.wave.vr.oem.lib.VRServerState;
import vive.wave.vr.oem.lib.VRValidationResult;

public class OemService extends StandInService {
    public static final String ACTION = "android.intent.action.VROEMSERVICE";
    public static final int INTERNAL_API = 89124138;

    public record Call(String name, Object... args) {}

    /** The registered assist client, and the one started and not stopped. */
    public volatile IVROEMClient_api1 client, started;
    /** Every call the server made, in order. */
    public final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    private volatile IBinder mInternal;
    /**
     * A started client is valid when it reports the HMD connected; the display flags are its
     * hasExternalDisplay. Until the started client has reported the HMD connected, checkValidation
     * answers null and the service answers through broadcastServerReady later, on the main looper;
     * from then on checkValidation answers at once with what the client reports.
     */
    private volatile boolean mPending;

    public OemService() {
        super(new ComponentName("vive.wave.vr.oem.service", "vive.wave.vr.oem.service.OemService"));
    }

    /** The calls of that name, in order. */
    public List<Call> calls(String name) {
        List<Call> found = new ArrayList<>();
        synchronized (calls) {
            for (Call c : calls) if (c.name().equals(name)) found.add(c);
        }
        return found;
    }

    public IBinder internalBinder() {
        return mInternal;
    }

    /** Adds a config row to its oem_data table. */
    public void put(String table, String name, String value, int type) {
        ContentValues v = new ContentValues();
        v.put(OEMData.NAME, name);
        v.put(OEMData.VALUE, value);
        v.put(OEMData.TYPE, type);
        app.getContentResolver().insert(Uri.withAppendedPath(OEMData.CONTENT_URI, table), v);
    }

    /** Validates the started client and tells it through broadcastServerReady. */
    private void answer() throws RemoteException {
        IVROEMClient_api1 c = started;
        mPending = false;
        if (c != null) c.broadcastServerReady(validate(c));
    }

    private VRValidationResult validate(IVROEMClient_api1 c) throws RemoteException {
        boolean external = c.hasExternalDisplay();
        return new VRValidationResult(c.isHMDConnected(), external, external);
    }

    private void answerLater() {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (mPending) answer();
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private Cursor query(String table, String name) {
        return app.getContentResolver().query(Uri.withAppendedPath(OEMData.CONTENT_URI, table),
                new String[] {OEMData.NAME, OEMData.VALUE}, name == null ? null : "name = ?",
                name == null ? null : new String[] {name}, null);
    }

    @Override
    void install(Application app) throws PackageManager.NameNotFoundException {
        super.install(app);
        ProviderInfo info = new ProviderInfo();
        info.authority = OEMData.AUTHORITY;
        info.packageName = component.getPackageName();
        info.name = OemDataProvider.class.getName();
        Robolectric.buildContentProvider(OemDataProvider.class).create(info);
    }

    @Override
    protected List<Intent> bindIntents() {
        return List.of(new Intent().setComponent(component));
    }

    @Override
    protected IntentFilter filter() {
        return new IntentFilter(ACTION);
    }

    @Override
    protected IBinder create() {
        mInternal = new Binder();
        IVROEMService_api1.Stub api = new Api();
        // Only this outer binder sends linkToDeath, unlinkToDeath and isBinderAlive to
        // StandInService; the api stub and mInternal keep android.os.Binder's local behaviour,
        // which ignores death links and always reports alive.
        return new IVROEMService.Stub() {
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
                return version == 1 ? api : version == INTERNAL_API ? mInternal : null;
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

    private class Api extends IVROEMService_api1.Stub {
        private void log(String name, Object... args) {
            calls.add(new Call(name, args));
        }

        @Override
        public String getApiVersion() {
            return "3.1.1";
        }

        @Override
        public void registerClient(IVROEMClient_api1 c) {
            log("registerClient", c);
            client = c;
        }

        @Override
        public void unregisterClient(IVROEMClient_api1 c) {
            log("unregisterClient", c);
            if (client != null && client.asBinder() == c.asBinder()) client = null;
        }

        @Override
        public void start(IVROEMClient_api1 c) throws RemoteException {
            log("start", c);
            started = c;
            mPending = true;
            if (c.isHMDConnected()) answerLater();
        }

        @Override
        public void stop(IVROEMClient_api1 c) {
            log("stop", c);
            started = null;
            mPending = false;
        }

        @Override
        public VRValidationResult checkValidation() throws RemoteException {
            log("checkValidation");
            IVROEMClient_api1 c = started;
            return c != null && !mPending ? validate(c) : null;
        }

        @Override
        public void notifyVRServerState(VRServerState state) {
            log("notifyVRServerState", state);
        }

        @Override
        public void notifyClientFocused(boolean focused) {
            log("notifyClientFocused", focused);
        }

        @Override
        public void notifyClientForeground(boolean foreground) {
            log("notifyClientForeground", foreground);
        }

        @Override
        public void notifyFotaRunning(boolean running) {
            log("notifyFotaRunning", running);
        }

        @Override
        public void notifyProximityTriggered(boolean triggered) {
            log("notifyProximityTriggered", triggered);
        }

        @Override
        public void onEvent(VROEMEvent event) {
            log("onEvent", event);
            if (mPending && event.getDeviceIndex() == 0
                    && event.getEventType() == VROEMEvent.VREventType.VREventType_DeviceConnected) {
                answerLater();
            }
        }

        @Override
        public void onAnalogData(int devId, VRInputId inputId, PointF data, long ticks) {
            log("onAnalogData", devId, inputId, data, ticks);
        }

        @Override
        public String getConfigData(String key) {
            log("getConfigData", key);
            try (Cursor c = query("all", key)) {
                return c.moveToFirst() ? c.getString(1) : null;
            }
        }

        @Override
        public Bundle getConfigBundle(String key) {
            log("getConfigBundle", key);
            Bundle bundle = new Bundle();
            try (Cursor c = query(key, null)) {
                while (c.moveToNext()) bundle.putString(c.getString(0), c.getString(1));
            }
            return bundle.isEmpty() ? null : bundle;
        }

        /** Applied: recorded. */
        @Override
        public boolean setPerformanceLevel(int performanceDomain, int level) {
            log("setPerformanceLevel", performanceDomain, level);
            return true;
        }

        @Override
        public boolean setThreadSchedPolicy(int policy, int prio) {
            log("setThreadSchedPolicy", policy, prio);
            return true;
        }
    }
}
