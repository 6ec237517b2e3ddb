/*
 * Keeps settings in SharedPreferences as strings, with separate create and update paths. addData
 * writes only when the key is absent and putData only when it is present, each returning whether
 * it wrote. Typed overloads convert with String.valueOf, and the getters convert back, falling
 * back to a default when the key is missing. checkKey, which uses getAll(), is the shared presence
 * test.
 */
package com.htc.vr.core.server;

import android.content.SharedPreferences;

import com.htc.vr.core.nano.VRCORE;

public class PrefsUtils {


    public static boolean addData(SharedPreferences prefs, String name, String value) {
        if(!checkKey(prefs, name)) {
            // commit() writes synchronously, but its result is not checked, so true here means the
            // key was absent, not that the write succeeded.
            prefs.edit().putString(name, value).commit();
            return true;
        }
        return false;
    }

    /**
     * Stored as text, e.g. true becomes "true", 3 becomes "3" and 1.5f becomes "1.5".
     */
    public static boolean addData(SharedPreferences prefs, String name, boolean value) {
        return addData(prefs, name, String.valueOf(value));
    }

    public static boolean addData(SharedPreferences prefs, String name, int value) {
        return addData(prefs, name, String.valueOf(value));
    }

    public static boolean addData(SharedPreferences prefs, String name, float value) {
        return addData(prefs, name, String.valueOf(value));
    }

    public static boolean checkKey(SharedPreferences prefs, String key) {
        if(prefs.getAll().containsKey(key)) {
            return true;
        }
        return false;
    }

    public static boolean putData(SharedPreferences prefs, String name, String value) {
        if(checkKey(prefs, name)) {
            prefs.edit().putString(name, value).commit();
            Logger.Log(VRCORE.Logger_Settings, "(name , value) = (" + name + " , " + value + ")");
            return true;
        }
        return false;
    }

    public static boolean putData(SharedPreferences prefs, String name, boolean value) {
        return putData(prefs, name, String.valueOf(value));
    }

    public static boolean putData(SharedPreferences prefs, String name, int value) {
        return putData(prefs, name, String.valueOf(value));
    }

    public static boolean putData(SharedPreferences prefs, String name, float value) {
        return putData(prefs, name, String.valueOf(value));
    }

    /**
     * A missing key yields 0; a stored value that is not an integer string, such as "1.5" from the
     * float overload, makes Integer.valueOf throw NumberFormatException.
     */
    public static int getIntData(SharedPreferences prefs, String key) {
        String value = getStringData(prefs, key);
        if (value == null) {
            return 0;
        }

        Logger.Log(VRCORE.Logger_Settings, "(name , value) = (" + key + " , " + value + ")");
        return Integer.valueOf(value);
    }

    public static String getStringData(SharedPreferences prefs, String key) {
        String value = null;

        if(checkKey(prefs, key)) {
            value = prefs.getString(key, null);
        }
        return value;
    }

    /**
     * A missing key yields false; Boolean.valueOf returns true only for "true" in any letter case.
     */
    public static boolean getBooleanData(SharedPreferences prefs, String key) {
        String value = getStringData(prefs, key);
        if (value == null) {
            return false;
        }

        Logger.Log(VRCORE.Logger_Settings, "(name , value) = (" + key + " , " + value + ")");
        return Boolean.valueOf(value);
    }

    /**
     * Returns whether the key existed; the removal happens only in that case.
     */
    public static boolean deleteData(SharedPreferences prefs, String key) {
        if(checkKey(prefs, key)) {
            prefs.edit().remove(key).commit();
            return true;
        }
        return false;
    }
}
