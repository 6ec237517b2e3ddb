/*
 * Serves a small key/value settings store, kept in private SharedPreferences, through a
 * ContentProvider. On creation it reads the stored schema version. An older version is migrated
 * through onUpgrade, and a newer one makes the provider refuse to start. Defaults are then seeded
 * from resources and from native system properties. Queries and updates must use the selection
 * "name=?" with the key as the argument, and they answer with a two-column name/value cursor or a
 * count. Arena keys get the selected HMD service name appended, so each HMD keeps its own arena
 * values, and role updates are refused while two controllers are present.
 */
package com.htc.vr.core.server;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.TypedValue;

import com.htc.vr.tools.VRData2;
import com.htc.vr.core.nano.VRCORE;

import java.util.Map;

import javax.inject.Inject;

public class VRDataProvider2 extends ContentProvider {

    /**
     * Not set in onCreate; update() injects it on the first role update that finds it null.
     */
    @Inject
    ControllerSettings mControllerSettings;

    /**
     * Preference key under which the schema version is stored, giving "VRDataProvider2_version".
     */
    public static final String VERSION = VRDataProvider2.class.getSimpleName() + "_version";
    private static final String AUTHORITY = "vr_data2";
    static {
        // Loaded in a static block so the native method behind getSystemProperty is bound before
        // onCreate seeds any defaults.
        System.loadLibrary("vrcore_jni");
    }

