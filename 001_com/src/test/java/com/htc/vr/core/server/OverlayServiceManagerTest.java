/*
 * Exercises the manager's main paths: forwarding the activity's lifecycle to services, the
 * dashboard and tabs; handing out overlays and driving them through the activity; routing input
 * and runtime events to services; listing, starting and stopping services that require the overlay
 * permission; passing the system overlay duration from vr_data to the activity; and applying the
 * OEM overlay policies and see-through parameters. Each test builds its own OverlayHarness, with
 * the OEM side only where a test needs it, and asserts on what the fakes recorded.
 */
package com.htc.vr.core.server;

import static com.htc.vr.core.server.OverlayHarness.DASHBOARD;
import static com.htc.vr.core.server.OverlayHarness.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.htc.vr.core.nano.VREvent;
import com.htc.vr.core.nano.VREvent_Data;
import com.htc.vr.core.nano.VREvent_TrackingMode;
import com.htc.vr.core.server.OverlayHarness.Activity;
import com.htc.vr.core.server.OverlayHarness.Overlay;
import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;
import com.htc.vr.sdk.overlay.IVROverlayCameraApi;
import com.htc.vr.sdk.overlay.IVROverlayServiceManager;
import com.htc.vr.sdk.overlay.VRActivityStatus;
import com.htc.vr.sdk.overlay.VROverlayError;
import com.htc.vr.sdk.overlay.VROverlayServiceStatus;
import com.htc.vr.tools.VRData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.NativeRuntime;

/** The overlay service manager between a VR activity and overlay services. */
@RunWith(RobolectricTestRunner.class)
public class OverlayServiceManagerTest {
    /** The activity's resume / pause / destroy reach overlay services, the dashboard and its tabs. */
    @Test
    public void activityLifecycleReachesOverlaysAndDashboard() throws Exception {
        OverlayHarness o = new OverlayHarness(false);
        Overlay svc = o.overlay("a.Svc", false), dash = o.overlay(DASHBOARD, false), tab = o.overlay("a.Tab", true);
        Activity act = o.activity("3.1.1");
        // The activity registered last is the one getActivityCallback returns.
        assertSame(act, o.mgr.getActivityCallback());
        o.mgr.onVROverlayResume();
        assertEquals(VRActivityStatus.ON_RESUME, o.mgr.getVRActivityStatus());
        o.mgr.onVROverlayPause();
        assertEquals(VRActivityStatus.ON_PAUSE, o.mgr.getVRActivityStatus());
        // Destroy also drops the activity callback, so getActivityCallback returns null
        // afterwards.
        o.mgr.onVROverlayDestroy();
        assertEquals(VRActivityStatus.ON_DESTROYED, o.mgr.getVRActivityStatus());
        assertNull(o.mgr.getActivityCallback());
        // Only the ordinary service gets the ray event of -1 values before the resume; the
        // dashboard and tab receive just the lifecycle.
        assertEquals(List.of("ray -1 -1.0 -1.0 1", "resume", "pause", "destroy"), svc.events);
        assertEquals(List.of("resume", "pause", "destroy"), dash.events);
        assertEquals(dash.events, tab.events);
    }

    /** A newer client's overlay service gets an id from 10, made by the activity, and drives its overlay. */
    @Test
    public void overlayServiceGetsAnOverlayAndDrivesIt() throws Exception {
        OverlayHarness o = new OverlayHarness(false);
        Activity act = o.activity("3.1.1");
        o.overlay("a.Svc", false);
        IVROverlayServiceManager m = o.mgr;
        // The manager chooses ids and passes each with the caller's client id to regenOverlay;
        // asking again for a.Svc keeps 10 but still sends the new client id 9.
        assertEquals(10, m.genOverlayWithName("a.Svc", 7));
        assertEquals(11, m.genOverlayWithName("b.Svc", 8));
        assertEquals(10, m.genOverlayWithName("a.Svc", 9));
        // Every call is forwarded to the activity, and each returns the fake's None.
        List<VROverlayError> results = List.of(m.setBlendOverlayColor(10, 1, 0.5f, 0), m.setBlendOverlayAlpha(10, 0.5f),
                m.setOverlayPose(10, new double[] {1, 0, 0, 0, 0, 0, -2}), m.setOverlayAbsolutePosition(10, new double[] {1, 2, 3}),
                m.setOverlayFixedPosition(10, new double[] {0, 1, -1}), m.setOverlaySize(10, 2), m.setOverlayWidth(10, 1.5f),
                m.setOverlayHeight(10, 0.5f), m.setShowGaze(10, true), m.setOverlayFocus(true), m.setShadowAlpha(0.3f),
                m.showOverlay(10));
        assertEquals(Collections.nCopies(results.size(), VROverlayError.None), results);
        assertTrue(m.isOverlayShow(10));
        assertEquals(VROverlayError.None, m.hideOverlay(10));
        assertEquals(VROverlayError.None, m.delOverlay(10));
        // The activity sees each call in order with its arguments unchanged, e.g.
        // setBlendOverlayColor(10, 1, 0.5f, 0) arrives as "colour 10 1.0 0.5 0.0".
        assertEquals(List.of("regenOverlay 10 7", "regenOverlay 11 8", "regenOverlay 10 9", "colour 10 1.0 0.5 0.0",
                "alpha 10 0.5", "pose 10 [1.0, 0.0, 0.0, 0.0, 0.0, 0.0, -2.0]", "absolute 10 [1.0, 2.0, 3.0]",
                "fixed 10 [0.0, 1.0, -1.0]", "size 10 2.0", "width 10 1.5", "height 10 0.5", "gaze 10 true", "focus true",
                "shadow 0.3", "show 10", "hide 10", "delOverlay 10"), act.calls);
        // The getters below are answered by the activity: transformType is set here, colour, alpha
        // and the fixed position come from the setters above, and shown was emptied by hide and
        // delete.
        act.transformType = 2;
        assertArrayEquals(new float[] {1, 0.5f, 0}, m.getBlendOverlayColor(10), 0);
        assertEquals(0.5f, m.getBlendOverlayAlpha(10), 0);
        assertArrayEquals(new float[] {0, 1, -1}, m.getOverlayFixedPosition(10), 0);
        assertEquals(2, m.getOverlayTransformType(10));
        assertFalse(m.isOverlayShow(10));
    }

