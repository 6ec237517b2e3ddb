/*
 * Runs the binder service that VR client apps call to register, start, suspend, resume and stop a
 * shared native VR server, keeping one Record per client binder token in mMap. Clients enter
 * through registerClient or startServer, which build a Record and link it to the token's death.
 * suspendServer and resumeServer flip each record's active flag: the count of active records
 * resumes the native server when it goes from zero to one and schedules a delayed suspend when it
 * falls back to zero, while removing the last record schedules a delayed native stop that
 * startServer cancels. Focus and foreground changes go to the native layer and the assist helper,
 * and serverReady goes to each record at most once through its ready flag. onCreate must run
 * before any client call, because it injects the helpers and builds the native server.
 */
package com.htc.vr.core.server;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.htc.vr.core.IVRAssetManager;
import com.htc.vr.core.IVRCameraManager;
import com.htc.vr.core.IVRClient_api1;
import com.htc.vr.core.IVRCompositorManager;
import com.htc.vr.core.IVRServiceExtension_api1;
import com.htc.vr.core.IVRService_api1;
import com.htc.vr.core.InteractionMode;
import com.htc.vr.core.VRClientConfiguration;
import com.htc.vr.core.nano.VRCORE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import javax.inject.Inject;

import vive.wave.vr.oem.lib.VRInteractionMode;
import vive.wave.vr.oem.lib.VRServerState;
import vive.wave.vr.oem.lib.VRValidationResult;

/**
 * Binder stub whose client-facing methods mostly synchronize on this instance; that one monitor
 * guards mMap, both counters, the focus and foreground tokens and startingClient, so every helper
 * whose name ends in Locked expects the caller to hold it.
 */
public class VRService_api1 extends IVRService_api1.Stub {

    private static final String TAG = "VRCORE VRService_api1";

    /**
     * VR server is running or not.
     */
    static boolean sIsRunning;

    /**
     * Built in onCreate; every lifecycle helper and several getters use it, so no client call can
     * be served before onCreate has run.
     */
    private NativeServer mNativeServer;
    /**
     * Built once in onCreate and returned unchanged by getExtension_2 to every caller.
     */
    private IVRServiceExtension_api1 mExtensionApi1;
    /**
     * A single shared instance, returned by getCompositorManager whichever client asks.
     */
    private VRCompositorManagerService mCompositorManagerService;
    private VRAssetManagerService mAssetManagerService;

    /**
     * Filled in by the injection call at the start of onCreate and null until then, like the two
     * fields below.
     */
    @Inject VRAssistHelper mAssistHelper;
    @Inject VRServerSettings mSettings;
    @Inject ControllerSettings mControllerSettings;

    /**
     * Per-client bookkeeping, stored in mMap under its binder token and registered as that token's
     * death recipient, so a crashed client is removed along the same path as an unregistered one.
     * pid and uid come from the binder calling context when it is constructed, so a Record has to
     * be built inside the client's incoming binder call.
     */
    class Record implements DeathRecipient {

        IBinder token;

        final String name;       // package name of the VR App
        final String version;    // version of the VR app
        /**
         * Numeric form of version from convertVersionToInt; it is sent to native as the foreground
         * client version.
         */
        final int intVersion;
        /**
         * Taken from Binder.getCallingPid, so it identifies the client only because the Record is
         * built during that client's binder call.
         */
        final int pid;
        final int uid;
        final boolean validate;  // need validation or not
        final boolean legacy;    // created by old 'startServer' interface
        /**
         * Each false-to-true change in resumeServer adds one to mActiveCount, each true-to-false
         * change in suspendServer takes one away, and removeClientLocked takes one away if the
         * flag is still true.
         */
        boolean active = false;  // server should be active or not
        /**
         * Set once by setServerReadyFlagLocked; clearNotInitClientLocked also reads it to find a
         * client that never got serverReady.
         */
        boolean serverReadySent = false; // Whether the serverReady() has been sent to client or not

        /**
         * Field order matters: uid is assigned before parsePackageName reads it, and version
         * before convertVersionToInt converts it.
         */
        Record(IBinder token, boolean validate, String version, Bundle configData, boolean legacy) {
            this.token = token;
            this.validate = validate;
            this.pid = Binder.getCallingPid();
            this.uid = Binder.getCallingUid();
            this.name = parsePackageName(uid, configData);
            this.version = parseVersion(version);
            this.legacy = legacy;
            // Uses the trimmed version, e.g. "1.0.12-R.1" becomes "1.0.12" and then 1000012.
            this.intVersion = convertVersionToInt(this.version);
        }

        @Override
        public void binderDied() {
            // Runs on a binder thread when the client process dies; it takes the service monitor
            // because it edits mMap and the counters just as the synchronized service methods do.
            Log.i(TAG, "binderDied: " + this);
            synchronized (VRService_api1.this) {
                // The state broadcast is sent before removal because sendClientStateToVivePort
                // reads the package name from mMap and only sends for registered tokens.
                sendClientStateToVivePort(token, "DIED");
                removeClientLocked(token);
            }
        }

        @Override
        public String toString() {
            return String.format(Locale.US,
                    "(pid=%d, uid=%d, name=%s, version=%s, active=%b, validate=%b, legacy=%b, serverReady=%b)@%x",
                    pid, uid, name, version, active, validate, legacy, serverReadySent, token.hashCode());
        }

        /**
         * Parse VRAP version, only get version before '-'.
         * Example, 1.0.0-R.1.0.0.123456,
         *          get 1.0.0
         * */
        private String parseVersion(String version) {
            // A missing version maps to "0", which convertVersionToInt turns into version 0.
            String result = "0";

            if (version != null) {
                // For "2.1.0-beta" parts[0] is "2.1.0"; a string without '-' comes back whole as
                // parts[0].
                String[] parts = version.split("-");
                if (parts[0] != null) {
                    result = parts[0];
                }
            }

            return result;
        }

