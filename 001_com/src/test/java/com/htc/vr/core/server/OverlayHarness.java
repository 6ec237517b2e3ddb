/*
 * Builds a fresh test setup for the overlay service manager: it empties the manager's static state
 * by reflection, creates an AppHarness, binds VROverlayServiceManager and wraps the returned
 * binder as its AIDL interface. Tests then register fake VR activities and overlay services
 * through activity and overlay, drive mgr, and read back what the fakes recorded. Activity answers
 * each overlay call by recording it and keeping simple fields that its getters return, while
 * Overlay records every event it receives. Both keep the death recipient the manager links, so
 * kill can act out the remote process dying. Because the constructor resets the statics, each test
 * creates its own OverlayHarness before making any manager call.
 */
package com.htc.vr.core.server;

import static org.robolectric.Shadows.shadowOf;

import android.os.DeadObjectException;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;
import com.htc.vr.sdk.overlay.IVROverlayActivityCallback;
import com.htc.vr.sdk.overlay.IVROverlayEventCallback;
import com.htc.vr.sdk.overlay.IVROverlayServiceManager;
import com.htc.vr.sdk.overlay.VRActivityStatus;
import com.htc.vr.sdk.overlay.VROverlayError;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The overlay tests' setup: VROverlayServiceManager bound with an Intent, a VR activity, overlay services. */
final class OverlayHarness {
    /**
     * Name under which an overlay registration is treated as the dashboard; the tests show it then
     * receives only dashboard events, unlike an ordinary service.
     */
    static final String DASHBOARD = "com.htc.vr.core.server.DashboardService";
    final AppHarness h;
    final IVROverlayServiceManager mgr;

    /**
     * resetStatics runs before AppHarness binds the manager, so the manager starts from emptied
     * maps and the defaults below rather than from what an earlier test left behind.
     */
    OverlayHarness(boolean withOem) throws Exception {
        resetStatics();
        h = new AppHarness(withOem);
        mgr = IVROverlayServiceManager.Stub.asInterface(h.bind(VROverlayServiceManager.class));
    }

    /** Robolectric keeps the manager's static state between tests: start each as a new process does. */
    private static void resetStatics() {
        Class<?> c = VROverlayServiceManager.class;
        for (String f : new String[] {"mActivityMap", "mDashboardOverlayEventMap", "mOverlayServiceEventMap",
                "mInternalOverlayServices", "mServiceDeathHandlerMap", "mDeathHandlerList", "serviceStatuses"}) {
            // Each named static is emptied in place: a Map is cleared, and anything else is cast
            // to Collection and cleared.
            Object v = ReflectionHelpers.getStaticField(c, f);
            if (v instanceof Map) ((Map<?, ?>) v).clear(); else ((Collection<?>) v).clear();
        }
        // Clearing these leaves no foreground activity, manager binder or dashboard event from an
        // earlier test.
        for (String f : new String[] {"mForegroundActivity", "mManagerBinder", "mDashboardServiceEvent"}) {
            ReflectionHelpers.setStaticField(c, f, null);
        }
        // Starting values the tests rely on; for example the first id the manager hands a newer
        // client is 10, the value put in mOverlaySN here.
        ReflectionHelpers.setStaticField(c, "mClientVersion", "2.0.17");
        ReflectionHelpers.setStaticField(c, "mOverlaySN", 10);
        ReflectionHelpers.setStaticField(c, "SystemOverlayDuration", 5000);
        ReflectionHelpers.setStaticField(c, "vrActivityStatus", VRActivityStatus.ON_UNKNOWN);
        ReflectionHelpers.setStaticField(c, "mDefaultTriggerId", VRInputId.Trigger);
    }

    /**
     * Runs every task queued on the main looper, so posted work such as content observer callbacks
     * and service binding finishes before a test asserts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A VR activity registers its callback, with its SDK version (null: an SDK without one). */
    Activity activity(String version) throws RemoteException {
        Activity a = new Activity();
        if (version == null) mgr.registerCallback(a); else mgr.registerCallbackVersion(version, a);
        return a;
    }

    /** An overlay service registers its event callback under its name. */
    Overlay overlay(String name, boolean tab) throws RemoteException {
        Overlay o = new Overlay(tab);
        mgr.registerEventCallback(name, o);
        return o;
    }

    /** A VR activity: keeps the overlays it is asked for and records each call on them. */
    static class Activity extends IVROverlayActivityCallback.Stub {
        final List<String> calls = new ArrayList<>();
        final Set<Integer> shown = new HashSet<>();
        /**
         * nextId starts at 1, so the first id the activity chooses is 1; duration stays -1 until
         * the manager calls setSystemOverlayDuration.
         */
        int nextId = 1, duration = -1, version, transformType;
        boolean nativeDashboard, dashboardShown, dead;
        float[] colour, fixed;
        float alpha;
        private DeathRecipient mRecipient;

        /** The activity's process dies: calls on its binder fail and its death recipient is told. */
        void kill() {
            // dead is set before the recipient is told, so any call the manager makes on this
            // activity while handling the death already fails.
            dead = true;
            if (mRecipient != null) mRecipient.binderDied();
        }

        private void alive() throws DeadObjectException {
            if (dead) throw new DeadObjectException();
        }

        /**
         * Checks liveness, then records the call as its arguments joined by spaces, so log("show",
         * 10) adds "show 10", and reports success.
         */
        private VROverlayError log(Object... call) throws DeadObjectException {
            alive();
            calls.add(TextUtils.join(" ", call));
            return VROverlayError.None;
        }

