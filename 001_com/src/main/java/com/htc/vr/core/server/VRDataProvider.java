/*
 * Exposes a small SQLite settings store, vrdata.db, through a content provider whose URIs under
 * the vr_data authority select one of three name/value tables: general, chaperone and
 * config_virtual_wall. The inner open helper creates the tables and seeds default rows from app
 * resources and a native build flag, inserting only names not yet present, so stored values
 * survive every create and upgrade. Rows in the general table carry a type column, and updates
 * through the general/log, general/system and general/private URIs are confined to rows of that
 * type by appending a type test to the caller's selection. Two system settings are mirrored in the
 * default SharedPreferences, both when seeding and when an update changes them, and an upgrade
 * from a schema below 34 moves retired debug rows out of the table into Logger settings.
 */
package com.htc.vr.core.server;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.htc.vr.tools.VRData;
import com.htc.vr.core.nano.VRCORE;

import java.util.HashMap;

public class VRDataProvider extends ContentProvider {
    private static final String TAG = "VRDataProvider ";
    private static final String DATABASE_NAME = "vrdata.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open; onUpgrade re-runs every
     * init step, so new default rows added to initGeneralData reach existing installs while older
     * rows keep their values.
     */
    private static final int DATABASE_VERSION = 35;

    /**
     * Codes returned by sUriMatcher for the paths registered in the static block at the end of the
     * class; query, insert and update switch on them, and an unregistered URI yields NO_MATCH and
     * an IllegalArgumentException.
     */
    private static final int URI_LOG = 1;
    private static final int URI_AUTHENTICATE = 3;
    private static final int URI_CHAPERONE = 5;
    private static final int URI_CONFIG_VIRTUAL_WALL = 6;
    private static final int URI_SYSTEM = 7;
    private static final int URI_PRIVATE = 8;

    /**
     * Names under which debug switches were once stored as rows of the general table;
     * syncLoggerData looks them up to remove and hand over those rows when upgrading from a schema
     * below 34.
     */
    @Deprecated
    public static final String DEBUG = "debug_log";
    @Deprecated
    public static final String PERFORMANCE_DEBUG = "performance_debug";
    @Deprecated
    public static final String POSE_DEBUG = "pose_debug";
    @Deprecated
    public static final String BUTTON_DEBUG = "button_debug";
    @Deprecated
    public static final String AXIS_DEBUG = "axis_debug";
    @Deprecated
    public static final String DISPLAY_DEBUG = "display_debug";
    @Deprecated
    public static final String AUTH_DEBUG = "authenticate_debug";
    @Deprecated
    public static final String ATTR_DEBUG = "attr_debug";
    @Deprecated
    public static final String EVENT_DEBUG = "event_debug";
    @Deprecated
    public static final String BINARY_COMPATIBILITY = "binary_compatiblility";

    /**
     * Values of the general table's type column; update restricts each general URI to its own
     * group, and 1 is also the column default, so a row inserted without a type counts as a log
     * row.
     */
    private static final int GENERAL_TYPE_LOG = 1;
    private static final int GENERAL_TYPE_SYSTEM = 3;
    private static final int GENERAL_TYPE_PRIVATE = 4;

    /**
     * Built once in the static block below; match returns NO_MATCH for any URI not registered
     * there.
     */
    private static final UriMatcher sUriMatcher;
    private static HashMap<String, String> sProjectionMap;
    private static final String AUTHORITY = "vr_data";
    private static final Uri CONTENT_URI = VRData.CONTENT_URI;

    /**
     * Set after the native library loads so the static block does not load it again.
     */
    private static boolean librariesLoaded = false;

    /**
     * Column names of the general table. The chaperone and virtual wall interfaces use the same
     * name and value column names, which lets putString and checkKey write to all three tables
     * with these constants.
     */
    private interface GeneralDataInterface {
        public static final String TABLE_GENERAL = "general";
        public static final String _ID = "_id";
        public static final String name = "name";
        public static final String value = "value";
        public static final String type = "type";
    }

