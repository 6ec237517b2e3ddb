/*
 * Hosts a bound service whose Binder lets one foreground VR activity register as the overlay
 * renderer and lets overlay services register event listeners, then relays between the two sides.
 * Overlay requests from services (create, show, hide, pose, color, size) are forwarded to
 * whichever activity callback registered last. Lifecycle, button, ray, trigger and mode events
 * from the activity fan out to the dashboard service callback and to two listener maps keyed by
 * service name. Static maps guarded by two locks hold this state: mActivitySideLock for activity
 * registration and lifecycle, mServiceSideLock for listener registration and overlay calls. Named
 * overlays get ids from a fixed range and follow priority policies read from OEM configuration,
 * and death recipients clean up when either side's process dies.
 */
package com.htc.vr.core.server;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.htc.vr.core.server.overlay.OverlayPolicies;
import com.htc.vr.core.server.overlay.OverlayPolicy;
import com.htc.vr.core.server.utils.JsonUtil;
import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;
import com.htc.vr.sdk.overlay.IVRDashboardService;
import com.htc.vr.sdk.overlay.IVROverlayActivityCallback;
import com.htc.vr.sdk.overlay.IVROverlayCameraApi;
import com.htc.vr.sdk.overlay.IVROverlayEventCallback;
import com.htc.vr.sdk.overlay.IVROverlayServiceManager;
import com.htc.vr.sdk.overlay.VRActivityStatus;
import com.htc.vr.sdk.overlay.VROverlayError;
import com.htc.vr.sdk.overlay.VROverlayServiceStatus;
import com.htc.vr.sdk.util.ServiceRebindableConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vive.wave.vr.oem.lib.OEMData;

/**
 * Most state is static, so it outlives a single Service instance within the process and a
 * recreated service sees the same registrations. The per-instance fields hold the loaded policies,
 * the tracking mode and the see-through connection.
 */
public class VROverlayServiceManager extends Service {

    private static final String TAG = "VROverlayServiceManager";

    /**
     * Component names used to build bind intents. DASHBOARD_SERVICE_CLASS_NAME is also the
     * registration name that routes a listener into mDashboardServiceEvent instead of a map.
     */
    private static final String OEM_SERVICE_PACKAGE_NAME = "vive.wave.vr.oem";
    private static final String NOTIFICATIONOVERLAY_SERVICE_CLASS_NAME = "com.htc.vr.core.server.VRNotificationService";
    private static final String SERVICE_PACKAGE_NAME = "com.htc.vr.core.server";
    private static final String DASHBOARD_SERVICE_CLASS_NAME = "com.htc.vr.core.server.DashboardService";

    /**
     * Version assumed for clients that register through registerCallback without giving one.
     * genOverlayWithName treats this version and anything older as clients whose activity picks
     * the overlay id itself.
     */
    private static final String mDefaultClientVersion = "2.0.17";
    private static String mClientVersion = mDefaultClientVersion;

    /**
     * Callback of the activity that registered last. Every overlay call is routed to it, and while
     * it is null those calls report OverlayUnavailable or a failure value such as -1 or null.
     */
    private static IVROverlayActivityCallback mForegroundActivity;
    /**
     * Maps a caller's first package name to the callback it registered, so
     * isCallerForegroundActivity can tell a background caller from the current foreground one.
     */
    private static HashMap<String, IVROverlayActivityCallback> mActivityMap = new HashMap<>();
    /**
     * Replaced on every onBind. ServiceDeathRecipient calls delOverlay through it, so a dead
     * service's overlay is removed by the same path clients use.
     */
    private static IVROverlayServiceManager mManagerBinder;
    private static String eventHandlerId = null;
    /**
     * The dashboard service's listener is held apart from the maps because its events are gated on
     * the dashboard being shown. Listeners reporting isDashboardTab go into
     * mDashboardOverlayEventMap and get the same gating; all others go into
     * mOverlayServiceEventMap and always receive events.
     */
    private static IVROverlayEventCallback mDashboardServiceEvent = null;
    private static HashMap<String, IVROverlayEventCallback> mDashboardOverlayEventMap = new HashMap<>();
    private static HashMap<String, IVROverlayEventCallback> mOverlayServiceEventMap = new HashMap<>();
    /**
     * Name-to-id table for overlays created through genOverlayWithName on the newer client path.
     * Each new name takes mOverlaySN and increments it, and ids are never reused. Starting at 10
     * with mOverlaySNMax at 30, ids 10 to 30 are handed out, so the 22nd distinct name is refused
     * with -1.
     */
    private static HashMap<String, Integer> mInternalOverlayServices = new HashMap<>();
    private static int mOverlaySN = 10;
    private static final int mOverlaySNMax = 30;
    private static IVRDashboardService mDashboardService;
    /**
     * Rebuilt from scratch on every getVROverlayServices call; the list itself is the lock for
     * that rebuild.
     */
    private static List<VROverlayServiceStatus> serviceStatuses = new ArrayList<>();
    /**
     * Last lifecycle state reported by the foreground activity, returned by getVRActivityStatus.
     * It becomes ON_UNKNOWN when the foreground activity's binder dies.
     */
    private static VRActivityStatus vrActivityStatus = VRActivityStatus.ON_UNKNOWN;
    /**
     * After each activity registration this holds only the new foreground callback's death
     * recipient, because earlier ones are unlinked and cleared first.
     */
    private static List<ActivityDeathRecipient> mDeathHandlerList = new ArrayList<>();
    /**
     * One death recipient per registered service name; each carries the overlay id to delete when
     * that service's process dies.
     */
    private static HashMap<String, ServiceDeathRecipient> mServiceDeathHandlerMap = new HashMap<>();
    /**
     * Lower bound and current value of the system overlay duration. SetSystemOverlayDuration
     * ignores anything below the bound, and registration pushes the current value to every new
     * foreground activity.
     */
    private static int MinimumSystemOverlayDuration = 1000;
    private static int SystemOverlayDuration = 5000;
    /**
     * Last default trigger id reported through onDefaultTriggerIdChanged, returned by
     * getDefaultTriggerId.
     */
    private static VRInputId mDefaultTriggerId = VRInputId.Trigger;
    /**
     * Java monitors are reentrant, so methods holding a lock may call other Binder methods that
     * take the same lock on the same thread; handlePolicy relies on this when it calls
     * isOverlayShow and hideOverlay.
     */
    private static Object mActivitySideLock = new Object();
    private static Object mServiceSideLock = new Object();

    /**
     * Filled by the inject call in onCreate; onCreate checks it for null before adding listeners.
     */
    @Inject
    VRAssistHelper mAssistHelper;

    /**
     * A component counts as a VR overlay service only if its manifest declares exactly this
     * permission on the service.
     */
    private static final String OVERLAY_PERMISSION = "com.htc.vr.permission.OVERLAY";

    private SeeThroughServiceConnection mSeeThroughConnection;
    /**
     * Stays -99 until the tracking-mode listener first reports a mode; getTrackingMode returns it
     * unchanged.
     */
    private int mTrackingMode = -99; // initial value: -99
    /**
     * Filled from OEM configuration or the default policy JSON. genOverlayWithName looks policies
     * up by name and showOverlay looks them up by id, after genOverlayWithName has assigned that
     * id.
     */
    private OverlayPolicies mPolicies = new OverlayPolicies();
    /**
     * Built from OEM configuration before the see-through service is bound, and handed to it in
     * onServiceConnected.
     */
    private Bundle mSeeThroughParameter;
    private IVROverlayCameraApi mVROverlayCameraApi = null;

    /**
     * Returns true only when the value is accepted and actually changes. With the bound at 1000
     * and the current value at 5000: 500 is rejected, 5000 is unchanged and returns false, 3000 is
     * stored and returns true. Callers use false to skip pushing the value to the foreground
     * activity.
     */
    public static boolean SetSystemOverlayDuration(int duration) {
        if (duration < MinimumSystemOverlayDuration) {
            return false;
        }
        if (SystemOverlayDuration == duration) {
            return false;
        }
        SystemOverlayDuration = duration;
        return true;
    }

    /**
     * Returns false for a null or empty string or for JSON that fails to parse; otherwise returns
     * whatever loadPolicies reports.
     */
    private boolean loadJsonPolicies(String jsonStr) {
        boolean ret = false;
        try {
            Log.i(TAG, "loadJsonPolicies() jsonStr = " + jsonStr);
            if (jsonStr != null && !jsonStr.isEmpty()) {
                JSONObject json = JsonUtil.getJSONObjectFromString(jsonStr);
                ret = loadPolicies(json);
            } else {
                Log.d(TAG, "loadJsonPolicies() jsonStr is null");
            }
        } catch (JSONException e) {
            Log.d(TAG, "loadJsonPolicies() e = " + e);
        }
        return ret;

    }


    /**
     * Expects a top-level "policy" array and turns each element into an OverlayPolicy. A missing
     * key or a malformed element stops the loop and returns false.
     */
    private boolean loadPolicies(JSONObject json) {
        try {
            JSONArray policyJsonArray = json.getJSONArray("policy");
            for (int i = 0; i < policyJsonArray.length(); i++) {
                JSONObject policyJsonObject = policyJsonArray.getJSONObject(i);
                mPolicies.add(new OverlayPolicy(policyJsonObject));
            }

        } catch (JSONException e) {
            Log.d(TAG, "loadPolicies  e = " + e);
            return false;
        }
        Log.d(TAG, "loadPolicies mPolicies.size() = " + mPolicies.size());
        return true;
    }

    private void dumpPolicy() {
        for (OverlayPolicy p :
                mPolicies) {
            p.dump();
        }
    }


    /**
     * The inject call must come before any use of mAssistHelper. The duration is read once here
     * and later changes arrive through the registered content observer.
     */
    @Override
    public void onCreate() {

        Log.d(TAG, "VROverlayServiceManager onCreate()  pid=" + pid);
        super.onCreate();
        ((VRServerApp) getApplication()).getAppComponent().inject(this);

        if (mAssistHelper != null) {
            mAssistHelper.addOnOemServiceConnectedListener(new VRAssistHelper.OnOemServiceConnectedListener() {
                @Override
                public void onOemServiceConnected() {
                    Log.d(TAG, "onOemServiceConnected() mPolicies.size() = " + mPolicies.size());
                    // Policies are loaded only while none exist, so a later reconnect of the OEM
                    // service does not load them again. The see-through parameters, however, are
                    // reloaded and the see-through service rebound on every connect.
                    if (mPolicies.size() == 0) {
                        loadPolicyFromOemService();
                    }
                    loadSeeThroughParameterFromOemService();
                }
            });

            mAssistHelper.addOnTrackingModeChangedListener(new VRAssistHelper.OnTrackingModeChangedListener() {
                @Override
                public void onTrackingModeChangedListener(int trackingMode) {
                    // The mode is stored before notifying listeners so getTrackingMode already
                    // returns the new value while listeners handle the change.
                    mTrackingMode = trackingMode;
                    handleMapOnTrackingModeChanged(mOverlayServiceEventMap, trackingMode);
                }
            });
        }

        // Applies the stored duration before registering the observer, so later changes go through
        // mHandler and onSystemOverlayDurantionChange.
        int duration = mSysCntObserver.getSystemOverlayDuration();
        SetSystemOverlayDuration(duration);
        SystemContentObserver.registerContentObserver(this, mSysCntObserver);

    }