    /** What the activity and the runtime report reaches the overlay services. */
    @Test
    public void eventsAreRoutedToOverlays() throws Exception {
        OverlayHarness o = new OverlayHarness(true);
        Overlay a = o.overlay("a.Svc", false), b = o.overlay("b.Svc", false);
        Activity act = o.activity("3.1.1");
        // With a 3.1.1 client a gets 10 and b gets 11; storing the ids lets each fake report its
        // own overlay id.
        a.id = o.mgr.genOverlayWithName("a.Svc", 1);
        b.id = o.mgr.genOverlayWithName("b.Svc", 2);
        o.mgr.onButtonEvent(VREventType.ButtonPressed, VRInputId.Trigger);
        o.mgr.onButtonDeviceEvent(VREventType.ButtonUnpressed, VRInputId.Menu, 1);
        o.mgr.onReceiveEvent(2000, 1, 2);
        o.mgr.onRayEvent(1, 0.5f, -0.5f, 3);
        // Show and dismiss for a's id reach only a.
        o.mgr.onOverlayShow(a.id);
        o.mgr.onOverlayDismiss(a.id);
        o.mgr.onInteractionModeChange(2);
        o.mgr.onGazeTriggerTypeChange(1);
        o.mgr.onDefaultTriggerIdChanged(VRInputId.Touchpad);
        // The manager keeps the default trigger id it forwarded and returns it.
        assertEquals(VRInputId.Touchpad, o.mgr.getDefaultTriggerId());
        // getClientVersion is answered by the activity at call time, so setting the field now
        // changes the result.
        act.version = 5;
        assertEquals(5, o.mgr.getClientVersion());

        // The runtime reports a tracking mode change during a session.
        o.h.vrApi().startServer(new AppHarness.Client("3.1.1"), true);
        NativeRuntime rt = o.h.standIns.runtime;
        rt.await();
        // The event carries tracking mode 1; after it is delivered the manager reports that mode
        // and every service receives "tracking 1".
        VREvent e = NativeRuntime.event(30106, 0);
        VREvent_TrackingMode mode = new VREvent_TrackingMode();
        mode.trmode = 1;
        e.data = new VREvent_Data().setTrackingMode(mode);
        rt.send(e);
        rt.await();
        assertEquals(1, o.mgr.getTrackingMode());

        List<String> common = List.of("button ButtonPressed Trigger", "deviceButton ButtonUnpressed Menu 1",
                "receive 2000 1 2", "ray 1 0.5 -0.5 3", "mode 2", "gaze 1", "trigger Touchpad", "tracking 1");
        assertEquals(common, b.events);
        List<String> own = new ArrayList<>(common);
        // a's list is the common one with "show 10" and "dismiss 10" inserted at index 4, right
        // after the ray event, where they arrived.
        own.addAll(4, List.of("show 10", "dismiss 10"));
        assertEquals(own, a.events);
    }

    /** Only services guarded by the overlay permission are listed, started and stopped. */
    @Test
    public void onlyOverlayPermissionServicesAreListedStartedStopped() throws Exception {
        OverlayHarness o = new OverlayHarness(false);
        PackageInfo p = new PackageInfo();
        p.packageName = "com.example.overlays";
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        // One service requires the overlay permission and one requires none.
        p.services = new ServiceInfo[] {service(p, "Guarded", "com.htc.vr.permission.OVERLAY"), service(p, "Open", null)};
        shadowOf(o.h.app.getPackageManager()).installPackage(p);
        String guarded = "com.example.overlays.Guarded", open = "com.example.overlays.Open";

        // Only the guarded service is listed, and as stopped, because nothing reports it running
        // yet.
        VROverlayServiceStatus[] listed = o.mgr.getVROverlayServices();
        assertEquals(1, listed.length);
        assertEquals(guarded, listed[0].getServiceName());
        assertEquals(VROverlayServiceStatus.Status.VROverlayServiceStop, listed[0].getStatus());
        // Starting the open service is refused; starting the guarded one sends an explicit intent
        // for its component.
        assertFalse(o.mgr.startVROverlayService(p.packageName, open));
        assertTrue(o.mgr.startVROverlayService(p.packageName, guarded));
        Intent started = shadowOf(o.h.app).peekNextStartedService();
        assertEquals(new ComponentName(p.packageName, guarded), started.getComponent());

        // The system now reports it running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = started.getComponent();
        ActivityManager am = (ActivityManager) o.h.app.getSystemService(Context.ACTIVITY_SERVICE);
        // The activity manager now lists the component as running, so its status turns to started.
        shadowOf(am).setServices(List.of(running));
        assertEquals(VROverlayServiceStatus.Status.VROverlayServiceStart, o.mgr.getVROverlayServices()[0].getStatus());
        assertFalse(o.mgr.stopVROverlayService(p.packageName, open));
        assertTrue(o.mgr.stopVROverlayService(p.packageName, guarded));
    }

