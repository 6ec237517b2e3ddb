/*
 * Checks that WVRService's settings binder is given only to allowed packages, found from the
 * calling uid, and that its logger_* names set bits in the runtime's loggerFlag. Start commands
 * are checked too: launch home goes to the OEM component, set and get string read or change one
 * name, and unknown actions or missing extras do nothing. bindAs sets the uid and its package name
 * before binding, since the service checks the caller when the api is requested.
 */
package com.htc.vr.core.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.htc.vr.core.nano.VRCORE;
import com.htc.vr.internal.IWVRService;
import com.htc.vr.internal.IWVRService_api1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;

/** The settings service as a whitelisted settings app and its start commands use it. */
@RunWith(RobolectricTestRunner.class)
public class WVRServiceTest {
    private final AppHarness h = new AppHarness(true);

    /** Binds WVRService as the app installed under uid 10077 calls it. */
    private IWVRService bindAs(String caller) {
        // The uid and its name must be set before binding so the service sees this caller when it
        // is asked for the api.
        ShadowBinder.setCallingUid(10077);
        shadowOf(h.app.getPackageManager()).setNameForUid(10077, caller);
        return IWVRService.Stub.asInterface(h.bind(WVRService.class));
    }

    @Test
    public void whitelistedCallerSetsLoggerFlag() throws Exception {
        IWVRService_api1 api = IWVRService_api1.Stub.asInterface(bindAs("com.htc.wavevr.settings").getApi(1));
        // The logger row reads "false" before any write.
        assertEquals("false", api.getString("logger_pose"));
        assertTrue(api.setString("logger_pose", "true"));
        assertEquals(1 << VRCORE.Logger_Pose, h.standIns.runtime.loggerFlag);
        assertEquals("true", api.getString("logger_pose"));
    }

    @Test
    public void otherCallersVersionsAndNamesRefused() throws Exception {
        // A package outside the allowed set gets a null api.
        assertNull(bindAs("com.example.app").getApi(1));
        IWVRService svc = bindAs("com.htc.vr.bledevice");
        // An allowed caller still gets only api version 1.
        assertNull(svc.getApi(2));
        IWVRService_api1 api = IWVRService_api1.Stub.asInterface(svc.getApi(1));
        // An unknown logger name and a name without the logger_ prefix are refused, and
        // developer_mode cannot be read here.
        assertFalse(api.setString("logger_nosuch", "true"));
        assertFalse(api.setString("pose", "true"));
        assertNull(api.getString("developer_mode"));
        assertTrue(api.setString("logger_enable", "true"));
        // logger_enable sets every bit from 0 through Logger_Settings at once, and "false" clears
        // them all.
        assertEquals((1 << (VRCORE.Logger_Settings + 1)) - 1, h.standIns.runtime.loggerFlag);
        assertTrue(api.setString("logger_enable", "false"));
        assertEquals(0, h.standIns.runtime.loggerFlag);
    }

    @Test
    public void startCommandActions() {
        ServiceController<WVRService> c = Robolectric.buildService(WVRService.class).create();
        c.withIntent(new Intent(WVRService.ACTION_LAUNCH_HOME)).startCommand(0, 1);
        // The launch-home command is passed on as a started service to the OEM component, with the
        // OEM's own action.
        Intent started = shadowOf(h.app).getNextStartedService();
        assertEquals(h.standIns.oem.component, started.getComponent());
        assertEquals("vive.wave.vr.oem.action.LAUNCH_HOME", started.getAction());

        c.withIntent(new Intent(WVRService.ACTION_SET_STRING)
                .putExtra(WVRService.NAME, "logger_event").putExtra(WVRService.VALUE, "true")).startCommand(0, 2);
        assertEquals(1 << VRCORE.Logger_Event, h.standIns.runtime.loggerFlag);
        c.withIntent(new Intent(WVRService.ACTION_GET_STRING).putExtra(WVRService.NAME, "logger_event")).startCommand(0, 3);
        // A get command only logs the value under Logger.TAG.
        assertTrue(ShadowLog.getLogsForTag(Logger.TAG).stream().anyMatch(l -> l.msg.endsWith("get logger_event = true")));
        // An unknown action, a set without a value, and set or get with no extras start nothing
        // and leave loggerFlag as the earlier set left it.
        c.withIntent(new Intent("vr.core.server.action.OTHER")).startCommand(0, 4);
        c.withIntent(new Intent(WVRService.ACTION_SET_STRING).putExtra(WVRService.NAME, "logger_event")).startCommand(0, 5);
        c.withIntent(new Intent(WVRService.ACTION_SET_STRING)).startCommand(0, 6); // no extras
        c.withIntent(new Intent(WVRService.ACTION_GET_STRING)).startCommand(0, 7);
        assertNull(shadowOf(h.app).getNextStartedService());
        assertEquals(1 << VRCORE.Logger_Event, h.standIns.runtime.loggerFlag);
    }
}
