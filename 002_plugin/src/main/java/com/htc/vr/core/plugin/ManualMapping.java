/*
 * Supplies input tables from a SharedPreferences file for each device type instead of a remote
 * service. save writes a table into that file only if the file does not exist yet, and load reads
 * input ids 1 to 31 back into a Bundle. loadInputDeviceTable uses only the DeviceType of the
 * request it gets, through load.
 */
package com.htc.vr.core.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;

import com.htc.vr.core.InputAttribute;

import java.io.File;
import java.util.HashMap;

public class ManualMapping extends IVRInputMapping.Stub {

    static final String TAG = "ManualMapping";
    static final String PREFS_NAME_FMT = "%s_input_request";
    static final String PREFS_KEY_FMT = "InputId_%d";

    Context mOwner;

    ManualMapping(Context owner) {
        mOwner = owner;
    }

    /**
     * Writes only when File.exists() finds no file at this path under the app's data folder.
     * Null mappings are skipped.
     */
    static void save(Context owner, Bundle bundle) {
        String deviceName = String.valueOf(bundle.getInt("DeviceType"));
        // The name comes from the DeviceType number, e.g. 2 gives "2_input_request".
        String prefName = String.format(PREFS_NAME_FMT, deviceName.toLowerCase());

        // This is where getSharedPreferences keeps the file, so the first table saved for a type
        // is kept and later saves are skipped.
        String prefPath = String.format("shared_prefs/%s.xml", prefName);
        File prefFile = new File(owner.getApplicationInfo().dataDir, prefPath);
        if (!prefFile.exists()) {
            SharedPreferences prefs = owner.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            HashMap<Integer, InputAttribute> elements = Convert.toInputAttribute(bundle);
            for (Integer source : elements.keySet()) {
                InputAttribute input = elements.get(source);

                if (input != null) {
                    String target = String.format(PREFS_KEY_FMT, source);
                    editor.putString(target, Convert.toString(input));
                }
            }

            // apply writes the file in the background.
            editor.apply();
        }
    }

    static Bundle load(Context owner, Bundle bundle) {
        String deviceName = String.valueOf(bundle.getInt("DeviceType"));
        String prefName = String.format(PREFS_NAME_FMT, deviceName.toLowerCase());
        SharedPreferences prefs = owner.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        HashMap<Integer, InputAttribute> elements = new HashMap<>();
        // Only ids 1 through 31 are read, so an entry that save stored under id 0 or 32 and above
        // is never loaded back.
        for (int i = 1; i < 32; i++) {
            String key = String.format(PREFS_KEY_FMT, i);
            String value = prefs.getString(key, null);

            if (value != null) {
                InputAttribute input = Convert.toInputAttribute(value);

                // Ids with no stored value are left out, so a type with no file gives an empty
                // table.
                elements.put(i, input);
            }
        }

        AutoMapping.dump(elements);

        return Convert.toBundle(elements);
    }

    @Override
    public Bundle loadInputDeviceTable(Bundle bundle) throws RemoteException {
        // The request's setup entries and device information are not used; only its DeviceType
        // picks the file.
        return load(mOwner, bundle);
    }

}
