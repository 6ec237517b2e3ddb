/*
 * Drives the vr_data provider through the ContentResolver and checks where each write lands: Log
 * rows are pushed into NativeRuntime's debugFlag, System rows reach the server settings and a
 * default-preference mirror, Chaperone rows accept inserts, and an older database is upgraded when
 * first opened. h.vrApi() brings the server up, so the tests can read the runtime fields right
 * after a provider write. A write that names the wrong row type or path must return 0 and leave
 * both the table and the runtime untouched.
 */
package com.htc.vr.core.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.htc.vr.core.IVRService_api1;
import com.htc.vr.core.nano.VRCORE;
import com.htc.vr.internal.IWVRService;
import com.htc.vr.internal.IWVRService_api1;
import com.htc.vr.tools.VRData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import standin.NativeRuntime;

/** The vr_data provider through the ContentResolver, and what the runtime gets from it. */
@RunWith(RobolectricTestRunner.class)
public class VRDataTest {
    private final AppHarness h = new AppHarness(true);
    private final NativeRuntime rt = h.standIns.runtime;
    private final ContentResolver cr = h.app.getContentResolver();

    @Test
    public void logRowUpdateReachesRuntimeDebugFlag() throws Exception {
        // Set before the server starts so that the first debug flag pushed to the runtime carries
        // it, as the assertion on buildFlag 7 shows.
        rt.buildFlag = 7;
        h.vrApi();
        assertFalse(rt.debugFlag.timewarp);
        assertEquals(7, rt.debugFlag.buildFlag);
        // The write returns 1 and the runtime's timewarp field is already true on the next line,
        // so the push happens within the update call.
        assertEquals(1, VRData.putBoolean(cr, VRData.Log.URI, VRData.Log.TIMEWARP_DEBUG, true));
        assertTrue(rt.debugFlag.timewarp);
    }

    /** Logger bits reach the debug flag at the next general/log change, each on its own field. */
    @Test
    public void debugFlagCarriesLoggerBits() throws Exception {
        h.vrApi();
        // Calling uid 10077 is given the settings package's name so that WVRService grants api 1
        // to this caller.
        ShadowBinder.setCallingUid(10077);
        shadowOf(h.app.getPackageManager()).setNameForUid(10077, "com.htc.vr.core.server.settings");
        IWVRService_api1.Stub.asInterface(IWVRService.Stub.asInterface(h.bind(WVRService.class)).getApi(1))
                .setString(Logger.DISPLAY, "true");
        // Only the display bit is set in loggerFlag.
        assertEquals(1 << VRCORE.Logger_Display, rt.loggerFlag);
        // Setting a logger bit does not touch debugFlag by itself; removedFiled4 becomes true only
        // once a Log row is written.
        assertFalse(rt.debugFlag.removedFiled4);
        VRData.putInt(cr, VRData.Log.URI, VRData.Log.CUSTOMIZED_FPS_DEBUG, 75);
        assertTrue(rt.debugFlag.removedFiled4);
        // The other field stays false and the written fps 75 is carried as it is.
        assertFalse(rt.debugFlag.removedFiled6);
        assertEquals(75, rt.debugFlag.customizedFps);
    }

    @Test
    public void systemUpdateIsWhatServerSettingsReport() throws Exception {
        assertEquals("false", VRData.getString(cr, VRData.System.URI, VRData.System.DEVELOPER_MODE));
        // Both System writes happen before the server exists; when vrApi() starts it, the settings
        // already report developer mode.
        assertEquals(1, VRData.putBoolean(cr, VRData.System.URI, VRData.System.DEVELOPER_MODE, true));
        assertEquals(1, VRData.putInt(cr, VRData.System.URI, VRData.System.SYSTEM_OVERLAY_DURATION, 5000));
        IVRService_api1 api = h.vrApi();
        assertTrue(((VRService_api1) api).mSettings.getDeveloperMode());
        // The integer row is mirrored as an int preference, while the provider still returns it as
        // the string "5000".
        assertEquals(5000, PreferenceManager.getDefaultSharedPreferences(h.app).getInt("system_overlay_duration", 0));
        assertEquals("5000", VRData.getString(cr, VRData.System.URI, VRData.System.SYSTEM_OVERLAY_DURATION));
    }