    /**
     * Owns the schema of vrdata.db. As an inner class it reaches the provider's getContext and the
     * native build flag; every table is created with IF NOT EXISTS and every seed goes through
     * putString, which skips existing names, so the same init steps serve both create and upgrade.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        private Context mContext;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            Logger.Log(TAG);
            // The application context is kept for the SharedPreferences mirror written during
            // seeding.
            mContext = context.getApplicationContext();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.Log(TAG);
            // Runs the init steps in the order general, chaperone, virtual wall; each has its own
            // try block, so a SQLException in one is logged and does not stop the others.
            initGeneralData(db);
            initChaperoneData(db);
            initVirtualWallData(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.Log("(oldVersion, newVersion ) = (" + oldVersion + ", " + newVersion + ")");
            initGeneralData(db);
            initChaperoneData(db);
            initVirtualWallData(db);
            // Migration runs after the seeding steps and only when upgrading from a version below
            // 34.
            if (oldVersion < 34) {
                syncLoggerData(db);
            }
        }

        /**
         * Creates the general table and seeds its defaults in one transaction. The name column is
         * UNIQUE ON CONFLICT REPLACE, so a later plain insert of an existing name replaces that
         * row, but seeding goes through putString and adds only missing names. A failed insert is
         * logged inside putString and seeding goes on.
         */
        private void initGeneralData(SQLiteDatabase db) {
            try {
                // The table creation runs before beginTransaction, so it is kept even when the
                // seeding transaction rolls back.
                db.execSQL("CREATE TABLE IF NOT EXISTS " + GeneralDataInterface.TABLE_GENERAL + " " +
                        "(" + GeneralDataInterface._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        GeneralDataInterface.name + " TEXT UNIQUE ON CONFLICT REPLACE," +
                        GeneralDataInterface.value + " TEXT," +
                        GeneralDataInterface.type + " INTEGER DEFAULT " + GENERAL_TYPE_LOG +
                        ");");
                db.beginTransaction();
                // Defaults come from the provider's resources; booleans are stored as the text
                // true or false and integers as decimal text, the forms the parse calls below and
                // in update expect.
                Resources res = getContext().getResources();
                putBoolean(db, GeneralDataInterface.TABLE_GENERAL, VRData.Log.TIMEWARP_DEBUG, res.getBoolean(R.bool.timewarp), GENERAL_TYPE_LOG);
                putBoolean(db, GeneralDataInterface.TABLE_GENERAL, VRData.Log.SWITCH_SINGLE_BUFFER_DEBUG, res.getBoolean(R.bool.switchSingleBuffer), GENERAL_TYPE_LOG);
                putBoolean(db, GeneralDataInterface.TABLE_GENERAL, VRData.Log.SWITCH_ASYNC_TIMEWARP_DEBUG, res.getBoolean(R.bool.switchAsyncTimewarp), GENERAL_TYPE_LOG);
                putBoolean(db, GeneralDataInterface.TABLE_GENERAL, VRData.Log.SWITCH_PRESENTATION_MODE_DEBUG, res.getBoolean(R.bool.switchPresentationMode), GENERAL_TYPE_LOG);
                putBoolean(db, GeneralDataInterface.TABLE_GENERAL, VRData.Log.GAME_FREERUN_MODE_DEBUG, res.getBoolean(R.bool.gameFreeRunMode), GENERAL_TYPE_LOG);
                putBoolean(db, GeneralDataInterface.TABLE_GENERAL, VRData.Log.UP_DOWN_RENDERING_DEBUG, res.getBoolean(R.bool.upDownRendering), GENERAL_TYPE_LOG);
                putBoolean(db, GeneralDataInterface.TABLE_GENERAL, VRData.Log.RECORD_FROM_GL_DEBUG, res.getBoolean(R.bool.recordFromGL), GENERAL_TYPE_LOG);
                putBoolean(db, GeneralDataInterface.TABLE_GENERAL, VRData.Log.ENABLE_88_FPS_DEBUG, res.getBoolean(R.bool.enable88Fps), GENERAL_TYPE_LOG);
                putInteger(db, GeneralDataInterface.TABLE_GENERAL, VRData.Log.CUSTOMIZED_FPS_DEBUG, res.getInteger(R.integer.customizedFps), GENERAL_TYPE_LOG);
                putBoolean(db, GeneralDataInterface.TABLE_GENERAL, VRData.Log.ENABLE_DISPLAY_FPS_DEBUG, res.getBoolean(R.bool.enableDisplayFps), GENERAL_TYPE_LOG);
                putBoolean(db, GeneralDataInterface.TABLE_GENERAL, VRData.Log.OVERRIDE_PREDICT_DEBUG, res.getBoolean(R.bool.overridePredict), GENERAL_TYPE_LOG);
                putInteger(db, GeneralDataInterface.TABLE_GENERAL, VRData.Log.PREDICT_OF_GETPOSE_DEBUG, res.getInteger(R.integer.predictOfGetpose), GENERAL_TYPE_LOG);
                putInteger(db, GeneralDataInterface.TABLE_GENERAL, VRData.Log.PREDICT_OF_ATW_DEBUG, res.getInteger(R.integer.predictofATW), GENERAL_TYPE_LOG);

                // System rows are tagged with type 3, so only the general/system URI can update
                // them.
                putBoolean(db, GeneralDataInterface.TABLE_GENERAL, VRData.System.DEVELOPER_MODE, res.getBoolean(R.bool.developer_mode), GENERAL_TYPE_SYSTEM);
                putInteger(db, GeneralDataInterface.TABLE_GENERAL, VRData.System.SYSTEM_OVERLAY_DURATION, res.getInteger(R.integer.system_overlay_duration), GENERAL_TYPE_SYSTEM);
                // developer_mode and system_overlay_duration are mirrored in the default
                // SharedPreferences. On every create and upgrade these preferences are written
                // from the table rows, which keep a value the user already set.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                // stringForQuery returns the first column of the first row; if the row is missing
                // it throws SQLiteDoneException, a SQLException, so the catch below logs it and
                // the whole seeding transaction rolls back. A stored duration that is not decimal
                // text makes parseInt throw NumberFormatException, which propagates out of this
                // method.
                String sql = "SELECT " + GeneralDataInterface.value + " FROM " + GeneralDataInterface.TABLE_GENERAL + " WHERE " + GeneralDataInterface.name + " = ?";
                sp.edit().putBoolean(VRData.System.DEVELOPER_MODE, Boolean.parseBoolean(DatabaseUtils.stringForQuery(db, sql, new String[]{VRData.System.DEVELOPER_MODE}))).commit();
                sp.edit().putInt(VRData.System.SYSTEM_OVERLAY_DURATION, Integer.parseInt(DatabaseUtils.stringForQuery(db, sql, new String[]{VRData.System.SYSTEM_OVERLAY_DURATION}))).commit();
                // The build flag comes from the native library loaded in the static block; like
                // the other defaults, it is written only when no row with this name exists yet.
                putString(db, GeneralDataInterface.TABLE_GENERAL, VRData.System.BUILD_FLAG, String.valueOf(nativeGetBuildFlag()), GENERAL_TYPE_SYSTEM);

                // Without this call, endTransaction in the finally block rolls back every seeded
                // row.
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                Logger.Error(TAG + "Got SQLException while init vrdata database." + e);
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Creates the chaperone table with the same name/value layout and no type column; its rows
         * are added through insert.
         */
        private void initChaperoneData(SQLiteDatabase db) {
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + ChaperoneDataInterface.TABLE_CHAPERONE + " " +
                        "(" + ChaperoneDataInterface._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        ChaperoneDataInterface.name + " TEXT UNIQUE ON CONFLICT REPLACE," +
                        ChaperoneDataInterface.value + " TEXT" +
                        ");");
                db.beginTransaction();

                db.setTransactionSuccessful();
            } catch (SQLException e) {
                Logger.Error(TAG + "Got SQLException while init vrdata database." + e);
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Creates the virtual wall table and seeds the configVirtualWall entry with 0 when absent.
         * The int overload of putString stores it as the text 0, and that overload writes no type,
         * which this table has no column for.
         */
        private void initVirtualWallData(SQLiteDatabase db) {
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + VirtualWallInterface.TABLE_VIRTUAL_WALL + " " +
                        "(" + VirtualWallInterface._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        VirtualWallInterface.name + " TEXT UNIQUE ON CONFLICT REPLACE," +
                        VirtualWallInterface.value + " TEXT" +
                        ");");
                db.beginTransaction();
                putString(db, VirtualWallInterface.TABLE_VIRTUAL_WALL,
                        VirtualWallInterface.configVirtualWall, 0);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                Logger.Error(TAG + "Got SQLException while init vrdata database." + e);
            } finally {
                db.endTransaction();
            }
        }


    }

    /**
     * Created in onCreate; the database itself opens on the first getReadableDatabase or
     * getWritableDatabase call, which is when the helper's onCreate or onUpgrade runs.
     */
    private DatabaseHelper mOpenHelper;

    static {
        // Loads the JNI library behind nativeGetBuildFlag when the class is initialised, before
        // any helper can call it.
        if (!librariesLoaded) {
            System.loadLibrary("vrcore_jni");
            librariesLoaded = true;
        }
    }

    /**
     * Returns true when this package and com.android.phone are signed with matching certificates;
     * checkSignatures returns 0, PackageManager.SIGNATURE_MATCH, only in that case.
     */
    private boolean supportPlatform() {
        String packageName = getContext().getPackageName();
        String displayerPackageName = "com.android.phone";
        PackageManager packageManager = getContext().getPackageManager();
        boolean packageMatch =
                (packageManager.checkSignatures(packageName, displayerPackageName) == 0);
        Logger.Log(packageName + " is " + (packageMatch ? "" : "not ") +
                " match with " + displayerPackageName);
        return packageMatch;
    }

    /**
     * Only builds the helper and reports success; no database work happens here, so schema errors
     * surface on the first query, insert or update.
     */
    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Picks the table from the URI and runs the caller's projection, selection and sort on it.
     * Every general URI reads the whole general table, as no type test is added here, unlike in
     * update. The notification URI set on the cursor lets its observers see the notifyChange that
     * update and insert send for the same URI.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
            case URI_LOG:
                qb.setTables(GeneralDataInterface.TABLE_GENERAL);
                break;
            case URI_AUTHENTICATE:
                qb.setTables(GeneralDataInterface.TABLE_GENERAL);
                break;
            case URI_CHAPERONE:
                qb.setTables(ChaperoneDataInterface.TABLE_CHAPERONE);
                break;
            case URI_CONFIG_VIRTUAL_WALL:
                qb.setTables(VirtualWallInterface.TABLE_VIRTUAL_WALL);
                break;
            case URI_SYSTEM:
                qb.setTables(GeneralDataInterface.TABLE_GENERAL);
                break;
            case URI_PRIVATE:
                qb.setTables(GeneralDataInterface.TABLE_GENERAL);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Only the chaperone URI inserts. The other general URIs log and return the given URI
     * unchanged without touching the database, and the virtual wall URI has no case here, so it
     * reaches default and throws IllegalArgumentException.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        boolean notify = false;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = 0;
        switch (sUriMatcher.match(uri)) {
            case URI_LOG:
                Logger.Log(TAG + "No implemen now - TBD");
                break;
            case URI_AUTHENTICATE:
                Logger.Log(TAG + "No implemen now - TBD");
                break;
            case URI_CHAPERONE:
                notify = true;
                // Because name is UNIQUE ON CONFLICT REPLACE, inserting an existing name replaces
                // the old row, and with AUTOINCREMENT the replacement gets a new _id. db.insert
                // returns -1 on failure instead of throwing.
                rowId = db.insert(ChaperoneDataInterface.TABLE_CHAPERONE, null, initialValues);
                break;
            case URI_SYSTEM:
                Logger.Log(TAG + "No implemen now - TBD");
                break;

            case URI_PRIVATE:
                Logger.Log(TAG + "No implemen now - TBD");
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // notify stays false only in the branches that wrote nothing, so they return before the
        // rowId check.
        if (notify == false) {
            return uri;
        }

        if (rowId > 0) {
            Uri noteUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(noteUri, null);
            return noteUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Deletion is not offered through the provider; it logs and reports zero rows for every URI.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {

        Logger.Log(TAG + "Not Support");
        return 0;

    }

    /**
     * Applies values to the table chosen by the URI and returns the changed row count. For the
     * three general URIs the caller's selection is first checked and then limited to rows of that
     * URI's type through whereForType, so an update through general/log cannot change a system
     * row. The authenticate URI has no case here and throws. After any branch that returns
     * normally the URI is notified, even when count is 0.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        Logger.Log(TAG + uri.toString());
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        switch (sUriMatcher.match(uri)) {
            case URI_LOG:
                // whereArgs is passed unchanged, because whereForType only wraps the selection
                // text and adds no placeholders.
                count = db.update(GeneralDataInterface.TABLE_GENERAL, values, whereForType(db, where, whereArgs, GENERAL_TYPE_LOG), whereArgs);
                break;
            case URI_CHAPERONE:
                // The chaperone and virtual wall tables have no type column, so the caller's
                // selection is used as is.
                count = db.update(ChaperoneDataInterface.TABLE_CHAPERONE, values, where, whereArgs);
                break;
            case URI_CONFIG_VIRTUAL_WALL:
                count = db.update(VirtualWallInterface.TABLE_VIRTUAL_WALL, values, where, whereArgs);
                break;
            case URI_SYSTEM:
                // A typical call puts both name and value in values and selects the row by name,
                // for example name DEVELOPER_MODE and value true, with where name = ? and
                // DEVELOPER_MODE as the argument; count is then 1 when that system row exists.
                count = db.update(GeneralDataInterface.TABLE_GENERAL, values, whereForType(db, where, whereArgs, GENERAL_TYPE_SYSTEM), whereArgs);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                Object name = values.get(GeneralDataInterface.name);
                // The mirror follows only an update that changed a system row. A caller that sets
                // name must also set value, or toString fails on null. For
                // system_overlay_duration the value must parse as an int, or parseInt throws after
                // the table was already updated.
                if (name != null && count > 0) {
                    String value = values.get(GeneralDataInterface.value).toString();
                    // The name is compared with equals, so it must be stored in values as a
                    // String. value is whatever toString gives, so Boolean true and the text true
                    // both parse as true, and any text other than true, ignoring case, parses as
                    // false.
                    if (VRData.System.DEVELOPER_MODE.equals(name)) {
                        sp.edit().putBoolean(VRData.System.DEVELOPER_MODE, Boolean.parseBoolean(value)).commit();
                    }
                    if (VRData.System.SYSTEM_OVERLAY_DURATION.equals(name)) {
                        sp.edit().putInt(
                                VRData.System.SYSTEM_OVERLAY_DURATION,
                                Integer.parseInt(value)
                        ).commit();
                    }
                }
                break;
            case URI_PRIVATE:
                count = db.update(GeneralDataInterface.TABLE_GENERAL, values, whereForType(db, where, whereArgs, GENERAL_TYPE_PRIVATE), whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Logger.Log(TAG + "update count: " + count + ", notify uri : " + uri);
        // Observers registered on this URI, including cursors returned by query, are told of the
        // change.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Returns the caller's selection narrowed to one type, for example name = ? with type 3
     * becomes (name = ?) AND type=3. It first runs the selection through a strict query on the
     * general table: strict mode makes the builder verify the selection, so one that would escape
     * its parentheses makes the query throw and the update never runs. Limit 0 reads no rows, and
     * the cursor is closed at once. A null where becomes the text (null), which is NULL in SQL, so
     * the update matches no row.
     */
    private static String whereForType(SQLiteDatabase db, String where, String[] whereArgs, int type) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(GeneralDataInterface.TABLE_GENERAL);
        qb.appendWhere(GeneralDataInterface.type + "=" + type);
        qb.setStrict(true);
        qb.query(db, new String[]{GeneralDataInterface._ID}, where, whereArgs,
                null, null, null, "0").close();
        return "(" + where + ") AND " + GeneralDataInterface.type + "=" + type;
    }

    /**
     * Inserts a string value into the database
     *
     * @param db
     * @param dbName
     * @param name
     * @param value
     * @return id for the inserted row, or -1 on error
     */
    public static long putString(SQLiteDatabase db, String dbName,
                                 String name, String value, int type) {
        // Inserts only when checkKey finds no row with this name, so an existing value is never
        // overwritten and the call returns -1 instead. A type of 0 leaves the type column out, so
        // in the general table the row gets the default type 1. insertOrThrow turns a failed
        // insert into a SQLException, which is logged here and also ends in -1.
        try {
            if (checkKey(db, dbName, name)) {
                ContentValues values = new ContentValues();
                values.put(GeneralDataInterface.name, name);
                values.put(GeneralDataInterface.value, value);
                if (type != 0) {
                    Logger.Log(VRCORE.Logger_Enable, TAG + " (name, value) : (" + name + "," + value + ")");
                    values.put(GeneralDataInterface.type, type);
                }
                return db.insertOrThrow(dbName, null, values);
            }
        } catch (SQLException e) {
            Logger.Error(TAG + "Got SQLException while init vrdata database." + e);
        }
        return -1;
    }

    /**
     * Stores the boolean as the text true or false through the typed putString, with the same
     * insert-only-if-absent rule.
     */
    public static long putBoolean(SQLiteDatabase db, String dbName,
                                  String name, boolean value, int type) {
        return putString(db, dbName, name, Boolean.toString(value), type);
    }

    /**
     * Stores the int as its decimal text through the typed putString, so Integer.parseInt reads it
     * back unchanged.
     */
    public static long putInteger(SQLiteDatabase db, String dbName,
                                  String name, int value, int type) {
        return putString(db, dbName, name, Integer.toString(value), type);
    }

    /**
     * Inserts a single settings value as a string, only if no entry with
     * that name exists yet.
     *
     * @param db    The SQLiteDatabase.
     * @param dbName The db name.
     * @param name  The name of the value to insert.
     * @param value The string value of the setting.
     * @return id for the inserted row, or -1 if the name exists or on database errors
     */
    public static long putString(SQLiteDatabase db, String dbName,
                                 String name, String value) {
        // Same insert-only-if-absent rule as the typed overload, but no type column is written, so
        // this form also suits the chaperone and virtual wall tables, which have none.
        try {
            if (checkKey(db, dbName, name)) {
                ContentValues values = new ContentValues();
                values.put(GeneralDataInterface.name, name);
                values.put(GeneralDataInterface.value, value);
                Logger.Log(VRCORE.Logger_Enable, TAG + " (name, value) : (" + name + "," + value + ")");
                return db.insertOrThrow(dbName, null, values);
            }
        } catch (SQLException e) {
            Logger.Error(TAG + "Got SQLException while init vrdata database." + e);
        }
        return -1;
    }

    /**
     * Returns true only when the lookup by name succeeds and finds no row. A query error is logged
     * and yields false, so putString treats the name as not insertable and deleteRow treats it as
     * present.
     */
    private static boolean checkKey(SQLiteDatabase db, String dbName, String name) {
        boolean insertable = false;
        try {
            String[] cols = {GeneralDataInterface.name, GeneralDataInterface.value};
            String selection = new String(
                    GeneralDataInterface.name + " = ?");
            String[] selectionArgs = {name};
            Cursor c = db.query(dbName, cols,
                    selection,
                    selectionArgs, null, null, null);
            if (c.getCount() <= 0) {
                insertable = true;
            }
            c.close();
        } catch (SQLException e) {
            Logger.Error(TAG + "Got SQLException while check vrdata database." + e);
        }
        return insertable;
    }

    /**
     * Inserts a single settings value as a string, only if no entry with
     * that name exists yet.
     *
     * @param db    The SQLiteDatabase.
     * @param dbName The db name.
     * @param name  The name of the value to insert.
     * @param value The integer value of the setting, stored as a string.
     * @return id for the inserted row, or -1 if the name exists or on database errors
     */
    public static long putString(SQLiteDatabase db, String dbName,
                                 String name, int value) {
        return putString(db, dbName, name, String.valueOf(value));
    }

    /**
     * Removes the row with the given name and returns its value, or null when no such row exists.
     * Since name is unique there is at most one match, and the loop keeps the value of the last
     * row read. A stored NULL value is logged and also returned as null, so callers see it as a
     * missing row. On a SQLException the value read so far is returned.
     */
    private static String deleteRow(SQLiteDatabase db, String dbName, String name) {
        if (checkKey(db, dbName, name)) {
            return null;
        }

        String dump = null;
        try {
            String[] cols = {GeneralDataInterface.name, GeneralDataInterface.value};
            String selection = new String(
                    GeneralDataInterface.name + " = ?");
            String[] selectionArgs = {name};
            Cursor c = db.query(dbName, cols,
                    selection,
                    selectionArgs, null, null, null);
            while (c.moveToNext()) {
                int colIndex = c.getColumnIndex(GeneralDataInterface.value);
                dump = c.getString(colIndex);
                if (dump == null) {
                    Logger.Error("null value at name : " + name);
                }
            }
            c.close();
            // The row is deleted only after its value has been read, using the same selection.
            db.delete(dbName, selection, selectionArgs);
        } catch (SQLException e) {
            Logger.Error("Got SQLException while deleteRow [" + name + "]." + e);
        }
        return dump;
    }

    /**
     * Moves each deprecated debug row of the general table into a Logger built on the provider
     * context: every row found is deleted and its text value passed to logger.set under the
     * matching Logger key, while names with no row or a NULL value are skipped. The steps share
     * one transaction that is marked successful only when all of them return normally.
     */
    private void syncLoggerData(SQLiteDatabase db) {
        Logger logger = new Logger(getContext());
        try {
            db.beginTransaction();
            String backup = deleteRow(db, GeneralDataInterface.TABLE_GENERAL, DEBUG);
            if (backup != null) {
                logger.set(Logger.ENABLE, backup);
            }

            backup = deleteRow(db, GeneralDataInterface.TABLE_GENERAL, PERFORMANCE_DEBUG);
            if (backup != null) {
                logger.set(Logger.PERFORMANCE, backup);
            }

            backup = deleteRow(db, GeneralDataInterface.TABLE_GENERAL, POSE_DEBUG);
            if (backup != null) {
                logger.set(Logger.POSE, backup);
            }

            backup = deleteRow(db, GeneralDataInterface.TABLE_GENERAL, BUTTON_DEBUG);
            if (backup != null) {
                logger.set(Logger.BUTTON, backup);
            }

            backup = deleteRow(db, GeneralDataInterface.TABLE_GENERAL, AXIS_DEBUG);
            if (backup != null) {
                logger.set(Logger.AXIS, backup);
            }

            backup = deleteRow(db, GeneralDataInterface.TABLE_GENERAL, DISPLAY_DEBUG);
            if (backup != null) {
                logger.set(Logger.DISPLAY, backup);
            }

            backup = deleteRow(db, GeneralDataInterface.TABLE_GENERAL, AUTH_DEBUG);
            if (backup != null) {
                logger.set(Logger.AUTH, backup);
            }

            backup = deleteRow(db, GeneralDataInterface.TABLE_GENERAL, ATTR_DEBUG);
            if (backup != null) {
                logger.set(Logger.ATTR, backup);
            }

            backup = deleteRow(db, GeneralDataInterface.TABLE_GENERAL, EVENT_DEBUG);
            if (backup != null) {
                logger.set(Logger.EVENT, backup);
            }

            backup = deleteRow(db, GeneralDataInterface.TABLE_GENERAL, BINARY_COMPATIBILITY);
            if (backup != null) {
                logger.set(Logger.BC, backup);
            }

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.Error(TAG + "Got SQLException while init vrdata database." + e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Column names of the chaperone table; they match those in GeneralDataInterface, which the
     * shared put and lookup helpers use for every table.
     */
    private interface ChaperoneDataInterface {
        public static final String TABLE_CHAPERONE = "chaperone";
        public static final String _ID = "_id";
        public static final String name = "name";
        public static final String value = "value";
    }

    /**
     * Column names of the virtual wall table, plus the name of its single seeded entry.
     */
    private interface VirtualWallInterface {
        public static final String TABLE_VIRTUAL_WALL = "config_virtual_wall";
        public static final String _ID = "_id";
        public static final String name = "name";
        public static final String value = "value";

        public static final String configVirtualWall = "configVirtualWall";
    }

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, "general/log", URI_LOG);
        sUriMatcher.addURI(AUTHORITY, "general/authenticate", URI_AUTHENTICATE);
        sUriMatcher.addURI(AUTHORITY, "general/system", URI_SYSTEM);
        sUriMatcher.addURI(AUTHORITY, "chaperone", URI_CHAPERONE);
        sUriMatcher.addURI(AUTHORITY, "config_virtual_wall", URI_CONFIG_VIRTUAL_WALL);
        sUriMatcher.addURI(AUTHORITY, "general/private", URI_PRIVATE);
    }

    /**
     * Implemented in vrcore_jni; initGeneralData stores its result as text under
     * VRData.System.BUILD_FLAG.
     */
    private static native int nativeGetBuildFlag();
}