    /**
     * Unbinds any earlier see-through connection first, so at most one connection object is bound
     * at a time.
     */
    private void connectSeeThroughOverlayService(String packageName, String serviceName) {
        Log.d(TAG, "initService()");
        if (mSeeThroughConnection != null) {
            mSeeThroughConnection.unbindService();
        }
        mSeeThroughConnection = new SeeThroughServiceConnection(packageName, serviceName);
        boolean bound = mSeeThroughConnection.bindService();
        Log.d(TAG, "initService() bound =  " + bound);
    }

    /**
     * A failed call removes the listener from mOverlayServiceEventMap only; this is the only map
     * handleMapOnTrackingModeChanged is used with.
     */
    private void handleCallbackOnTrackingModeChanged(String key, IVROverlayEventCallback cb, int trackingMode) {
        try {
            cb.onTrackingModeChanged(trackingMode);
        } catch (Exception e) {
            Log.d(TAG, "handleCallbackOnTrackingModeChanged() serviceName = " + key + " e = " + e);
            mOverlayServiceEventMap.remove(key);
            return;
        }
    }

    private void handleMapOnTrackingModeChanged(HashMap<String, IVROverlayEventCallback> map, int trackingMode) {
        // Iterates over a copy, so the callback helper can remove a failing entry from the live
        // map without a ConcurrentModificationException.
        Iterator<Map.Entry<String, IVROverlayEventCallback>> iter = new HashMap<>(map).entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, IVROverlayEventCallback> entry = iter.next();
            handleCallbackOnTrackingModeChanged(entry.getKey(), entry.getValue(), trackingMode);
        }
    }

    /**
     * Runs under mServiceSideLock so policy loading does not interleave with genOverlayWithName or
     * showOverlay reading mPolicies.
     */
    private void loadPolicyFromOemService() {
        synchronized (mServiceSideLock) {
            Log.i(TAG, "loadPolicyFromOemService() mAssistHelper = " + mAssistHelper);
            boolean result = false;
            if (mAssistHelper != null) {
                String policy = mAssistHelper.getConfigData("overlayPolicy");
                if (policy != null && !policy.isEmpty()) {
                    result = loadJsonPolicies(policy);
                    if (result) {
                        Log.i(TAG, "loadPolicyFromOemService() load from oem_service successfully");
                    }
                }
            }

            // Falls back to the built-in default policy JSON when the configuration is absent,
            // empty or fails to load.
            if (result == false) {
                Log.i(TAG, "loadPolicyFromOemService() load from oem_service failed, load default policy");
                loadJsonPolicies(OverlayPolicy.OVERLAY_POLICY_DEFAULT);
            }

            dumpPolicy();
        }
    }

    /**
     * Reads the see-through JSON from OEM configuration, copies its four ratios and display style
     * into a Bundle, and binds the service it names. Any exception while parsing or binding is
     * logged and leaves the previous state.
     */
    private void loadSeeThroughParameterFromOemService() {
        synchronized (mServiceSideLock) {
            Log.i(TAG, "loadSeeThroughParameterFromOemService() mAssistHelper = " + mAssistHelper);
            if (mAssistHelper != null) {
                String parameter = mAssistHelper.getConfigData(OEMData.System.SEETHROUGH_OVERLAY_PROPERTY);
                if (parameter != null && !parameter.isEmpty()) {
                    try {
                        Log.i(TAG, "loadSeeThroughParameterFromOemService() parameter = " + parameter + ", parameter.isEmpty() = " + parameter.isEmpty());
                        JSONObject jObj = JsonUtil.getJSONObjectFromString(parameter);
                        // The JSON keys are snake_case, for example left_ratio, and are stored
                        // under camelCase Bundle keys such as leftRatio.
                        mSeeThroughParameter = new Bundle();
                        mSeeThroughParameter.putFloat("leftRatio", JsonUtil.getJsonFloat(jObj, "left_ratio"));
                        mSeeThroughParameter.putFloat("topRatio", JsonUtil.getJsonFloat(jObj, "top_ratio"));
                        mSeeThroughParameter.putFloat("rightRatio", JsonUtil.getJsonFloat(jObj, "right_ratio"));
                        mSeeThroughParameter.putFloat("bottomRatio", JsonUtil.getJsonFloat(jObj, "bottom_ratio"));
                        mSeeThroughParameter.putString("displayStyle", JsonUtil.getJsonString(jObj, "display_style"));
                        String packageName = JsonUtil.getJsonString(jObj, "package_name");
                        String serviceName = JsonUtil.getJsonString(jObj, "service_name");
                        // Must come after the Bundle is built, because onServiceConnected sends
                        // mSeeThroughParameter to the service it connects to.
                        connectSeeThroughOverlayService(packageName, serviceName);
                    } catch (Exception e) {
                        Log.i(TAG, "loadSeeThroughParameterFromOemService() e = " + e);
                    }
                } else {
                    Log.i(TAG, "loadSeeThroughParameterFromOemService() cannot find the property from oem_service");
                }
            }
        }
    }

    /**
     * Receives duration changes for the content observer: message what 1 carries the new duration
     * boxed as an Integer in obj.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    int duration = (int) msg.obj;
                    onSystemOverlayDurantionChange(duration);
                    break;
            }
        }
    };

    private int pid = android.os.Process.myPid();

    /**
     * Java field initializers run in textual order, so mHandler is already assigned when this
     * observer is constructed with it.
     */
    private SystemContentObserver mSysCntObserver = new SystemContentObserver(this, mHandler);

    /**
     * Does nothing unless SetSystemOverlayDuration accepts a changed value; then pushes it to the
     * foreground activity, logging a RemoteException instead of propagating it.
     */
    private void onSystemOverlayDurantionChange(int duration) {
        if (SetSystemOverlayDuration(duration) == false) {
            return;
        }
        // Reads mForegroundActivity once, so a concurrent registration or destroy cannot change it
        // between the null check and the call.
        IVROverlayActivityCallback cb = mForegroundActivity;
        if (cb != null) {
            try {
                cb.setSystemOverlayDuration(duration);
            } catch (RemoteException e) {
                Log.d(TAG, "setSystemOverlayDuration() e = " + e);
            }
        }
    }

    /**
     * Builds a new Stub on every bind and replaces mManagerBinder. Each stub has its own
     * mCurrentVRActivityDied flag.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind() intent = " + intent);
        mManagerBinder = new IVROverlayServiceManager.Stub() {

            // Set when a call to the activity fails with DeadObjectException or when
            // notifyActivityCallbackDied is called, and cleared on registration. While set, event
            // forwarding methods return early.
            private boolean mCurrentVRActivityDied = false;

            // Makes cb the foreground activity: records it under the caller's package, tells
            // overlay services about the switch if a different callback was foreground, drops
            // death tracking of the previous callback, pushes the overlay duration and links a
            // death recipient to the new one.
            @Override
            public void registerCallback(IVROverlayActivityCallback cb) throws RemoteException {
                Log.d(TAG, "registerCallback() callback = " + cb);
                synchronized (mActivitySideLock) {
                    if (cb != null) {

                        // Null for root callers or uids without packages; such callers are not
                        // recorded in mActivityMap.
                        String foregroundActivity = getCallingPackages();
                        if (foregroundActivity != null) {
                            Log.d(TAG, "registerCallback() foregroundActivity name = " + foregroundActivity);
                            mActivityMap.put(foregroundActivity, cb);
                        }
                        // Only overlay services in mOverlayServiceEventMap get
                        // onVRActivityChanged, and only when the previous foreground callback was
                        // a different one.
                        if (mForegroundActivity != null && mForegroundActivity != cb) {
                            handleMapOnVRActivityChanged(mOverlayServiceEventMap);
                        }

                        Log.d(TAG, "registerCallback() mDeathHandlerList.size() before = " + mDeathHandlerList.size());
                        for (ActivityDeathRecipient item : mDeathHandlerList) {
                            item.unlinkToDeath();
                        }
                        mDeathHandlerList.clear();
                        mForegroundActivity = cb;
                        // Registering without a version resets the client version to the default,
                        // which sends genOverlayWithName down the older path.
                        mClientVersion = mDefaultClientVersion;

                        mForegroundActivity.setSystemOverlayDuration(SystemOverlayDuration);

                        ActivityDeathRecipient handler = new ActivityDeathRecipient(mForegroundActivity);
                        // linkToDeath throws RemoteException if the caller's process has already
                        // died, and it propagates to the caller of this method.
                        mForegroundActivity.asBinder().linkToDeath(handler, 0);
                        mDeathHandlerList.add(handler);
                    }
                    Log.d(TAG, "registerCallback() mDeathHandlerList.size() after = " + mDeathHandlerList.size());
                    mCurrentVRActivityDied = false;
                }
            }

            @Override
            public void registerCallbackVersion(String version, IVROverlayActivityCallback cb) throws RemoteException {
                Log.d(TAG, "registerCallbackVersion() version = " + version);
                Log.d(TAG, "registerCallbackVersion() callback = " + cb);
                synchronized (mActivitySideLock) {
                    if (cb != null) {

                        String foregroundActivity = getCallingPackages();
                        if (foregroundActivity != null) {
                            Log.d(TAG, "registerCallbackVersion() foregroundActivity name = " + foregroundActivity);
                            mActivityMap.put(foregroundActivity, cb);
                        }
                        if (mForegroundActivity != null && mForegroundActivity != cb) {
                            handleMapOnVRActivityChanged(mOverlayServiceEventMap);
                        }
                        Log.d(TAG, "registerCallbackVersion() mDeathHandlerList.size() before = " + mDeathHandlerList.size());
                        for (ActivityDeathRecipient item : mDeathHandlerList) {
                            item.unlinkToDeath();
                        }
                        mDeathHandlerList.clear();
                        mForegroundActivity = cb;
                        mClientVersion = version;

                        mForegroundActivity.setSystemOverlayDuration(SystemOverlayDuration);

                        ActivityDeathRecipient handler = new ActivityDeathRecipient(mForegroundActivity);
                        mForegroundActivity.asBinder().linkToDeath(handler, 0);
                        mDeathHandlerList.add(handler);
                    }
                    Log.d(TAG, "registerCallbackVersion() mDeathHandlerList.size() after = " + mDeathHandlerList.size());
                    mCurrentVRActivityDied = false;
                }
            }

            @Override
            public boolean isCurrentVRActivityDied() throws RemoteException {
                Log.d(TAG, "isCurrentVRActivityDied()");
                return mCurrentVRActivityDied;
            }

            @Override
            public void notifyActivityCallbackDied() throws RemoteException {
                Log.d(TAG, "notifyActivityCallbackDied()");
                mCurrentVRActivityDied = true;
            }

            // Returns true when there is no foreground callback, when the callback reports its
            // native dashboard created, or when the query throws. It returns false only when the
            // callback answers that the native dashboard is not created, and callers forward
            // dashboard events only in that case.
            @Override
            public boolean isNoShowDashboardInCurrentVRActivity() throws RemoteException {
                boolean hasNormalPanel = true;
                IVROverlayActivityCallback cb = mForegroundActivity;
                if (cb == null) {
                    Log.d(TAG, "isNoShowDashboardInCurrentVRActivity() callback is null.");
                    return hasNormalPanel;
                }

                try {
                    boolean bRet = cb.isNativeDashboardCreated();
                    if (bRet == false) {
                        hasNormalPanel = false;
                    }
                } catch (RemoteException e) {
                    Log.d(TAG, "isNativeDashboardCreated() e = " + e);
                    handleVRActvityException(e);
                }

                return hasNormalPanel;
            }

            @Override
            public IVROverlayActivityCallback getActivityCallback() {
                return mForegroundActivity;
            }

            @Override
            public void registerEventCallback(String name, IVROverlayEventCallback cb) throws RemoteException {

                Log.d(TAG, "registerEventCallback() mServiceDeathHandlerMap.size() Before = " + mServiceDeathHandlerMap.size());

                synchronized (mServiceSideLock) {
                    if (DASHBOARD_SERVICE_CLASS_NAME.equals(name)) {
                        mDashboardServiceEvent = cb;
                    } else if (cb.isDashboardTab()) {
                        mDashboardOverlayEventMap.put(name, cb);
                    } else {
                        mOverlayServiceEventMap.put(name, cb);
                    }

                    // An earlier recipient for the same name is unlinked and replaced, so each
                    // name has one recipient and the old binder's death no longer deletes
                    // anything.
                    if (name != null) {
                        if (mServiceDeathHandlerMap.containsKey(name)) {
                            Log.d(TAG, "registerEventCallback() " + name + " is existed, remove and unlink it");
                            ServiceDeathRecipient hr = mServiceDeathHandlerMap.get(name);
                            hr.unlinkToDeath();
                            mServiceDeathHandlerMap.remove(name);
                        }
                        ServiceDeathRecipient r = new ServiceDeathRecipient(name, cb);
                        cb.asBinder().linkToDeath(r, 0);
                        mServiceDeathHandlerMap.put(name, r);
                    }
                }

                Log.d(TAG, "registerEventCallback() serviceName = " + name);
                Log.d(TAG, "registerEventCallback() mDashboardServiceEvent = " + mDashboardServiceEvent);
                Log.d(TAG, "registerEventCallback() mDashboardOverlayEventMap.size() = " + mDashboardOverlayEventMap.size());
                Log.d(TAG, "registerEventCallback() mOverlayServiceEventMap.size() = " + mOverlayServiceEventMap.size());
                Log.d(TAG, "registerEventCallback() mServiceDeathHandlerMap.size() After = " + mServiceDeathHandlerMap.size());
            }

            @Override
            public void unRegisterEventCallback(String serviceName) throws RemoteException {
                Log.d(TAG, "unRegisterEventCallback() mServiceDeathHandlerMap.size() Before = " + mServiceDeathHandlerMap.size());
                synchronized (mServiceSideLock) {
                    if (DASHBOARD_SERVICE_CLASS_NAME.equals(serviceName)) {
                        mDashboardServiceEvent = null;
                    } else if (mDashboardOverlayEventMap.containsKey(serviceName)) {
                        mDashboardOverlayEventMap.remove(serviceName);
                    } else {
                        mOverlayServiceEventMap.remove(serviceName);
                    }
                    ServiceDeathRecipient hr = mServiceDeathHandlerMap.get(serviceName);
                    if (hr != null) {
                        hr.unlinkToDeath();
                    }
                    mServiceDeathHandlerMap.remove(serviceName);
                }
                Log.d(TAG, "serviceName = " + serviceName);
                Log.d(TAG, "mDashboardServiceEvent = " + mDashboardServiceEvent);
                Log.d(TAG, "mDashboardOverlayEventMap.size() = " + mDashboardOverlayEventMap.size());
                Log.d(TAG, "mOverlayServiceEventMap.size() = " + mOverlayServiceEventMap.size());
                Log.d(TAG, "unRegisterEventCallback() mServiceDeathHandlerMap.size() After = " + mServiceDeathHandlerMap.size());
            }


            @Override
            public VROverlayServiceStatus[] getVROverlayServices() throws RemoteException {
                ServiceInfo[] serviceInfos = getVROverlayServiceList();

                VROverlayServiceStatus s;
                synchronized (serviceStatuses) {
                    serviceStatuses.clear();
                    VROverlayServiceStatus.Status status;
                    for (ServiceInfo info : serviceInfos) {
                        if (isVROverlayServiceRunning(info.name)) {
                            status = VROverlayServiceStatus.Status.VROverlayServiceStart;
                        } else {
                            status = VROverlayServiceStatus.Status.VROverlayServiceStop;
                        }
                        s = new VROverlayServiceStatus(info.packageName, info.name, status);
                        serviceStatuses.add(s);
                    }
                    return serviceStatuses.toArray(new VROverlayServiceStatus[0]);
                }
            }

            @Override
            public boolean startVROverlayService(String packageName, String serviceName) {
                if (!isVROverlayService(packageName, serviceName)) {
                    Log.d(TAG, "startVROverlayService() not a VR overlay service = " + packageName + "/" + serviceName);
                    return false;
                }
                Intent it = new Intent();
                it.setClassName(packageName, serviceName);
                startService(it);
                return true;
            }

            @Override
            public boolean stopVROverlayService(String packageName, String serviceName) {
                if (!isVROverlayService(packageName, serviceName)) {
                    Log.d(TAG, "stopVROverlayService() not a VR overlay service = " + packageName + "/" + serviceName);
                    return false;
                }
                Intent it = new Intent();
                it.setClassName(packageName, serviceName);
                return stopService(it);
            }

            @Override
            public void onVROverlayResume() throws RemoteException {
                Log.d(TAG, "onVROverlayResume()");
                synchronized (mActivitySideLock) {
                    vrActivityStatus = VRActivityStatus.ON_RESUME;
                    if (isCurrentVRActivityDied()) {
                        return;
                    }
                    // A rayId of -1 fails the rayId == 0 test in onRayEvent, so only listeners in
                    // mOverlayServiceEventMap receive this ray event with actionFlags 1.
                    onRayEvent(-1, -1, -1, 1);
                    // Dashboard listeners hear about the resume only when the dashboard service is
                    // registered and the foreground activity reports that it has no native
                    // dashboard.
                    if (mDashboardServiceEvent != null) {
                        if (!isNoShowDashboardInCurrentVRActivity()) {
                            handleCallbackOnVRActivityResume(mDashboardServiceEvent);
                            handleMapOnVRActivityResume(mDashboardOverlayEventMap);
                        }
                    }
                    handleMapOnVRActivityResume(mOverlayServiceEventMap);
                }
            }

            @Override
            public void onVROverlayPause() throws RemoteException {
                Log.d(TAG, "onVROverlayPause()");
                synchronized (mActivitySideLock) {
                    if (isCallerForegroundActivity() == false) {
                        return;
                    }
                    vrActivityStatus = VRActivityStatus.ON_PAUSE;
                    if (isCurrentVRActivityDied()) {
                        return;
                    }
                    if (mDashboardServiceEvent != null) {
                        if (!isNoShowDashboardInCurrentVRActivity()) {
                            handleCallbackOnVRActivityPause(mDashboardServiceEvent);
                            handleMapOnVRActivityPause(mDashboardOverlayEventMap);
                        }
                    }
                    handleMapOnVRActivityPause(mOverlayServiceEventMap);
                }
                Log.d(TAG, "onVROverlayPause() End");
            }

            @Override
            public void onVROverlayDestroy() throws RemoteException {
                Log.d(TAG, "onVROverlayDestroy()");
                synchronized (mActivitySideLock) {
                    if (isCallerForegroundActivity() == false) {
                        return;
                    }
                    vrActivityStatus = VRActivityStatus.ON_DESTROYED;
                    if (mDashboardServiceEvent != null) {
                        handleCallbackOnVRActivityDestroy(mDashboardServiceEvent);
                    }
                    handleMapOnVRActivityDestroy(mDashboardOverlayEventMap);
                    handleMapOnVRActivityDestroy(mOverlayServiceEventMap);
                    mForegroundActivity = null;
                }
                Log.d(TAG, "onVROverlayDestroy() End");
            }

            @Override
            public void onButtonEvent(VREventType type, VRInputId which) throws RemoteException {
                if (isCurrentVRActivityDied()) {
                    return;
                }
                if (mDashboardServiceEvent != null) {
                    if (!isNoShowDashboardInCurrentVRActivity() && isDashboardShown(mForegroundActivity)) {
                        handleCallbackOnButtonEvent(DASHBOARD_SERVICE_CLASS_NAME, mDashboardServiceEvent, type, which);
                        handleMapOnButtonEvent(mDashboardOverlayEventMap, type, which);
                    }
                }
                handleMapOnButtonEvent(mOverlayServiceEventMap, type, which);
            }

            @Override
            public void onButtonDeviceEvent(VREventType type, VRInputId which, int source) throws RemoteException {
                if (isCurrentVRActivityDied()) {
                    return;
                }
                if (mDashboardServiceEvent != null) {
                    if (!isNoShowDashboardInCurrentVRActivity() && isDashboardShown(mForegroundActivity)) {
                        handleCallbackOnButtonEvent(DASHBOARD_SERVICE_CLASS_NAME, mDashboardServiceEvent, type, which, source);
                        handleMapOnButtonEvent(mDashboardOverlayEventMap, type, which, source);
                    }
                }
                handleMapOnButtonEvent(mOverlayServiceEventMap, type, which, source);
            }

            @Override
            public void onReceiveEvent(int eventType, int param1, int param2) throws RemoteException {
                if (isCurrentVRActivityDied()) {
                    return;
                }
                handleMapOnReceiveEvent(mOverlayServiceEventMap, eventType, param1, param2);
            }


            // Forwarded only to listeners whose own overlay id equals overlayId, so each service
            // learns only about its own overlay.
            public void onOverlayShow(int overlayId) throws RemoteException {
                Log.d(TAG, "VROverlayServiceManager::onOverlayShow() overlayId = " + overlayId);
                if (isCurrentVRActivityDied()) {
                    return;
                }
                handleMapOnOverlayShow(mOverlayServiceEventMap, overlayId);
            }


            public void onOverlayDismiss(int overlayId) throws RemoteException {
                Log.d(TAG, "VROverlayServiceManager::onOverlayDismiss() overlayId = " + overlayId);
                if (isCurrentVRActivityDied()) {
                    return;
                }

                handleMapOnOverlayDismiss(mOverlayServiceEventMap, overlayId);
            }

            private void handleMapOnOverlayShow(HashMap<String, IVROverlayEventCallback> map, int overlayId) {
                Iterator<Map.Entry<String, IVROverlayEventCallback>> iter = new HashMap<>(map).entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, IVROverlayEventCallback> entry = iter.next();
                    handleCallbackOnOverlayShow(entry.getValue(), overlayId);
                }
            }

            private void handleMapOnOverlayDismiss(HashMap<String, IVROverlayEventCallback> map, int overlayId) {
                Iterator<Map.Entry<String, IVROverlayEventCallback>> iter = new HashMap<>(map).entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, IVROverlayEventCallback> entry = iter.next();
                    handleCallbackOnOverlayDismiss(entry.getValue(), overlayId);
                }
            }

            // Asks each listener for its overlay id first. An exception is logged and the listener
            // stays registered, unlike the button and ray helpers.
            private void handleCallbackOnOverlayShow(IVROverlayEventCallback cb, int overlayId) {
                try {
                    if (cb.getVROverlayId() == overlayId) {
                        cb.onOverlayShow(overlayId);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "onOverlayShow() e = " + e);
                }
            }

            private void handleCallbackOnOverlayDismiss(IVROverlayEventCallback cb, int overlayId) {
                try {
                    if (cb.getVROverlayId() == overlayId) {
                        cb.onOverlayDismiss(overlayId);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "onOverlayDismiss() e = " + e);
                }
            }

            // A failing listener is removed from both maps under its key. For the dashboard
            // service's own key this removes no map entry and leaves mDashboardServiceEvent set.
            private void handleCallbackOnButtonEvent(String key, IVROverlayEventCallback cb, VREventType type, VRInputId which) {
                try {
                    cb.onButtonEvent(type, which);
                } catch (Exception e) {
                    Log.d(TAG, "onButtonEvent() e = " + e);
                    mDashboardOverlayEventMap.remove(key);
                    mOverlayServiceEventMap.remove(key);
                    return;
                }
            }

            private void handleCallbackOnButtonEvent(String key, IVROverlayEventCallback cb, VREventType type, VRInputId which, int source) {
                try {
                    cb.onButtonDeviceEvent(type, which, source);
                } catch (Exception e) {
                    Log.d(TAG, "onButtonEvent() e = " + e);
                    mDashboardOverlayEventMap.remove(key);
                    mOverlayServiceEventMap.remove(key);
                    return;
                }
            }

            // Removes only from mOverlayServiceEventMap, the only map onReceiveEvent forwards to.
            private void handleCallbackOnReceiveEvent(String key, IVROverlayEventCallback cb, int eventType, int param1, int param2) {
                try {
                    cb.onReceiveEvent(eventType, param1, param2);
                } catch (Exception e) {
                    Log.d(TAG, "onReceiveEvent() e = " + e);
                    mOverlayServiceEventMap.remove(key);
                    return;
                }
            }

            private void handleCallbackOnInteractionModeChange(String key, IVROverlayEventCallback cb, int mode) {
                try {
                    cb.onInteractionModeChange(mode);
                } catch (Exception e) {
                    Log.d(TAG, "handleCallbackOnInteractionModeChange() e = " + e);
                    mDashboardOverlayEventMap.remove(key);
                    mOverlayServiceEventMap.remove(key);
                    return;
                }
            }

            private void handleCallbackOnGazeTriggerChange(String key, IVROverlayEventCallback cb, int type) {
                try {
                    cb.onGazeTriggerChange(type);
                } catch (Exception e) {
                    Log.d(TAG, "onButtonEvent() e = " + e);
                    mDashboardOverlayEventMap.remove(key);
                    mOverlayServiceEventMap.remove(key);
                    return;
                }
            }



            // Each fan-out helper iterates over a copy of the map, so the per-callback helper can
            // remove a failing listener from the live map mid-loop.
            private void handleMapOnButtonEvent(HashMap<String, IVROverlayEventCallback> map, VREventType type, VRInputId which) {
                Iterator<Map.Entry<String, IVROverlayEventCallback>> iter = new HashMap<>(map).entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, IVROverlayEventCallback> entry = iter.next();
                    handleCallbackOnButtonEvent(entry.getKey(), entry.getValue(), type, which);
                }
            }

            private void handleMapOnButtonEvent(HashMap<String, IVROverlayEventCallback> map, VREventType type, VRInputId which, int source) {
                Iterator<Map.Entry<String, IVROverlayEventCallback>> iter = new HashMap<>(map).entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, IVROverlayEventCallback> entry = iter.next();
                    handleCallbackOnButtonEvent(entry.getKey(), entry.getValue(), type, which, source);
                }
            }

            private void handleMapOnReceiveEvent(HashMap<String, IVROverlayEventCallback> map, int eventType, int param1, int param2) {
                Iterator<Map.Entry<String, IVROverlayEventCallback>> iter = new HashMap<>(map).entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, IVROverlayEventCallback> entry = iter.next();
                    handleCallbackOnReceiveEvent(entry.getKey(), entry.getValue(), eventType, param1, param2);
                }
            }

            private void handleMapOnInteractionModeChange(HashMap<String, IVROverlayEventCallback> map, int mode) {
                Iterator<Map.Entry<String, IVROverlayEventCallback>> iter = new HashMap<>(map).entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, IVROverlayEventCallback> entry = iter.next();
                    handleCallbackOnInteractionModeChange(entry.getKey(), entry.getValue(), mode);
                }
            }

            private void handleMapOnGazeTriggerChange(HashMap<String, IVROverlayEventCallback> map, int type) {
                Iterator<Map.Entry<String, IVROverlayEventCallback>> iter = new HashMap<>(map).entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, IVROverlayEventCallback> entry = iter.next();
                    handleCallbackOnGazeTriggerChange(entry.getKey(), entry.getValue(), type);
                }
            }


            @Override
            public void onRayEvent(int rayId, float deltaX, float deltaY, int actionFlags) throws RemoteException {
                if (isCurrentVRActivityDied()) {
                    return;
                }
                if (mDashboardServiceEvent != null) {
                    if (!isNoShowDashboardInCurrentVRActivity() && isDashboardShown(mForegroundActivity) && rayId == 0) { //Only for dashboard currently
                        handleCallbackOnRayEvent(DASHBOARD_SERVICE_CLASS_NAME, mDashboardServiceEvent, rayId, deltaX, deltaY, actionFlags);
                        handleMapOnRayEvent(mDashboardOverlayEventMap, rayId, deltaX, deltaY, actionFlags);
                    }
                }

                handleMapOnRayEvent(mOverlayServiceEventMap, rayId, deltaX, deltaY, actionFlags);

            }

            // A failure removes the listener from both maps and is logged with the service name.
            private void handleCallbackOnRayEvent(String key, IVROverlayEventCallback cb, int rayId, float deltaX, float deltaY, int actionFlags) {
                try {
                    cb.onRayEvent(rayId, deltaX, deltaY, actionFlags);
                } catch (Exception e) {
                    Log.d(TAG, "onRayEvent() serviceName = " + key + " e = " + e);
                    mDashboardOverlayEventMap.remove(key);
                    mOverlayServiceEventMap.remove(key);
                    return;
                }
            }

            private void handleMapOnRayEvent(HashMap<String, IVROverlayEventCallback> map, int rayId, float deltaX, float deltaY, int actionFlags) {
                Iterator<Map.Entry<String, IVROverlayEventCallback>> iter = new HashMap<>(map).entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, IVROverlayEventCallback> entry = iter.next();
                    handleCallbackOnRayEvent(entry.getKey(), entry.getValue(), rayId, deltaX, deltaY, actionFlags);
                }
            }

            @Override
            public void triggerClientReady() throws RemoteException {
                Log.d(TAG, "triggerClientReady()");
            }

            // Returns false for a null callback or a failed query; a DeadObjectException also
            // marks the activity dead through handleVRActvityException.
            private boolean isDashboardShown(IVROverlayActivityCallback callback) {

                if (callback != null) {
                    try {
                        return callback.isDashboardShown();
                    } catch (RemoteException e) {
                        Log.d(TAG, "isDashboardShown() e = " + e);
                        handleVRActvityException(e);
                    }
                }
                return false;
            }

            @Override
            public int genOverlay(int clientId) throws RemoteException {
                synchronized (mServiceSideLock) {
                    VROverlayError err = VROverlayError.None;
                    int id = -1;
                    IVROverlayActivityCallback cb = mForegroundActivity;
                    Log.d(TAG, "genOverlay() callback = " + cb);

                    if (cb != null) {
                        try {
                            id = cb.genOverlay(clientId);
                        } catch (RemoteException e) {
                            Log.d(TAG, "genOverlay(id=" + id + ") e = " + e);
                            err = handleVRActvityException(e);
                            id = -1;
                        }
                    }
                    Log.d(TAG, "genOverlay() error = " + err);
                    // hasErrors covers both exception results from handleVRActvityException, so
                    // any failed remote call yields -1.
                    if (err.hasErrors()) {
                        id = -1;
                    }
                    Log.d(TAG, "genOverlay() id = " + id);
                    return id;
                }
            }

            @Override
            public int genOverlayWithName(String name, int clientId) throws RemoteException {
                synchronized (mServiceSideLock) {
                    Log.d(TAG, "genOverlayWithName() callback = " + mForegroundActivity);
                    int major = 2;
                    int med = 0;
                    int minor = 17;

                    // Parses the first three digit groups of the client version; if nothing
                    // matches, the defaults 2, 0, 17 remain. For the default version 2.0.17 the
                    // parse gives major 2, med 0, minor 17, which takes the older path.
                    Pattern pattern = Pattern.compile("(\\d+).(\\d+).(\\d+)");
                    Matcher matcher = pattern.matcher(mClientVersion);
                    if (matcher.find()) {
                        try {
                            MatchResult result = matcher.toMatchResult();
                            major = Integer.parseInt(result.group(1));
                            med = Integer.parseInt(result.group(2));
                            minor = Integer.parseInt(result.group(3));
                            Log.d(TAG, "genOverlayWithName() mClientVersion = " + mClientVersion + " major = " + major + " med = " + med + " minor = " + minor);
                        } catch (Exception e) {
                            Log.i(TAG, "genOverlayWithName e = " + e);
                            return -1;
                        }
                    }

                    // Clients up to 2.0.17 let the activity pick the overlay id
                    if ((major < 2 || (major == 2 && med == 0 && minor <= 17))) {
                        return genOverlayWithNameOlder(name, clientId);
                    }

                    // Names already in the table keep their id even after the counter passes the
                    // ceiling; only new names are refused.
                    if (mOverlaySN > mOverlaySNMax && !mInternalOverlayServices.containsKey(name)) {
                        Log.d(TAG, "OverlayService max reached! genOverlayWithName failed");
                        return -1;
                    }

                    // A name is assigned an id once and keeps it for the life of the process, even
                    // if overlay creation then fails or its policy is disabled.
                    if (mInternalOverlayServices.containsKey(name) == false) {
                        mInternalOverlayServices.put(name, mOverlaySN);
                        mOverlaySN++;
                        Log.d(TAG, "mInternalOverlayServices = ");
                        for (Map.Entry<String, Integer> entry : mInternalOverlayServices.entrySet()) {
                            Log.d(TAG, "serviceName = " + entry.getKey() + " id = " + entry.getValue());
                        }
                    }

                    OverlayPolicy policy = mPolicies.getPolicyByName(name);

                    if (policy != null) {
                        // A disabled policy refuses the overlay with -1, although the id reserved
                        // above stays taken.
                        if (!policy.getEnable()) {
                            Log.d(TAG, "genOverlayWithName() serviceName = " + name + " policy.getEnable() = " + policy.getEnable() + " return -1");
                            return -1;
                        }
                    } else {
                        Log.d(TAG, "genOverlayWithName() policy is null, serviceName = " + name);
                    }

                    int id = mInternalOverlayServices.get(name);
                    // The id returned by the activity decides the outcome: -1 is passed back
                    // unchanged, and any other id that differs from the requested one is recorded
                    // for death cleanup and returned without applying the policy.
                    int regenId = regenOverlay(id, clientId);
                    if (regenId == -1) {
                        Log.d(TAG, "genOverlayWithName() regenOverlay failed clientId = " + regenId);
                        return regenId;
                    } else if (regenId != id) {
                        Log.d(TAG, "genOverlayWithName() serviceName = " + name + " clientId = " + regenId + " id = " + id + " failed");
                        if (name != null) {
                            setServiceDeathRecipientId(name, regenId);
                        }
                        return regenId;
                    } else {
                        if (name != null) {
                            setServiceDeathRecipientId(name, id);
                        }
                        Log.d(TAG, "genOverlayWithName() serviceName = " + name + " id = " + id);
                        boolean handled = false;
                        if (policy != null) {
                            handled = true;
                            // Storing the id on the policy lets showOverlay later find this policy
                            // by id and apply the priority rules.
                            policy.setId(id);
                            VROverlayError err = handlePolicyPosition(policy);
                            Log.d(TAG, "genOverlayWithName() handlePolicyPosition error = " + err);
                            policy.dump();
                        }

                        if (handled == false) {
                            Log.d(TAG, "genOverlayWithName() cannot find serviceName = " + name + " id = " + id);
                        }

                        return id;
                    }
                }
            }

            // Lets the activity choose the id as genOverlay does, then records that id, including
            // -1, against the service's death recipient.
            private int genOverlayWithNameOlder(String name, int clientId) {
                VROverlayError err = VROverlayError.None;
                int id = -1;
                IVROverlayActivityCallback cb = mForegroundActivity;
                Log.d(TAG, "genOverlayWithNameOlder() callback = " + cb);
                if (cb != null) {
                    try {
                        id = cb.genOverlay(clientId);
                    } catch (RemoteException e) {
                        Log.d(TAG, "genOverlayWithNameOlder(id=" + id + ") e = " + e);
                        err = handleVRActvityException(e);
                        id = -1;
                    }
                }
                Log.d(TAG, "genOverlayWithNameOlder() error = " + err);
                if (err.hasErrors()) {
                    id = -1;
                }
                Log.d(TAG, "genOverlayWithNameOlder() id = " + id);
                if (name != null) {
                    setServiceDeathRecipientId(name, id);
                }
                return id;
            }

            // Stores the overlay id that is deleted when the service's binder dies
            private void setServiceDeathRecipientId(String name, int id) {
                Log.d(TAG, "setServiceDeathRecipientId() serviceName = " + name + " overlayId = " + id);
                if (mServiceDeathHandlerMap.containsKey(name)) {
                    ServiceDeathRecipient dr = mServiceDeathHandlerMap.get(name);
                    dr.setOverlayId(id);
                    dr.dump();
                }
            }


            @Override
            public int regenOverlay(int id, int clientId) throws RemoteException {
                VROverlayError err = VROverlayError.None;
                int regenId = -1;
                IVROverlayActivityCallback cb = mForegroundActivity;
                if (cb != null) {
                    try {
                        regenId = cb.regenOverlay(id, clientId);
                    } catch (RemoteException e) {
                        Log.d(TAG, "regenOverlay(id=" + regenId + ") e = " + e);
                        err = handleVRActvityException(e);
                        regenId = -1;
                    }
                }
                Log.d(TAG, "regenOverlay() error = " + err);
                if (err.hasErrors()) {
                    regenId = -1;
                }
                Log.d(TAG, "regenOverlay() id = " + regenId);
                return regenId;
            }

            @Override
            public VROverlayError delOverlay(int id) throws RemoteException {
                Log.d(TAG, "delOverlay()");
                synchronized (mServiceSideLock) {
                    VROverlayError err = VROverlayError.OverlayUnavailable;

                    IVROverlayActivityCallback cb = mForegroundActivity;
                    if (cb == null) {
                        Log.d(TAG, "delOverlay(id=" + id + ") callback is null.");
                    } else {
                        try {
                            err = cb.delOverlay(id);
                        } catch (RemoteException e) {
                            Log.d(TAG, "delOverlay(id=" + id + ") e = " + e);
                            err = handleVRActvityException(e);
                        }
                    }
                    return err;
                }
            }

            @Override
            public VRActivityStatus getVRActivityStatus() throws RemoteException {
                Log.d(TAG, "getVRActivityStatus vrActivityStatus = " + vrActivityStatus);
                return vrActivityStatus;
            }

            @Override
            public VROverlayError setBlendOverlayColor(int id, float red, float green, float blue) throws RemoteException {
                synchronized (mServiceSideLock) {
                    VROverlayError err = VROverlayError.OverlayUnavailable;
                    IVROverlayActivityCallback cb = mForegroundActivity;
                    if (cb == null) {
                        Log.d(TAG, "setBlendOverlayColor(id=" + id + ") callback is null.");
                    } else {
                        try {
                            err = cb.setBlendOverlayColor(id, red, green, blue);
                        } catch (RemoteException e) {
                            Log.d(TAG, "setBlendOverlayColor(id=" + id + ") e = " + e);
                            err = handleVRActvityException(e);
                        }
                    }
                    return err;
                }
            }

            @Override
            public float[] getBlendOverlayColor(int id) throws RemoteException {
                synchronized (mServiceSideLock) {
                    IVROverlayActivityCallback cb = mForegroundActivity;
                    if (cb == null) {
                        Log.d(TAG, "getBlendOverlayColor(number=" + id + ") callback is null.");
                        return null;
                    }
                    try {
                        return cb.getBlendOverlayColor(id);
                    } catch (RemoteException e) {
                        Log.d(TAG, "getBlendOverlayColor(number=" + id + ") e = " + e);
                        return null;
                    }
                }
            }

            @Override
            public VROverlayError setBlendOverlayAlpha(int id, float alpha) throws RemoteException {
                synchronized (mServiceSideLock) {
                    VROverlayError err = VROverlayError.OverlayUnavailable;
                    IVROverlayActivityCallback cb = mForegroundActivity;
                    if (cb == null) {
                        Log.d(TAG, "setBlendOverlayAlpha(id=" + id + ") callback is null.");
                    } else {
                        try {
                            err = cb.setBlendOverlayAlpha(id, alpha);
                        } catch (RemoteException e) {
                            Log.d(TAG, "setBlendOverlayAlpha(id=" + id + ") e = " + e);
                            err = handleVRActvityException(e);
                        }
                    }
                    return err;
                }
            }

            @Override
            public float getBlendOverlayAlpha(int id) throws RemoteException {
                synchronized (mServiceSideLock) {
                    float alpha = -1;
                    IVROverlayActivityCallback cb = mForegroundActivity;
                    if (cb == null) {
                        Log.d(TAG, "getBlendOverlayAlpha(number=" + id + ") callback is null.");
                        return alpha;
                    }
                    try {
                        alpha = cb.getBlendOverlayAlpha(id);
                    } catch (RemoteException e) {
                        Log.d(TAG, "getBlendOverlayAlpha(number=" + id + ") e = " + e);
                    }
                    return alpha;
                }
            }

            @Override
            public VROverlayError setOverlayPose(int id, double[] locations) throws RemoteException {
                synchronized (mServiceSideLock) {
                    VROverlayError err = VROverlayError.OverlayUnavailable;
                    IVROverlayActivityCallback cb = mForegroundActivity;
                    if (cb == null) {
                        Log.d(TAG, "setOverlayPose(id=" + id + ") callback is null.");
                    } else {
                        try {
                            err = cb.setOverlayPose(id, locations);
                        } catch (RemoteException e) {
                            Log.d(TAG, "setOverlayPose(id=" + id + ") e = " + e);
                            err = handleVRActvityException(e);
                        }
                    }
                    return err;
                }
            }

            @Override
            public VROverlayError setOverlayAbsolutePosition(int id, double[] position) throws RemoteException {
                synchronized (mServiceSideLock) {
                    VROverlayError err = VROverlayError.OverlayUnavailable;
                    IVROverlayActivityCallback cb = mForegroundActivity;
                    if (cb == null) {
                        Log.d(TAG, "setOverlayAbsolutePosition(id=" + id + ") callback is null.");
                    } else {
                        try {
                            err = cb.setOverlayAbsolutePosition(id, position);
                        } catch (RemoteException e) {
                            Log.d(TAG, "setOverlayAbsolutePosition(id=" + id + ") e = " + e);
                            err = handleVRActvityException(e);
                        }
                    }
                    return err;
                }
            }

            @Override
            public VROverlayError setOverlayFixedPosition(int id, double[] position) throws RemoteException {
                synchronized (mServiceSideLock) {
                    VROverlayError err = VROverlayError.OverlayUnavailable;
                    IVROverlayActivityCallback cb = mForegroundActivity;
                    if (cb == null) {
                        Log.d(TAG, "setOverlayFixedPosition(id=" + id + ") callback is null.");
                    } else {
                        try {
                            err = cb.setOverlayFixedPosition(id, position);
                        } catch (RemoteException e) {
                            Log.d(TAG, "setOverlayFixedPosition(id=" + id + ") e = " + e);
                            err = handleVRActvityException(e);
                        }
                    }
                    return err;
                }
            }

            @Override
            public float[] getOverlayFixedPosition(int id) throws RemoteException {
                synchronized (mServiceSideLock) {
                    IVROverlayActivityCallback cb = mForegroundActivity;
                    if (cb == null) {
                        Log.d(TAG, "getOverlayFixedPosition(id=" + id + ") callback is null.");
                    } else {
                        try {
                            return cb.getOverlayFixedPosition(id);
                        } catch (RemoteException e) {
                            Log.d(TAG, "getOverlayFixedPosition(id=" + id + ") e = " + e);
                        }
                    }
                    return null;
                }
            }



            @Override
            public int getOverlayTransformType(int id) throws RemoteException {
                synchronized (mServiceSideLock) {
                    IVROverlayActivityCallback cb = mForegroundActivity;
                    if (cb == null) {
                        Log.d(TAG, "getOverlayTransformType(id=" + id + ") callback is null.");
                    } else {
                        try {
                            return cb.getOverlayTransformType(id);
                        } catch (RemoteException e) {
                            Log.d(TAG, "getOverlayTransformType(id=" + id + ") e = " + e);
                        }
                    }
                    return -1;
                }
            }


            private boolean isInternalOverlay(int id, String name) {
                for (Map.Entry<String, Integer> entry : mInternalOverlayServices.entrySet()) {
                    if (entry.getValue() == id && entry.getKey().equals(name)) {
                        Log.d(TAG, "isInternalOverlay = " + entry.getKey() + " id = " + entry.getValue());
                        return true;
                    }
                }
                return false;
            }

            // Hides a named service's internal overlay and then tells that service through
            // notifyServerHide. Names without an internal id are only logged, and a listener
            // outside mOverlayServiceEventMap is not told.
            private void hideOverlayByServiceName(String name) {
                Log.d(TAG, "hideOverlayByServiceName() name = " + name);
                if (mInternalOverlayServices.containsKey(name)) {
                    Log.d(TAG, "hideOverlayByServiceName() hideOverlay name = " + name);
                    try {
                        hideOverlay(mInternalOverlayServices.get(name));
                        if (mOverlayServiceEventMap.containsKey(name)) {
                            Log.d(TAG, "hideOverlayByServiceName() notifyServerHide name = " + name);
                            mOverlayServiceEventMap.get(name).notifyServerHide();
                        } else {
                            Log.d(TAG, "hideOverlayByServiceName() mOverlayServiceEventMap has not contain = " + name);
                        }
                    } catch (RemoteException e) {
                        Log.d(TAG, "hideOverlayByServiceName e = " + e);
                    }
                } else {
                    Log.d(TAG, "hideOverlayByServiceName() mInternalOverlayServices has not contain = " + name);
                }
            }

            // A smaller non-zero priority number ranks higher, and 0 opts out. For priority 3, a
            // showing policy with priority 1 or 2 returns true, while one with 0 or 4 is ignored.
            // A failed show query skips that policy.
            private boolean hasHigherPriorityShowing(int priority) {
                for (OverlayPolicy p :
                        mPolicies) {
                    if (p.getPriority() == 0) {
                        continue;
                    }
                    if (p.getPriority() < priority) {
                        try {
                            if (isOverlayShow(p.getId())) {
                                Log.d(TAG, "hasHigherPriorityShowing() policy.getName() showing = " + p.getName());
                                return true;
                            }
                        } catch (RemoteException e) {
                            Log.d(TAG, "hasHigherPriorityShowing() e = " + e);
                        }
                    }
                }
                return false;
            }

            // Builds the pose as the fixed values 1, 0, 0, 0 followed by the policy position's
            // three components. The position must hold at least three values, because indexing
            // happens before the try.
            private VROverlayError handlePolicyPosition(OverlayPolicy p) {
                if (p == null) {
                    Log.e(TAG, "handlePolicyPosition() policy is null");
                    return VROverlayError.RequestFailed;
                }
                float[] position = p.getPosition();
                double[] poses = new double[7];
                poses[0] = 1;
                poses[1] = 0;
                poses[2] = 0;
                poses[3] = 0;
                poses[4] = position[0];
                poses[5] = position[1];
                poses[6] = position[2];
                try {
                    Log.d(TAG, "handlePolicyPosition() policy.getId() = " + p.getId() + " pose = " + Arrays.toString(poses));
                    return setOverlayPose(p.getId(), poses);
                } catch (Exception e) {
                    Log.d(TAG, "handlePolicyPosition() e = " + e);
                    return VROverlayError.RequestFailed;
                }
            }

            // Priority 0 or no policy lets the overlay show. If a higher-ranked overlay is
            // showing, this overlay is hidden and RequestFailed is returned; otherwise every
            // showing lower-ranked overlay is hidden and None is returned.
            private VROverlayError handlePolicy(OverlayPolicy policy) {
                if (policy == null) {
                    return VROverlayError.None;
                }
                Log.d(TAG, "handlePolicy() policy.getName() = " + policy.getName());
                Log.d(TAG, "handlePolicy() policy.getPriority() = " + policy.getPriority());
                if (policy.getPriority() == 0) {
                    return VROverlayError.None;
                }
                boolean higherPriorityShowing = hasHigherPriorityShowing(policy.getPriority());
                Log.d(TAG, "handlePolicy() higherPriorityShowing = " + higherPriorityShowing);
                if (higherPriorityShowing == true) {
                    if (policy != null) {
                        hideOverlayByServiceName(policy.getName());
                    }
                    Log.d(TAG, "handlePolicy() Has higher priority overlay showing, " + policy.getName() + " showOverlay is not allow");
                    return VROverlayError.RequestFailed;
                }

                boolean lowerPriorityShowing = false;
                // For priority 2, overlays with priority 3 or more that are showing get hidden. A
                // RemoteException ends the scan, leaving later policies unchecked.
                for (OverlayPolicy p :
                        mPolicies) {
                    if (p.getPriority() > policy.getPriority()) {
                        try {
                            if (isOverlayShow(p.getId()) == true) {
                                Log.d(TAG, "handlePolicy() Has lower priority overlay showing, p.getName() showing = " + p.getName() + " hide it");
                                hideOverlayByServiceName(p.getName());
                                lowerPriorityShowing = true;
                            }
                        } catch (RemoteException e) {
                            Log.d(TAG, "handlePolicy() Has lower priority overlay showing, e = " + e);
                            break;
                        }
                    }
                }

                Log.d(TAG, "handlePolicy() lowerPriorityShowing = " + lowerPriorityShowing);
                if (lowerPriorityShowing) {
                    return VROverlayError.None;
                } else {
                    Log.d(TAG, "handlePolicy() no higher/lower priority overlay showing");
                }
                return VROverlayError.None;
            }

            @Override
            public VROverlayError showOverlay(int id) throws RemoteException {
                synchronized (mServiceSideLock) {
                    OverlayPolicy policy = mPolicies.getPolicyById(id);
                    VROverlayError err = VROverlayError.None;
                    if (policy != null) {
                        err = handlePolicy(policy);
                    }

                    if (err != VROverlayError.None) {
                        return err;
                    }

                    IVROverlayActivityCallback cb = mForegroundActivity;
                    if (cb == null) {
                        Log.d(TAG, "showOverlay(id=" + id + ") callback is null.");
                        err = VROverlayError.OverlayUnavailable;
                    } else {
                        try {
                            err = cb.showOverlay(id);
                        } catch (RemoteException e) {
                            Log.d(TAG, "showOverlay(id=" + id + ") e = " + e);
                            err = handleVRActvityException(e);
                        }
                    }
                    return err;
                }
            }

            @Override
            public VROverlayError hideOverlay(int id) throws RemoteException {
                synchronized (mServiceSideLock) {
                    VROverlayError err = VROverlayError.OverlayUnavailable;

                    IVROverlayActivityCallback cb = mForegroundActivity;
                    if (cb == null) {
                        Log.d(TAG, "hideOverlay(id=" + id + ") callback is null.");
                    } else {
                        try {
                            err = cb.hideOverlay(id);
                        } catch (RemoteException e) {
                            Log.d(TAG, "hideOverlay(id=" + id + ") e = " + e);
                            err = handleVRActvityException(e);
                        }
                    }
                    return err;
                }
            }


            @Override
            public boolean isOverlayShow(int id) throws RemoteException {
                synchronized (mServiceSideLock) {
                    boolean show = false;

                    IVROverlayActivityCallback cb = mForegroundActivity;
                    if (cb == null) {
                        Log.d(TAG, "isOverlayShow(id=" + id + ") callback is null.");
                    } else {
                        try {
                            show = cb.isOverlayShow(id);
                        } catch (RemoteException e) {
                            Log.d(TAG, "isOverlayShow(id=" + id + ") e = " + e);
                        }
                    }
                    return show;
                }
            }

            private boolean isOverlayShowNoLock(int id) throws RemoteException {
                boolean show = false;

                IVROverlayActivityCallback cb = mForegroundActivity;
                if (cb == null) {
                    Log.d(TAG, "isOverlayShow(id=" + id + ") callback is null.");
                } else {
                    try {
                        show = cb.isOverlayShow(id);
                    } catch (RemoteException e) {
                        Log.d(TAG, "isOverlayShow(id=" + id + ") e = " + e);
                    }
                }
                return show;
            }

            @Override
            public VROverlayError setOverlayFocus(boolean focus) throws RemoteException {
                synchronized (mServiceSideLock) {
                    Log.d(TAG, "setOverlayFocus(focus=" + focus);
                    VROverlayError err = VROverlayError.OverlayUnavailable;
                    IVROverlayActivityCallback cb = mForegroundActivity;
                    if (cb == null) {
                        Log.d(TAG, "setOverlayFocus(focus=" + focus + ") callback is null.");
                    } else {
                        try {
                            err = cb.setOverlayFocus(focus);
                        } catch (RemoteException e) {
                            Log.d(TAG, "setOverlayFocus(focus=" + focus + ") e = " + e);
                            err = handleVRActvityException(e);
                        }
                    }
                    return err;
                }
            }

            @Override
            public VROverlayError setShadowAlpha(float alpha) throws RemoteException {
                synchronized (mServiceSideLock) {
                    VROverlayError err = VROverlayError.OverlayUnavailable;
                    IVROverlayActivityCallback cb = mForegroundActivity;
                    if (cb == null) {
                        Log.d(TAG, "setShadowAlpha(alpha=" + alpha + ") callback is null.");
                    } else {
                        try {
                            err = cb.setShadowAlpha(alpha);
                        } catch (RemoteException e) {
                            Log.d(TAG, "setShadowAlpha(alpha=" + alpha + ") e = " + e);
                            err = handleVRActvityException(e);
                        }
                    }
                    return err;
                }
            }

            @Override
            public VROverlayError setOverlaySize(int id, float scale) throws RemoteException {
                synchronized (mServiceSideLock) {
                    VROverlayError err = VROverlayError.OverlayUnavailable;
                    IVROverlayActivityCallback cb = mForegroundActivity;
                    if (cb == null) {
                        Log.d(TAG, "setOverlaySize(ratio=" + scale + ") callback is null.");
                    } else {
                        try {
                            err = cb.setOverlaySize(id, scale);
                        } catch (RemoteException e) {
                            Log.d(TAG, "setOverlaySize(alpha=" + scale + ") e = " + e);
                            err = handleVRActvityException(e);
                        }
                    }
                    return err;
                }
            }

            @Override
            public VROverlayError setOverlayWidth(int id, float ratio) {
                synchronized (mServiceSideLock) {
                    Log.d(TAG, "setOverlayWidth(ratio = " + ratio + ")");
                    VROverlayError err = VROverlayError.OverlayUnavailable;
                    IVROverlayActivityCallback cb = mForegroundActivity;
                    if (cb == null) {
                        Log.d(TAG, "setOverlayWidth(ratio=" + ratio + ") callback is null.");
                    } else {
                        try {
                            err = cb.setOverlayWidth(id, ratio);
                        } catch (RemoteException e) {
                            Log.d(TAG, "setOverlayWidth() e = " + e);
                        }
                    }
                    return err;
                }
            }

            @Override
            public VROverlayError setOverlayHeight(int id, float ratio) {
                synchronized (mServiceSideLock) {
                    Log.d(TAG, "setOverlayHeight(ratio = " + ratio + ")");
                    VROverlayError err = VROverlayError.OverlayUnavailable;

                    IVROverlayActivityCallback cb = mForegroundActivity;
                    if (cb == null) {
                        Log.d(TAG, "setOverlayHeight(ratio=" + ratio + ") callback is null.");
                    } else {
                        try {
                            err = cb.setOverlayHeight(id, ratio);
                        } catch (RemoteException e) {
                            Log.d(TAG, "setOverlayHeight() e = " + e);
                        }
                    }
                    return err;
                }
            }

            @Override
            public VROverlayError setShowGaze(int id, boolean show) {
                synchronized (mServiceSideLock) {
                    Log.d(TAG, "setShowGaze(show = " + show + ")");
                    VROverlayError err = VROverlayError.OverlayUnavailable;
                    IVROverlayActivityCallback cb = mForegroundActivity;
                    if (cb == null) {
                        Log.d(TAG, "setShowGaze(show=" + show + ") callback is null.");
                    } else {
                        try {
                            err = cb.setShowGaze(id, show);
                        } catch (RemoteException e) {
                            Log.d(TAG, "setShowGaze() e = " + e);
                        }
                    }
                    return err;
                }
            }

            @Override
            public int getClientVersion() throws RemoteException {
                synchronized (mServiceSideLock) {
                    int version = 0;
                    VROverlayError err = VROverlayError.None;
                    IVROverlayActivityCallback cb = mForegroundActivity;
                    Log.d(TAG, "genOverlay() callback = " + cb);

                    if (cb != null) {
                        try {
                            version = cb.getClientVersion();

                        } catch (RemoteException e) {
                            err = handleVRActvityException(e);
                            version = 0;
                        }
                    }
                    Log.d(TAG, "genOverlay() error = " + err);
                    if (err.hasErrors()) {
                        version = 0;
                    }
                    Log.d(TAG, "genOverlay() version = " + version);
                    return version;
                }
            }

            @Override
            public int getTrackingMode() throws RemoteException {
                synchronized (mServiceSideLock) {
                    return mTrackingMode;
                }

            }



            @Override
            public void notifyControlMode(int mode) throws RemoteException {
            }


            // Only a DeadObjectException marks the activity dead; other remote errors are reported
            // without changing forwarding state.
            private VROverlayError handleVRActvityException(RemoteException e) {
                VROverlayError err;
                if (e instanceof DeadObjectException) {
                    err = VROverlayError.DeadObjectException;
                    mCurrentVRActivityDied = true;
                } else {
                    err = VROverlayError.RemoteException;
                }
                return err;
            }


            @Override
            public IVRDashboardService getDashboardServiceCallback() throws RemoteException {
                return mDashboardService;
            }

            // A failing listener is removed from both maps, though only mOverlayServiceEventMap is
            // passed in by onDefaultTriggerIdChanged.
            private void handleCallbackOnDefaultTriggerIdChanged(String key, IVROverlayEventCallback cb, final VRInputId id) {
                try {
                    cb.onDefaultTriggerIdChanged(id);
                } catch (Exception e) {
                    Log.d(TAG, "handleCallbackOnDefaultTriggerInputIdChanged() e = " + e);
                    mDashboardOverlayEventMap.remove(key);
                    mOverlayServiceEventMap.remove(key);
                    return;
                }
            }

            private void handleMapOnDefaultTriggerIdChanged(HashMap<String, IVROverlayEventCallback> map, VRInputId id) {
                Iterator<Map.Entry<String, IVROverlayEventCallback>> iter = new HashMap<>(map).entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, IVROverlayEventCallback> entry = iter.next();
                    handleCallbackOnDefaultTriggerIdChanged(entry.getKey(), entry.getValue(), id);
                }
            }

            @Override
            public VRInputId getDefaultTriggerId() throws RemoteException {
                return mDefaultTriggerId;
            }

            @Override
            public void onDefaultTriggerIdChanged(final VRInputId id) throws RemoteException {
                mDefaultTriggerId = id;
                handleMapOnDefaultTriggerIdChanged(mOverlayServiceEventMap, id);
            }


            @Override
            public void onInteractionModeChange(final int mode) throws RemoteException {

                Log.d(TAG, "onInteractionModeChange() mode = " + mode);
                if (isCurrentVRActivityDied()) {
                    return;
                }
                if (mDashboardServiceEvent != null) {
                    if (!isNoShowDashboardInCurrentVRActivity() && isDashboardShown(mForegroundActivity)) {
                        handleCallbackOnInteractionModeChange(DASHBOARD_SERVICE_CLASS_NAME, mDashboardServiceEvent, mode);
                        handleMapOnInteractionModeChange(mDashboardOverlayEventMap, mode);
                    }
                }

                handleMapOnInteractionModeChange(mOverlayServiceEventMap, mode);
            }

            @Override
            public void onGazeTriggerTypeChange(int type) throws RemoteException {

                Log.d(TAG, "onGazeTriggerTypeChange() type = " + type);
                if (isCurrentVRActivityDied()) {
                    return;
                }
                if (mDashboardServiceEvent != null) {
                    if (!isNoShowDashboardInCurrentVRActivity() && isDashboardShown(mForegroundActivity)) {
                        handleCallbackOnGazeTriggerChange(DASHBOARD_SERVICE_CLASS_NAME, mDashboardServiceEvent, type);
                        handleMapOnGazeTriggerChange(mDashboardOverlayEventMap, type);
                    }
                }

                handleMapOnGazeTriggerChange(mOverlayServiceEventMap, type);
            }


        };//mManagerBinder

        // The service returns the stub's binder, so every client bound to this service talks to
        // the latest stub.
        return mManagerBinder.asBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boolean ret = super.onUnbind(intent);
        Log.d(TAG, "onUnbind: intent = " + intent);
        Log.d(TAG, "onUnbind: ret = " + ret);
        return ret;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        SystemContentObserver.unregisterContentObserver(this, mSysCntObserver);
        if (mSeeThroughConnection != null) {
            mSeeThroughConnection.unbindService();
        }
        mOverlayServiceEventMap.remove(eventHandlerId);
        mDashboardOverlayEventMap.remove(eventHandlerId);
        mDashboardServiceEvent = null;
        eventHandlerId = null;
    }



    /**
     * Lifecycle helpers log failures but leave the listener registered, unlike the button, ray and
     * trigger helpers.
     */
    private void handleCallbackOnVRActivityResume(IVROverlayEventCallback cb) {
        try {
            cb.onVROverlayResume();
        } catch (Exception e) {
            Log.d(TAG, "onVROverlayResume() e = " + e);
            return;
        }

    }

    private void handleMapOnVRActivityResume(HashMap<String, IVROverlayEventCallback> map) {
        Iterator<Map.Entry<String, IVROverlayEventCallback>> iter = new HashMap<>(map).entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, IVROverlayEventCallback> entry = iter.next();
            handleCallbackOnVRActivityResume(entry.getValue());
        }
    }

    private void handleCallbackOnVRActivityPause(IVROverlayEventCallback cb) {
        try {
            cb.onVROverlayPause();
        } catch (Exception e) {
            Log.d(TAG, "onVROverlayPause() e = " + e);
            return;
        }
    }

    private void handleMapOnVRActivityPause(HashMap<String, IVROverlayEventCallback> map) {
        Iterator<Map.Entry<String, IVROverlayEventCallback>> iter = new HashMap<>(map).entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, IVROverlayEventCallback> entry = iter.next();
            handleCallbackOnVRActivityPause(entry.getValue());
        }
    }

    private void handleCallbackOnVRActivityDestroy(IVROverlayEventCallback cb) {
        try {
            cb.onVROverlayDestroy();
        } catch (Exception e) {
            Log.d(TAG, "onVROverlayDestroy() e = " + e);
            return;
        }
    }

    private void handleMapOnVRActivityDestroy(HashMap<String, IVROverlayEventCallback> map) {
        Iterator<Map.Entry<String, IVROverlayEventCallback>> iter = new HashMap<>(map).entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, IVROverlayEventCallback> entry = iter.next();
            handleCallbackOnVRActivityDestroy(entry.getValue());
        }
    }

    private void handleCallbackOnVRActivityChanged(IVROverlayEventCallback cb) {
        try {
            cb.onVRActivityChanged();
        } catch (Exception e) {
            Log.d(TAG, "onVRActivityChanged() e = " + e);
            return;
        }
    }

    /**
     * Iterates over a copy of the map, like the other fan-out helpers.
     */
    private void handleMapOnVRActivityChanged(HashMap<String, IVROverlayEventCallback> map) {
        Iterator<Map.Entry<String, IVROverlayEventCallback>> iter = new HashMap<>(map).entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<String, IVROverlayEventCallback> entry = iter.next();
            handleCallbackOnVRActivityChanged(entry.getValue());
        }
    }

    /**
     * Watches the foreground activity's binder; registration links one instance to the new
     * foreground callback.
     */
    class ActivityDeathRecipient implements IBinder.DeathRecipient {
        private IVROverlayActivityCallback mCb;

        public ActivityDeathRecipient(IVROverlayActivityCallback cb) {
            mCb = cb;
        }

        @Override
        public void binderDied() {
            Log.d(TAG, "VRActivity died mCb = " + mCb);
            synchronized (mActivitySideLock) {
                // When the dead callback is still foreground, every listener gets pause and then
                // destroy, as if the activity had gone through both lifecycle steps.
                if (mForegroundActivity == mCb) {
                    vrActivityStatus = VRActivityStatus.ON_UNKNOWN;
                    if (mDashboardServiceEvent != null) {
                        handleCallbackOnVRActivityPause(mDashboardServiceEvent);
                    }
                    handleMapOnVRActivityPause(mDashboardOverlayEventMap);
                    handleMapOnVRActivityPause(mOverlayServiceEventMap);
                    if (mDashboardServiceEvent != null) {
                        handleCallbackOnVRActivityDestroy(mDashboardServiceEvent);
                    }
                    handleMapOnVRActivityDestroy(mDashboardOverlayEventMap);
                    handleMapOnVRActivityDestroy(mOverlayServiceEventMap);
                    unlinkToDeath();

                } else {
                    unlinkToDeath();
                    Iterator<HashMap.Entry<String, IVROverlayActivityCallback>> iter = mActivityMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, IVROverlayActivityCallback> entry = iter.next();
                        if (entry.getValue() == mCb) {
                            Log.d(TAG, "remove background activity = " + entry.getKey());
                            iter.remove();
                        }
                    }
                    Log.d(TAG, "it's background activity, stop to call onVROverlayPause");
                }
            }

        }

        /**
         * Nulls mCb after unlinking, so later calls do nothing; any exception is logged.
         */
        public void unlinkToDeath() {

            try {
                if (mCb != null && mCb.asBinder() != null) {
                    Log.d(TAG, "ActivityDeathRecipient unlinkToDeath()");
                    mCb.asBinder().unlinkToDeath(this, 0);
                    mCb = null;
                }
            } catch (Exception e) {
                Log.d(TAG, "VRActivity binderDied() e = " + e);
            }
        }
    }

    /**
     * Watches one overlay service's listener binder and holds the overlay id to delete when that
     * process dies.
     */
    class ServiceDeathRecipient implements IBinder.DeathRecipient {
        private String TAG = "ServiceDeathRecipient";
        private String mServiceName;
        private IVROverlayEventCallback mCb;
        /**
         * Stays -1 until setServiceDeathRecipientId stores the id from genOverlayWithName or
         * genOverlayWithNameOlder.
         */
        private int mOverlayId;

        public ServiceDeathRecipient(String name, IVROverlayEventCallback cb) {
            mServiceName = name;
            mCb = cb;
            mOverlayId = -1;
            Log.d(TAG, "ServiceDeathRecipient() mServiceName = " + mServiceName);
        }

        @Override
        public void binderDied() {
            Log.d(TAG, "binderDied() mServiceDeathHandlerMap.size() Before = " + mServiceDeathHandlerMap.size());
            synchronized (mServiceSideLock) {
                try {
                    dump();
                    if (mManagerBinder != null) {
                        Log.d(TAG, "binderDied() delOverlay = " + mOverlayId);
                        // delOverlay takes mServiceSideLock again on this thread, which the
                        // reentrant monitor allows.
                        mManagerBinder.delOverlay(mOverlayId);
                    }
                    unlinkToDeath();
                    Iterator<HashMap.Entry<String, ServiceDeathRecipient>> iter = mServiceDeathHandlerMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, ServiceDeathRecipient> entry = iter.next();
                        if (entry.getValue() == this) {
                            Log.d(TAG, "remove died VROverlayService = " + entry.getKey());
                            iter.remove();
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "binderDied() e = " + e);
                }
                Log.d(TAG, "binderDied() mServiceDeathHandlerMap.size() = " + mServiceDeathHandlerMap.size());
            }
        }

        /**
         * Nulls mCb even when there is no binder to unlink, so later calls do nothing.
         */
        public void unlinkToDeath() {

            if (mCb != null && mCb.asBinder() != null) {
                Log.d(TAG, "ServiceDeathRecipient unlinkToDeath()");
                mCb.asBinder().unlinkToDeath(this, 0);
            }
            mCb = null;
        }

        public void setOverlayId(int id) {
            mOverlayId = id;
        }

        public String getServiceName() {
            return mServiceName;
        }

        public void dump() {
            Log.d(TAG, "dump() mServiceName = " + mServiceName);
            Log.d(TAG, "dump() mOverlayId = " + mOverlayId);
            Log.d(TAG, "dump() mCb = " + mCb);
        }


    }

    /**
     * Binds a fixed component with an extra; the overrides return the target intent and this
     * service as the context, and the connection callbacks only log.
     */
    class NotificationOverlayServiceConnection extends ServiceRebindableConnection {
        public NotificationOverlayServiceConnection() {
            super("NotificationOverlayServiceConnection");
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(TAG, "onServiceConnected() connected boundService = " + iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, "onServiceDisconnected() disconnected name = " + componentName);
        }

        @Override
        protected Intent getBindServiceIntent() {
            Intent it = new Intent().setClassName(OEM_SERVICE_PACKAGE_NAME, NOTIFICATIONOVERLAY_SERVICE_CLASS_NAME);
            it.putExtra("VRRuntimePlatform", 0);
            return it;
        }

        @Override
        protected Context getContext() {
            return VROverlayServiceManager.this;
        }

    }

    /**
     * The only code shown that sets mDashboardService, which getDashboardServiceCallback returns
     * to clients.
     */
    class DashboardServiceConnection extends ServiceRebindableConnection {
        public DashboardServiceConnection() {
            super("DashboardServiceConnection");
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mDashboardService = IVRDashboardService.Stub.asInterface(iBinder);
            Log.d(TAG, "onServiceConnected() connected mDashboardService = " + mDashboardService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mDashboardService = null;
            Log.d(TAG, "onServiceDisconnected() disconnected mDashboardService = " + mDashboardService);
        }

        @Override
        protected Intent getBindServiceIntent() {
            return new Intent().setClassName(SERVICE_PACKAGE_NAME, DASHBOARD_SERVICE_CLASS_NAME);
        }

        @Override
        protected Context getContext() {
            return VROverlayServiceManager.this;
        }

    }

    /**
     * Binds the see-through service named in OEM configuration and passes it the parameters read
     * there.
     */
    class SeeThroughServiceConnection extends ServiceRebindableConnection {
        private String mPackageName;
        private String mServiceName;

        public SeeThroughServiceConnection(String packageName, String serviceName) {
            super("SeeThroughServiceConnection");
            mPackageName = packageName;
            mServiceName = serviceName;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mVROverlayCameraApi = IVROverlayCameraApi.Stub.asInterface(iBinder);
            Log.d(TAG, "onServiceConnected() connected mVROverlayCameraApi = " + mVROverlayCameraApi);
            if (mVROverlayCameraApi != null) {
                try {
                    Log.i(TAG, "onServiceConnected() mSeeThroughParameter = " + mSeeThroughParameter);
                    // Sends mSeeThroughParameter on every connect, so a rebind gets the same
                    // parameters again; a failure is logged.
                    mVROverlayCameraApi.setParameter(mSeeThroughParameter);
                } catch (Exception e) {
                    Log.d(TAG, "onServiceConnected() e = " + e);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mVROverlayCameraApi = null;
            Log.d(TAG, "onServiceDisconnected() disconnected mVROverlayCameraApi = " + mVROverlayCameraApi);
        }

        @Override
        protected Intent getBindServiceIntent() {
            // The service name is relative to the package; package a.b with service Cam targets
            // class a.b.Cam.
            return new Intent().setClassName(mPackageName, mPackageName + "." + mServiceName);
        }

        @Override
        protected Context getContext() {
            return VROverlayServiceManager.this;
        }

    }

    /**
     * Identifies a Binder caller by the first package registered for its uid. Uid 0 and uids with
     * no packages give null, so when several packages share a uid only the first is used.
     */
    private String getCallingPackages() {
        final int callingUid = Binder.getCallingUid();
        // root caller
        if (callingUid == 0) {
            return null;
        }

        final PackageManager pm = getPackageManager();
        final String[] pkgNames = pm.getPackagesForUid(callingUid);
        if (pkgNames != null && pkgNames.length > 0) {
            return pkgNames[0];
        }
        return null;
    }

    /**
     * A caller passes when its package is unknown or its recorded callback is the current
     * foreground one. A recorded background caller fails and is dropped from mActivityMap, and an
     * unrecorded caller also fails while any foreground callback exists.
     */
    private boolean isCallerForegroundActivity() {
        String foregroundActivity = getCallingPackages();
        if (foregroundActivity != null) {
            if (mActivityMap.get(foregroundActivity) != mForegroundActivity) {
                mActivityMap.remove(foregroundActivity);
                Log.d(TAG, "isCallerForegroundActivity() called from background activity = " + foregroundActivity);
                return false;
            }
        }
        return true;
    }

    /**
     * Null names and uninstalled components are rejected; otherwise the service must declare
     * exactly the overlay permission.
     */
    private boolean isVROverlayService(String packageName, String serviceName) {
        if (packageName == null || serviceName == null) {
            return false;
        }
        try {
            ServiceInfo info = getPackageManager().getServiceInfo(new ComponentName(packageName, serviceName), 0);
            return OVERLAY_PERMISSION.equals(info.permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Compares class names only, so a running service with the same class name in another package
     * also counts as running.
     */
    private boolean isVROverlayServiceRunning(String name) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (name.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans every installed package's services and keeps those declaring exactly the overlay
     * permission.
     */
    private ServiceInfo[] getVROverlayServiceList() {
        PackageManager pm = this.getPackageManager();
        // Return a List of all packages that are installed on the device.
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        List<ServiceInfo> serviceList = new ArrayList<>();
        for (ApplicationInfo appInfo : packages) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(appInfo.packageName, PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS);
                if (packageInfo.services != null) {
                    for (ServiceInfo service : packageInfo.services) {
                        if (service.permission != null) {
                            if (service.permission.equals(OVERLAY_PERMISSION)) {
                                serviceList.add(service);
                            }
                        }
                    }
                }

            } catch (PackageManager.NameNotFoundException e) {
                // A package removed after the installed list was read throws NameNotFoundException
                // and is skipped.
                continue;
            }
        }
        return serviceList.toArray(new ServiceInfo[0]);
    }

}
