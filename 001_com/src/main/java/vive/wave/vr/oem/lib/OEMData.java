package vive.wave.vr.oem.lib;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.util.Log;

import java.util.HashMap;

/**
 * Key-value 形式的讀寫資料庫封裝與管理
 * @details 透過 ContentResolver 讀寫 OEM 資料表中的 key-value 資料
 */
public abstract class OEMData {
    private static final String TAG = "OEMData";
    public static final String AUTHORITY = "oem_data";
    public static final Uri CONTENT_URI = Uri.parse("content://oem_data");
    public static final String NAME = "name";  // field name
    public static final String VALUE = "value"; // field name
    public static final String TYPE = "type"; // field name
    /**
     * Maps each key name to the URI of its table; "all" must map to a URI covering every table,
     * for getAllKeysOfType and getAllData. Nothing in this class assigns it, so it has to be
     * filled before any instance accessor runs. A key that is not in the map resolves to a null
     * URI.
     */
    protected HashMap<String, Uri> URIResolvingMap;

    /**
     * 資料的 key 名稱
     */
    public static class System {
        public static final String DEVICE_MANAGER  = "device_manager";
        public static final String WATCHDOG_CONFIG  = "watchdog_config";
        public static final String WAVE_SERVICE  = "wavevr_service";
        public static final String CONTROLLER_PROPERTY  = "controller_property";
        public static final String NECKMODEL_PROPERTY  = "neckmodel_property";
        public static final String DEVICE_SERVICE_PKG = "device_service_pkg";
        public static final String OVERLAY_PROPERTY  = "overlay_property";
        public static final String SEETHROUGH_OVERLAY_PROPERTY  = "seethrough_overlay_property";
        public static final String PERMISSION_MANAGER_PROPERTY = "PermissionMgr_property";
        public static final String PERFORMANCE_PROPERTY= "performance_property";
        public static final String MIRROR_SCREEN_SETTING = "mirror_screen_setting";
        public static final String OVERLAY_CONTROLLER_POSITION = "overlayControllerPosition";
        public static final String PROJECT_NAME = "projectName";
        public static final String VRHOME_PACKAGENAME = "vrhome_packageName";
        public static final String VRHOME_SERVICEENAME = "vrhome_serviceName";
        public static final String DOUBLE_POWERKEY_UNPAIR_ENABLED = "double_powerkey_unpair_enabled";

        public static final String PSENSOR_DURATION = "psensor_duration";

        public static final String KIOSK_LAUNCHER_PACKAGE_NAME = "kiosk_launcher_package_name";

        public static final String KIOSK_LAUNCHER_ACTIVITY_NAME = "kiosk_launcher_activity_name";

        public static final String DASHBOARD_PACKAGENAME = "dashboard_packageName";

        public static final String DASHBOARD_SERVICEENAME = "dashboard_serviceName";

        public static final String IME_PACKAGENAME = "ime_packageName";

        public static final String IME_SERVICEENAME = "ime_serviceName";

        public static final String KIOSK_MODE = "kiosk_mode";
        public static final String KIOSK_PACKAGE_NAME = "kiosk_package_name";
        public static final String KIOSK_ACTIVITY_NAME = "kiosk_activity_name";
        public static final String COMBO_KEY = "combo_key";

        public static final String LAUNCH_MODE = "launchMode";

        public static final String INTERACTION_MODE = "interactionMode";

        public static final String GAZETRIGGER_TYPE = "gazeTriggerType";

        public static final String RECENTER_DURATION = "recenter_duration";

        public static final String SCREEN_RECORDING_STATUS =
                "screen_recording_status";

        public static final String SCREEN_RECORDING_ENABLE_VOICE =
                "screen_recording_enable_voice";

        public static final String SCREEN_RECORDING_FRAME_RATE =
                "screen_recording_frame_rate";

        public static final String SCREEN_RECORDING_BIT_RATE =
                "screen_recording_bit_rate";

        public static final String SCREEN_RECORDING_ROTATION =
                "screen_recording_rotation";

        public static final String SCREEN_RECORDING_SCREEN_WIDTH =
                "screen_recording_screen_width";

        public static final String SCREEN_RECORDING_SCREEN_HEIGHT =
                "screen_recording_screen_height";
    }

