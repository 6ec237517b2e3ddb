/*
 * Null-tolerant helpers over org.json. Each getter returns a fixed fallback (empty string, -1,
 * false or null) when the object is null or the key is empty. Otherwise it delegates to the strict
 * JSONObject getter, so a missing key or a wrong type throws JSONException. The asset loader reads
 * a whole file as UTF-8 text and returns null when reading or parsing fails.
 */
package com.htc.vr.core.server.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    /**
     * A null string yields null instead of throwing, but malformed text still throws
     * JSONException.
     */
    public static JSONObject getJSONObjectFromString(String json) throws JSONException {
        JSONObject jsonObject = null;
        if (json != null) {
            jsonObject = new JSONObject(json);
        }
        return jsonObject;
    }

    public static JSONObject getJSONObjectFromAsset(Context context, String fileName) {
        String jsonString = "";
        try {
            InputStream is = context.getAssets().open(fileName);
            // The buffer is sized from available() and filled by a single read call before being
            // decoded as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            jsonString = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        try {
            return new JSONObject(jsonString);
        } catch (JSONException e) {
            return null;
        }
    }

    public static String getJsonString(JSONObject jsonObject, String key) throws JSONException {
        if (jsonObject != null && !key.isEmpty()) {
            return jsonObject.getString(key);
        } else {
            return "";
        }
    }

    public static float getJsonFloat(JSONObject jsonObject, String key) throws JSONException {
        if (jsonObject != null && !key.isEmpty()) {
            return (float)jsonObject.getDouble(key);
        } else {
            return -1;
        }
    }

    public static boolean getJsonBoolean(JSONObject jsonObject, String key) throws JSONException {
        if (jsonObject !=  null && !key.isEmpty()) {
            return jsonObject.getBoolean(key);
        } else {
            return false;
        }
    }

    public static int getJsonInt(JSONObject jsonObject, String key) throws JSONException {
        if (jsonObject != null && !key.isEmpty()) {
            return jsonObject.getInt(key);
        } else {
            return -1;
        }
    }

    public static float getJsonFloatArray(JSONObject jsonObject, String key, int index) throws JSONException {
        if (jsonObject != null && !key.isEmpty() && index >= 0) {
            // The value must be a JSONArray or the cast throws ClassCastException; an index past
            // its end throws JSONException.
            JSONArray array = (JSONArray)jsonObject.get(key);
            return (float)array.getDouble(index);
        } else {
            return -1;
        }
    }

    /**
     * Returns an array as long as the JSON one, so [0, 0, -5] becomes {0f, 0f, -5f} and an empty
     * JSON array gives an empty float array.
     */
    public static float[] getJsonFloatArray(JSONObject jsonObject, String key) throws JSONException {
        float[] result;

        if (jsonObject != null && !key.isEmpty()) {
            JSONArray array = (JSONArray)jsonObject.get(key);
            result = new float[array.length()];
            for (int index = 0; index < array.length(); index++) {
                result[index] = (float)array.getDouble(index);
            }
            return result;
        } else {
            return null;
        }
    }
}