    /**
     * Adds one row per requested name whose stored string is non-null and skips missing names, so
     * the cursor can be empty but is never null. For example, names ["a","b"] with only "a" stored
     * give a single row ("a", value).
     */
    private static Cursor getCursorData(SharedPreferences prefs, String[] names) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"name", "value"});

        for (String name : names) {
            String value = PrefsUtils.getStringData(prefs, name);
            Logger.Log(VRCORE.Logger_Settings,"(name , value) = ("+name + " , "+value+")");
            if(value != null) {
                MatrixCursor.RowBuilder row = cursor.newRow();
                row.add("name", name);
                row.add("value", value);
            }
        }
        return cursor;
    }

    private static String getHMDServiceName(SharedPreferences prefs){
        return PrefsUtils.getStringData(prefs, VRData2.Auth.SELECTED_HMD);
    }


    /**
     * Arena and MirrorScreen both map to URI_SETTINGS, so a match code only tells the role URI
     * apart from the settings URIs.
     */
    private static final int URI_AUTHENTICATE = 1;
    private static final int URI_SETTINGS = 2;
    private static final int URI_ROLE = 3;
    /**
     * sUriMatcher accepts every supported path, while sUriMatcherArena accepts only the arena path
     * and decides when keys are suffixed with the HMD service name.
     */
    private static final UriMatcher sUriMatcher =  new UriMatcher(UriMatcher.NO_MATCH);
    private static final UriMatcher sUriMatcherArena =  new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(AUTHORITY, VRData2.Auth.URI.getPath(), URI_AUTHENTICATE);
        sUriMatcher.addURI(AUTHORITY, VRData2.Role.URI.getPath(), URI_ROLE);
        sUriMatcher.addURI(AUTHORITY, VRData2.Arena.URI.getPath(), URI_SETTINGS);
        sUriMatcher.addURI(AUTHORITY, VRData2.MirrorScreen.URI.getPath(), URI_SETTINGS);
        sUriMatcherArena.addURI(AUTHORITY, VRData2.Arena.URI.getPath(), URI_SETTINGS);
    }


    /**
     * Assigned in onCreate; query and update rely on it being set before they run.
     */
    private SharedPreferences mPrefs;

    @Override
    public boolean onCreate(){
        // The file name comes from the runtime class's simple name, so a subclass would read a
        // different preferences file.
        mPrefs = getContext().getSharedPreferences(this.getClass().getSimpleName(), Context.MODE_PRIVATE);

        // A lower stored version runs the migrations first. A higher one makes onCreate return
        // false without seeding defaults.
        int version = PrefsUtils.getIntData(mPrefs, VERSION);
        if (version < PROVIDER_VERSION) {
            onUpgrade(version, PROVIDER_VERSION);
        } else if (version > PROVIDER_VERSION) {
            Logger.Error(String.format("Exception: Can't downgrade content provider from version %d to %d", version, PROVIDER_VERSION));
            return false;
        }
        create();
        return true;
    }
    /**
     * Migration steps in onUpgrade are keyed on versions below this value, so a new step needs a
     * higher number here to ever run.
     */
    private static final int PROVIDER_VERSION = 7;
    /**
     * Prefix for the system properties that override seeded defaults: name X is looked up as
     * "wavevr.init.X".
     */
    private static final String PROP_INIT = "wavevr.init.";


    /**
     * The steps are cumulative and run in order, so upgrading from version 1 runs the <2, <3 and
     * <5 blocks. The order matters: the <2 step rewrites the legacy HMD key, which the <3 step
     * then moves to its new name.
     */
    public void onUpgrade(int oldVersion, int newVersion) {
        if (newVersion > oldVersion)
            PrefsUtils.putData(mPrefs, VERSION, newVersion);

        if (oldVersion < 2) {
            String name = PrefsUtils.getStringData(mPrefs, "authenticate_selected_hmd_service");
            // Only one specific legacy HMD service value is replaced by the resource default; any
            // other stored value is left as it is.
            if (name != null && name.equals("com.htc.vr.device/com.htc.vr.device.SvrHmdService")) {
                PrefsUtils.putData(mPrefs, "authenticate_selected_hmd_service", getContext().getString(R.string.selected_hmd_service));
            }
        }
        if (oldVersion < 3) {
            String hmd = PrefsUtils.getStringData(mPrefs, "authenticate_selected_hmd_service");
            if (hmd != null) {
                // The value is copied to the new key before the old key is deleted, so nothing is
                // lost if only the first call takes effect.
                PrefsUtils.addData(mPrefs, VRData2.Auth.SELECTED_HMD, hmd);
                PrefsUtils.deleteData(mPrefs, "authenticate_selected_hmd_service");
            }

            String controller = PrefsUtils.getStringData(mPrefs, "authenticate_selected_controller_service");
            if (controller != null) {
                PrefsUtils.addData(mPrefs, VRData2.Auth.SELECTED_CONTROLLER, controller);
                PrefsUtils.deleteData(mPrefs, "authenticate_selected_controller_service");
            }
        }
        if (oldVersion < 5) {
            Resources res = getContext().getResources();
            // Uses putData, so the resource value replaces whatever mirror-screen flag was stored
            // before.
            PrefsUtils.putData(mPrefs, VRData2.MirrorScreen.ENABLE, res.getBoolean(R.bool.mirrorscreen_enable));
        }
    }


    public void create() {
        PrefsUtils.addData(mPrefs, VERSION, PROVIDER_VERSION);
        initSettings(getContext(), mPrefs);
        initAuth(getContext(), mPrefs);

        // Dumps every stored key and value, padded to 20 characters, as one log entry for
        // diagnostics.
        StringBuilder builder = new StringBuilder();
        Map<String, ?> table = mPrefs.getAll();
        for (String key : table.keySet())
            builder.append(String.format("%-20s = %s\n", key, table.get(key)));
        Logger.Log(VRCORE.Logger_Settings, builder.toString());
    }

    /**
     * Looks the key up through JNI and returns def when the property yields null. For example, an
     * unset "wavevr.init.X" gives def.
     */
    static String getSystemProperty(String key, String def) {
        String value = nativeGetSystemProperty(key);
        Logger.Log(key + ": " + value);
        return (value != null) ? value : def;
    }
    private static native String nativeGetSystemProperty(String key);

    /**
     * The value for name comes from system property PROP_INIT + name when it is present, otherwise
     * from the resource default def.
     */
    private void initField(SharedPreferences prefs, String name, String def) {
        String key = PROP_INIT + name;
        PrefsUtils.addData(prefs, name, getSystemProperty(key, def));
    }



    private void initAuth(Context context, SharedPreferences prefs) {
        Resources res = context.getResources();
        initField(prefs, VRData2.Auth.SELECTED_HMD, res.getString(R.string.selected_hmd_service));
        initField(prefs, VRData2.Auth.SELECTED_CONTROLLER, res.getString(R.string.selected_controller_service));
    }

    /**
     * The arena values are read through getFloat although their ids sit in the integer resource
     * group; getFloat reads the raw TypedValue as a float.
     */
    private void initSettings(Context context, SharedPreferences prefs) {
        Resources res = context.getResources();

        PrefsUtils.addData(prefs, VRData2.Role.DEFAULT, getInt(res, R.integer.role));
        PrefsUtils.addData(prefs, VRData2.Arena.HEAD_X, getFloat(res, R.integer.arena_head_x));
        PrefsUtils.addData(prefs, VRData2.Arena.HEAD_Y, getFloat(res, R.integer.arena_head_y));
        PrefsUtils.addData(prefs, VRData2.Arena.HEAD_Z, getFloat(res, R.integer.arena_head_z));
        PrefsUtils.addData(prefs, VRData2.Arena.HEAD_YAW, getFloat(res, R.integer.arena_head_yaw));
        PrefsUtils.addData(prefs, VRData2.Arena.GROUND_X, getFloat(res, R.integer.arena_ground_x));
        PrefsUtils.addData(prefs, VRData2.Arena.GROUND_Y, getFloat(res, R.integer.arena_ground_y));
        PrefsUtils.addData(prefs, VRData2.Arena.GROUND_Z, getFloat(res, R.integer.arena_ground_z));
        PrefsUtils.addData(prefs, VRData2.Arena.GROUND_YAW, getFloat(res, R.integer.arena_ground_yaw));
        PrefsUtils.addData(prefs, VRData2.Arena.RANGE_SHAPE, getInt(res, R.integer.arena_range_shape));
        PrefsUtils.addData(prefs, VRData2.Arena.RANGE_WIDTH, getFloat(res, R.integer.arena_range_width));
        PrefsUtils.addData(prefs, VRData2.Arena.RANGE_HEIGHT, getFloat(res, R.integer.arena_range_height));
        PrefsUtils.addData(prefs, VRData2.Arena.VISIBLE, getInt(res, R.integer.arena_visible));
        PrefsUtils.addData(prefs, VRData2.Arena.DEV, getInt(res, R.integer.arena_developer));
        PrefsUtils.addData(prefs, VRData2.MirrorScreen.TYPE, getInt(res, R.integer.mirrorscreen_type));
        PrefsUtils.addData(prefs, VRData2.MirrorScreen.ENABLE, res.getBoolean(R.bool.mirrorscreen_enable));
    }

    private int getInt(Resources res, int resId) {
        return res.getInteger(resId);
    }

    /**
     * resolveRefs=true follows resource references. The result is meaningful only when the
     * resource is stored as a float value.
     */
    private float getFloat(Resources res, int resId) {
        TypedValue value = new TypedValue();
        res.getValue(resId, value, true);
        return value.getFloat();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Logger.Log("Not support");
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Logger.Log("Not support");
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }


    /**
     * The selection must equal "name=?" once spaces are removed, so "name = ?" is accepted.
     * projection and sortOrder are ignored.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (selection == null)
            throw new IllegalArgumentException(uri + " no selection" );
        if(!selection.replace(" ", "").equals("name=?"))
            throw new IllegalArgumentException(uri + " unknow selection ==> " + selection);
        if (selectionArgs == null)
            throw new IllegalArgumentException(uri + " no selectionArgs");
        if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String[] getselectionArgs ;
        // For the arena URI, first tries the per-HMD key "<arg0> <hmd service>". If that is empty,
        // it falls through to a lookup of the plain keys.
        if(sUriMatcherArena.match(uri) != UriMatcher.NO_MATCH) {
            // Arena values are stored per HMD service: "<name> <hmd service>"
            getselectionArgs = new String[] {
                    selectionArgs[0] + " " + getHMDServiceName(mPrefs)
            };
            Logger.Log(VRCORE.Logger_Settings, "selectionArgs: "+ getselectionArgs[0] + " ArenaProvider");
            Cursor cursor = getCursorData(mPrefs, getselectionArgs);
            Logger.Log(VRCORE.Logger_Settings, "cursor.getCount(): "+ cursor.getCount() + " ArenaProvider");
            // The cursor from getCursorData is never null here, so only the row count decides
            // whether to fall back.
            if (cursor != null && cursor.getCount() != 0){
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }
        }

        // On the general path every selection argument is looked up as a key and yields one row
        // when it is present.
        getselectionArgs = selectionArgs;
        Logger.Log(VRCORE.Logger_Settings, "selectionArgs: "+ selectionArgs[0]);
        Cursor cursor = getCursorData(mPrefs, getselectionArgs);
        if (cursor != null) {
            // Registers the request URI so observers are told when update() calls notifyChange on
            // it.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (selection == null)
            throw new IllegalArgumentException(uri + " no selection" );
        if(!selection.replace(" ", "").equals("name=?"))
            throw new IllegalArgumentException(uri + " unknow selection ==> " + selection);
        if (selectionArgs == null)
            throw new IllegalArgumentException(uri + " no selectionArgs");
        if (selectionArgs.length > 1)
            throw new IllegalArgumentException(uri + " too more selectionArgs");
        if (sUriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String key;
        if(sUriMatcherArena.match(uri) != UriMatcher.NO_MATCH) {
            // Arena values are stored per HMD service: "<name> <hmd service>"
            key = new String(selectionArgs[0] + " " + getHMDServiceName(mPrefs));
            Logger.Log(VRCORE.Logger_Settings, "selectionArgs: "+ key + " ArenaProvider");
            // When putData reports false, the value is written with addData instead. The arena
            // path always notifies and returns 1.
            int count = PrefsUtils.putData(mPrefs, key, values.getAsString("value")) ? 1 : 0;
            Logger.Log(VRCORE.Logger_Settings, "update count: " + count + ", notify uri : " + uri + " ArenaProvider");
            if (count == 0) {
                Logger.Log(VRCORE.Logger_Settings, "selectionArgs: "+ key + ", adds " + values.getAsString("value") + " ArenaProvider");
                PrefsUtils.addData(mPrefs, key, values.getAsString("value"));
            }
            getContext().getContentResolver().notifyChange(uri, null);
            return 1;
        }
        key = selectionArgs[0];
        Logger.Log(VRCORE.Logger_Settings, "selectionArgs: "+ key);
        // The role URI is the only one that needs the controller settings, which are injected
        // lazily from the application component here.
        if (sUriMatcher.match(uri) == URI_ROLE) {
            if (mControllerSettings == null) {
                ((VRServerApp) getContext().getApplicationContext()).getAppComponent().inject(this);
            }
            if (mControllerSettings.getControllerCount() == 2) {
                // Do not allow setting dominant hand when system has two controllers
                Logger.Log(VRCORE.Logger_Settings, "Cannot set dominant hand when system has two controllers !!");
                return 0;
            }
        }
        // Returns 1 only when putData reports success, and observers are notified only in that
        // case.
        int count = PrefsUtils.putData(mPrefs, key, values.getAsString("value")) ? 1 : 0;
        Logger.Log(VRCORE.Logger_Settings, "update count: " + count + ", notify uri : " + uri);
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }
}
