package com.htc.vr.tools;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class VRData {
    private static final String TAG = "VRCORE_VRData";
    public static final String AUTHORITY = "vr_data";
    public static final Uri CONTENT_URI = Uri.parse("content://vr_data");
    public static final String NAME = "name";
    public static final String VALUE = "value";
    public static final String TYPE = "type";
    public static final String GENERAL_TABLE = "general";
    @Deprecated
    public static final String DISPLAY_TABLE = "display";
    /**
     * These table names match the path segments in the nested URIs, and "general" is the first
     * segment of the Log and System URIs.
     */
    public static final String CHAPERONE_TABLE = "chaperone";
    public static final String VIRTUAL_WALL_TABLE = "config_virtual_wall";

    public VRData() {
    }

    public static String getString(ContentResolver resolver, Uri uri, String name) {
        // The name is passed as a bound selection argument, not joined into the where text; a null
        // cursor returns null before the try block.
        Cursor cursor = resolver.query(uri, new String[]{"name", "value"}, new String("name = ?"), new String[]{name}, null);
        if(cursor == null) {
            return null;
        }

        try {
            // Returns the first non-null value. Rows with a null value are logged and skipped, and
            // with no row found it falls through to null; finally closes the cursor on every path,
            // including the early return.
            while(cursor.moveToNext()) {
                String ret = cursor.getString(cursor.getColumnIndex("value"));
                if(ret == null) {
                    android.util.Log.e(TAG, "null value at name : " + name);
                } else {
                    return ret;
                }
            }

            return null;
        } finally {
            cursor.close();
        }
    }

    public static int getInt(ContentResolver resolver, Uri uri, String name) {
        String stringValue = getString(resolver, uri, name);
        if(stringValue != null) {
            // A stored "42" gives 42, and non-numeric text throws NumberFormatException. A missing
            // value gives -1, so it looks the same as a stored "-1".
            return Integer.parseInt(stringValue);
        } else {
            android.util.Log.e(TAG, " Null value get from name : " + name + " return -1");
            return -1;
        }
    }

    public static boolean getBoolean(ContentResolver resolver, Uri uri, String name) {
        String stringValue = getString(resolver, uri, name);
        if(stringValue != null) {
            // True only for "true" in any case; "1" or "yes" gives false, and this never throws.
            return Boolean.parseBoolean(stringValue);
        } else {
            android.util.Log.e(TAG, " Null value get from name : " + name + " return false");
            return false;
        }
    }

    public static float getFloat(ContentResolver resolver, Uri uri, String name) {
        String stringValue = getString(resolver, uri, name);
        if(stringValue != null) {
            // Unparsable text throws NumberFormatException; a missing value gives 0.0f.
            return Float.parseFloat(stringValue);
        } else {
            android.util.Log.e(TAG, " Null value get from name : " + name + " return 0.0f");
            return 0.0F;
        }
    }

    public static double getDouble(ContentResolver resolver, Uri uri, String name) {
        String stringValue = getString(resolver, uri, name);
        if(stringValue != null) {
            // Unparsable text throws NumberFormatException; a missing value gives 0.0.
            return Double.parseDouble(stringValue);
        } else {
            android.util.Log.e(TAG, " Null value get from name : " + name + " return 0.0");
            return 0.0D;
        }
    }

    public static int putBoolean(ContentResolver resolver, Uri uri, String name, boolean value) {
        // Stores "true" or "false", which getBoolean reads back.
        return putString(resolver, uri, name, Boolean.toString(value));
    }

    public static int putInt(ContentResolver resolver, Uri uri, String name, int value) {
        // -5 is stored as "-5", which getInt parses back.
        return putString(resolver, uri, name, Integer.toString(value));
    }

    public static int putString(ContentResolver resolver, Uri uri, String name, String value) {
        String where = new String("name = ?");
        String[] args = new String[]{name};
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        // Only update is called, never insert, and it sets both the name and value columns on rows
        // whose name matches; the provider's count is returned unchanged.
        int updateNums = resolver.update(uri, values, where, args);
        // Only negative counts are logged as failure, so a count of 0 is logged as success.
        if(updateNums < 0) {
            android.util.Log.e(TAG, "update data failed");
        } else {
            android.util.Log.i(TAG, "update " + updateNums + " data success");
        }

        return updateNums;
    }

    /**
     * Holds the config_virtual_wall URI and one key name for it.
     */
    public static final class VirtualWall {
        public static final String CONFIG_VIRTUAL_WALL = "configVirtualWall";
        public static final Uri URI;

        public VirtualWall() {
        }

        static {
            URI = Uri.parse("content://vr_data/config_virtual_wall");
        }
    }

    /**
     * Holds the chaperone table URI.
     */
    public static final class Chaperone {
        public static final Uri URI;

        public Chaperone() {
        }

        static {
            URI = Uri.parse("content://vr_data/chaperone");
        }
    }

    /**
     * Inside VRData this nested class hides android.util.Log, which is why the methods above write
     * android.util.Log in full; its constants are debug key names under general/log.
     */
    public static final class Log {
        public static final String TIMEWARP_DEBUG = "timewarp_debug";
        public static final String PREDICT_OF_ATW_DEBUG = "predict_of_atw_debug";
        public static final String PREDICT_OF_GETPOSE_DEBUG = "predict_of_getpose_debug";
        public static final String OVERRIDE_PREDICT_DEBUG = "overrid_predict_debug";
        public static final String SWITCH_ASYNC_TIMEWARP_DEBUG = "switchAsyncTimewarp_debug";
        public static final String SWITCH_SINGLE_BUFFER_DEBUG = "switchSingleBuffer_debug";
        public static final String CUSTOMIZED_FPS_DEBUG = "customizedFps_debug";
        public static final String ENABLE_88_FPS_DEBUG = "enable88fps_debug";
        public static final String GAME_FREERUN_MODE_DEBUG = "game_freerun_mode_debug";
        public static final String SWITCH_PRESENTATION_MODE_DEBUG = "switchPresentationMode";
        public static final String ENABLE_DISPLAY_FPS_DEBUG = "enableDisplayfps_debug";
        public static final String RECORD_FROM_GL_DEBUG = "record_from_gl_debug";
        public static final String UP_DOWN_RENDERING_DEBUG = "up_down_rendering_debug";
        public static final Uri URI;

        public Log() {
        }

        static {
            URI = Uri.parse("content://vr_data/general/log");
        }
    }

    /**
     * Inside VRData this nested class hides java.lang.System, so System.x there resolves here; it
     * holds key names under general/system.
     */
    public static final class System {
        public static final String DEVELOPER_MODE = "developer_mode";
        public static final String SYSTEM_OVERLAY_DURATION = "system_overlay_duration";
        public static final String BUILD_FLAG = "build_flag";
        public static final Uri URI;

        public System() {
        }

        static {
            URI = Uri.parse("content://vr_data/general/system");
        }
    }
}
