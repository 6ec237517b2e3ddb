/*
 * Keeps a static bit mask of enabled log categories, built from boolean SharedPreferences and sent
 * to NativeServer on every change. The constructor seeds one preference per category from
 * resources, reads the mask and registers for changes, so preferences edited later take effect at
 * once. Categories come from the int constants in VRCORE whose names start with Logger_, each
 * value being a bit number. The static Log, Warning and Error methods tag each message with the
 * caller's file, method and line; only Log(int, String) checks the mask.
 */
package com.htc.vr.core.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.htc.vr.core.nano.VRCORE;
import com.htc.vr.tools.Utils;

import java.util.Map;

public class Logger implements SharedPreferences.OnSharedPreferenceChangeListener {

    static final String TAG = "VRCORE_Server";

    /**
     * sFlag is static, so any Logger instance that refreshes it changes filtering for the whole
     * process.
     */
    private static long sFlag;
    private SharedPreferences mPrefs = null;
    private Context mContext;

    static private final String getClassName() {
        return Logger.class.getSimpleName().toLowerCase();
    }

    /**
     * The prefix is "logger", so the keys read "logger_enable", "logger_performance" and so on,
     * matching the lowercased names written by create.
     */
    public static final String ENABLE = getClassName() + "_enable";
    public static final String PERFORMANCE = getClassName() + "_performance";
    public static final String POSE = getClassName() + "_pose";
    public static final String DISPLAY = getClassName() + "_display";
    public static final String AUTH = getClassName() + "_auth";
    public static final String AXIS = getClassName() + "_axis";
    public static final String BUTTON = getClassName() + "_button";
    public static final String EVENT = getClassName() + "_event";
    public static final String ATTR = getClassName() + "_attr";
    public static final String BC = getClassName() + "_bc";
    public static final String SETTINGS = getClassName() + "_settings";

    /**
     * Keyed by constant name and valued by bit number, as read, getFields and GetName use it.
     */
    private static final Map<String, Integer> sFields =
            Utils.getIntFields(VRCORE.class.getDeclaredFields(), "Logger_");

    public Logger(Context context) {
        mPrefs = context.getSharedPreferences(getClass().getSimpleName().toLowerCase(), Context.MODE_PRIVATE);
        mPrefs.registerOnSharedPreferenceChangeListener(this);
        mContext = context;

        // Keys are seeded before the first read, so read finds a value for every category.
        create();
        sFlag = read(mPrefs);
        NativeServer.setLoggerFlag(sFlag);
    }

    public String get(String name) {
        return PrefsUtils.getStringData(mPrefs, name);
    }

    public boolean set(String name, String value) {
        return PrefsUtils.putData(mPrefs, name, value);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        sFlag = read(mPrefs);
        NativeServer.setLoggerFlag(sFlag);
    }

    private void create() {

        Resources res = mContext.getResources();

        boolean[] defaults = {
                res.getBoolean(R.bool.enable),
                res.getBoolean(R.bool.performance),
                res.getBoolean(R.bool.pose),
                res.getBoolean(R.bool.button),
                res.getBoolean(R.bool.axis),
                res.getBoolean(R.bool.display),
                res.getBoolean(R.bool.authenticate),
                res.getBoolean(R.bool.event),
                res.getBoolean(R.bool.attr),
                res.getBoolean(R.bool.binary_compatiblility),
                res.getBoolean(R.bool.settings),
        };

        String[] fields = getFields();

        // Fields without a resource default start disabled.
        for (int i = 0; i < fields.length; i++) {
            if (i >= defaults.length) {
                PrefsUtils.addData(mPrefs, fields[i].toLowerCase(), false);
            } else {
                PrefsUtils.addData(mPrefs, fields[i].toLowerCase(), defaults[i]);
            }
        }
    }

    public int read(SharedPreferences prefs) {

        // The enable key overrides the rest: when it is true every known bit is set, whatever the
        // other keys say.
        if (PrefsUtils.getBooleanData(prefs, ENABLE)) {
            Logger.Log("All Logger Enabled");
            long flag = 0;
            for (int bit : sFields.values()) {
                flag |= Utils.setMaskFromId(bit);
            }
            return (int) flag;
        }

        long flag = 0;
        // Otherwise each category's bit is set only if its lowercased name is true in prefs; for
        // example, with only the pose key true, the mask holds just the Logger_Pose bit.
        for (String f : sFields.keySet()) {
            int bit = sFields.get(f);
            if (PrefsUtils.getBooleanData(prefs, f.toLowerCase())) {
                flag |= Utils.setMaskFromId(bit);
                Logger.Log(String.format("%-20s Enabled", f));
            }
        }
        return (int) flag;
    }

    static String[] getFields() {

        String names[] = new String[sFields.size()];

        for (String key : sFields.keySet()) {
            // Each name is stored at the index equal to its bit number, so the bit numbers must
            // run from 0 to size minus 1 without gaps.
            names[sFields.get(key)] = key;
        }

        return names;
    }

    static private String GetName(int num) {

        for (String f : sFields.keySet()) {
            int value = sFields.get(f);
            if (value == num) {
                return f;
            }
        }

        // A bit number with no Logger_ constant is labelled "Unknow" in the message.
        return "Unknow";
    }

    static long get() {
        return sFlag;
    }


    static void Log(int num, String msg) {
        // The message is printed only if bit num is set in sFlag; for num 3 the mask is 8.
        if ((sFlag & (1 << num)) == (1 << num)) {
            Exception a = new Exception();
            StackTraceElement lsStackTrace[] = a.getStackTrace();
            // Element 0 of the trace is this method, so element 1 is the caller whose file, method
            // and line go in front of the message.
            Log.i(TAG, "[" + GetName(num) + "] "
                    + lsStackTrace[1].getFileName() + ":"
                    + lsStackTrace[1].getMethodName() + "("
                    + lsStackTrace[1].getLineNumber() + ") " + msg);
        }
    }

    public static void Warning(String msg) {
        Exception a = new Exception();
        StackTraceElement lsStackTrace[] = a.getStackTrace();
        Log.w(TAG, lsStackTrace[1].getFileName() + ":"
                + lsStackTrace[1].getMethodName() + "("
                + lsStackTrace[1].getLineNumber() + ") " + msg);
    }

    public static void Error(String msg) {
        Exception a = new Exception();
        StackTraceElement lsStackTrace[] = a.getStackTrace();
        Log.e(TAG, lsStackTrace[1].getFileName() + ":"
                + lsStackTrace[1].getMethodName() + "("
                + lsStackTrace[1].getLineNumber() + ") " + msg);
    }

    public static void Log(String msg) {
        Exception a = new Exception();
        StackTraceElement lsStackTrace[] = a.getStackTrace();
        Log.i(TAG, lsStackTrace[1].getFileName() + ":"
                + lsStackTrace[1].getMethodName() + "("
                + lsStackTrace[1].getLineNumber() + ") " + msg);
    }
}
