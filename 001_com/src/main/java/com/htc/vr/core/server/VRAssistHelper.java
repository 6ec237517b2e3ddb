/*
 * Connects the VR server to an optional vendor service that is found through the VROEMSERVICE
 * intent action. initOEMService looks up and binds that service. The ServiceConnection checks the
 * API level, stores the api1 interface under mLock, registers the mAssistToken callback and
 * replays requests made before the connection. A death recipient tears the binding down and binds
 * again. Lifecycle calls, device events, input and configuration queries go to the service while
 * it is connected. With no service, the class decides server readiness itself by waiting for
 * device 0 to activate, and the callback stub answers the service's queries from NativeServer and
 * mVRService_api1.
 */
package com.htc.vr.core.server;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.htc.vr.core.nano.VRCORE;
import com.htc.vr.core.nano.VRDeviceState;
import com.htc.vr.core.nano.VREvent;
import com.htc.vr.core.nano.VREvent_Data;
import com.htc.vr.core.nano.VREvent_GazeTriggerType;
import com.htc.vr.core.nano.VREvent_InteractionMode;
import com.htc.vr.core.nano.VRServerStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import vive.wave.vr.oem.lib.IVROEMClient_api1;
import vive.wave.vr.oem.lib.IVROEMService;
import vive.wave.vr.oem.lib.IVROEMService_api1;
import vive.wave.vr.oem.lib.RecenterType;
import vive.wave.vr.oem.lib.VRDeviceType;
import vive.wave.vr.oem.lib.VRExternalTrackerType;
import vive.wave.vr.oem.lib.VRGazeTriggerType;
import com.htc.vr.sdk.VRInputId;
import vive.wave.vr.oem.lib.VRInteractionMode;
import vive.wave.vr.oem.lib.VROEMEvent;
import vive.wave.vr.oem.lib.VROEMEvent.VRArenaVisible;
import vive.wave.vr.oem.lib.VROEMEvent.VRDeviceErrorStatus;
import vive.wave.vr.oem.lib.VROEMEvent.VREventType;
import vive.wave.vr.oem.lib.VROEMEvent.VRTrackingMode;
import vive.wave.vr.oem.lib.VRServerState;
import vive.wave.vr.oem.lib.VRValidationResult;

/**
 * Acts as the timer job for its own VREventTimerManager and as the listener for native server
 * events. Most state is read and written both from binder threads (the ServiceConnection, the
 * death recipient and the mAssistToken stub) and from server callers. Only the OEM interface and
 * its related binders are guarded by mLock.
 */
public class VRAssistHelper implements ITimerJob, NativeServer.IEventListener {
    private final String SELF = String.format("(%s@%X)", getClass().getSimpleName(), hashCode());
    private Context mContext;
    private IVROEMService_api1 mOEMService_api1 = null;
    private VRService_api1 mVRService_api1 = null;
    /**
     * True only after bindService succeeds. unregisterAssistClient clears it, and every call that
     * needs the binding checks it first.
     */
    private boolean mBindOEMService = false;
    /**
     * Set by start() when the binding exists but onServiceConnected has not delivered the
     * interface yet. onServiceConnected replays the start, and stop() or unregisterAssistClient
     * drop it.
     */
    private boolean mStartBeforeConnect = false;
    /**
     * Last value given to notifyFotaRunning. It is kept so that onServiceConnected can resend it
     * after every (re)connection.
     */
    private boolean mFotaRunning = false;
    /**
     * Set by the death recipient so that the next onServiceConnected also pushes the server state
     * and the internal binder to the new service instance.
     */
    private boolean mNotifyState = false;
    /**
     * Last proximity state from triggerProximity. getCacheParameters reports it for device 0
     * without asking the native server.
     */
    private boolean mHMDPSenorCoverd = false;
    /**
     * Binder of the bound service, kept so that the death recipient can be unlinked on disconnect
     * or teardown.
     */
    private IBinder mOEMServiceIBinder = null;
    /**
     * Second binder obtained from the service with USE_OEM_INTERNAL_API. It is handed to VR
     * clients through passOEMInternalBinderStatus and is null whenever no service is connected.
     */
    private IBinder mOEMInternalBinder = null;
    private List<OnOemServiceConnectedListener> mOnOemServiceConnectedListeners = new ArrayList<OnOemServiceConnectedListener>();
    private List<OnTrackingModeChangedListener> mOnTrackingModeChangedListeners = new ArrayList<OnTrackingModeChangedListener>();
    private static final String TAG = "VRAssistHelper";
    private static final String OEMSERVICE_ACTION = "android.intent.action.VROEMSERVICE";
    private static final int LONG_PRESS_SEC = 2; //2 second
    /**
     * API level this class speaks. onServiceConnected compares it with the service's min and max
     * before asking for the interface.
     */
    private static final int USE_OEMSERVICE_API = 1;
    private static final int USE_OEM_INTERNAL_API = 89124138;
    /**
     * System property read only when no vendor service exists. It decides whether readiness waits
     * for the HMD.
     */
    private static final String PROP_WAIT_HMD = "wvr.server.waithmd";
    /**
     * Holds the per-device timers armed by onButtonEvent in the no-service path, with this object
     * passed as the job.
     */
    private VREventTimerManager mEventTimer;
    /**
     * Per-device ticks of the last button-0 event from onButtonEvent, reset to 0 on the other
     * event types.
     */
    private HashMap<Integer, Long> mDevLastTicks = new HashMap<Integer, Long>();

    /**
     * Guards mOEMService_api1, mOEMInternalBinder and the binding teardown. The lock is reentrant
     * in practice because registerAssistClient and unregisterAssistClient take it again while
     * their callers already hold it.
     */
    private final Object mLock = new Object();
    /**
     * Cache of device states keyed by tracked device index. It is filled on activation events and
     * by onServiceConnected for device 0, and read to describe deactivated devices and for
     * getCacheParameters. A null state can be stored if the native lookup failed.
     */
    private HashMap<Integer, VRDeviceState> mDevStateMap = new HashMap<Integer, VRDeviceState>();

    /**
     * Readiness result used in the no-service, wait-for-HMD mode. start() or the HMD activation
     * event sets it, stop() clears it, and checkValidation returns it, so it is null until the HMD
     * has been seen.
     */
    private VRValidationResult mValidationResult = null;
    /**
     * Chooses between the vendor-service path and the built-in path in almost every method. It is
     * recomputed on each initOEMService call, including the rebind after service death.
     */
    private boolean mExistOEMService = false;
    /**
     * Stays true unless PROP_WAIT_HMD is set while no vendor service exists. When false,
     * checkValidation makes up a passing result immediately.
     */
    private boolean mSupportWaitHMDFeature = true;
    /**
     * True when start() ran in the wait-for-HMD mode before the HMD was connected. onEvent clears
     * it on the first device-0 activation and broadcasts readiness.
     */
    private boolean mWaitForHMD = false;

    static {
        // The native library must be loaded before initNative or nativeGetSystemProperty can be
        // called, so it is loaded once when the class is initialised.
        System.loadLibrary("vrcore_server");
    }

    /**
     * Called once per successful connection, after the interface is set and pending requests are
     * replayed, while mLock is held.
     */
    public interface OnOemServiceConnectedListener {
        void onOemServiceConnected();
    }

    /**
     * Receives the raw tracking-mode integer taken from native events before it is mapped to the
     * OEM enum, so listeners also see values the enum does not contain.
     */
    public interface OnTrackingModeChangedListener {
        void onTrackingModeChangedListener(int trmode);
    }

