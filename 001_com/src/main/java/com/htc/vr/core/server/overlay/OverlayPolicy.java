/*
 * Holds one overlay policy entry read from a JSON object with name, priority, enable and position
 * keys. The id is not read from JSON and must be assigned afterwards through setId.
 * OVERLAY_POLICY_DEFAULT is a JSON document whose "policy" array holds entries in exactly that
 * shape. dump logs every field.
 */
package com.htc.vr.core.server.overlay;

import android.util.Log;

import com.htc.vr.core.server.utils.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class OverlayPolicy {
    private static final String TAG = "OverlayPolicy";
    /**
     * Stays -1 until setId runs, and OverlayPolicies.getPolicyById matches against this value.
     */
    private int mId = -1;
    private String mName = "";
    private int mPriority = 0;
    private boolean mEnable = false;
    /**
     * The three zeros are kept when the constructor gets a null object, which lets dump index
     * three elements. A JSON position replaces the array with whatever length the JSON array has.
     */
    private float[] mPosition = {0, 0 , 0};
    private JSONObject mJson;
    /**
     * Default policy set: a top-level "policy" array whose entries carry the four keys the
     * constructor reads. Each position has three numbers, and several entries share the same
     * priority value.
     */
    public final static String OVERLAY_POLICY_DEFAULT = "{\n" +
        "    \"policy\" : [\n" +
        "        {\n" +
        "            \"name\" : \"vive.wave.vr.oem.power.menu.VRPowerMenuService\",\n" +
        "            \"priority\" : 1,\n" +
        "            \"enable\" : true,\n" +
        "            \"position\" : [0, 0, -5]\n" +
        "        },\n" +
        "        {\n" +
        "            \"name\" : \"vive.wave.vr.oem.mtp.VRMTPService\",\n" +
        "            \"priority\" : 2,\n" +
        "            \"enable\" : true,\n" +
        "            \"position\" : [0, 0, -5]\n" +
        "        },\n" +
        "        {\n" +
        "            \"name\" : \"com.htc.mobilevr.quickmenu.QuickMenuService\",\n" +
        "            \"priority\" : 3,\n" +
        "            \"enable\" : true,\n" +
        "            \"position\" : [0, 0, -5]\n" +
        "        },\n" +
        "        {\n" +
        "            \"name\" : \"com.htc.miac.controllerutility.controllerscanner.ScannerService\",\n" +
        "            \"priority\" : 3,\n" +
        "            \"enable\" : true,\n" +
        "            \"position\" : [0, 0, -1.013]\n" +
        "        },\n" +
        "        {\n" +
        "            \"name\" : \"vive.wave.vr.oem.notification.WVRNotificationOverlayService\",\n" +
        "            \"priority\" : 0,\n" +
        "            \"enable\" : true,\n" +
        "            \"position\" : [0, 0, -1]\n" +
        "        },\n" +
        "        {\n" +
        "            \"name\" : \"com.htc.packageinstallerforvr.permission.ui.handheld.GrantPermissionsViewHandlerImpl\",\n" +
        "            \"priority\" : 0,\n" +
        "            \"enable\" : true,\n" +
        "            \"position\" : [0, 0, -6]\n" +
        "        },\n" +
        "        {\n" +
        "            \"name\" : \"com.htc.svr.inputmethod.InputDemoService\",\n" +
        "            \"priority\" : 0,\n" +
        "            \"enable\" : true,\n" +
        "            \"position\" : [0, 0, -6]\n" +
        "        }\n" +
        "    ]\n" +
        "}";

    /**
     * With a null object every field keeps its default. Otherwise a missing key or a wrong type
     * makes the JsonUtil getter throw JSONException, which propagates out of the constructor. The
     * object itself is kept by reference in mJson.
     */
    public OverlayPolicy(JSONObject json) throws JSONException {
        mJson = json;
        if (mJson != null) {
            mName = JsonUtil.getJsonString(mJson, "name");
            mPriority = JsonUtil.getJsonInt(mJson, "priority");
            mEnable = JsonUtil.getJsonBoolean(mJson, "enable");
            mPosition = JsonUtil.getJsonFloatArray(mJson, "position");
        }
    }

    public void setId(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public int getPriority() {
        return mPriority;
    }

    public boolean getEnable() {
        return mEnable;
    }

    public float[] getPosition() {
        return mPosition;
    }

    /**
     * Needs a position of at least three elements; elements past the third are not logged.
     */
    public void dump() {
        Log.i(TAG, "id = " + mId + " name = " + mName + " priority = " + mPriority + " enable = " + mEnable + " position = " +
                mPosition[0] + ", " + mPosition[1] + ", " + mPosition[2]);
    }
}