    /**
     * 資料的 key 名稱
     */
    public static class Notification {
        public static final String TMP_THRESHOLD_MIN = "tmp_threshold_min";
        public static final String TMP_THRESHOLD_LEVEL2 = "tmp_threshold_level2";
        public static final String TMP_THRESHOLD_LEVEL1 = "tmp_threshold_level1";
        public static final String BATTERY_LEVEL1 = "battery_level1";
        public static final String TOAST_INTERVAL_TIME = "toast_interval_time";
        public static final String PACKAGE_NAME_LIST= "package_name_list";
        public static final String DEVICE_EVENT_LIST= "device_event_list";

    }

    /**
     * 資料的 key 名稱
     */
    public static class VirtualWall {
        public static final String SCALED_TILE = "scaledTile";
        public static final String SCALED_CAMERA = "scaledCamera";
        public static final String TILE_NAME = "tileName";
        public static final String EXTEND_HEIGHT = "extendHeight";
        public static final String CAMERA_NAME = "cameraName";
        public static final String IS_SUPPORT_CAMERA = "isSupportCamera";

    }

    /**
     * 存入值 key-value 進資料庫中
     *
     * @param name 設定 key 值，
     *             將會儲存在資料庫中 key 對應到的欄位，唯一
     * @param value 設定 value 值，
     *              儲存相對 key 值對應到的內容。
     * @return 更新的資料筆數，失敗時為負值
     * @details 儲存的時候，會自動搜尋 OEMData 中設定好的功能資料表搜尋 key 值對應到的欄位儲存進資料庫中。
     */
    public int putString(ContentResolver resolver, String name, String value) {
        // An unmapped key passes a null URI, and the static putString turns that into a -1 return
        // without touching the resolver.
        return putString(resolver, URIResolvingMap.get(name), name, value);
    }

    /**
     * 存入值 key-value 進資料庫中
     *
     * @param name 設定 key 值，
     *             將會儲存在資料庫中 key 對應到的欄位，唯一
     * @param value 設定 value 值，
     *              儲存相對 key 值對應到的內容。
     * @return 更新的資料筆數，失敗時為負值
     * @details 儲存的時候，會自動搜尋 OEMData 中設定好的功能資料表搜尋 key 值對應到的欄位儲存進資料庫中。
     */
    public int putInt(ContentResolver resolver, String name, int value) {
        return putInt(resolver, URIResolvingMap.get(name), name, value);
    }
    /**
     * 存入值 key-value 進資料庫中
     *
     * @param name 設定 key 值，
     *             將會儲存在資料庫中 key 對應到的欄位，唯一
     * @param value 設定 value 值，
     *              儲存相對 key 值對應到的內容。
     * @return 更新的資料筆數，失敗時為負值
     * @details 儲存的時候，會自動搜尋 OEMData 中設定好的功能資料表搜尋 key 值對應到的欄位儲存進資料庫中。
     */
    public int putBoolean(ContentResolver resolver, String name, boolean value) {
        return putBoolean(resolver, URIResolvingMap.get(name), name, value);
    }
    /**
     * 存入值 key-value 進資料庫中
     *
     * @param name 設定 key 值，
     *             將會儲存在資料庫中 key 對應到的欄位，唯一
     * @param value 設定 value 值，
     *              儲存相對 key 值對應到的內容。
     * @return 更新的資料筆數，失敗時為負值
     * @details 儲存的時候，會自動搜尋 OEMData 中設定好的功能資料表搜尋 key 值對應到的欄位儲存進資料庫中。
     */
    public int putDouble(ContentResolver resolver, String name, double value) {
        return putDouble(resolver, URIResolvingMap.get(name), name, value);
    }
    /**
     * 存入值 key-value 進資料庫中
     *
     * @param name 設定 key 值，
     *             將會儲存在資料庫中 key 對應到的欄位，唯一
     * @param value 設定 value 值，
     *              儲存相對 key 值對應到的內容。
     * @return 更新的資料筆數，失敗時為負值
     * @details 儲存的時候，會自動搜尋 OEMData 中設定好的功能資料表搜尋 key 值對應到的欄位儲存進資料庫中。
     */
    public int putFloat(ContentResolver resolver, String name, float value) {
        return putFloat(resolver, URIResolvingMap.get(name), name, value);
    }
    /**
     * 存入值 key-value 進資料庫中
     *
     * @param name 設定 key 值，
     *             將會儲存在資料庫中 key 對應到的欄位，唯一
     * @param value 設定 value 值，
     *              儲存相對 key 值對應到的內容。
     * @return 更新的資料筆數，失敗時為負值
     * @details 儲存的時候，會自動搜尋 OEMData 中設定好的功能資料表搜尋 key 值對應到的欄位儲存進資料庫中。
     */
    public int putStringArray(ContentResolver resolver, String name, String[] value) {
        return putStringArray(resolver, URIResolvingMap.get(name), name, value);
    }
    /**
     * 取值
     *
     * @param name 指定 key 值，
     *  將會在資料庫內搜尋 key 值對應的之 value
     * @return 儲存 key 值相對應的資料
     * @details 取值的時候，會自動搜尋 OEMData 中設定好的功能資料表搜尋 key 值對應到的欄位並讀取其值。
     */