    /**
     * Builds a ServiceInfo named after the package plus "." plus name, sharing the package's
     * ApplicationInfo; a null permission means the service is unguarded.
     */
    private static ServiceInfo service(PackageInfo p, String name, String permission) {
        ServiceInfo s = new ServiceInfo();
        s.packageName = p.packageName;
        s.name = p.packageName + "." + name;
        s.permission = permission;
        s.applicationInfo = p.applicationInfo;
        return s;
    }

    /** The system overlay duration a settings app writes in vr_data reaches the activity. */
    @Test
    public void systemOverlayDurationFromVrDataReachesActivity() throws Exception {
        OverlayHarness o = new OverlayHarness(false);
        Activity act = o.activity(null);
        assertEquals(3000, act.duration); // vr_data's default, read when the manager starts
        // The write reaches the manager through its content observer once idle runs, and the
        // manager passes it to the activity.
        VRData.putInt(o.h.app.getContentResolver(), VRData.System.URI, VRData.System.SYSTEM_OVERLAY_DURATION, 4000);
        idle();
        assertEquals(4000, act.duration);
        // Below the 1000 ms minimum the activity keeps what it has.
        VRData.putInt(o.h.app.getContentResolver(), VRData.System.URI, VRData.System.SYSTEM_OVERLAY_DURATION, 500);
        idle();
        assertEquals(4000, act.duration);
    }

    /** Overlay policies and see-through parameters from the OEM service's config are used. */
    @Test
    public void oemPoliciesAndSeeThroughParametersAreUsed() throws Exception {
        OverlayHarness o = new OverlayHarness(true);
        // The policy disables a.Off at priority 1 and enables a.On at priority 2 with position [1,
        // 2, -3].
        o.h.standIns.oem.put("system", "overlayPolicy", "{\"policy\":["
                + "{\"name\":\"a.Off\",\"priority\":1,\"enable\":false,\"position\":[0,0,-2]},"
                + "{\"name\":\"a.On\",\"priority\":2,\"enable\":true,\"position\":[1,2,-3]}]}", 0);
        // The see-through config names the package and service whose binding is mapped to the
        // camera stub below.
        o.h.standIns.oem.put("system", "seethrough_overlay_property", "{\"left_ratio\":0.1,\"top_ratio\":0.2,"
                + "\"right_ratio\":0.9,\"bottom_ratio\":0.8,\"display_style\":\"full\","
                + "\"package_name\":\"com.example.st\",\"service_name\":\"SeeThroughService\"}", 0);
        List<Bundle> params = new ArrayList<>();
        // Collects every Bundle passed to setParameter so the test can check what the manager
        // sent.
        IVROverlayCameraApi.Stub camera = new IVROverlayCameraApi.Stub() {
            public void setParameter(Bundle b) { params.add(b); }
            public void show() {}
            public void hide() {}
        };
        // Binding an intent for that class now returns the camera stub.
        shadowOf(o.h.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setClassName("com.example.st", "com.example.st.SeeThroughService"),
                new ComponentName("com.example.st", "com.example.st.SeeThroughService"), camera);
        o.h.bind(VRService.class); // VRService binds the OEM service
        idle();

        // Exactly one set of parameters arrives, with the config's keys renamed, e.g. left_ratio
        // to leftRatio and display_style to displayStyle.
        assertEquals(1, params.size());
        Bundle b = params.get(0);
        assertEquals(0.1f, b.getFloat("leftRatio"), 1e-6);
        assertEquals(0.8f, b.getFloat("bottomRatio"), 1e-6);
        assertEquals("full", b.getString("displayStyle"));
        Activity act = o.activity("3.1.1");
        // The disabled policy entry is refused an id.
        assertEquals(-1, o.mgr.genOverlayWithName("a.Off", 1));
        assertEquals(11, o.mgr.genOverlayWithName("a.On", 2));
        // a.On gets 11, and its policy position [1, 2, -3] appears as the last three pose values
        // sent right after the regenOverlay.
        assertEquals(List.of("regenOverlay 11 2", "pose 11 [1.0, 0.0, 0.0, 0.0, 1.0, 2.0, -3.0]"), act.calls);
    }
}