    /**
     * ITimerJob callback, forwarded unchanged to triggerRecenter.
     */
    @Override
    public void TriggerRecenter(RecenterType type) {
        triggerRecenter(type);
    }

    public boolean isBindOEMService() {
        return mBindOEMService;
    }

    /**
     * Callback binder given to the vendor service in registerClient, start and stop, through which
     * the service calls back into the server. The query methods return a fixed fallback when
     * VRService_api1.sIsRunning is false: false, -1.0f, 0, "" or -1. The focus-app and config
     * methods only check that mVRService_api1 is set.
     */
    private IVROEMClient_api1 mAssistToken = new IVROEMClient_api1.Stub() {
        @Override
        public void finishVRAP(boolean finish) throws RemoteException {
           if (mVRService_api1 != null) {
               mVRService_api1.finishVRAP(finish);
           }
        }

        @Override
        public void broadcastServerReady(VRValidationResult result) throws RemoteException {
           // The internal binder is broadcast before the readiness result, so clients already hold
           // it when they hear the server is ready. Nothing is sent if mVRService_api1 is not set
           // yet.
           Logger.Log(VRCORE.Logger_BC, "[BC] " +
                   "IVROEMClient_api1::broadcastServerReady");
           if (mVRService_api1 != null) {
               passOEMInternalBinderStatus(mOEMInternalBinder, true);
               mVRService_api1.broadcastServerReady(result);
           }
        }

        @Override
        public boolean hasExternalDisplay() throws RemoteException {
            Logger.Log(VRCORE.Logger_BC, "[BC] " +
                "IVROEMClient_api1::hasExternalDisplay");
            if (!VRService_api1.sIsRunning) {
                Log.w(TAG, "Server is not running.");
                return false;
            }
            return VRAssistHelper.this.hasExternalDisplay();
        }

        @Override
        public boolean hasProximitySensor() throws RemoteException {
            Logger.Log(VRCORE.Logger_BC, "[BC] " +
                "IVROEMClient_api1::hasProximitySensor");
            if (!VRService_api1.sIsRunning) {
                Log.w(TAG, "Server is not running.");
                return false;
            }
            return VRAssistHelper.this.hasProximitySensor();
        }

        @Override
        public float getHmdBatteryPercentage() throws RemoteException {
            Logger.Log(VRCORE.Logger_BC, "[BC] " +
                "IVROEMClient_api1::getHmdBatteryPercentage");
            if (!VRService_api1.sIsRunning) {
                Log.w(TAG, "Server is not running.");
                return -1.0f;
            }
            return VRAssistHelper.this.getHmdBatteryPercentage();
        }

        @Override
        public float getHmdBatteryTemperature() throws RemoteException {
            Logger.Log(VRCORE.Logger_BC, "[BC] " +
                "IVROEMClient_api1::getHmdBatteryTemperature");
            if (!VRService_api1.sIsRunning) {
                Log.w(TAG, "Server is not running.");
                return -1.0f;
            }
            return VRAssistHelper.this.getHmdBatteryTemperature();
        }

        @Override
        public int getConnectedCountrollerCount() throws RemoteException {
            Logger.Log(VRCORE.Logger_BC, "[BC] " +
                "IVROEMClient_api1::getConnectedCountrollerCount");
            if (!VRService_api1.sIsRunning) {
                Log.w(TAG, "Server is not running.");
                return 0;
            }
            return VRAssistHelper.this.getConnectedCountrollerCount();
        }

        @Override
        public void triggerRecenter(RecenterType type) throws RemoteException {
            Logger.Log(VRCORE.Logger_BC, "[BC] " +
                "IVROEMClient_api1::triggerRecenter");
            if (!VRService_api1.sIsRunning) {
                Log.w(TAG, "Server is not running.");
                return;
            }
            VRAssistHelper.this.triggerRecenter(type);
        }

        @Override
        public void setActivityLevel(int level) {
            Logger.Log(VRCORE.Logger_BC, "[BC] " +
                "IVROEMClient_api1::setActivityLevel");
            if (!VRService_api1.sIsRunning) {
                Log.w(TAG, "Server is not running.");
                return;
            }
            VRAssistHelper.this.setActivityLevel(level);
        }

        @Override
        public boolean isHMDConnected() {
            Logger.Log(VRCORE.Logger_BC, "[BC]" +
                "IVROEMClient_api1::isHMDConnected");
            if (!VRService_api1.sIsRunning) {
                Log.w(TAG, "Server is not running.");
                return false;
            }
            return VRAssistHelper.this.isHMDConnected();
        }

        @Override
        public String getParameters(int devId, String params) {
            Logger.Log(VRCORE.Logger_BC, "[BC] " +
                "IVROEMClient_api1::getParameters");
            if (!VRService_api1.sIsRunning) {
                Log.w(TAG, "Server is not running.");
                return "";
            }
            return VRAssistHelper.this.getParameters(devId, params);
        }

        @Override
        public int getDevicePropertyStatus(int devId, int type) throws RemoteException {
            Logger.Log(VRCORE.Logger_BC, "[BC] " +
                "IVROEMClient_api1::getDevicePropertyStatus");
            if (!VRService_api1.sIsRunning) {
                Log.w(TAG, "Server is not running.");
                return -1;
            }
            return VRAssistHelper.this.getDevicePropertyStatus(devId, type);
        }

        @Override
        public void setControllerPoseValid(boolean valid) {
            Logger.Log(VRCORE.Logger_BC, "[BC] " +
                "IVROEMClient_api1::setControllerPoseValid");
            if (!VRService_api1.sIsRunning) {
                Log.w(TAG, "Server is not running.");
                return;
            }
            VRAssistHelper.this.setControllerPoseValid(valid);
        }


        // Returns null when the server service has not been attached through initOEMService.
        @Override
        public String getFocusVRAPName() {
            Logger.Log(VRCORE.Logger_BC, "[BC] " +
                       "IVROEMClient_api1::getFocusVRAPName");
            if (mVRService_api1 != null) {
                return mVRService_api1.getFocusVRAPName();
            }
            return null;
        }


        @Override
        public String getFocusVRAPSDKVer() {
            Logger.Log(VRCORE.Logger_BC, "[BC] " +
                    "IVROEMClient_api1::getFocusVRAPSDKVer");
            if (mVRService_api1 != null) {
                return mVRService_api1.getFocusVRAPSDKVer();
            }
            return null;
        }


        // Falls back to the system-default mode instead of null when no server service is
        // attached, so callers always get a usable enum.
        @Override
        public VRInteractionMode getFocusVRAPInteractionMode() {
            Logger.Log(VRCORE.Logger_BC, "[BC] " +
                       "IVROEMClient_api1::getFocusVRAPInteractionMode");

            if (mVRService_api1 != null) {
                return mVRService_api1.getFocusVRAPInteractionMode();
            }

            return VRInteractionMode.VRInteractionMode_SystemDefault;
        }

        @Override
        public void notifyVRInteractionModeChanged(VRInteractionMode newMode) {
            Logger.Log(VRCORE.Logger_BC, "[BC] " +
                       "IVROEMClient_api1::notifyVRInteractionModeChanged");
            if (!VRService_api1.sIsRunning) {
                Log.w(TAG, "Server is not running.");
                return;
            }
            VRAssistHelper.this.notifyVRInteractionModeChanged(newMode);
        }

        @Override
        public void notifyVRGazeTriggerTypeChanged(VRGazeTriggerType newType) {
            Logger.Log(VRCORE.Logger_BC, "[BC] " +
                       "IVROEMClient_api1::notifyVRGazeTriggerTypeChanged");
            if (!VRService_api1.sIsRunning) {
                Log.w(TAG, "Server is not running.");
                return;
            }
            VRAssistHelper.this.notifyVRGazeTriggerTypeChanged(newType);
        }


        // Passes the service's configuration bundle straight on to VR clients. It is dropped when
        // no server service is attached.
        @Override
        public void notifyConfigChanged(Bundle bundle) {
            Logger.Log(VRCORE.Logger_BC, "[BC] " +
                       "IVROEMClient_api1::notifyConfigChanged");
            if (mVRService_api1 != null) {
                mVRService_api1.broadcastOEMConfigBundleToClient(bundle);
            }
        }
    };