        /**
         * Get package name from package manager, or from the activity info in the config
         * bundle when one is given and its package belongs to the given uid.
         * */
        private String parsePackageName(int uid, Bundle config) {
            // Starting value comes from the calling uid; it is replaced only when the bundle names
            // a package that this same uid owns.
            String packageName = mOwner.getPackageManager().getNameForUid(uid);
            if (config != null) {
                ActivityInfo info = config.getParcelable("activityInfo");
                if (info != null) {
                    String[] uidPackages = mOwner.getPackageManager().getPackagesForUid(uid);
                    // A package name from the bundle is accepted only if the package manager lists
                    // it for the caller's uid; otherwise it is logged and the uid-derived name is
                    // kept.
                    if (uidPackages != null && info.packageName != null
                            && Arrays.asList(uidPackages).contains(info.packageName)) {
                        packageName = info.packageName;
                        Log.i(TAG, "Update package name of client (UID, NAME) = ("
                                + uid + ", " + packageName + ")");
                    } else {
                        Log.w(TAG, "Package " + info.packageName
                                + " does not belong to client UID " + uid);
                    }
                }
            }
            return packageName;
        }

        /**
         * Convert VRAP version string to VRAP version integer.
         * <p>
         * The VRAP version string should be M.m.p where M:Major, m:Minor, p:Patch<br>
         * </p><p>
         * Minor and Patch have a length of 3 chars.<br>Simply use '%03d' to
         * expend the version part.<br>
         * </p><p>
         * e.g. "1.0.12" -> 1000012
         * </p>
         * */
        private int convertVersionToInt(String versionStr) {
            String result = "0";
            // DO NOT remove this. We make it"0", instead of "", to
            // make Integer.parseInt() work
            if (versionStr != null && !versionStr.equals("0")) {
                String[] parts = versionStr.split("\\.");
                if (parts.length == 3) {
                    // Major stays as text while minor and patch are zero-padded to three digits,
                    // e.g. "2.5.7" becomes "2" + "005" + "007", parsed as 2005007.
                    result = parts[0] + String.format("%03d", Long.parseLong(parts[1]))
                            + String.format("%03d", Long.parseLong(parts[2]));
                }
            }
            return Integer.parseInt(result);
        }


    }
    /**
     * The hosting service, used for the package manager, for sending broadcasts and for reaching
     * the application's injection component.
     */
    private VRService mOwner;

