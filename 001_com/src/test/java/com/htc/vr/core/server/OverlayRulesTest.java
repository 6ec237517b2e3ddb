/*
 * Checks the manager's decision rules, one scenario per test on a fresh OverlayHarness: which side
 * chooses overlay ids for a given client version, the range of ids, priority between overlays,
 * when the dashboard and its tabs receive events, and what happens with no activity, a dead
 * activity or a dead service. Each test drives mgr directly and asserts on the fakes' recorded
 * calls, shown ids and events.
 */
package com.htc.vr.core.server;

import static com.htc.vr.core.server.OverlayHarness.DASHBOARD;
import static com.htc.vr.core.server.OverlayHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.htc.vr.core.server.OverlayHarness.Activity;
import com.htc.vr.core.server.OverlayHarness.Overlay;
import com.htc.vr.sdk.VREventType;
import com.htc.vr.sdk.VRInputId;
import com.htc.vr.sdk.overlay.VRActivityStatus;
import com.htc.vr.sdk.overlay.VROverlayError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;

/** The rules under the overlay service manager: versions, ids, priorities, dashboard checks, deaths and errors. */
@RunWith(RobolectricTestRunner.class)
public class OverlayRulesTest {
    /** Up to 2.0.17 (and without a version) the activity picks the id; newer clients get ids from 10. */
    @Test
    public void clientVersionDecidesWhoPicksTheId() throws Exception {
        OverlayHarness o = new OverlayHarness(false);
        Activity act = o.activity(null);
        // No version is registered, so the activity's genOverlay supplies the first value of its
        // counter, 1.
        assertEquals(1, o.mgr.genOverlayWithName("a", 0));
        String[] versions = {"2.0.18", "2.1.0", "3.0.0", "2.0.17", "not a version"};
        // Expected ids step by step: the newer versions draw 10, 11 and 12 from the manager's
        // sequence, while "2.0.17" and the unparsable string fall back to the activity's counter,
        // which continues at 2 and 3.
        int[] ids = {10, 11, 12, 2, 3};
        for (int i = 0; i < versions.length; i++) {
            o.mgr.registerCallbackVersion(versions[i], act);
            assertEquals(versions[i], ids[i], o.mgr.genOverlayWithName("s" + i, 0));
        }
        // Registering again without a version after a newer one hands the choice back to the
        // activity, whose counter has reached 4.
        o.mgr.registerCallbackVersion("3.1.1", act);
        o.mgr.registerCallback(act);
        assertEquals(4, o.mgr.genOverlayWithName("b", 0));
    }

    /** Ids run from 10 to 30; a new name then gets none, a name that has one keeps it. */
    @Test
    public void idsRunFrom10To30AndStayWithTheirName() throws Exception {
        OverlayHarness o = new OverlayHarness(false);
        o.activity("3.1.1");
        // Twenty-one distinct names take every id from 10 to 30 in order.
        for (int id = 10; id <= 30; id++) assertEquals(id, o.mgr.genOverlayWithName("s" + id, 0));
        // The range is used up, so a new name gets -1, while names already holding an id get that
        // same id back.
        assertEquals(-1, o.mgr.genOverlayWithName("s31", 0));
        assertEquals(30, o.mgr.genOverlayWithName("s30", 0));
        assertEquals(12, o.mgr.genOverlayWithName("s12", 0));
    }

    /** With the default policies: a higher priority hides a lower one, which is then refused; 0 always shows. */
    @Test
    public void priorityPolicyDecidesWhichOverlayShows() throws Exception {
        OverlayHarness o = new OverlayHarness(true);
        // idle lets the OEM binding started here finish before any overlay registers.
        o.h.bind(VRService.class); // the OEM service has no overlayPolicy: the defaults apply
        idle();
        String power = "vive.wave.vr.oem.power.menu.VRPowerMenuService", quick = "com.htc.mobilevr.quickmenu.QuickMenuService",
                note = "vive.wave.vr.oem.notification.WVRNotificationOverlayService";
        Overlay quickSvc = o.overlay(quick, false), powerSvc = o.overlay(power, false);
        Activity act = o.activity("3.1.1");
        int p = o.mgr.genOverlayWithName(power, 0), q = o.mgr.genOverlayWithName(quick, 0), n = o.mgr.genOverlayWithName(note, 0);
        // The power menu gets its default pose, whose last three values hold the position (0, 0,
        // -5), the same slots the OEM test's policy position [1, 2, -3] fills.
        assertTrue(act.calls.contains("pose " + p + " [1.0, 0.0, 0.0, 0.0, 0.0, 0.0, -5.0]"));
        assertEquals(VROverlayError.None, o.mgr.showOverlay(q));
        // Showing the power menu over the quick menu hides the quick menu: it leaves shown and its
        // service is told serverHide.
        assertEquals(VROverlayError.None, o.mgr.showOverlay(p));
        assertEquals(Set.of(p), act.shown);
        assertEquals(List.of("serverHide"), quickSvc.events);
        // While the higher-priority power menu is shown, showing the quick menu is refused.
        assertEquals(VROverlayError.RequestFailed, o.mgr.showOverlay(q));
        // The notification overlay shows next to the power menu, and the power menu's service gets
        // no event from it.
        assertEquals(VROverlayError.None, o.mgr.showOverlay(n));
        assertEquals(Set.of(p, n), act.shown);
        assertTrue(powerSvc.events.isEmpty());
    }