    @Test
    public void updateConfinedToItsUrisType() throws Exception {
        h.vrApi();
        // A Log URI with a System row name, an unknown general path and a System URI with a Log
        // row name all change nothing and return 0.
        assertEquals(0, VRData.putBoolean(cr, VRData.Log.URI, VRData.System.DEVELOPER_MODE, true));
        assertEquals(0, VRData.putBoolean(cr, Uri.parse("content://vr_data/general/private"), VRData.System.DEVELOPER_MODE, true));
        assertEquals(0, VRData.putBoolean(cr, VRData.System.URI, VRData.Log.TIMEWARP_DEBUG, true));
        ContentValues v = new ContentValues();
        v.put("name", VRData.System.DEVELOPER_MODE);
        v.put("value", "true");
        // The row comes from the selection argument, not from the "name" in the values, so an
        // unknown selected name changes 0 rows even though the values name a real one.
        assertEquals(0, cr.update(VRData.System.URI, v, "name = ?", new String[]{"no_such_row"}));
        assertEquals("false", VRData.getString(cr, VRData.System.URI, VRData.System.DEVELOPER_MODE));
        assertFalse(rt.debugFlag.timewarp);
        // Passing true as the fallback means this only passes if the preference exists and holds
        // false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(h.app).getBoolean("developer_mode", true));
    }

    @Test
    public void chaperoneVirtualWallAndUnknownUris() {
        ContentValues v = new ContentValues();
        v.put("name", "boundary");
        v.put("value", "1,2");
        // The first Chaperone insert returns the URI with id 1 appended, and the row can be read
        // back by name.
        assertEquals(ContentUris.withAppendedId(VRData.Chaperone.URI, 1), cr.insert(VRData.Chaperone.URI, v));
        assertEquals("1,2", VRData.getString(cr, VRData.Chaperone.URI, "boundary"));
        // An insert on the Log URI returns the URI itself with no id, and nothing is stored, so
        // the read gives null.
        assertEquals(VRData.Log.URI, cr.insert(VRData.Log.URI, v));
        assertNull(VRData.getString(cr, VRData.Log.URI, "boundary"));

        // The virtual-wall row starts at "0" and accepts updates, but an insert on its URI throws.
        assertEquals("0", VRData.getString(cr, VRData.VirtualWall.URI, VRData.VirtualWall.CONFIG_VIRTUAL_WALL));
        assertEquals(1, VRData.putInt(cr, VRData.VirtualWall.URI, VRData.VirtualWall.CONFIG_VIRTUAL_WALL, 1));
        assertThrows(IllegalArgumentException.class, () -> cr.insert(VRData.VirtualWall.URI, v));
        // The bare general path and the authenticate path are unknown to this provider and throw
        // on read and on write.
        assertThrows(IllegalArgumentException.class, () -> VRData.getString(cr, Uri.parse("content://vr_data/general"), "x"));
        assertThrows(IllegalArgumentException.class,
                () -> VRData.putString(cr, Uri.parse("content://vr_data/general/authenticate"), "x", "y"));
    }

    /** A database from before version 34: its debug rows move into Logger, which tells the runtime. */
    @Test
    public void upgradeFromBefore34MovesDebugRowsIntoLogger() {
        // Builds vrdata.db by hand at version 33 before the provider opens it, so the provider's
        // first query runs its upgrade over these rows.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(h.app.getDatabasePath("vrdata.db"), null);
        db.execSQL("CREATE TABLE general (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE ON CONFLICT REPLACE,"
                + " value TEXT, type INTEGER DEFAULT 1)");
        db.execSQL("INSERT INTO general (name, value) VALUES ('pose_debug', 'true'), ('event_debug', 'false'),"
                + " ('timewarp_debug', 'true')");
        // The overlay duration row is given type 3, while the other rows take the column default
        // of 1.
        db.execSQL("INSERT INTO general (name, value, type) VALUES ('system_overlay_duration', '5000', 3)");
        db.setVersion(33);
        db.close();

        // The pose and event debug rows are gone after the upgrade, while timewarp_debug keeps its
        // "true".
        assertNull(VRData.getString(cr, VRData.Log.URI, VRDataProvider.POSE_DEBUG));
        assertNull(VRData.getString(cr, VRData.Log.URI, VRDataProvider.EVENT_DEBUG));
        assertEquals("true", VRData.getString(cr, VRData.Log.URI, VRData.Log.TIMEWARP_DEBUG));
        // A developer-mode row missing from the old table reads as "false" after the upgrade.
        assertEquals("false", VRData.getString(cr, VRData.System.URI, VRData.System.DEVELOPER_MODE));
        // Only pose was "true" among the moved rows, so only its logger bit is set; event_debug
        // "false" adds none.
        assertEquals(1 << VRCORE.Logger_Pose, rt.loggerFlag);
        // the user's overlay duration is kept in the table and in its preference mirror
        assertEquals("5000", VRData.getString(cr, VRData.System.URI, VRData.System.SYSTEM_OVERLAY_DURATION));
        assertEquals(5000, PreferenceManager.getDefaultSharedPreferences(h.app).getInt("system_overlay_duration", 0));
    }
}