    public String getString(ContentResolver resolver, String name) {
        // An unmapped key reaches the static getString with a null URI and yields null. The typed
        // getters below then fall back to their defaults.
        return getString(resolver, URIResolvingMap.get(name), name);
    }

    /**
     * 取值
     *
     * @param name 指定 key 值，
     *  將會在資料庫內搜尋 key 值對應的之 value
     * @return 儲存 key 值相對應的資料
     * @details 取值的時候，會自動搜尋 OEMData 中設定好的功能資料表搜尋 key 值對應到的欄位並讀取其值。
     */
    public int getInt(ContentResolver resolver, String name) {
        return getInt(resolver, URIResolvingMap.get(name), name);
    }

    /**
     * 取值
     *
     * @param name 指定 key 值，
     *  將會在資料庫內搜尋 key 值對應的之 value
     * @return 儲存 key 值相對應的資料
     * @details 取值的時候，會自動搜尋 OEMData 中設定好的功能資料表搜尋 key 值對應到的欄位並讀取其值。
     */
    public boolean getBoolean(ContentResolver resolver, String name) {
        return getBoolean(resolver, URIResolvingMap.get(name), name);
    }

    /**
     * 取值
     *
     * @param name 指定 key 值，
     *  將會在資料庫內搜尋 key 值對應的之 value
     * @return 儲存 key 值相對應的資料
     * @details 取值的時候，會自動搜尋 OEMData 中設定好的功能資料表搜尋 key 值對應到的欄位並讀取其值。
     */
    public double getDouble(ContentResolver resolver, String name) {
        return getDouble(resolver,URIResolvingMap.get(name), name);
    }

    /**
     * 取值
     *
     * @param  name 指定 key 值，
     *  將會在資料庫內搜尋 key 值對應的之 value
     * @return 儲存 key 值相對應的資料
     * @details 取值的時候，會自動搜尋 OEMData 中設定好的功能資料表搜尋 key 值對應到的欄位並讀取其值。
     */
    public float getFloat(ContentResolver resolver, String name) {
        return getFloat(resolver, URIResolvingMap.get(name), name);
    }

    /**
     * 取值
     *
     * @param name 指定 key 值，
     *  將會在資料庫內搜尋 key 值對應的之 value
     * @return 儲存 key 值相對應的資料
     * @details 取值的時候，會自動搜尋 OEMData 中設定好的功能資料表搜尋 key 值對應到的欄位並讀取其值。
     */
    public String[] getStringArray(ContentResolver resolver, String name) {
        return getStringArray(resolver, URIResolvingMap.get(name), name);
    }

    /**
     * 取 DB 內所有 key 值
     *
     * @return 依照類型來分類 回傳 DB 內所有 key 值
     */
    public String[][] getAllKeys(ContentResolver resolver) {
        // The outer array holds the keys of type 1, 2 and 3 at index 0, 1 and 2, in that fixed
        // order.
        String[] gStrArr = getAllKeysOfType(resolver, 1);
        String[] gIntArr = getAllKeysOfType(resolver, 2);
        String[] gBlnArr = getAllKeysOfType(resolver, 3);

        return new String[][]{gStrArr, gIntArr, gBlnArr};
    }

    /**
     * 抓取DB 上已知 type 的 key values.
     *
     * @param type 指定要被回傳的 type
     * @return type類型相對的 key 值資料 (String[])
     */
    public String[] getAllKeysOfType(ContentResolver resolver, int type) {
        // Clearing the caller identity makes the provider see this process rather than the binder
        // caller. The finally block restores it on every path, after the cursor is closed.
        final long token = Binder.clearCallingIdentity();
        String[] projections = new String[]{NAME};
        String where = new String("type = ?");
        String[] whereArgs = new String[]{String.valueOf(type)};
        Cursor cursor =  resolver.query(URIResolvingMap.get("all"), projections, where, whereArgs, null);
        // The array is sized from the row count before reading, so idx starts at -1 and is
        // pre-incremented. For example, 3 rows fill keyArr[0] to keyArr[2].
        String[] keyArr = new String[cursor.getCount()];
        int idx = -1;

        try {
            while(cursor.moveToNext()) {
                String key = cursor.getString(cursor.getColumnIndex("name"));
                keyArr[++idx] = key;
            }
        } finally {
            cursor.close();
            Binder.restoreCallingIdentity(token);
        }

        return keyArr;

    }