    /** The dashboard and its tabs follow the activity only without a native dashboard, buttons only while shown. */
    @Test
    public void dashboardChecksAndDiedFlag() throws Exception {
        OverlayHarness o = new OverlayHarness(false);
        // svc is an ordinary service, dash is registered under the dashboard name, and tab reports
        // itself as a dashboard tab.
        Overlay svc = o.overlay("a.Svc", false), dash = o.overlay(DASHBOARD, false), tab = o.overlay("a.Tab", true);
        Activity act = o.activity(null);
        act.nativeDashboard = true;
        // With a native dashboard reported, the resume reaches svc but neither dash nor tab, as
        // the asserts below show.
        o.mgr.onVROverlayResume();
        act.nativeDashboard = false;
        // The dashboard is not yet shown, so this Menu press reaches svc only.
        o.mgr.onButtonEvent(VREventType.ButtonPressed, VRInputId.Menu);
        act.dashboardShown = true;
        o.mgr.onButtonEvent(VREventType.ButtonPressed, VRInputId.Trigger);
        o.mgr.onRayEvent(0, 1, 1, 0);
        assertEquals(List.of("button ButtonPressed Trigger", "ray 0 1.0 1.0 0"), dash.events);
        assertEquals(dash.events, tab.events);
        // svc receives every event, starting with a ray event of -1 values that arrives before the
        // resume.
        assertEquals(List.of("ray -1 -1.0 -1.0 1", "resume", "button ButtonPressed Menu", "button ButtonPressed Trigger",
                "ray 0 1.0 1.0 0"), svc.events);

        // The activity tells its callback died: nothing reaches the overlays until an activity registers.
        o.mgr.notifyActivityCallbackDied();
        assertTrue(o.mgr.isCurrentVRActivityDied());
        // After the death notice the pause still sets the status to ON_PAUSE, but neither it nor
        // the button press reaches svc, which keeps its 5 events.
        o.mgr.onVROverlayPause();
        o.mgr.onButtonEvent(VREventType.ButtonPressed, VRInputId.Trigger);
        assertEquals(VRActivityStatus.ON_PAUSE, o.mgr.getVRActivityStatus());
        assertEquals(5, svc.events.size());
        // A new registration clears the died flag and tells svc the activity changed, as its sixth
        // event.
        o.activity(null);
        assertFalse(o.mgr.isCurrentVRActivityDied());
        assertEquals("activityChanged", svc.events.get(5));
    }

    /** Without an activity calls fail; a dead activity gives DeadObjectException; a dead service loses its overlay. */
    @Test
    public void callsFailWithoutOrWithADeadActivity() throws Exception {
        OverlayHarness o = new OverlayHarness(false);
        Overlay a = o.overlay("a.Svc", false), b = o.overlay("b.Svc", false), c = o.overlay("c.Svc", false);
        // With no activity registered, id requests give -1, show and hide give OverlayUnavailable,
        // and the client version is 0.
        assertEquals(-1, o.mgr.genOverlay(0));
        assertEquals(VROverlayError.OverlayUnavailable, o.mgr.showOverlay(10));
        assertEquals(VROverlayError.OverlayUnavailable, o.mgr.hideOverlay(10));
        assertEquals(0, o.mgr.getClientVersion());

        Activity act = o.activity("3.1.1");
        assertEquals(10, o.mgr.genOverlayWithName("a.Svc", 0));
        // Killing a's service makes the manager delete its overlay through the activity, after the
        // regenOverlay made by genOverlayWithName.
        a.kill();
        assertEquals(List.of("regenOverlay 10 0", "delOverlay 10"), act.calls);
        // b is unregistered, so it gets nothing when the activity dies.
        o.mgr.unRegisterEventCallback("b.Svc");
        // c is still registered, so the activity's death reaches it as pause and then destroy.
        act.kill();
        assertEquals(List.of("pause", "destroy"), c.events);
        assertTrue(b.events.isEmpty());
        // The manager reports the dead activity as an error value rather than throwing.
        assertEquals(VROverlayError.DeadObjectException, o.mgr.showOverlay(10));
        assertTrue(o.mgr.isCurrentVRActivityDied());
        // After the activity's death a registered service still gets -1 for an id.
        assertEquals(-1, o.mgr.genOverlayWithName("c.Svc", 0));
    }
}
