/*
 * Reacts to a package broadcast by deleting that package's software IPD rows. It splits the intent
 * data string on ":" and takes the second part as the package name, e.g. "package:a.b" gives
 * "a.b", which is matched against pkg_name in the delete.
 */
package com.htc.vr.core.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.htc.vr.core.VRIrrelevantSetting;

public class PackageRemoveReceiver extends BroadcastReceiver {
    private final String TAG = "VRCORE_" + getClass().getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "PackageRemoveReceiver onReceive: intent=" + intent);

        Log.d(TAG, "data: " + intent.getDataString());
        String spliter = ":";
        String[] parts = intent.getDataString().split(spliter);
        String pkgName = parts[1];

        Log.d(TAG, "string[0] " + parts[0]);
        Log.d(TAG, "string[1] " + parts[1]);

        String where = new String("pkg_name=?");
        String[] selectionArgs = {pkgName};
        // Deletes the software IPD rows for the package.
        int count = context.getContentResolver().delete(VRIrrelevantSetting.SoftwareIPD.URI, where, selectionArgs);

        // count is the number of rows the content resolver reports as deleted, zero when the
        // package had none.
        Log.i(TAG, "onReceive : delete : " + intent.getDataString() + ", i = " + count);

    }
}
