/*
 * Exercises the vr_data2 provider through the app's ContentResolver, using VRData string helpers
 * that return a row's value or the count of rows a write changed. Each test gets a fresh
 * AppHarness, so rows start from the provider's defaults. The role test also starts the server
 * through IVRService_api1 and waits on NativeRuntime after each attach or detach, so the provider
 * sees the device count before the next write. The other tests cover arena values kept per
 * selected HMD, the upgrade of preference data stored at version 1, and the
 * IllegalArgumentException raised for malformed selections or unknown paths.
 */
package com.htc.vr.core.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemProperties;

import com.google.protobuf.nano.MessageNano;
import com.htc.vr.core.IVRService_api1;
import com.htc.vr.core.nano.DeviceConfigure;
import com.htc.vr.tools.VRData;
import com.htc.vr.tools.VRData2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.NativeRuntime;

/** The vr_data2 provider through the ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class VRData2Test {
    private final AppHarness h = new AppHarness(true);
    private final ContentResolver cr = h.app.getContentResolver();

    private String get(Uri uri, String name) {
        return VRData.getString(cr, uri, name);
    }

    /**
     * Returns the number of rows changed: 1 when the provider accepts the value, 0 when it
     * refuses.
     */
    private int put(Uri uri, String name, String value) {
        return VRData.putString(cr, uri, name, value);
    }

    @Test
    public void authAndMirrorScreenRows() {
        // The default selected HMD comes from the app's string resource, so a fresh provider
        // answers it before any write.
        assertEquals(h.app.getString(R.string.selected_hmd_service), get(VRData2.Auth.URI, VRData2.Auth.SELECTED_HMD));
        assertEquals(1, put(VRData2.Auth.URI, VRData2.Auth.SELECTED_CONTROLLER, "p/p.Ctrl"));
        assertEquals("p/p.Ctrl", get(VRData2.Auth.URI, VRData2.Auth.SELECTED_CONTROLLER));
        assertEquals("false", get(VRData2.MirrorScreen.URI, VRData2.MirrorScreen.ENABLE));
        assertEquals(1, put(VRData2.MirrorScreen.URI, VRData2.MirrorScreen.ENABLE, "true"));
        assertEquals("true", get(VRData2.MirrorScreen.URI, VRData2.MirrorScreen.ENABLE));
        // An unknown row name under a known URI changes nothing and returns 0 instead of throwing.
        assertEquals(0, put(VRData2.MirrorScreen.URI, "no_such_row", "1"));
    }

    @Test
    public void roleRefusedWhileTwoControllersAttached() throws Exception {
        IVRService_api1 api = h.vrApi();
        api.startServer(new AppHarness.Client("3.1.1"), true);
        NativeRuntime rt = h.standIns.runtime;
        // Waiting here lets the first controller attach before the role write is checked.
        rt.await();
        assertEquals(1, put(VRData2.Role.URI, VRData2.Role.DEFAULT, "1"));

        // Copies the controller's configuration by serializing it and merging into a new message,
        // so setting the id to 2 leaves the attached controller's own config as it was.
        DeviceConfigure second = MessageNano.mergeFrom(new DeviceConfigure(),
                MessageNano.toByteArray(h.standIns.controller.device.config));
        second.id = 2;
        rt.attach(new NativeRuntime.Device(second));
        rt.await();
        // With two controllers attached, the role write is refused with 0 and the earlier value
        // "1" is kept.
        assertEquals(0, put(VRData2.Role.URI, VRData2.Role.DEFAULT, "2"));
        assertEquals("1", get(VRData2.Role.URI, VRData2.Role.DEFAULT));

        // Once device 2 is detached and the runtime has caught up, one controller remains and the
        // same write is accepted again.
        rt.detach(2);
        rt.await();
        assertEquals(1, put(VRData2.Role.URI, VRData2.Role.DEFAULT, "2"));
    }

    @Test
    public void arenaValuesKeptPerHmd() {
        assertEquals(1, put(VRData2.Arena.URI, VRData2.Arena.HEAD_X, "1.5"));
        assertEquals("1.5", get(VRData2.Arena.URI, VRData2.Arena.HEAD_X));
        // Switching the selected HMD gives a separate set of arena rows, so the head position
        // reads its default "0.0" rather than 1.5.
        put(VRData2.Auth.URI, VRData2.Auth.SELECTED_HMD, "p/p.OtherHmd");
        assertEquals("0.0", get(VRData2.Arena.URI, VRData2.Arena.HEAD_X));
        put(VRData2.Arena.URI, VRData2.Arena.HEAD_X, "2.5");
        assertEquals("2.5", get(VRData2.Arena.URI, VRData2.Arena.HEAD_X));
        // Selecting the first HMD again brings back its own value 1.5, while 2.5 stays with the
        // other HMD.
        put(VRData2.Auth.URI, VRData2.Auth.SELECTED_HMD, h.app.getString(R.string.selected_hmd_service));
        assertEquals("1.5", get(VRData2.Arena.URI, VRData2.Arena.HEAD_X));
    }

    /** The app restarts over version-1 data, with a selected controller given by the system image. */
    @Test
    public void upgradeAndSystemPropertyDefaults() {
        // Seeds the provider's preference file as version 1, with a legacy key for the selected
        // HMD and mirror screen set to "true", then recreates the provider so its create step runs
        // the upgrade.
        h.app.getSharedPreferences("VRDataProvider2", 0).edit().clear()
                .putString(VRDataProvider2.VERSION, "1")
                .putString("authenticate_selected_hmd_service", "com.htc.vr.device/com.htc.vr.device.SvrHmdService")
                .putString(VRData2.MirrorScreen.ENABLE, "true").commit();
        // The system property "wavevr.init." plus the row name supplies that row's value when the
        // provider is created.
        SystemProperties.set("wavevr.init." + VRData2.Auth.SELECTED_CONTROLLER, "p/p.InitCtrl");
        Robolectric.buildContentProvider(VRDataProvider2.class).create();

        // After the upgrade the legacy HMD value is not kept: the resource default is read
        // instead, mirror screen is back to "false", the role row defaults to "0" and the stored
        // version becomes "7".
        assertEquals(h.app.getString(R.string.selected_hmd_service), get(VRData2.Auth.URI, VRData2.Auth.SELECTED_HMD));
        assertEquals("p/p.InitCtrl", get(VRData2.Auth.URI, VRData2.Auth.SELECTED_CONTROLLER));
        assertEquals("false", get(VRData2.MirrorScreen.URI, VRData2.MirrorScreen.ENABLE));
        assertEquals("0", get(VRData2.Role.URI, VRData2.Role.DEFAULT));
        assertEquals("7", h.app.getSharedPreferences("VRDataProvider2", 0).getString(VRDataProvider2.VERSION, null));
    }

    @Test
    public void badSelectionOrUriRejected() {
        Uri uri = VRData2.Role.URI;
        String[] args = {VRData2.Role.DEFAULT};
        ContentValues v = new ContentValues();
        v.put("value", "1");
        // A selection is required: passing only arguments, with a null selection, is rejected.
        assertThrows(IllegalArgumentException.class, () -> cr.query(uri, null, null, args, null));
        // Selecting by the value column is rejected for both query and update; only the name
        // column may be selected.
        assertThrows(IllegalArgumentException.class, () -> cr.query(uri, null, "value = ?", args, null));
        assertThrows(IllegalArgumentException.class, () -> cr.update(uri, v, "value = ?", args));
        // Here the selection is written without spaces and is still accepted.
        assertEquals(1, cr.update(uri, v, "name=?", args));
        try (Cursor c = cr.query(uri, null, "name=?", args, null)) {
            assertTrue(c.moveToFirst());
            // Column 1 of the returned row holds the value.
            assertEquals("1", c.getString(1));
        }
        // A selection without its argument is rejected, as is one with two arguments.
        assertThrows(IllegalArgumentException.class, () -> cr.query(uri, null, "name = ?", null, null));
        // A path the provider does not know under the vr_data2 authority throws on query and on
        // update.
        assertThrows(IllegalArgumentException.class, () -> cr.query(Uri.parse("content://vr_data2/other"), null, "name = ?", args, null));
        assertThrows(IllegalArgumentException.class, () -> cr.update(uri, v, "name = ?", new String[] {"role", "x"}));
        assertThrows(IllegalArgumentException.class, () -> cr.update(Uri.parse("content://vr_data2/other"), v, "name = ?", args));
    }
}