    /**
     * 取 DB 內所有資料
     *
     * @return 回傳 DB 內所有資料
     */
    public HashMap<String, String> getAllData(ContentResolver resolver) {
        // Same identity handling as getAllKeysOfType, with no selection, so every row under "all"
        // is read.
        final long token = Binder.clearCallingIdentity();
        HashMap<String, String> map = new HashMap<String, String>();

        String[] projections = new String[]{NAME, VALUE};
        Cursor cursor =  resolver.query(URIResolvingMap.get("all"), projections, null, null, null);

        try {
            // A name that appears in more than one row keeps the value from the last row read,
            // since HashMap.put overwrites.
            while(cursor.moveToNext()) {
                String key = cursor.getString(cursor.getColumnIndex("name"));
                String value = cursor.getString(cursor.getColumnIndex("value"));
                // entries with a null or empty key are skipped
                if (key != null && !key.isEmpty())
                    map.put(key, value);
            }
        } finally {
            cursor.close();
            Binder.restoreCallingIdentity(token);
        }

        return map;
    }

    /**
     * put string (synchronized)
     */
    public static synchronized int putString(ContentResolver resolver, Uri uri, String name, String value) {
        // A null URI or one with an empty path returns -1 before any logging or query, which is
        // also the result for an unmapped key. The method is static synchronized, so it shares the
        // class lock with getString.
        if (uri == null || uri.getPath().isEmpty()) {
            Log.w(TAG, "Some parameter lost, please check version of OEM Service match requirement of APP.");
            return -1;
        }

        Log.d(TAG, "SetString :: " + name + " => " + value + " || Uri " + uri.getPath());
        String where = new String("name = ?");
        String[] args = new String[]{name};
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        // This is an update only, never an insert. A negative count is logged as a failure; 0
        // means no row carried this name.
        int updateNums = resolver.update(uri, values, where, args);
        if (updateNums < 0) {
            Log.e(TAG, "update data failed");
        } else {
            Log.i(TAG, "update " + updateNums + " data success");
        }

        return updateNums;
    }
    /**
     * put boolean
     */
    public static int putBoolean(ContentResolver resolver, Uri uri, String name, boolean value) {
        // Boolean.toString stores "true" or "false", which getBoolean parses back.
        Log.d(TAG, "SetBoolean :: " + name + " => " + value + " || Uri " + (uri == null ? null : uri.getPath()));
        return putString(resolver, uri, name, Boolean.toString(value));
    }

    /**
     * put int
     */
    public static int putInt(ContentResolver resolver, Uri uri, String name, int value) {
        Log.d(TAG, "SetInteger :: " + name + " => " + value + " || Uri " + (uri == null ? null : uri.getPath()));
        return putString(resolver, uri, name, Integer.toString(value));
    }
    /**
     * put float
     */
    public static int putFloat(ContentResolver resolver, Uri uri, String name, float value) {
        // String.valueOf gives text that Float.parseFloat reads back, e.g. 1.5f is stored as
        // "1.5". putDouble works the same way with Double.
        Log.d(TAG, "SetFloat :: " + name + " => " + value + " || Uri " + (uri == null ? null : uri.getPath()));
        return putString(resolver, uri, name, String.valueOf(value));
    }

    /**
     * put double
     */
    public static int putDouble(ContentResolver resolver, Uri uri, String name, double value) {
        Log.d(TAG, "putDouble :: " + name + " => " + value + " || Uri " + (uri == null ? null : uri.getPath()));
        return putString(resolver, uri, name, String.valueOf(value));
    }