    /**
     * Only stores the owner; onCreate must be called afterwards to inject helpers and build the
     * native server.
     */
    public VRService_api1(VRService service) {
        mOwner = service;
    }

    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that builds this object, and the delayed stop runs on that thread.
     */
    private Handler mStopNSHandler = new Handler();
    /**
     * Delayed stop posted by prepareStopNSProcess; it stops the native server under the service
     * monitor, then clears the pending flag.
     */
    private Runnable mStopNSProcess = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "stop native server , StopNSProcess");
            synchronized (VRService_api1.this) {
                stopNativeServerLocked();
            }
            // Reset so that the next prepareStopNSProcess call is not skipped as already pending.
            mPreparedStopNSLock = false;
        }
    };
    /**
     * True from posting mStopNSProcess until it runs or is cancelled; startServer reads it to
     * decide whether to cancel.
     */
    private boolean mPreparedStopNSLock = false;
    /**
     * Seconds to wait after the last client is removed before stopping the native server;
     * multiplied by 1000 when posted.
     */
    private int IDLE_TIME = 10;

    /**
     * Tells whether the native server is currently suspended, so increaseActiveCountLocked and
     * onDestroy can tell a suspend that already ran from one that is only scheduled.
     */
    private boolean mHasSuspendedNS = false;
    private Handler mSuspendNSHandler = new Handler();
    /**
     * Delayed suspend posted by prepareSuspendNSProcess once the active count reaches zero; it
     * clears its pending flag after suspending.
     */
    private Runnable mSuspendNSProcess = new Runnable() {
        @Override
        public void run() {
            synchronized (VRService_api1.this) {
                Log.d(TAG, "suspend native server , SuspendNSProcess");
                suspendNativeServerLocked();
            }
            mPreparedSuspendNSLock = false;
        }
    };
    /**
     * True from posting mSuspendNSProcess until it runs or is cancelled.
     */
    private boolean mPreparedSuspendNSLock = false;
    /**
     * Seconds between the active count reaching zero and the suspend, e.g. 5 gives a 5000 ms
     * delay.
     */
    private int TIME_TO_SUSPEND = 5;

    /**
     * Nothing is posted while a stop is already pending, so repeated removals inside the idle
     * window keep the first deadline rather than pushing it back.
     */
    private void prepareStopNSProcess(int time) {
        if (!mPreparedStopNSLock) { // do not post a second stop process while one is pending
            synchronized(mStopNSHandler) {
                mPreparedStopNSLock = true;
                Log.d(TAG, "prepare StopNSProcess in " + time + " Seconds.");
                // With IDLE_TIME at 10 the stop runs 10000 ms after the last client left, unless
                // startServer or onDestroy cancels it first.
                mStopNSHandler.postDelayed(mStopNSProcess, time * 1000);
            }
        }
    }

    /**
     * removeCallbacks does nothing when no stop is posted, so calling this then only resets the
     * flag.
     */
    private void cancelStopNSProcess() {
        synchronized(mStopNSHandler) {
            Log.d(TAG, "cancel StopNSProcess");
            mStopNSHandler.removeCallbacks(mStopNSProcess);
            mPreparedStopNSLock = false;
        }
    }

    /**
     * Like prepareStopNSProcess, a suspend that is already pending keeps its first deadline.
     */
    private void prepareSuspendNSProcess(int time) {
        if (!mPreparedSuspendNSLock) { // do not post a second suspend process while one is pending
            synchronized(mSuspendNSHandler) {
                mPreparedSuspendNSLock = true;
                Log.d(TAG, "prepare SuspendNSProcess in " + time + " Seconds.");
                mSuspendNSHandler.postDelayed(mSuspendNSProcess, time * 1000);
            }
        }
    }

    /**
     * Used when a client becomes active before a scheduled suspend fires, so the native server
     * keeps running with no suspend and resume pair.
     */
    private void cancelSuspendNSProcess() {
        synchronized(mSuspendNSHandler) {
            Log.d(TAG, "cancel SuspendNSProcess");
            mSuspendNSHandler.removeCallbacks(mSuspendNSProcess);
            mPreparedSuspendNSLock = false;
        }
    }

    /* map info from token to Record instance */
    private HashMap<IBinder, Record> mMap = new HashMap<>();

    /* focused client, one system-wide */
    private IBinder mFocusedClient = null;

    /* foreground client, one system-wide */
    private IBinder mForegroundClient = null;

    /* number of active clients */
    private int mActiveCount = 0;

    /* number of clients that need validation */
    private int mValidationCount = 0;

    /**
     * Read once in onCreate from the server settings and logged there.
     */
    private boolean mDeveloperMode;

    /**
     * Set while validateClient waits on the assist helper, cleared when that result arrives or by
     * broadcastServerReady; getServerState reports CHECKING while this and sIsRunning are both
     * true.
     */
    private boolean mIsChecking = false;

    /**
     * Token of the client that last called startServer; resumeServer compares it with the resuming
     * client and then clears it, and stopNativeServerLocked clears it too.
     */
    private IBinder startingClient = null;

    private boolean loadDeveloperMode() {
        return mSettings.getDeveloperMode();
    }

    /**
     * Called only from startServer, with the monitor held and at least one record in the map.
     */
    private void startNativeServerLocked() {
        Log.d(TAG, "start native server");
        sIsRunning = true;
        mNativeServer.start();
    }

    /**
     * Reached from the delayed stop runnable and from onDestroy; besides the native server it
     * stops the assist helper and forgets the starting client.
     */
    private void stopNativeServerLocked() {
        Log.d(TAG, "stop native server");
        sIsRunning = false;
        mNativeServer.stop();
        mAssistHelper.stop();
        startingClient = null;
    }

    private void stopNativeServerLockedAfterIdleTime() {
        Log.d(TAG, "stopNativeServerLockedAfterIdleTime : call prepareStopNSProcess");
        prepareStopNSProcess(IDLE_TIME);
    }

    /**
     * Called when the active count drops to zero; the suspend itself happens later on
     * mSuspendNSHandler's thread.
     */
    private void suspendNativeServerLockedAfterSuspendTime() {
        Log.d(TAG, "suspendNativeServerLockedAfterIdleTime : call prepareSuspendNSProcess");
        prepareSuspendNSProcess(TIME_TO_SUSPEND);
    }

    /**
     * Runs from the delayed runnable or straight from onDestroy; setting mHasSuspendedNS tells
     * increaseActiveCountLocked that a resume is needed.
     */
    private void suspendNativeServerLocked() {
        Log.d(TAG, "suspend native server: active=" + mActiveCount
                + " clients=" + mMap.size());
        mNativeServer.suspend();
        mHasSuspendedNS = true;
    }

    /**
     * Called only when the active count rises from zero to one.
     */
    private void resumeNativeServerLocked() {
        Log.d(TAG, "resume native server: active=" + mActiveCount
                + " clients=" + mMap.size());
        mNativeServer.resume();
        mHasSuspendedNS = false;
    }

    /**
     * Only the zero-to-one change acts, in three cases: no suspend pending, so the server is
     * resumed (this also covers the first activation); a suspend is flagged as pending but
     * mHasSuspendedNS shows it already ran, so resume; or the suspend is still waiting, so
     * cancelling it leaves the server running.
     */
    private void increaseActiveCountLocked() {
        ++mActiveCount;
        if (mActiveCount == 1) {
            if (!mPreparedSuspendNSLock) { // no suspend pending
                Log.d(TAG, "resumeNativeServerLocked 1st");
                resumeNativeServerLocked();
            } else {
                if (mHasSuspendedNS) { // suspended before and need to resume native server
                    Log.d(TAG, "resumeNativeServerLocked after suspend");
                    resumeNativeServerLocked();
                } else {
                    Log.d(TAG, "cancelSuspendNSProcess , no resumeNativeServer needed");
                    cancelSuspendNSProcess();
                }
            }
        }
    }

    /**
     * Reaching zero schedules a suspend TIME_TO_SUSPEND seconds later rather than suspending at
     * once, so a client that turns active within that window cancels it in
     * increaseActiveCountLocked.
     */
    private void decreaseActiveCountLocked() {
        --mActiveCount;
        if (mActiveCount == 0) {
            suspendNativeServerLockedAfterSuspendTime();
        }
        if (mActiveCount < 0) {
            Log.e(TAG, "unexpected active count: " + mActiveCount);
        }
    }

    /**
     * Only logs; called when the validation count rises from zero to one.
     */
    private void startValidationLocked() {
        Log.d(TAG, "startValidationLocked");
    }

    private void stopValidationLocked() {
        Log.d(TAG, "stopValidationLocked");
    }

    /**
     * Counts stored records whose validate flag is true; raised in addClientLocked and lowered in
     * removeClientLocked.
     */
    private void increaseValidationCountLocked() {
        ++mValidationCount;
        if (mValidationCount == 1) {
            startValidationLocked();
        }
    }

    private void decreaseValitionCountLocked() {
        --mValidationCount;
        if (mValidationCount == 0) {
            stopValidationLocked();
        }
        if (mValidationCount < 0) {
            Log.e(TAG, "unexpected validation count: " + mValidationCount);
        }
    }

    /* Triggered by addClientLocked(). We only remove the client which doesn't
     * receive serverReady and is only one in client Map.
     */
    private void clearNotInitClientLocked() {
        // Acts only when exactly one record exists: if that client never got serverReady it is
        // asked to finish and is removed before the new client is added. With zero or several
        // records nothing is removed.
        if (mMap.size() == 1) {
            for (IBinder token : mMap.keySet()) {
                Record r = mMap.get(token);
                if (!r.serverReadySent) {
                    try {
                        Log.i(TAG, "Client: " + r + " does not receive server ready, kill it.");
                        // finishActivity is called before removal; if it throws, the catch skips
                        // removeClientLocked and the record stays in the map.
                        IVRClient_api1.Stub.asInterface(token).finishActivity();
                        // Removing this last record also schedules the delayed native stop when
                        // the server is running; startServer cancels it if the new client goes on
                        // to start.
                        removeClientLocked(token);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds the Record, links it to the token's death and only then stores it. linkToDeath throws
     * when the binder is already dead, and then nothing is stored and no counter changes.
     */
    private void addClientLocked(IBinder token, boolean validate, String version,
            Bundle config, boolean legacy) {
        // Runs before the new record exists, so the size check inside sees only previously
        // registered clients.
        clearNotInitClientLocked();
        Record r = new Record(token, validate, version, config, legacy);
        Log.d(TAG, "add client: " + r);
        try {
            token.linkToDeath(r, 0);
        } catch (RemoteException e) {
            Log.i(TAG, e.toString());
            return;
        }
        // The validation count rises only for records actually stored, which matches the decrement
        // in removeClientLocked.
        mMap.put(token, r);
        if (validate) {
            increaseValidationCountLocked();
        }
        Log.d(TAG, String.format(
                    "client added: count=%d, active=%d, validate=%d",
                    mMap.size(), mActiveCount, mValidationCount));
    }

    /**
     * Undoes what addClientLocked and later calls set up: death link, focus, foreground,
     * validation count and active count. An unknown token is only logged, so removing the same
     * token twice changes nothing the second time.
     */
    private void removeClientLocked(IBinder token) {
        Record r = mMap.remove(token);
        if (r == null) {
            Log.d(TAG, "remove client failed; token not found: " + token);
            return;
        }
        Log.d(TAG, "removed client: " + r);
        // After unlinking, a later death of this binder no longer calls binderDied for this
        // record.
        token.unlinkToDeath(r, 0);
        // Each handler acts only if this token currently holds focus or foreground; a record that
        // held neither leaves both untouched.
        handleFocusChangeLocked(token, false);
        handleForegroundChangeLocked(token, false);
        if (r.validate) {
            decreaseValitionCountLocked();
        }
        if (r.active) {
            decreaseActiveCountLocked();
        }
        // A stop is scheduled only when the map empties while the server runs, e.g. removing the
        // first of two clients schedules nothing and removing the second does.
        if (mMap.isEmpty() && sIsRunning) {
                stopNativeServerLockedAfterIdleTime();
        }
        Log.i(TAG, String.format(
                    "client removed: count=%d, active=%d, validate=%d",
                    mMap.size(), mActiveCount, mValidationCount));
    }

    /**
     * Called from startServer without the monitor held, so other binder calls can proceed while
     * checkValidation runs; only the flag updates and client callbacks take the monitor. On
     * success the client first receives the OEM internal binder, then serverReady with the display
     * flags; on failure it is told to finish.
     */
    private void validateClient(IVRClient_api1 client) {
        synchronized (this) {
            mIsChecking = true;
        }
        VRValidationResult result = mAssistHelper.checkValidation();
        Log.d(TAG, "validateClient" + " result=" +
                (result == null ? "null" : result.getSuccess()));
        if (result == null) {
            return;
        }
        // The ready flag and the map are read and set under the service monitor, as
        // broadcastServerReady does, so a client is told serverReady at most once.
        synchronized (this) {
            mIsChecking = false;
            try {
                if (result.getSuccess()) {
                    // pass the OEMInternalBinder to client
                    IBinder oemInternalBinder = mAssistHelper.getOEMInternalBinder();
                    Logger.Log(VRCORE.Logger_BC, "[BC] VRService_api1::validateClient, call IVRClient_api1 updateOEMInternalBinder");
                    client.updateOEMInternalBinder(oemInternalBinder);
                    Logger.Log(VRCORE.Logger_BC, "[BC] VRService_api1::validateClient, call IVRClient_api1 serverReady");
                    // If broadcastServerReady already sent serverReady to this client, this check
                    // blocks a second call; the OEM binder update above is still delivered.
                    if (setServerReadyFlagLocked(client.asBinder())) {
                        client.serverReady(result.getHasExternalDisplay(), result.getDimScreen());
                    }
                } else {
                    Logger.Log(VRCORE.Logger_BC, "[BC] VRService_api1::validateClient, call IVRClient_api1 finishActivity");
                    client.finishActivity();
                }
            } catch (RemoteException e) {
                Log.w(TAG, e.toString());
            }
        }
    }

    /* registerClient will regiseter client to a client list.
     * So, VRServer can notify all clients.
     * */
    @Override
    public synchronized void registerClient(IVRClient_api1 client, Bundle bundle) throws RemoteException {
        // Registration only: it adds a non-legacy record but neither starts the native server nor
        // changes active, focus or foreground state; startServer and resumeServer do those.
        Logger.Log(VRCORE.Logger_BC, "[BC] IVRService_api1::registerClient");
        IBinder token = client.asBinder();
        // A second registration from the same binder is rejected, so each token maps to exactly
        // one record.
        if (mMap.containsKey(token)) {
            Log.e(TAG, "token " + token + " is already registered");
            return;
        }

        boolean validate = false;
        if (bundle != null) {
            // A bundle without the key gives false, Bundle.getBoolean's default.
            validate = bundle.getBoolean("validate");
        }
        Logger.Log(VRCORE.Logger_BC, "[BC] VRService_api1::startServer, call IVRClient_api1 getSDKVersion");
        // getSDKVersion is a call back into the client made while the monitor is held; the bundle
        // is passed on so an activityInfo entry can refine the package name.
        addClientLocked(token, validate, client.getSDKVersion(), bundle, false);
    }

    /* unregisterClient will unregister client from a client list.
     * So, VRServer will stop notify this client.
     * */
    @Override
    public synchronized void unregisterClient(IVRClient_api1 client) throws RemoteException {
        // Removes the record whether or not it is legacy, unlike stopServer; if it was the last
        // record and the server runs, the delayed stop is scheduled.
        Logger.Log(VRCORE.Logger_BC, "[BC] IVRService_api1::unregisterClient");
        IBinder token = client.asBinder();
        if (!mMap.containsKey(token)) {
            Log.e(TAG, "token " + token + "is not registered");
            return;
        }
        removeClientLocked(token);
    }

    @Override
    public void startServer(IVRClient_api1 client, boolean validate) throws RemoteException {
        // Adds the client if new, cancels a pending idle stop, starts the native server and assist
        // helper if stopped, records the caller as starting client and sends its name and version
        // to native; validation then runs outside the monitor.
        Log.i(TAG, "startServer: validate=" + validate);
        Logger.Log(VRCORE.Logger_BC, "[BC] IVRService_api1::startServer");

        IBinder token = client.asBinder();
        synchronized (this) {
            // A client that called registerClient first keeps its non-legacy record, so a later
            // stopServer leaves it registered.
            if (mMap.containsKey(token)) {
                // The client has been registered already, don't add it again.
                Log.i(TAG, "token " + token + " is already registered");
            } else {
                // call getSDKVersion via client only when the client hasn't been registered
                Logger.Log(VRCORE.Logger_BC, "[BC] VRService_api1::startServer, call IVRClient_api1 getSDKVersion");
                // Records created here are legacy, so stopServer removes them.
                addClientLocked(token, validate, client.getSDKVersion(), null, true);
            }
            if (mPreparedStopNSLock) { // if starting, cancel stopping process.
                Log.i(TAG, "startServer call cancelStopNSProcess");
                cancelStopNSProcess();
            }
            if (!sIsRunning) {
                // The map can still be empty if linkToDeath failed above, and then the server is
                // not started.
                if (mMap.size() > 0) {
                    startNativeServerLocked();
                    mAssistHelper.start();
                }
            }
            // Set even when the server was already running; resumeServer later compares it with
            // the resuming client.
            startingClient = token;
            Log.i(TAG, "startServer set foreground client to " + mMap.get(token));
            // Update foreground client version to native
            NativeServer.nativeSetForegroundClientVersion(getVRAPName(startingClient), getVRAPVersionInt(startingClient));
        }

        // With validate true the client is checked and told serverReady or to finish. With false,
        // no serverReady is sent here; the ready flag is only set when the check already succeeds,
        // so a later broadcastServerReady skips this client.
        if (validate) {
            validateClient(client);
        } else {
            VRValidationResult result = mAssistHelper.checkValidation();
            if (result != null && result.getSuccess()) {
                    synchronized (this) {
                        Log.i(TAG, "Validation result is success, set serverReady flag of client.");
                        setServerReadyFlagLocked(token);
                    }
            }
        }
    }

    @Override
    public synchronized void stopServer(IVRClient_api1 client) throws RemoteException {
        IBinder token = client.asBinder();
        Logger.Log(VRCORE.Logger_BC, "[BC] IVRService_api1::stopServer");
        if (!mMap.containsKey(token)) {
            Log.e(TAG, "token " + token + "is not registered");
            return;
        }

        // Only legacy records, made by startServer, are removed; clients added by registerClient
        // stay until unregisterClient or binder death.
        if (mMap.get(token).legacy) {
            removeClientLocked(token);
        }
    }

    @Override
    public synchronized void suspendServer(IVRClient_api1 client) throws RemoteException {
        IBinder token = client.asBinder();
        Logger.Log(VRCORE.Logger_BC, "[BC] IVRService_api1::suspendServer");
        if (!mMap.containsKey(token)) {
            Log.e(TAG, "token " + token + "is not registered");
            return;
        }
        Record r = mMap.get(token);
        // Guarded by the active flag, so repeated suspends from one client lower the count only
        // once.
        if (r.active) {
            r.active = false;
            decreaseActiveCountLocked();
        }
        // Foreground is released even when the client was already inactive.
        handleForegroundChangeLocked(token, false);
    }

    @Override
    public synchronized void resumeServer(IVRClient_api1 client) throws RemoteException {
        IBinder token = client.asBinder();
        Logger.Log(VRCORE.Logger_BC, "[BC] IVRService_api1::resumeServer");
        if (!mMap.containsKey(token)) {
            Log.e(TAG, "token " + token + "is not registered");
            return;
        }
        Record r = mMap.get(token);
        // Guarded like suspendServer, so repeated resumes raise the count only once.
        if (!r.active) {
            r.active = true;
            increaseActiveCountLocked();
        }
        // Every resume reclaims foreground and sends this client's name and version to native,
        // replacing whatever startServer sent.
        handleForegroundChangeLocked(token, true);
        // startingClient is cleared on the first resume after startServer whether or not it
        // matches; a mismatch is only logged.
        if (startingClient != null) {
            Log.d(TAG, "resumeServer Starting client is " + mMap.get(startingClient));
            if (!startingClient.equals(token)) {
                Log.w(TAG, "Starting client: " + mMap.get(startingClient)
                        + " is different from resuming client: " + r);
            }
            // Here we consider startingClient becomes invalid, set null
            startingClient = null;
        }
    }

    /**
     * Gaining focus always replaces mFocusedClient and notifies the assist helper only on the
     * change from no client to a client. Losing focus acts only when this token is the focused
     * one, so a late loss from an earlier client is ignored.
     */
    private void handleFocusChangeLocked(IBinder token, boolean focus) {
        if (focus) {
            if (mFocusedClient == null) {
                mAssistHelper.notifyClientFocused(true);
            }
            mFocusedClient = token;
            Log.d(TAG, "change focus to " + mMap.get(mFocusedClient));
            // Change the version accordingly
            String version = getVRAPVersion(token);
            // For an unregistered token getVRAPVersion gives "0", and that is what both native
            // calls receive.
            NativeServer.nativeFocusClientVersion(version);
            mNativeServer.informClientVersionToController(-1, version);
        } else if (mFocusedClient == token) {
            Log.d(TAG, "change focus to null");
            mFocusedClient = null;
            mAssistHelper.notifyClientFocused(false);
        }
    }

    /**
     * Same pattern as focus: gaining always takes over, the assist helper hears only the change
     * from none to some client, and a loss from a token that is not foreground is ignored. On a
     * real loss native gets an empty name and version 0.
     */
    private void handleForegroundChangeLocked(IBinder token, boolean foreground) {
        if (foreground) {
            if (mForegroundClient == null) {
                mAssistHelper.notifyClientForeground(true);
            }
            mForegroundClient = token;
            Logger.Log("change foreground to " + mMap.get(mForegroundClient));
            // Change  name/version accordingly
            NativeServer.nativeSetForegroundClientVersion(getVRAPName(token), getVRAPVersionInt(token));
        } else if (mForegroundClient == token) {
            Logger.Log("change foreground to null");
            mForegroundClient = null;
            mAssistHelper.notifyClientForeground(false);
            // Clear name/version
            NativeServer.nativeSetForegroundClientVersion("", 0);
        }
    }

    @Override
    public synchronized void notifyClientFocusd(IVRClient_api1 client, boolean focused) throws RemoteException {

        // The state broadcast carries START on focus and STOP on loss and is sent before focus is
        // updated; an unregistered client gets neither.
        Log.v(TAG, "notifyClientFocusd() start (" +client + ")");
        IBinder token = client.asBinder();
        Logger.Log(VRCORE.Logger_BC, "[BC] IVRService_api1::notifyClientFocusd");
        if (!mMap.containsKey(token)) {
            Log.e(TAG, "token " + token + "is not registered");
            return;
        }
        String status;

        if(focused) {
            status = "START";
        } else {
            status= "STOP";
        }
        sendClientStateToVivePort(token, status);
        handleFocusChangeLocked(token, focused);
        Log.v(TAG, "notifyClientFocusd() end");
    }

    // Finish all the VRAP when killAll is true, otherwise only the focused one
    public synchronized void finishVRAP(boolean killAll) {
        // Without killAll only the focused client is finished, and its focus is cleared at once
        // rather than waiting for its own focus-loss call. The record stays in the map until the
        // client unregisters or dies.
        Log.i(TAG, "finishVRAP() kill all(" + killAll + ") called by pid=" + Binder.getCallingPid());
        if(killAll) {
            finishAllActivities();
        } else {
            if (mFocusedClient != null) {
                IVRClient_api1 foregroundClient = IVRClient_api1.Stub.asInterface(mFocusedClient);
                try {
                    foregroundClient.finishActivity();
                    // Reached only if finishActivity did not throw; on failure focus stays with
                    // the client.
                    handleFocusChangeLocked(mFocusedClient, false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                Log.w(TAG, "There is no foreground client to kill.");
            }
        }
    }

    /**
     * Asks every registered client to finish but removes none; records leave later through
     * unregisterClient, stopServer or binder death. A client whose call throws is skipped and the
     * loop continues.
     */
    public synchronized void finishAllActivities() {
        Log.i(TAG, "finishAllActivities() called by pid=" + Binder.getCallingPid());
        for (IBinder token : mMap.keySet()) {
            IVRClient_api1 client = IVRClient_api1.Stub.asInterface(token);
            try {
                Logger.Log(VRCORE.Logger_BC, "[BC] VRService_api1::finishAllActivities, call IVRClient_api1 finishActivity");
                client.finishActivity();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the checking state and sends serverReady only to records whose ready flag was still
     * unset, e.g. with two clients where one already got it in validateClient, only the other is
     * called.
     */
    synchronized void broadcastServerReady(VRValidationResult result) {
        Log.i(TAG, String.format("broadcastServerReady: hasExternalDisplay=%b, dimScreen=%b",
                result.getHasExternalDisplay(), result.getDimScreen()));
        mIsChecking = false;
        if (mMap.size() > 1) {
            Log.i(TAG, "broadcastServerReady, the client count is " + mMap.size());
        }
        for (IBinder token : mMap.keySet()) {
            try {
                Logger.Log(VRCORE.Logger_BC, "[BC] VRService_api1::broadcastServerReady, call IVRClient_api1 serverReady");
                // The flag is set before the call, so a client whose serverReady throws is still
                // marked and is not tried again.
                if (setServerReadyFlagLocked(token)) {
                    IVRClient_api1.Stub.asInterface(token).serverReady(result.getHasExternalDisplay(), result.getDimScreen());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the new OEM binder to every registered client, whatever its ready flag; each failure
     * is logged and the loop moves on.
     */
    synchronized void broadcastOEMInternalBinderToClient(IBinder oemBinder) {
        Log.d(TAG, "broadcastOEMInternalBinderToClient: oemBinder = " + oemBinder);
        for (IBinder token : mMap.keySet()) {
            IVRClient_api1 client = IVRClient_api1.Stub.asInterface(token);
            try {
                Logger.Log(VRCORE.Logger_BC, "[BC] broadcastOEMInternalBinderToClient, call IVRClient_api1 updateOEMInternalBinder");
                client.updateOEMInternalBinder(oemBinder);
            } catch (RemoteException ex) {
                Log.d(TAG, "broadcastOEMInternalBinderToClient ex = " + ex.toString());
            }
        }
    }

    /**
     * Sends the bundle to every registered client in turn; each failure is logged and skipped.
     */
    synchronized void broadcastOEMConfigBundleToClient(Bundle bundle) {
        Log.d(TAG, "broadcastOEMConfigBundleToClient: bundle = " + bundle);
        for (IBinder token : mMap.keySet()) {
            IVRClient_api1 client = IVRClient_api1.Stub.asInterface(token);
            try {
                Logger.Log(VRCORE.Logger_BC, "[BC] broadcastOEMConfigBundleToClient, call IVRClient_api1 notifyConfigChanged");
                client.notifyConfigChanged(bundle);
            } catch (RemoteException ex) {
                Log.d(TAG, "broadcastOEMConfigBundleToClient ex = " + ex.toString());
            }
        }
    }

    /**
     * Two flags give three states: not running is STOP whatever mIsChecking holds, running while
     * checking is CHECKING, and running otherwise is RUNNING.
     */
    public VRServerState getServerState() {
        Log.d(TAG, "getServerState() isRunning: " + sIsRunning + ", isChecking: " + mIsChecking);

        if (sIsRunning) {
            if (mIsChecking) {
                return VRServerState.VRServerState_CHECKING;
            } else {
                return VRServerState.VRServerState_RUNNING;
            }
        }

        return VRServerState.VRServerState_STOP;
    }

    /**
     * Returns "" for a null or unregistered token, the same value handleForegroundChangeLocked
     * sends to clear the native foreground name.
     */
    private String getVRAPName(IBinder token) {
        String name = "";

        if (token != null) {
            if (!mMap.containsKey(token)) {
                Log.e(TAG, "Client " + token + "is not registered");
                return name;
            }
            name = mMap.get(token).name;
        }

        Log.d(TAG, "getVRAPName() Name: " + name);

        return name;
    }

    /**
     * Unlike getVRAPName, returns null when nothing is focused or the focused token is no longer
     * in the map.
     */
    public String getFocusVRAPName() {
        String name = null;

        if (mFocusedClient != null) {
            if (!mMap.containsKey(mFocusedClient)) {
                Log.e(TAG, "Focus client " + mFocusedClient + "is not registered");
                return name;
            }
            name = mMap.get(mFocusedClient).name;
        }

        Log.d(TAG, "getFocusVRAPName() Name: " + name);
        return name;
    }

    /**
     * 0 for a null or unknown token, the same value sent to native when foreground is cleared.
     */
    private int getVRAPVersionInt(IBinder token) {
        int version = 0;

        if (token != null) {
            if (!mMap.containsKey(token)) {
                Log.e(TAG, "Client " + token + "is not registered");
                return version;
            }
            version = mMap.get(token).intVersion;
        }

        Log.d(TAG, "getVRAPVersionInt() Version: " + version);

        return version;
    }

    /**
     * Gives the trimmed version string, or "0" for a null or unknown token, the same default
     * parseVersion uses.
     */
    public String getVRAPVersion(IBinder token) {
        String version = "0";

        if (token != null) {
            if (!mMap.containsKey(token)) {
                Log.e(TAG, "Client " + token + "is not registered");
                return version;
            }
            version = mMap.get(token).version;
        }

        Log.d(TAG, "getVRAPVersion() Version: " + version);

        return version;
    }

    /**
     * null when nothing is focused; otherwise getVRAPVersion's result, which can be "0".
     */
    public String getFocusVRAPSDKVer() {
        String version = null;

        if (mFocusedClient != null) {
            version = getVRAPVersion(mFocusedClient);
        }

        Log.d(TAG, "getFocusVRAPSDKVer() Ver: " + version);
        return version;
    }

    /**
     * Asks the focused client over binder for its mode. The result is null when nothing is
     * focused, the system default when the client returns null, reports a value VRInteractionMode
     * lacks, or the call throws, and otherwise the VRInteractionMode with the same integer value.
     */
    public VRInteractionMode getFocusVRAPInteractionMode() {
        InteractionMode defaultInteractionMode = InteractionMode.InteractionMode_SystemDefult;
        VRInteractionMode interactionMode = VRInteractionMode.VRInteractionMode_SystemDefault;
        if (mFocusedClient != null) {
            IVRClient_api1 focusClient = IVRClient_api1.Stub.asInterface(mFocusedClient);
            try {
              Logger.Log(VRCORE.Logger_BC, "[BC] VRService_api1::getFocusVRAPInteractionMode , call IVRClient_api1 getInteractionMode");
              InteractionMode mode = focusClient.getInteractionMode();
              if (mode != null) {
                  // The two enums are matched by integer value, so a client mode with no
                  // counterpart keeps the default.
                  if (VRInteractionMode.contains(mode.getValue())) {
                      interactionMode = VRInteractionMode.intToEnum(mode.getValue());
                  }
              } else {
                  // Clients that don't report an interaction mode keep the system default
                  Log.i(TAG, "This is previous client AP that doesn't support VRInteractionMode.");
              }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "There is no foreground client.");
            interactionMode = null;
        }

        Log.d(TAG, "getFocusVRAPInteractionMode() VR Interaction mode: " + interactionMode);
        return interactionMode;
    }

    /**
     * Broadcasts the package name, state string and uptime timestamp under action
     * VR_APP_STATE_CHANGE, only for registered tokens. uptimeMillis pauses in deep sleep and
     * restarts at boot, so timestamps compare only within one boot.
     */
    private void sendClientStateToVivePort(IBinder token, String status) {
        Bundle bundle = new Bundle();
        Long timestamp = SystemClock.uptimeMillis();

        if (mMap.containsKey(token)) {
            String packageName = mMap.get(token).name;
            bundle.putString("VR_APP_PACKAGE_NAME", packageName);
            bundle.putString("VR_APP_STATE", status);
            bundle.putLong("TIMESTAMP", timestamp);

            Intent dataIntent = new Intent();
            dataIntent.setAction("VR_APP_STATE_CHANGE");
            dataIntent.putExtras(bundle);
            mOwner.sendBroadcast(dataIntent);

            Log.i(TAG, "sendClientStateToVivePort() AP name = " + packageName + ", state = " + status + " ,time = " + timestamp);

        } else {
            Log.e(TAG, "Client " + token + "is not registered");
        }
    }

    /**
     * Test-and-set on the record's ready flag: true the first time for a record and false
     * afterwards, so callers send serverReady only on true. The token has to be in mMap.
     */
    private boolean setServerReadyFlagLocked(IBinder token) {
        Record r = mMap.get(token);
        if (r.serverReadySent) {
            Log.i(TAG, "Already sent serverReady to client, block the second one from: " + r);
            return false;
        }
        r.serverReadySent = true;
        return true;
    }

    /**
     * Injection comes first because the next steps use mSettings and mAssistHelper; the native
     * server is built before the extension, which takes its device runtime field, and the assist
     * helper gets this service before it is added as a native event listener.
     */
    public void onCreate() {
        Log.i(TAG, "onCreate: " + this);
        ((VRServerApp)mOwner.getApplication()).getAppComponent()
                .inject(this);

        mNativeServer = new NativeServer(mOwner, this);
        mDeveloperMode = loadDeveloperMode();
        Log.i(TAG, "developerMode=" + mDeveloperMode);
        mAssistHelper.initOEMService(this);
        mNativeServer.addEventListener(mAssistHelper);
        mNativeServer.addEventListener(mControllerSettings);
        // init VRServiceExtension
        mExtensionApi1 = new VRServiceExtension_api1(mOwner, mNativeServer.mDeviceRuntime);
        mCompositorManagerService = new VRCompositorManagerService(mOwner);
        mAssetManagerService = new VRAssetManagerService(mOwner);
    }

    /**
     * Removes every client, then, if the server still runs, replaces any pending suspend with a
     * direct one, cancels the idle stop that the last removal may have posted, and stops the
     * native server at once.
     */
    public void onDestroy() {
        Log.i(TAG, "onDestroy :" + this);
        synchronized (this) {
            // Iterates a copy of the key set because removeClientLocked removes entries from mMap
            // during the loop.
            for (IBinder token : new ArrayList<>(mMap.keySet())) {
                removeClientLocked(token);
            }
            if (sIsRunning) {
                // The suspend still waiting on the handler is cancelled and replaced by the direct
                // suspend below, so it cannot fire after shutdown.
                if (mPreparedSuspendNSLock && !mHasSuspendedNS) { // in case of service quitted during resuming
                    Log.d(TAG, "onDestroy call cancelSuspendNSProcess");
                    cancelSuspendNSProcess();
                }
                if (!mHasSuspendedNS) { // in case of service quitted when active count was 1 and didn't decrease to 0
                    Log.d(TAG, "onDestroy: call suspendNativeServerLocked when onDestroy");
                    suspendNativeServerLocked();
                }
                // The last removal above may have posted a delayed stop; cancelling it prevents a
                // second stopNativeServerLocked after this direct one.
                cancelStopNSProcess();
                Log.d(TAG, "onDestroy stopNSProcess");
                stopNativeServerLocked();
            }
        }
        // Runs after the monitor is released, once the native server is already stopped.
        mAssistHelper.onDestroy();
    }

    @Override
    public String getConfigData(String key) {
        // Passes straight through to the assist helper and needs no registered client.
        Logger.Log(VRCORE.Logger_BC, "[BC] IVRService_api1::getConfigData");
        return mAssistHelper.getConfigData(key);
    }

    @Override
    public Bundle getConfigBundle(String key) {
        Logger.Log(VRCORE.Logger_BC, "[BC] IVRService_api1::getConfigBundle");
        return mAssistHelper.getConfigBundle(key);
    }

    @Override
    public IVRServiceExtension_api1 getExtension_2() {
        Logger.Log(VRCORE.Logger_BC, "[BC] IVRService_api1::getExtension");
        return mExtensionApi1;
    }

    @Override
    public String getApiVersion() throws RemoteException {
        // Fixed string, the same for every caller.
        String apiVer = "3.1.1";
        Logger.Log(VRCORE.Logger_BC, "[BC] IVRService_api1::getApiVersion= " + apiVer);
        return apiVer;
    }

    @Override
    public ParcelFileDescriptor makeConnection() throws RemoteException {
        Logger.Log(VRCORE.Logger_BC, "[BC] IVRService_api1::makeConnection");
        // Static call that uses no client record.
        return NativeServer.makeConnection();
    }

    @Override
    public Bundle getClientConfiguration(IVRClient_api1 client_api1) {
        Logger.Log(VRCORE.Logger_BC, "[BC] IVRService_api1::getClientConfiguration");
        // Fixed configuration, the same for every client
        return new VRClientConfiguration(false, true).toBundle();
    }

    @Override
    public IVRCompositorManager getCompositorManager(IVRClient_api1 client_api1) {
        Logger.Log(VRCORE.Logger_BC, "[BC] IVRService_api1::getCompositorManager");
        // Returns the instance built in onCreate to every caller.
        return mCompositorManagerService;
    }

    @Override
    public IVRCameraManager getCameraManager(IVRClient_api1 client_api1) throws RemoteException {
        Logger.Log(VRCORE.Logger_BC, "[BC] IVRService_api1::getCameraManager");
        // Read from the native server's field, so it exists only once onCreate has built
        // mNativeServer.
        return mNativeServer.mCameraManager;
    }

    @Override
    public IVRAssetManager getAssetManager(IVRClient_api1 client_api1) {
        Logger.Log(VRCORE.Logger_BC, "[BC] IVRService_api1::getAssetManager");
        return mAssetManagerService;
    }

    @Override
    public IBinder getPluginModule(IVRClient_api1 client_api, String name) {
        Logger.Log(VRCORE.Logger_BC, "[BC] IVRService_api1::getPluginModule");
        Logger.Log(name);
        // Only the name "InputMapper" is forwarded to the assist helper; any other name returns
        // null.
        switch(name) {
            case "InputMapper":
                return mAssistHelper.getPluginModule(name);
        }
        return null;
    }
}
