/*
 * Exposes one SQLite table of software IPD rows through a content provider. A static UriMatcher
 * maps the table path and any single-segment child path to the same table, so query, insert,
 * update and delete all act on the whole table and are narrowed only by the caller's selection,
 * never by the path segment. The helper is created in onCreate and the database is opened through
 * it on each call. Writes that change rows notify observers, using a package-specific URI when the
 * written values carry pkg_name. Unmatched URIs skip the table and return null or zero.
 */
package com.htc.vr.core.server;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.htc.vr.core.VRIrrelevantSetting;

public class VRIrrelevantSettingProvider extends ContentProvider {
    private final String TAG = "VRCORE_" + getClass().getSimpleName();

    private static final String TABLE_SOFTWARE_IPD = "sw_ipd";

    private static final int URL_SOFTWARE_IPD = 1;
    private static final int URL_SOFTWARE_IPD_DEVICE = 2;

    /**
     * With NO_MATCH as the root code, match() returns -1 for any URI not added below, and every
     * operation sends -1 to its default branch.
     */
    private static final UriMatcher s_urlMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        s_urlMatcher.addURI("com.htc.vr.irrelevantsetting", TABLE_SOFTWARE_IPD, URL_SOFTWARE_IPD);
        // The "*" wildcard matches exactly one path segment of any text, for example sw_ipd/abc.
        // The segment is never read, so it only widens which URIs are accepted.
        s_urlMatcher.addURI("com.htc.vr.irrelevantsetting", TABLE_SOFTWARE_IPD + "/*", URL_SOFTWARE_IPD_DEVICE);
    }

    /**
     * Assigned in onCreate. Every operation dereferences it, so no operation may run before the
     * provider is created.
     */
    private DatabaseHelper mOpenHelper;

    private final class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_FILENAME = "vrirrelevantsetting.db";
        private static final int DATABASE_VERSION = 1;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_FILENAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // component is UNIQUE with ON CONFLICT REPLACE, so inserting a row whose component
            // already exists removes the old row instead of failing. Every column, enable and
            // value included, is stored as TEXT.
            db.execSQL("CREATE TABLE " +
                    TABLE_SOFTWARE_IPD +
                    "(" +
                    "component" + " TEXT UNIQUE ON CONFLICT REPLACE," +
                    "pkg_name" + " TEXT," +
                    "enable" + " TEXT," +
                    "value" + " TEXT" +
                    ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No schema migration runs. At version 1 this only logs.
            Log.i(TAG, "onUpgrade (oldVersion, newVersion)=(" + oldVersion + "," + newVersion + ")");
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Overriding onDowngrade keeps SQLiteOpenHelper's default, which throws on a
            // downgrade, from running, so a newer database file is opened as is.
            Log.i(TAG, "onDowngrade (oldVersion, newVersion)=(" + oldVersion + "," + newVersion + ")");
        }
    }

    @Override
    public boolean onCreate() {
        Log.i(TAG, "VRIrrelevantSettingProvider onCreate");
        // Only constructs the helper. The database file is created, and onCreate(SQLiteDatabase)
        // runs, on the first getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The database is opened before the URI is matched, so even an unmatched URI opens, and on
        // first use creates, the database file.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        final int match = s_urlMatcher.match(uri);
        Cursor cursor = null;
        Log.i(TAG, "VRIrrelevantSettingProvider query match : " + match);

        switch (match) {
        case URL_SOFTWARE_IPD:
        case URL_SOFTWARE_IPD_DEVICE:
            qb.setTables(TABLE_SOFTWARE_IPD);
            // No group-by or having is passed. Projection, selection and sort order come straight
            // from the caller, and an unmatched URI leaves the cursor null.
            cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
            break;
        default:
            break;
        }

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.i(TAG, "VRIrrelevantSettingProvider insert + ");
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        Uri result = null;
        Uri notifyUri = null;
        boolean needNotify = false;

        switch (s_urlMatcher.match(uri)) {
        case URL_SOFTWARE_IPD:
        case URL_SOFTWARE_IPD_DEVICE:{
                // db.insert returns the new row ID, or -1 on error. Under the REPLACE conflict
                // rule a duplicate component still yields a fresh positive ID.
                long id = db.insert(TABLE_SOFTWARE_IPD, null, values);
                if (id > 0) {
                    // The returned URI is built on VRIrrelevantSetting.CONTENT_URI, not on the
                    // request URI. For example, row ID 5 appends /5.
                    result = ContentUris.withAppendedId(VRIrrelevantSetting.CONTENT_URI, id);
                    notifyUri = Uri.parse(VRIrrelevantSetting.SoftwareIPD.URI + "/" +
                            values.getAsString("pkg_name"));
                    needNotify = true;
                }
            }
            break;
        default:
            break;
        }

        if(needNotify){
            // With pkg_name present, observers of SoftwareIPD.URI/<pkg_name> are notified;
            // pkg_name "a.b" yields .../a.b. Without it, the request URI itself is notified.
            if(values.getAsString("pkg_name") != null){
                notifyUri = Uri.parse(VRIrrelevantSetting.SoftwareIPD.URI + "/" +
                        values.getAsString("pkg_name"));
                Log.i(TAG, "VRIrrelevantSettingProvider insert notifyUri : " + notifyUri.toString());
                getContext().getContentResolver().notifyChange(notifyUri, null);
            }
            else{
                getContext().getContentResolver().notifyChange(uri, null);
                Log.i(TAG, "VRIrrelevantSettingProvider insert uri : " + uri.toString());
            }
        }
        Log.i(TAG, "VRIrrelevantSettingProvider insert - result : " + result);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.i(TAG, "VRIrrelevantSettingProvider delete");
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int match = s_urlMatcher.match(uri);
        int count = 0;
        boolean notify = false;

        switch (match) {
        case URL_SOFTWARE_IPD:
        case URL_SOFTWARE_IPD_DEVICE:{
                // A null selection deletes every row for either URI form, because the path segment
                // does not narrow the delete.
                count = db.delete(TABLE_SOFTWARE_IPD, selection, selectionArgs);
                if(count > 0){
                    notify = true;
                }
                Log.i(TAG, "delete count : " + count);
            }
            break;
        default:
            break;
        }

        if(notify){
            Log.i(TAG, "VRIrrelevantSettingProvider delete notify : " + notify);
            // Delete always notifies the base SoftwareIPD.URI, because the pkg_name of the deleted
            // rows is not known here.
            getContext().getContentResolver().notifyChange(VRIrrelevantSetting.SoftwareIPD.URI, null);
        }

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.i(TAG, "VRIrrelevantSettingProvider update +");
        int count = 0;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = s_urlMatcher.match(uri);

        boolean needNotify = false;
        Uri notifyUri = null;

        switch (match) {
        case URL_SOFTWARE_IPD:
        case URL_SOFTWARE_IPD_DEVICE:{
                // As in delete, only the selection limits which rows change.
                count = db.update(TABLE_SOFTWARE_IPD, values, selection, selectionArgs);
                Log.i(TAG, "update count : " + count);
                if (count > 0) {
                    needNotify = true;
                }
            }
            break;
        default:
            break;
        }

        Log.i(TAG, "VRIrrelevantSettingProvider update - count : " + count);
        if (needNotify) {
            // The notify target follows the new values, not the rows that matched. Only an update
            // that sets pkg_name reaches the package-specific URI.
            if (values.getAsString("pkg_name") != null) {
                notifyUri = Uri.parse(VRIrrelevantSetting.SoftwareIPD.URI + "/" +
                        values.getAsString("pkg_name"));
                Log.i(TAG, "VRIrrelevantSettingProvider update notifyUri : " + notifyUri.toString());
                getContext().getContentResolver().notifyChange(notifyUri, null);
            } else {
                getContext().getContentResolver().notifyChange(uri, null);
                Log.i(TAG, "VRIrrelevantSettingProvider update uri : " + uri.toString());
            }
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
