/*
 * Tests the SoftwareIPD table through the application's ContentResolver: rows keyed by component
 * and pkg_name are inserted, queried, updated and deleted, each change is announced on the table
 * URI with the package name appended, and PackageRemoveReceiver deletes a removed package's rows
 * while leaving other packages' rows.
 */
package com.htc.vr.core.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.htc.vr.core.VRIrrelevantSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Software IPD rows of com.htc.vr.irrelevantsetting, and their removal with their package. */
@RunWith(RobolectricTestRunner.class)
public class SwIpdTest {
    private static final Uri SW_IPD = VRIrrelevantSetting.SoftwareIPD.URI;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    /**
     * Inserts an enabled row and returns its URI, which the test expects to be non-null.
     */
    private Uri insert(String component, String pkg, String value) {
        ContentValues v = new ContentValues();
        v.put("component", component);
        v.put("pkg_name", pkg);
        v.put("enable", "true");
        v.put("value", value);
        return cr.insert(SW_IPD, v);
    }

    /**
     * Returns the value column of the matching rows sorted by value; a null where selects every
     * row.
     */
    private List<String> values(String where, String... args) {
        List<String> found = new ArrayList<>();
        try (Cursor c = cr.query(SW_IPD, new String[] {"value"}, where, args, "value")) {
            while (c.moveToNext()) found.add(c.getString(0));
        }
        return found;
    }

    /** Records the URIs it is told of. */
    private List<Uri> observe(String pkg) {
        List<Uri> told = new ArrayList<>();
        // notifyForDescendants is false, so only notices on this exact per-package URI are
        // recorded.
        cr.registerContentObserver(Uri.withAppendedPath(SW_IPD, pkg), false, new ContentObserver(null) {
            @Override
            public void onChange(boolean self, Uri uri) {
                told.add(uri);
            }
        });
        return told;
    }

    @Test
    public void swIpdRowsWithPerPackageNotifications() {
        List<Uri> a = observe("com.a"), b = observe("com.b");
        assertNotNull(insert("com.a/.Main", "com.a", "63"));
        // The insert for com.a is announced once, on com.a's URI only.
        assertEquals(List.of(Uri.withAppendedPath(SW_IPD, "com.a")), a);
        assertEquals(List.of("63"), values("component = ?", "com.a/.Main"));

        ContentValues v = new ContentValues();
        v.put("pkg_name", "com.a");
        v.put("value", "65");
        // Updating through com.a's URI changes its one row and adds a second notice for com.a,
        // while com.b gets none.
        assertEquals(1, cr.update(Uri.withAppendedPath(SW_IPD, "com.a"), v, "component = ?", new String[] {"com.a/.Main"}));
        assertEquals(2, a.size());
        assertEquals(List.of("65"), values("pkg_name = ?", "com.a"));
        assertEquals(0, b.size());

        // Deleting by pkg_name removes that row and leaves the table empty.
        assertEquals(1, cr.delete(SW_IPD, "pkg_name = ?", new String[] {"com.a"}));
        assertEquals(List.of(), values(null));
    }

    @Test
    public void packageRemovedDropsOnlyItsRows() {
        insert("com.a/.Main", "com.a", "61");
        insert("com.a/.Other", "com.a", "62");
        insert("com.b/.Main", "com.b", "64");
        // The removed package is named in the broadcast's data URI.
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.a"))
                .putExtra(Intent.EXTRA_UID, 10050);
        // Robolectric registers manifest receivers with their actions only; register the one the
        // package manager resolves, with its manifest filter, as the system delivers to it.
        ResolveInfo r = app.getPackageManager().queryBroadcastReceivers(removed, PackageManager.GET_RESOLVED_FILTER).get(0);
        assertEquals(PackageRemoveReceiver.class.getName(), r.activityInfo.name);
        app.registerReceiver(new PackageRemoveReceiver(), r.filter);
        app.sendBroadcast(removed);
        shadowOf(Looper.getMainLooper()).idle();
        // Both com.a rows are gone and only com.b's row remains.
        assertEquals(List.of("64"), values(null));
    }
}