    /**
     * Falls back to defaultValue only when the native lookup returns null. An empty value is
     * returned as it is.
     */
    private String getSystemProperty(String key, String defaultValue) {
        String value = nativeGetSystemProperty(key);
        Log.i(TAG, key + ": " + value);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    private native String nativeGetSystemProperty(String key);

    /**
     * Runs on the main thread when the bind completes or breaks. Connection and disconnection both
     * change mOEMService_api1 under mLock, which the forwarding methods test.
     */
    private ServiceConnection mOEMServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "onServiceConnected: " + mContext.getApplicationContext().getPackageName());

           IVROEMService iOEMService = IVROEMService.Stub.asInterface(service);
            try {
                // The death link is set up before the version check, so even a service that is
                // then rejected gets unlinked later by onServiceDisconnected or
                // unregisterAssistClient.
                mOEMServiceIBinder = service;
                mOEMServiceIBinder.linkToDeath(mOEMServiceDeathRecipient, 0);

                int minAPI = iOEMService.getMinApiVersion();
                int maxAPI = iOEMService.getMaxApiVersion();

                // Example: a service reporting min=2 and max=3 fails for level 1. The method
                // returns with mOEMService_api1 still null, so every forwarding call treats the
                // service as not connected.
                if (USE_OEMSERVICE_API < minAPI || USE_OEMSERVICE_API > maxAPI) {
                    String msg = String.format("Api%d is not supported by the server: min=%d max=%d",
                                               USE_OEMSERVICE_API, minAPI, maxAPI);
                    Log.e(TAG, msg);
                    return;
                }
                IBinder api = iOEMService.getApi(USE_OEMSERVICE_API);
                // Asked for even when the service may not provide it. passOEMInternalBinderStatus
                // skips a null binder.
                mOEMInternalBinder = iOEMService.getApi(USE_OEM_INTERNAL_API);
                synchronized (mLock) {
                    mOEMService_api1 = IVROEMService_api1.Stub.asInterface(api);
                    String oemApiVersion = mOEMService_api1.getApiVersion();
                    Logger.Log(VRCORE.Logger_BC, "[BC] " +
                            "VRAssisHelper::onServiceConnected, call IVROEMService MinAPi:"
                            + minAPI + ",MaxAPi:" + maxAPI + ",getApi=" + api
                            + ",getApiVersion=" + oemApiVersion);
                    Logger.Log(VRCORE.Logger_BC, "[BC] " +
                            "VRAssisHelper::onServiceConnected, call IVROEMService_api1 getApiVersion="
                            + oemApiVersion);

                    // A version mismatch is only logged. Registration and the rest of the setup
                    // still go ahead.
                    if (!"3.1.1".equals(oemApiVersion)) {
                        String msg = mContext.getPackageName()
                                + " version is not compatible. Oem service: "
                                + oemApiVersion;
                        Log.e(TAG, "RuntimeException: " + msg);
                    }

                    // register assist client
                    registerAssistClient();
                    // True only after a service death. It makes the newly connected instance
                    // receive the current server state and lets clients get the new internal
                    // binder.
                    if (mNotifyState) {
                        notifyVRServerState();
                        passOEMInternalBinderStatus(mOEMInternalBinder, true);
                        mNotifyState = false;
                    }
                    // Replays a start() that arrived while the bind was pending. The flag is
                    // cleared first so the start is sent at most once.
                    if (mStartBeforeConnect) {
                        mStartBeforeConnect = false;
                        mOEMService_api1.start(mAssistToken);
                    }

                    // Sent on every connection so the service learns a FOTA state that was set
                    // while it was away.
                    mOEMService_api1.notifyFotaRunning(mFotaRunning);

                    // Listeners run in the order they were added, while mLock is held. Adding the
                    // same listener twice calls it twice.
                    Iterator<OnOemServiceConnectedListener> iterator = mOnOemServiceConnectedListeners.iterator();
                    while (iterator.hasNext()) {
                        OnOemServiceConnectedListener listener = iterator.next();
                        listener.onOemServiceConnected();
                    }

                    // Puts the HMD state into the device cache under index 0, so
                    // getCacheParameters can answer for the HMD even if its activation event came
                    // before the connection.
                    if (isHMDConnected()) {
                        mDevStateMap.put(0, NativeServer.getDeviceInfo(0));
                    }
                }
            } catch (SecurityException | RemoteException e) {
                // On a security or remote failure the whole binding is torn down. If the server is
                // still CHECKING, a passing result is broadcast so clients are not left waiting.
                // Example: with an external display the result is VRValidationResult(true, true,
                // true).
                Log.e(TAG, e.toString());
                unregisterAssistClient();
                if (mVRService_api1 != null &&
                        mVRService_api1.getServerState() == VRServerState.VRServerState_CHECKING) {
                    Log.w(TAG, "Cannot connect VROEMService, just pass validation check.");
                    boolean hasExternal = hasExternalDisplay();
                    VRValidationResult result = new VRValidationResult(true, hasExternal, hasExternal);
                    mVRService_api1.broadcastServerReady(result);
                }
            }
        }

        // mBindOEMService is left true here, so the binding itself stays in place. Calls are
        // skipped only because the interface is null.
        @Override
        public void onServiceDisconnected(android.content.ComponentName componentName) {
            Log.w(TAG, mContext.getApplicationContext().getPackageName() +
                    " is disconnected with vr server");
            Logger.Log(VRCORE.Logger_BC,
                    "[BC] VRAssisHelper::onServiceDisconnected " + ":" + "componentName= " +
                    mContext.getApplicationContext().getPackageName());
            synchronized (mLock) {
                mOEMService_api1 = null;
                Log.d(TAG, "onServiceDisconnected passOEMInternalBinderStatus");
                // Clients are told the binder is gone before the field is cleared.
                // passOEMInternalBinderStatus does nothing once the binder is null.
                passOEMInternalBinderStatus(mOEMInternalBinder, false);
                mOEMInternalBinder = null;
            }

            if (mOEMServiceIBinder != null) {
                Log.d(TAG, "onServiceDisconnected() unlinkToDeath VROEMService");
                mOEMServiceIBinder.unlinkToDeath(mOEMServiceDeathRecipient, 0);
                mOEMServiceIBinder = null;
            }
        }
    };

    /**
     * Runs on a binder thread when the service process dies. The interface is cleared before
     * unregisterAssistClient, so no remote unregister call is made on the dead binder, and the
     * binding is then released and searched for and bound again.
     */
    private IBinder.DeathRecipient mOEMServiceDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.w(TAG, "VROEMService has died");
            synchronized (mLock) {
                mOEMService_api1 = null;
                passOEMInternalBinderStatus(mOEMInternalBinder, false);
                mOEMInternalBinder = null;
                unregisterAssistClient();
                // Set before rebinding so that the next onServiceConnected resends the server
                // state and the internal binder.
                mNotifyState = true;
                initOEMService(mVRService_api1);
            }
        }
    };

    /**
     * The application context must be a VRServerApp because its component injects this object.
     * initNative runs last, after the timer manager exists.
     */
    public VRAssistHelper(Context appContext) {
        mContext = appContext;
        ((VRServerApp) mContext.getApplicationContext()).getAppComponent().inject(this);
        mEventTimer = new VREventTimerManager();

        initNative();
    }

    public native void initNative();

    /**
     * Must run before start(), checkValidation and the forwarding calls, because it sets
     * mExistOEMService and starts the asynchronous bind. Only the first matching service is bound
     * when several are found. The interface becomes available later through onServiceConnected.
     */
    public void initOEMService(VRService_api1 vrService_api1) {
        Log.d(TAG, "initOEMService");

        mVRService_api1 = vrService_api1;
        PackageManager pm = this.mContext.getPackageManager();
        Intent i = new Intent();
        i.setAction(OEMSERVICE_ACTION);
        List<ResolveInfo> services = pm.queryIntentServices(i, PackageManager.GET_SERVICES);
        if (services.size() > 0) {
            Log.d(TAG, "Found " + services.size() + " VROEMService in this device.");
            mExistOEMService = true;
            if (services.size() > 1) {
                Log.w(TAG, "There are more than one VROEMService in this device.");
            }
            for (ResolveInfo element : services) {
                Log.d(TAG, "VROEMService Package: " + element.serviceInfo.packageName + ", Class: "
                        + element.serviceInfo.name);
            }

            // bind OEMService
            Log.d(TAG, "Tyt to bind VROEMService.");
            String packageName = services.get(0).serviceInfo.packageName;
            String className = services.get(0).serviceInfo.name;
            Intent bindIntent = new Intent().setClassName(packageName, className);
            Logger.Log(VRCORE.Logger_BC, "[BC] VRAssistHelper::Bind " + className);
            // Binding can succeed without a connection having happened yet. mBindOEMService only
            // records that the bind request was accepted.
            if (!mContext.bindService(bindIntent, mOEMServiceConnection, Context.BIND_AUTO_CREATE)) {
                Log.w(TAG, "Could not bind VROEMService");
            } else {
                mBindOEMService = true;
            }
        } else {
            Log.w(TAG, "Cannot find VROEMService in this device.");
            mExistOEMService = false;
            // Parsed with Boolean.parseBoolean, so "false", "1" or "yes" all turn the wait feature
            // off and only "true" in any case keeps it. An unset property leaves the default true.
            String support = getSystemProperty(PROP_WAIT_HMD, null);
            if (support != null) {
                mSupportWaitHMDFeature = Boolean.parseBoolean(support);
            }
            Log.i(TAG, "Support waiting HMD feature: " + mSupportWaitHMDFeature);
        }
    }

    /**
     * Releases the vendor binding. There is no built-in-path state to clear here.
     */
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        unregisterAssistClient();
    }

    /**
     * Vendor path: start the service at once, or defer it through mStartBeforeConnect if the
     * interface has not arrived. Wait-for-HMD path: broadcast readiness now if device 0 is
     * connected, otherwise arm mWaitForHMD so onEvent does it later. With neither, start() does
     * nothing.
     */
    public void start() {
        Log.d(TAG, "start");
        if (mExistOEMService) {
            if (mBindOEMService) {
                synchronized (mLock) {
                    if (mOEMService_api1 != null) {
                        try {
                            Log.d(TAG, "before mOEMService.start()");
                            Logger.Log(VRCORE.Logger_BC,
                                       "[BC] VRAssistHelper::start, call IVROEMService_api1 start");
                            mOEMService_api1.start(mAssistToken);
                            Log.d(TAG, "after mOEMService.start()");
                        } catch (RemoteException e) {
                            Log.e(TAG, e.toString());
                        }
                    } else {
                        Log.i(TAG, "Already bound VROEMService but is connecting.");
                        mStartBeforeConnect = true;
                    }
                }
            } else {
                Log.w(TAG, "Not bind VROEMService");
            }

        } else if (mSupportWaitHMDFeature) {
            if (isHMDConnected()) {
                boolean hasExternal = hasExternalDisplay();
                mValidationResult = new VRValidationResult(true, hasExternal, hasExternal);
                if (mVRService_api1 != null) {
                    // mOEMInternalBinder is only set by onServiceConnected, so on this path the
                    // call only broadcasts if a binder is still stored. Otherwise it does nothing.
                    passOEMInternalBinderStatus(mOEMInternalBinder, true);
                    mVRService_api1.broadcastServerReady(mValidationResult);
                }
                mWaitForHMD = false;
            } else {
                mWaitForHMD = true;
            }
        }
    }

    /**
     * On the vendor path a stop is sent only when the interface exists. A deferred start is
     * cancelled either way.
     */
    public void stop() {
        Log.d(TAG, "stop");
        if (mExistOEMService) {
            synchronized (mLock) {
                // A start still waiting for the connection is dropped.
                mStartBeforeConnect = false;
                if (mOEMService_api1 != null) {
                    try {
                        Log.d(TAG, "before mOEMService.stop()");
                        Logger.Log(VRCORE.Logger_BC,
                                   "[BC] VRAssistHelper::stop, call IVROEMService_api1 stop");
                        mOEMService_api1.stop(mAssistToken);
                        Log.d(TAG, "after mOEMService.stop()");
                    } catch (RemoteException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        } else {
            // Clearing the result makes checkValidation return null in wait-for-HMD mode until the
            // next start or HMD activation.
            mValidationResult = null;
            mWaitForHMD = false;
        }
    }

    /**
     * Forwards client focus changes only while the service interface is connected. Otherwise the
     * change is dropped without being stored.
     */
    public void notifyClientFocused(boolean focused) {
                 Log.d(TAG, "notifyClientFocused");
                 if (mExistOEMService) {
                    synchronized (mLock) {
                       if (mOEMService_api1 != null) {
                           try {
                               Log.d(TAG, "before mOEMService.notifyClientFocused()");
                               Logger.Log(VRCORE.Logger_BC,
                                          "[BC] VRAssistHelper::notifyClientFocused, " +
                                          "call IVROEMService_api1 notifyClientFocused");
                               mOEMService_api1.notifyClientFocused(focused);
                               Log.d(TAG, "after mOEMService.notifyClientFocused()");
                           } catch (RemoteException e) {
                               Log.e(TAG, e.toString());
                           }
                       }
                    }
                 }
    }

    /**
     * Same shape as notifyClientFocused. Foreground state is not cached, so it is lost if sent
     * before the connection.
     */
    public void notifyClientForeground(boolean fg) {
        Log.d(TAG, "notifyClientForeground");
        if (mExistOEMService) {
            synchronized (mLock) {
                if (mOEMService_api1 != null) {
                    try {
                        Log.d(TAG, "before mOEMService.notifyClientForeground()");
                        Logger.Log(VRCORE.Logger_BC,
                                "[BC] VRAssistHelper::notifyClientForeground, " +
                                        "call IVROEMService_api1 notifyClientForeground");
                        mOEMService_api1.notifyClientForeground(fg);
                        Log.d(TAG, "after mOEMService.notifyClientForeground()");
                    } catch (RemoteException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        }
    }

    /**
     * Returns null when the vendor service exists but is not connected or the remote call fails,
     * and also in wait-for-HMD mode before the HMD is seen. Without the vendor service and with
     * waiting disabled, it builds a passing result every time from the current external-display
     * flag.
     */
    public VRValidationResult checkValidation() {
        Log.d(TAG, "checkValidation");
        VRValidationResult result = null;
        if (mExistOEMService) {
            synchronized (mLock) {
                if (mOEMService_api1 != null) {
                    try {
                        Log.d(TAG, "before mOEMService.checkValidation()");
                        Logger.Log(VRCORE.Logger_BC,
                                "[BC] VRAssistHelper::checkValidation, call IVROEMService_api1 checkValidation");
                        result = mOEMService_api1.checkValidation();
                        Log.d(TAG, "after mOEMService.checkValidation()");
                    } catch (RemoteException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        } else if (mSupportWaitHMDFeature) {
            Log.i(TAG, "No OEM service, get validation result from vr server.");
            result = mValidationResult;
        } else {
            Log.i(TAG, "No OEM service, disable wait HMD feature, just pass validation check.");
            boolean hasExternal = hasExternalDisplay();
            result = new VRValidationResult(true, hasExternal, hasExternal);
        }
        return result;
    }

    /**
     * Caller must hold mLock and have checked mOEMService_api1 for null. Fields not carried by
     * this event type keep their Invalid or None defaults, and any integer outside an OEM enum is
     * mapped to that enum's Invalid or None value. Events whose type is not in VREventType are not
     * sent, but tracking-mode listeners have already been told by then.
     */
    private void composeOEMEvent(VREvent event, VRDeviceState deviceState) {
        try {
            Log.d(TAG, "Send VREvent to VROEMService, event Type: " + event.eventType);

            int devIdx = event.trackedDeviceIndex;
            int devType = deviceState.config.common.deviceType;
            int trackerType = VRExternalTrackerType.VRExternalTrackerType_Invalid.getValue();
            int errorType = VRDeviceErrorStatus.VRDeviceErrorStatus_None.getValue();
            int trmode = VRTrackingMode.VRTrackingMode_Invalid.getValue();
            int visible = VRArenaVisible.VRArenaVisible_Invalid.getValue();

            // Each of these three event types fills one field from a different payload accessor:
            // the device error, the tracking mode or the arena visibility. Every other type reads
            // no payload.
            if (event.eventType == 30006) {
                errorType = (int) event.data.getDeviceError().errorType;
            } else if (event.eventType == 30106) {
                trmode = event.data.getTrackingMode().trmode;
                // Listeners run here while the caller holds mLock and before the event is mapped
                // or sent.
                Iterator<OnTrackingModeChangedListener> iterator = mOnTrackingModeChangedListeners
                        .iterator();
                while (iterator.hasNext()) {
                    OnTrackingModeChangedListener listener = iterator.next();
                    listener.onTrackingModeChangedListener(trmode);
                }
            } else if (event.eventType == 30107) {
                visible = event.data.getArenaVisibleSetting().value;
                Log.d(TAG, "onEvent, event Type: " + event.eventType + ", arenaVisible: " + visible);
            }
            // external tracker device type
            if (devType == 4) {
                trackerType = deviceState.config.tracker.trackerType;
            }
            // Example: a type not in VREventType skips the whole block, so nothing reaches the
            // service and no error is logged.
            if (VREventType.contains(event.eventType)) {
                VREventType vrEvent = VREventType.intToEnum(event.eventType);

                VRDeviceType vrDeviceType;
                if (VRDeviceType.contains(devType)) {
                    vrDeviceType = VRDeviceType.intToEnum(devType);
                } else {
                    vrDeviceType = VRDeviceType.VRDeviceType_Invalid;
                }

                VRExternalTrackerType vrTrackerType;
                if (VRExternalTrackerType.contains(trackerType)) {
                    vrTrackerType = VRExternalTrackerType.intToEnum(trackerType);
                } else {
                    vrTrackerType = VRExternalTrackerType.VRExternalTrackerType_Invalid;
                }
                VRDeviceErrorStatus status;
                if (VRDeviceErrorStatus.contains(errorType)) {
                    status = VRDeviceErrorStatus.intToEnum(errorType);
                } else {
                    status = VRDeviceErrorStatus.VRDeviceErrorStatus_None;
                }
                VRTrackingMode mode;
                if (VRTrackingMode.contains(trmode)) {
                    mode = VRTrackingMode.intToEnum(trmode);
                } else {
                    mode = VRTrackingMode.VRTrackingMode_Invalid;
                }
                VRArenaVisible arenaVisible;
                if (VRArenaVisible.contains(visible)) {
                    arenaVisible = VRArenaVisible.intToEnum(visible);
                } else {
                    arenaVisible = VRArenaVisible.VRArenaVisible_Invalid;
                }
                VROEMEvent oemEvent = new VROEMEvent(vrEvent, devIdx, vrDeviceType,
                    vrTrackerType,
                    status,
                    mode,
                    arenaVisible,
                    event.monotimeNs);

                Logger.Log(VRCORE.Logger_BC,
                        "[BC] VRAssistHelper::onEvent, call IVROEMService_api1 onEvent");
                mOEMService_api1.onEvent(oemEvent);
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Looks up the device state for every event. The activation and deactivation handling keeps
     * mDevStateMap in step, so a deactivated device can still be described after the native server
     * no longer returns its state.
     */
    @Override
    public void onEvent(VREvent event) {

        VRDeviceState deviceState = NativeServer.getDeviceInfo(event.trackedDeviceIndex);

        // 100: device activated
        if (event.eventType == 100 &&
            event.trackedDeviceIndex >= 0){
                // Stored even when the lookup returned null. getCacheParameters checks for a null
                // entry.
                mDevStateMap.put(event.trackedDeviceIndex, deviceState);
        }

        // Without a state the event is dropped, except for a deactivation whose device is cached.
        // That cache entry is used once and removed. A deactivation that still has a live state
        // leaves its cache entry in place.
        if (deviceState == null) {
            // 101: device deactivated, fall back to the cached state
            if (event.eventType == 101 &&
                mDevStateMap.containsKey(event.trackedDeviceIndex) &&
                event.trackedDeviceIndex >= 0) {
                    deviceState = mDevStateMap.get(event.trackedDeviceIndex);
                    mDevStateMap.remove(event.trackedDeviceIndex);
            } else {
                Log.d(TAG, "Can't get device state [" + event.trackedDeviceIndex + "]");
                return;
            }
        }

        if (mExistOEMService) {
            synchronized (mLock) {
                if (mOEMService_api1 != null) {
                    // Checked after the lock is taken. While the server is not running, events are
                    // dropped only on the vendor path.
                    if (!VRService_api1.sIsRunning) {
                        Log.w(TAG, "Server is not running.");
                        return;
                    }
                    composeOEMEvent(event, deviceState);
                }
            }
        } else if (mSupportWaitHMDFeature) {
            // Only the HMD, device 0, affects readiness. Its first activation after start() in
            // waiting mode builds and broadcasts the result that checkValidation later returns.
            if (event.trackedDeviceIndex == 0 &&
                    event.eventType == 100) {
                if (mWaitForHMD) {
                    Log.i(TAG, "HMD is connecting, send server ready to client.");
                    mWaitForHMD = false;
                    boolean hasExternal = hasExternalDisplay();
                    mValidationResult = new VRValidationResult(true, hasExternal, hasExternal);
                    if (mVRService_api1 != null) {
                        passOEMInternalBinderStatus(mOEMInternalBinder, true);
                        mVRService_api1.broadcastServerReady(mValidationResult);
                    }
                }
            } else if (event.trackedDeviceIndex == 0 &&
                    event.eventType == 101) {
                 if (VRService_api1.sIsRunning && mVRService_api1 != null) {
                    Log.i(TAG, "HMD is disconnected, suggest to kill all VR APs.");
                }

            }
        }
    }

    /**
     * The value is stored even when no service is connected, so onServiceConnected can send it
     * later. "Not bind" is logged when the interface is null, even if the binding exists.
     */
    public void notifyFotaRunning(boolean running) {
        Log.d(TAG, "notifyFotaRunning() running: " + running);
        mFotaRunning = running;
        if (mExistOEMService) {
            synchronized (mLock) {
                if (mOEMService_api1 != null) {
                    try {
                        Log.d(TAG, "before mOEMService.notifyFotaRunning()");
                        Logger.Log(VRCORE.Logger_BC,
                                "[BC] VRAssistHelper::notifyFotaRunning, " +
                                        "call IVROEMService_api1 notifyFotaRunning");
                        mOEMService_api1.notifyFotaRunning(running);
                        Log.d(TAG, "after mOEMService.notifyFotaRunning()");
                    } catch (RemoteException e) {
                        Log.e(TAG, e.toString());
                    }
                } else {
                    Log.w(TAG, "Not bind VROEMService.");
                }
            }
        }
    }

    /**
     * Vendor path: forwards only when both the event type and the button id map to the OEM enums.
     * Otherwise the event is dropped. No-service path: drives the per-device timer from button 0
     * and button 1.
     */
    public void onButtonEvent(int devId, int eventType, int buttonID, long ticks) {

        Log.d(TAG, "onButtonEvent() devId("+devId+"), " +
                "type("+eventType+"), buttonID("+buttonID+"), ticks("+ticks+")");
        if (mExistOEMService) {
            synchronized (mLock) {
                if (mOEMService_api1 != null) {
                    try {
                        if (VREventType.contains(eventType) && VRInputId.contains(buttonID)) {
                            VROEMEvent buttonEvent = new VROEMEvent(VREventType.intToEnum(eventType),
                                    devId, VRInputId.intToEnum(buttonID), ticks);
                            Logger.Log(VRCORE.Logger_BC,
                                    "[BC] VRAssistHelper::onButtonEvent, call IVROEMService_api1 onEvent");
                            mOEMService_api1.onEvent(buttonEvent);
                        } else
                            return;
                    } catch (RemoteException e) {
                        Log.e(TAG, e.toString());
                    }
                } else {
                    Log.w(TAG, "Not bind VROEMService.");
                }
            }
        } else {
            switch (buttonID) {
                case 0: {
                    // For button 0, event type 200 stores the ticks and arms a LONG_PRESS_SEC (2
                    // s) timer keyed by devId. Type 201 zeroes the ticks and cancels the timer.
                    // Any other type only zeroes the ticks.
                    if (eventType == 200) {
                        mDevLastTicks.put(devId, ticks);
                        mEventTimer.TriggerTimer(devId, LONG_PRESS_SEC, this);
                    } else if (eventType == 201) {
                        mDevLastTicks.put(devId, 0L);
                        mEventTimer.CancelTimer(devId);
                    } else {
                        mDevLastTicks.put(devId, 0L);
                    }
                    break;
                }
                case 1: {
                    // Type 200 on button 1 cancels a timer that button 0 armed for the same
                    // device.
                    if (eventType == 200)
                        mEventTimer.CancelTimer(devId);
                    break;
                }
            }
        }
    }

    /**
     * Forwards analog input only while connected and only for button ids that VRInputId knows.
     * Nothing happens on the no-service path.
     */
    public void onAnalogData(int devId, int buttonID, PointF data, long ticks){

        if (mExistOEMService) {
            synchronized (mLock) {
                if (mOEMService_api1 != null) {
                    try {
                        if (VRInputId.contains(buttonID)) {
                            Logger.Log(
                                    9,
                                    "[BC] VRAssistHelper::onAnalogData, call IVROEMService_api1 onAnalogData");
                            mOEMService_api1.onAnalogData(devId,
                                    VRInputId.intToEnum(buttonID), data, ticks);
                        } else
                            return;
                    } catch (RemoteException e) {
                        Log.e(TAG, e.toString());
                    }
                } else {
                    Log.w(TAG, "Not bind VROEMService.");
                }
            }
        }
    }

    /**
     * The covered state is cached before forwarding, so getParameters can report it on either
     * path.
     */
    public void triggerProximity(boolean triggered) {
        Log.d(TAG, "triggerProximity triggered("+triggered+")");

        mHMDPSenorCoverd = triggered;

        if (mExistOEMService) {
            synchronized (mLock) {
                if (mOEMService_api1 != null) {
                    try {
                        Logger.Log(VRCORE.Logger_BC,
                            "[BC] VRAssistHelper::triggerProximity, call IVROEMService_api1 notifyProximityTriggered");
                        Log.d(TAG, "before mOEMService.triggerProximity()");
                        mOEMService_api1.notifyProximityTriggered(triggered);
                        Log.d(TAG, "after mOEMService.triggerProximity()");
                    } catch (RemoteException e) {
                        Log.e(TAG, e.toString());
                    }
                } else {
                    Log.w(TAG, "Not bind VROEMService.");
                }
            }
        }
    }

    /**
     * Called from onServiceConnected while mLock is held. It only has an effect when the service
     * exists, is bound and its interface is set.
     */
    public void registerAssistClient() {
        Log.d(TAG, "registerAssistClient()");
        if (mExistOEMService) {
            if (mBindOEMService) {
                synchronized (mLock) {
                    if (mOEMService_api1 != null) {
                        try {
                            Log.d(TAG, "before mOEMService.registerClient()");
                            Logger.Log(VRCORE.Logger_BC,
                                       "[BC] VRAssistHelper::registerAssistClient, call IVROEMService_api1 registerClient");
                            mOEMService_api1.registerClient(mAssistToken);
                            Log.d(TAG, "after mOEMService.registerClient()");
                        } catch (RemoteException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }
            } else {
                Log.w(TAG, "Not bind VROEMService");
            }
        }
    }

    /**
     * Releases everything tied to the binding, in this order: remote unregister, death unlink,
     * flag reset, clients told the internal binder is gone, then unbind. Afterwards start() and
     * the other calls see an unbound service until initOEMService runs again.
     */
    public void unregisterAssistClient() {
        Log.d(TAG, "unregisterAssistClient()");

        if (mExistOEMService) {
            if (mBindOEMService) {
                synchronized (mLock) {
                    if (mOEMService_api1 != null) {
                        try {
                            Log.d(TAG, "before mOEMService.unregisterClient()");
                            Logger.Log(VRCORE.Logger_BC,
                                    "[BC] VRAssistHelper::unregisterAssistClient," +
                                    "call IVROEMService_api1 unregisterClient");
                            mOEMService_api1.unregisterClient(mAssistToken);
                            Log.d(TAG, "after mOEMService.unregisterClient()");
                        } catch (RemoteException e) {
                            Log.e(TAG, e.toString());
                        }
                    } else {
                        Log.w(TAG, "No VROEMService");
                    }

                    if (mOEMServiceIBinder != null) {
                        Log.d(TAG, "unregisterAssistClient() unlinkToDeath VROEMService");
                        mOEMServiceIBinder.unlinkToDeath(mOEMServiceDeathRecipient, 0);
                        mOEMServiceIBinder = null;
                    }

                    mBindOEMService = false;
                    mStartBeforeConnect = false;
                    mOEMService_api1 = null;
                    passOEMInternalBinderStatus(mOEMInternalBinder, false);
                    mOEMInternalBinder = null;
                    try {
                        // unbindService throws if the connection is no longer registered, for
                        // example after an earlier teardown, so the exception is logged and not
                        // passed on.
                        mContext.unbindService(mOEMServiceConnection);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            } else {
                Log.w(TAG, "Not bind VROEMService");
            }
        }
    }

    /**
     * Sends VRServerState_STOP when the server service has not been attached. Otherwise it sends
     * the server's current state.
     */
    public void notifyVRServerState() {
        Log.d(TAG, "notifyVRServerState()");
        if (mExistOEMService) {
            if (mBindOEMService) {
                synchronized (mLock) {
                    if (mOEMService_api1 != null) {
                        try {
                            VRServerState state = VRServerState.VRServerState_STOP;
                            if (mVRService_api1 != null) {
                                state = mVRService_api1.getServerState();
                            }
                            Log.d(TAG, "before mOEMService.notifyVRServerState()");
                            Logger.Log(VRCORE.Logger_BC,
                                    "[BC] VRAssistHelper::notifyVRServerState, " +
                                            "call IVROEMService_api1 notifyVRServerState");
                            mOEMService_api1.notifyVRServerState(state);
                            Log.d(TAG, "after mOEMService.notifyVRServerState()");
                        } catch (RemoteException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }
            } else {
                Log.w(TAG, "Not bind VROEMService");
            }
        }
    }

    /**
     * Returns false when the native server status is not available, which the readiness results
     * then report as no external display.
     */
    public boolean hasExternalDisplay() {
        Log.d(TAG, "hasExternalDisplay()");
        VRServerStatus serverStatus = NativeServer.getVRServerStatus();
        if(serverStatus == null) {
            Log.e(TAG, "unable to get server info");
            return false;
        }

        return serverStatus.display.hasExternalDisplay;
    }

    /**
     * Device index 0 is treated as the HMD throughout this class. False is returned when its state
     * is not available.
     */
    public boolean hasProximitySensor() {
        Log.d(TAG, "hasProximitySensor()");

        VRDeviceState hmdState = NativeServer.getDeviceInfo(0);
        if(hmdState == null) {
            Logger.Log("can't get HMD device state");
            return false;
        }

        return hmdState.config.hmd.containsProximitySensor;
    }

    /**
     * Returns -1.0f when the HMD state is missing, when the HMD does not report battery status, or
     * when the native call throws.
     */
    public float getHmdBatteryPercentage() {
        Log.d(TAG, "getHmdBatteryPercentage()");
        float hmdBattery = -1.0f;
        VRDeviceState hmdState = NativeServer.getDeviceInfo(0);

        if(hmdState == null) {
            Logger.Log("can't get HMD device state");
            return hmdBattery;
        }

        boolean hmdProvideBatteryStatus = hmdState.config.common.deviceProvidesBatteryStatus;
        Logger.Log("HMD provides battery status: " + hmdProvideBatteryStatus);
        if (hmdProvideBatteryStatus) {
            try {
                return NativeServer.getHmdBatteryPercentage();
            } catch (RemoteException e) {
                Log.e(TAG,"get exception",e);
            }
        }

        return hmdBattery;
    }

    /**
     * Same gating and -1.0f fallback as getHmdBatteryPercentage, applied to the temperature
     * reading.
     */
    public float getHmdBatteryTemperature() {
        Log.d(TAG, "getHmdBatteryTemperature()");
        float hmdBattery = -1.0f;
        VRDeviceState hmdState = NativeServer.getDeviceInfo(0);

        if(hmdState == null) {
            Logger.Log("can't get HMD device state");
            return hmdBattery;
        }

        boolean hmdProvideBatteryStatus = hmdState.config.common.deviceProvidesBatteryStatus;
        Logger.Log("HMD provides battery status: " + hmdProvideBatteryStatus);
        if (hmdProvideBatteryStatus) {
            try {
                return NativeServer.getHmdBatteryTemperature();
            } catch (RemoteException e) {
                Log.e(TAG,"get exception",e);
            }
        }

        return hmdBattery;
    }

    /**
     * Counts connected devices of type 2. Example: a connected HMD, one connected controller and
     * one disconnected controller give 1. Returns 0 when the server status is not available.
     */
    public int getConnectedCountrollerCount() {
        Log.d(TAG, "getConnectedCountrollerCount()");

        int ret = 0;
        VRServerStatus serverStatus = NativeServer.getVRServerStatus();
        if(serverStatus == null) {
            Log.e(TAG, "unable to get server info");
            return 0;
        }

        // device type 2: controller
        for(VRDeviceState state : serverStatus.deviceState) {
            if(state.connected == true &&  2 == state.config.common.deviceType) {
                ret++;
            }
        }
        return ret;
    }

    /**
     * The recenter type's integer value goes as the first argument, together with a fixed event
     * code, so the native server delivers it to clients.
     */
    public void triggerRecenter(RecenterType type) {
        Log.d(TAG, "triggerRecenter() type: " + type);
        NativeServer.setEventToClient(type.getValue(),
            30018);
    }

    /**
     * Synchronizes on this helper object, not on mLock, so it only serialises callers of this
     * method.
     */
    public synchronized void setActivityLevel(int level) {
        Log.d(TAG, "setActivityLevel() Level(" + level + ")");
        NativeServer.setActivityLevel(level);
    }

    /**
     * Reads the live native state of device 0. The cached mDevStateMap entry is not used here.
     */
    public boolean isHMDConnected() {
        Log.d(TAG, "isHMDConnected()");

        boolean connect = false;

        VRDeviceState hmdState = NativeServer.getDeviceInfo(0);
        if (hmdState == null) {
            Logger.Log("can't get HMD device state");
            return connect;
        }

        connect = hmdState.connected;
        Logger.Log("The connection status of HMD: " + connect);

        return connect;
    }

    /**
     * Answers from cached state only for device 0 and the key "PSensorCoveredState". A null result
     * for any other case makes getParameters ask the native server. Example: a cached HMD with a
     * proximity sensor after triggerProximity(true) gives "true". An HMD without the sensor gives
     * "false".
     */
    private String getCacheParameters(int devId, String params) {
        String result = null;
        if (!mDevStateMap.containsKey(devId)) {
            Log.w(TAG,"getCacheParameters() not find device in map.");
            return result;
        }

        if (devId == 0) {
            switch(params) {
                case "PSensorCoveredState":
                    VRDeviceState hmdState = mDevStateMap.get(devId);
                    if (hmdState != null &&
                            hmdState.config.hmd.containsProximitySensor) {
                        result = Boolean.toString(mHMDPSenorCoverd);
                    } else {
                        result = Boolean.toString(false);
                    }
                    break;
                default:
                    break;
            }
        }
        Log.d(TAG,"getCacheParameters() device("+devId+"), params("+params+"), "+"result("+result+")");
        return result;
    }

    /**
     * Returns "" instead of null when the cache has no answer and the native call throws.
     */
    public String getParameters(int devId, String params) {
        Log.d(TAG,"getParameters() device("+devId+"), params("+params+")");
        String result = getCacheParameters(devId, params);
        if (result != null) {
            return result;
        }

        result = "";
        try {
            result = NativeServer.getParameters(devId, params);
        } catch (RemoteException e) {
            Log.e(TAG,"get exception",e);
        }
        return result;
    }

    /**
     * Returns -1 both when the device has no state and when the native query throws, so callers
     * cannot tell the two apart.
     */
    public int getDevicePropertyStatus(int devId, int type) {
        Log.d(TAG,"getDevicePropertyStatus("+devId+" , "+type+" ) ");
        int result = -1;
        VRDeviceState deviceState = NativeServer.getDeviceInfo(devId);

        if (deviceState == null) {
           Logger.Log("can't get device state");
           return -1;
        }
        try {
            result = NativeServer.getDevicePropertyStatus(devId, type);
        } catch (RemoteException e) {
            Log.e(TAG, "get exception", e);
        }
        return result;
    }

    /**
     * Sends one of two fixed event codes chosen by isValid, with a zero argument, to the native
     * server's clients.
     */
    public void setControllerPoseValid (boolean isValid) {
        Log.d(TAG, "setControllerPoseValid("+isValid+")" );
        if(isValid) {
            NativeServer.setEventToClient(0, 30027);
        } else {
            NativeServer.setEventToClient(0, 30028);
        }
    }

     /**
      * Returns null when the vendor service is missing, unbound, not yet connected or the remote
      * call fails.
      */
     public Bundle getConfigBundle(String key) {
         Log.d(TAG, "getConfigBundle() key: " + key);
         Bundle result = null;

         if (mExistOEMService) {
             if (mBindOEMService) {
                 synchronized (mLock) {
                     if (mOEMService_api1 != null) {
                         try {
                             Log.d(TAG, "before mOEMService.getConfigBundle()");
                             Logger.Log(VRCORE.Logger_BC,
                                     "[BC] VRAssistHelper::getConfigBundle, " +
                                             "call IVROEMService_api1 getConfigBundle");
                             result = mOEMService_api1.getConfigBundle(key);
                             Log.d(TAG, "after mOEMService.getConfigBundle()");
                         } catch (RemoteException e) {
                             Log.e(TAG, e.toString());
                         }
                     }
                 }
             } else {
                 Log.w(TAG, "Not bind VROEMService");
             }
         }
         return result;
     }

     /**
      * Same availability rules as getConfigBundle. A null result means the value could not be
      * fetched.
      */
     public String getConfigData(String key) {
         Log.d(TAG, "getConfigData() key: " + key);
         String result = null;

         if (mExistOEMService) {
             if (mBindOEMService) {
                 synchronized (mLock) {
                     if (mOEMService_api1 != null) {
                         try {
                             Log.d(TAG, "before mOEMService.getConfigData()");
                             Logger.Log(VRCORE.Logger_BC,
                                     "[BC] VRAssistHelper::getConfigData, " +
                                             "call IVROEMService_api1 getConfigData");
                             result = mOEMService_api1.getConfigData(key);
                             Log.d(TAG, "after mOEMService.getConfigData()");
                         } catch (RemoteException e) {
                             Log.e(TAG, e.toString());
                         }
                     }
                 }
             } else {
                 Log.w(TAG, "Not bind VROEMService");
             }
         }
         return result;
     }

    /**
     * Listeners stay registered for the life of the helper. Each later connection calls them
     * again.
     */
    public void addOnOemServiceConnectedListener(OnOemServiceConnectedListener listener) {
        mOnOemServiceConnectedListeners.add(listener);
    }

    /**
     * Called from composeOEMEvent on the thread that delivers native events, while mLock is held.
     */
    public void addOnTrackingModeChangedListener(OnTrackingModeChangedListener listener) {
        mOnTrackingModeChangedListeners.add(listener);
    }

    /**
     * Wraps the new mode's integer value in a VREvent of a fixed type and broadcasts it to all VR
     * clients through the native server.
     */
    private void notifyVRInteractionModeChanged (VRInteractionMode mode) {
        Log.d(TAG, "notifyVRInteractionModeChanged " + mode );
        VREvent event = new VREvent();
        event.eventType = 1001;
        event.data = new VREvent_Data();
        VREvent_InteractionMode interactionMode = new VREvent_InteractionMode();
        interactionMode.mode = mode.getValue();
        event.data.setInteractionMode(interactionMode);
        NativeServer.broadcastEventToClient(event);
    }

    /**
     * Same pattern as notifyVRInteractionModeChanged, with a gaze-trigger payload and its own
     * fixed event type.
     */
    private void notifyVRGazeTriggerTypeChanged (VRGazeTriggerType type) {
        Log.d(TAG, "notifyVRGazeTriggerTypeChanged " + type );
        VREvent event = new VREvent();
        event.eventType = 1002;
        event.data = new VREvent_Data();
        VREvent_GazeTriggerType gazeTrigger = new VREvent_GazeTriggerType();
        gazeTrigger.type = type.getValue();
        event.data.setGazeTrigger(gazeTrigger);
        NativeServer.broadcastEventToClient(event);
    }

    /**
     * With available true the binder is broadcast, with false clients get null. Nothing is sent
     * when either the server service or oemBinder is null, so callers must run this before
     * clearing mOEMInternalBinder.
     */
    private void passOEMInternalBinderStatus(IBinder oemBinder, boolean available) {
        Log.d(TAG,"passOEMInternalBinderStatus: oemBinder = " + oemBinder);
        if (mVRService_api1 != null && oemBinder != null) {
            if (available) {
                mVRService_api1.broadcastOEMInternalBinderToClient(oemBinder);
            }
            else {
                mVRService_api1.broadcastOEMInternalBinderToClient(null);
            }
        }
    }

    /**
     * May return null while no service is connected or after a disconnect or teardown.
     */
    public IBinder getOEMInternalBinder(){
        return mOEMInternalBinder;
    }

    /**
     * Returns null for every name.
     */
    IBinder getPluginModule(String name) {
        return null;
    }

    /**
     * Returns false when the service cannot be reached or the remote call throws. Otherwise it
     * returns the service's own answer.
     */
    public boolean setPerformanceLevel(int performanceDomain, int level){
        boolean ret = false;
        if (mExistOEMService) {
             if (mBindOEMService) {
                 synchronized (mLock) {
                     if (mOEMService_api1 != null) {
                         try {
                             Log.d(TAG, "before mOEMService.setPerformanceLevel()");
                             Logger.Log(VRCORE.Logger_BC,
                                     "[BC] VRAssistHelper::setPerformanceLevel, " +
                                             "call IVROEMService_api1 setPerformanceLevel");
                             ret = mOEMService_api1.setPerformanceLevel(performanceDomain, level);
                             Log.d(TAG, "after mOEMService.setPerformanceLevel()");
                         } catch (RemoteException e) {
                             Log.e(TAG, e.toString());
                         }
                     }
                 }
             } else {
                 Log.w(TAG, "Not bind VROEMService");
             }
        }
        return ret;
    }

    /**
     * Same availability rules and false fallback as setPerformanceLevel, applied to thread
     * scheduling.
     */
    public boolean setThreadSchedPolicy(int policy, int prio) {
        boolean ret = false;
        if (mExistOEMService) {
            if (mBindOEMService) {
                synchronized (mLock) {
                    if (mOEMService_api1 != null) {
                        try {
                            Log.d(TAG, "before mOEMService.setThreadSchedPolicy()");
                            Logger.Log(VRCORE.Logger_BC,
                                    "[BC] VRAssistHelper::setThreadSchedPolicy, " +
                                            "call IVROEMService_api1 setThreadSchedPolicy");
                            ret = mOEMService_api1.setThreadSchedPolicy(policy, prio);
                            Log.d(TAG, "after mOEMService.setThreadSchedPolicy()");
                        } catch (RemoteException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }
            } else {
                Log.w(TAG, "Not bind VROEMService");
            }
        }
        return ret;
    }

}