    /**
     * put string array
     */
    public static int putStringArray(ContentResolver resolver, Uri uri, String name, String[] value) {
        // Each element is wrapped in double quotes and followed by a comma, then the last comma is
        // cut before closing. For example, {"a", "b"} is stored as {["a","b"]}, and {} as {[]}.
        String str = "{[";
        for (int i=0; i<value.length; i++) {
            str = str.concat("\"" + value[i] +"\",");
        }
        str = value.length > 0 ? str.substring(0, str.length()-1) : str;
        str = str + "]}";
        Log.d(TAG, "SetStringArray :: " + name + " => " + str + " || Uri " + (uri == null ? null : uri.getPath()));
        return putString(resolver, uri, name, str);
    }
    /**
     * get string (synchronized)
     */
    public static synchronized String getString(ContentResolver resolver, Uri uri, String name) {
        // Same null or empty-path guard as putString, returning null instead of -1.
        if (uri == null || uri.getPath().isEmpty()) {
            Log.w(TAG, "getString: Seems lost some parameter, Please check version of OEM Service match requirement of APP " );
            return null;
        }
        // The caller identity is cleared only after the guard passes, so the early return never
        // needs a restore. The finally block restores it after the cursor closes.
        final long token = Binder.clearCallingIdentity();
        Cursor cursor = resolver.query(uri, new String[]{"name", "value"}, new String("name = ?"), new String[] {name}, null);
        try {
            // Rows whose value is null are logged and skipped; the first non-null value is
            // returned.
            while (cursor.moveToNext()) {
                String ret = cursor.getString(cursor.getColumnIndex("value"));
                if (ret == null) {
                    Log.e(TAG, "null value at name : " + name);
                } else {
                    Log.d(TAG, "getString: " + "(name , value) = (" + name + " , " + ret + ")" );
                    return ret;
                }
            }
            return null;
        } finally {
            cursor.close();
            Binder.restoreCallingIdentity(token);
        }
    }

    /**
     * get string array
     */
    public static String[] getStringArray(ContentResolver resolver, Uri uri, String name) {
        String stringValue = getString(resolver, uri, name);
        if (stringValue != null) {
            String afterBracket = stringValue.substring(stringValue.indexOf("[")+1).trim();
            if (afterBracket.startsWith("]")) {
                return new String[]{};
            }
            String inner = afterBracket.substring(1, afterBracket.indexOf("]")-1).trim();
            String[] valueArr = inner.split("\\\"\\s*,\\s*\\\"");
            if (valueArr.length == 0) {
                return new String[]{};
            }
            Log.d(TAG, "getStringArr: " + "(name , value) = (" + name + " , " + valueArr.toString() + ")");
            return valueArr;
        } else {
            // A missing value gives an empty array, never null.
            Log.e(TAG, " Null value get from name : " + name + " return -1");
            return new String[]{};
        }
    }

    /**
     * get int
     */
    public static int getInt(ContentResolver resolver, Uri uri, String name) {
        // -1 is returned for a missing name or an unmapped key, so a stored -1 looks the same as
        // an absent one. Non-numeric text throws NumberFormatException.
        String stringValue = getString(resolver, uri, name);
        if (stringValue != null) {
            Log.d(TAG, "getInt: " + "(name , value) = (" + name + " , " + stringValue + ")" );
            return Integer.parseInt(stringValue);
        } else {
            Log.e(TAG, " Null value get from name : " + name + " return -1");
            return -1;
        }
    }

    /**
     * get boolean
     */
    public static boolean getBoolean(ContentResolver resolver, Uri uri, String name) {
        // Only "true" in any letter case gives true; other text, a missing name and an unmapped
        // key all give false.
        String stringValue = getString(resolver, uri, name);
        if (stringValue != null) {
            Log.d(TAG, "getBoolean: " + "(name , value) = (" + name + " , " + stringValue + ")" );
            return Boolean.parseBoolean(stringValue);
        } else {
            Log.e(TAG, " Null value get from name : " + name + " return false");
            return false;
        }
    }

    /**
     * get float
     */
    public static float getFloat(ContentResolver resolver, Uri uri, String name) {
        // A missing name or an unmapped key gives 0.0f; text that does not parse throws
        // NumberFormatException.
        String stringValue = getString(resolver, uri, name);
        if (stringValue != null) {
            Log.d(TAG, "getFloat: " + "(name , value) = (" + name + " , " + stringValue + ")" );
            return Float.parseFloat(stringValue);
        } else {
            Log.e(TAG, " Null value get from name : " + name + " return 0.0f");
            return 0.0f;
        }
    }

    /**
     * get double
     */
    public static double getDouble(ContentResolver resolver, Uri uri, String name) {
        // A missing name or an unmapped key gives 0.0; text that does not parse throws
        // NumberFormatException.
        String stringValue = getString(resolver, uri, name);
        if (stringValue != null) {
            Log.d(TAG, "getDouble: " + "(name , value) = (" + name + " , " + stringValue + ")" );
            return Double.parseDouble(stringValue);
        } else {
            Log.e(TAG, " Null value get from name : " + name + " return 0.0");
            return 0.0D;
        }
    }

}