        /**
         * Only the latest recipient is kept, which lets kill start the manager's death handling
         * without a real process.
         */
        @Override public void linkToDeath(DeathRecipient r, int flags) { mRecipient = r; }
        @Override public boolean unlinkToDeath(DeathRecipient r, int flags) { mRecipient = null; return true; }

        public void setSystemOverlayDuration(int d) throws RemoteException { alive(); duration = d; }
        public boolean isNativeDashboardCreated() throws RemoteException { alive(); return nativeDashboard; }
        public boolean isDashboardShown() throws RemoteException { alive(); return dashboardShown; }
        public int genOverlay(int clientId) throws RemoteException { log("genOverlay", clientId); return nextId++; }
        public int regenOverlay(int id, int clientId) throws RemoteException { log("regenOverlay", id, clientId); return id; }
        public VROverlayError delOverlay(int id) throws RemoteException { shown.remove(id); return log("delOverlay", id); }
        public VROverlayError setBlendOverlayColor(int id, float r, float g, float b) throws RemoteException {
            colour = new float[] {r, g, b};
            return log("colour", id, r, g, b);
        }
        public float[] getBlendOverlayColor(int id) throws RemoteException { alive(); return colour; }
        public VROverlayError setBlendOverlayAlpha(int id, float a) throws RemoteException { alpha = a; return log("alpha", id, a); }
        public float getBlendOverlayAlpha(int id) throws RemoteException { alive(); return alpha; }
        public VROverlayError setOverlayPose(int id, double[] p) throws RemoteException { return log("pose", id, Arrays.toString(p)); }
        public VROverlayError setOverlayAbsolutePosition(int id, double[] p) throws RemoteException { return log("absolute", id, Arrays.toString(p)); }
        public VROverlayError setOverlayFixedPosition(int id, double[] p) throws RemoteException {
            // Only the first three coordinates are kept, narrowed to float, for
            // getOverlayFixedPosition to return, so p must have at least three elements.
            fixed = new float[] {(float) p[0], (float) p[1], (float) p[2]};
            return log("fixed", id, Arrays.toString(p));
        }
        public float[] getOverlayFixedPosition(int id) throws RemoteException { alive(); return fixed; }
        public int getOverlayTransformType(int id) throws RemoteException { alive(); return transformType; }
        public VROverlayError showOverlay(int id) throws RemoteException { shown.add(id); return log("show", id); }
        public VROverlayError hideOverlay(int id) throws RemoteException { shown.remove(id); return log("hide", id); }
        /**
         * Answers from shown, which showOverlay fills and hideOverlay and delOverlay empty, so it
         * reflects what the manager last asked for.
         */
        public boolean isOverlayShow(int id) throws RemoteException { alive(); return shown.contains(id); }
        public VROverlayError setOverlayFocus(boolean focus) throws RemoteException { return log("focus", focus); }
        public VROverlayError setShadowAlpha(float a) throws RemoteException { return log("shadow", a); }
        public VROverlayError setOverlaySize(int id, float s) throws RemoteException { return log("size", id, s); }
        public VROverlayError setOverlayWidth(int id, float r) throws RemoteException { return log("width", id, r); }
        public VROverlayError setOverlayHeight(int id, float r) throws RemoteException { return log("height", id, r); }
        public VROverlayError setShowGaze(int id, boolean show) throws RemoteException { return log("gaze", id, show); }
        public int getClientVersion() throws RemoteException { alive(); return version; }
    }

    /** An overlay service's event callback: its overlay id and the events it got. */
    static class Overlay extends IVROverlayEventCallback.Stub {
        final boolean tab;
        final List<String> events = new ArrayList<>();
        /**
         * -1 until a test sets it to the id the manager assigned; in eventsAreRoutedToOverlays
         * only the overlay whose id matches receives show and dismiss.
         */
        int id = -1;
        private DeathRecipient mRecipient;

        Overlay(boolean tab) {
            this.tab = tab;
        }

        /** The overlay service's process dies. */
        void kill() {
            if (mRecipient != null) mRecipient.binderDied();
        }

        private void on(Object... event) {
            events.add(TextUtils.join(" ", event));
        }

        @Override public void linkToDeath(DeathRecipient r, int flags) { mRecipient = r; }
        @Override public boolean unlinkToDeath(DeathRecipient r, int flags) { mRecipient = null; return true; }

        public boolean isDashboardTab() { return tab; }
        public int getVROverlayId() { return id; }
        public void onVROverlayResume() { on("resume"); }
        public void onVROverlayPause() { on("pause"); }
        public void onVROverlayDestroy() { on("destroy"); }
        public void onVRActivityChanged() { on("activityChanged"); }
        public void onButtonEvent(VREventType type, VRInputId which) { on("button", type, which); }
        public void onButtonDeviceEvent(VREventType type, VRInputId which, int source) { on("deviceButton", type, which, source); }
        public void onReceiveEvent(int type, int p1, int p2) { on("receive", type, p1, p2); }
        public void onRayEvent(int rayId, float dx, float dy, int flags) { on("ray", rayId, dx, dy, flags); }
        public void onOverlayShow(int overlayId) { on("show", overlayId); }
        public void onOverlayDismiss(int overlayId) { on("dismiss", overlayId); }
        public void notifyServerHide() { on("serverHide"); }
        public void onInteractionModeChange(int mode) { on("mode", mode); }
        public void onGazeTriggerChange(int type) { on("gaze", type); }
        public void onTrackingModeChanged(int mode) { on("tracking", mode); }
        public void onDefaultTriggerIdChanged(VRInputId id) { on("trigger", id); }
    }
}
