/*
 * Keeps, for each device type, the input request an app set and the connected device's capability
 * data, and builds a source-to-target input table once both are present. add and setInputRequest
 * may arrive in either order, and whichever comes second calls loadLocked. loadLocked packs both
 * into a Bundle, asks the current mapping backend (a bound remote service, ManualMapping or
 * AutoMapping) for a table, stores it and passes it to the listener. remove sends the listener an
 * empty table. onDeviceTypeChanged handles devices moving between types 2 and 3 by moving the
 * stored request to the new type before reloading, and every method that changes the maps locks on
 * the instance.
 */
package com.htc.vr.core.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.htc.vr.core.DeviceInformation;
import com.htc.vr.core.InputAttribute;

import java.util.HashMap;

public class InputMapperPlugin implements IInputMapper {
    static final String TAG = "VRCORE_Plugin";
    private static final int DEVICE_LEFT = 3;
    private static final int DEVICE_RIGHT = 2;
    /**
     * AutoMapping is the backend until init or a preference change picks another.
     */
    private IVRInputMapping mApi = new AutoMapping();
    SharedPreferences mPrefs;
    SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener;
    Listener mListener;
    Context mOwner;
    /**
     * Keyed by device type, so a second device of the same type replaces the first; add stores
     * copies.
     */
    HashMap<Integer, DeviceInformation> mDevicesCap = new HashMap<>();
    /**
     * The last table sent to the listener for each type.
     */
    HashMap<Integer, HashMap<InputAttribute, InputAttribute>> mDevices = new HashMap<>();
    /**
     * Requests from setInputRequest, cloned so that later edits to the caller's array don't change
     * them.
     */
    HashMap<Integer, InputAttribute[]> mSetupMap = new HashMap<>();

    @Override
    public void init(Context owner, Listener listener, IBinder service) {
        Log.d(TAG, "InputMapperPlugin init(3.1.1)");
        mOwner = owner;
        mListener = listener;
        mPrefs = owner.getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE);
        // The manual preference wins over a bound service; with neither, AutoMapping stays in
        // place.
        if (mPrefs.getBoolean("enable", false))
            mApi = new ManualMapping(mOwner);
        else if (service != null)
            mApi = IVRInputMapping.Stub.asInterface(service);
        // Any preference change switches only between ManualMapping and AutoMapping. The field
        // keeps the listener, which the preferences hold only weakly.
        mPrefs.registerOnSharedPreferenceChangeListener(mPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                if (preferences.getBoolean("enable", false))
                    mApi = new ManualMapping(mOwner);
                else
                    mApi = new AutoMapping();
            }
        });
    }

    @Override
    public synchronized void add(DeviceInformation devCap) {
        Log.d(TAG, "add(type, id) = (" + devCap.getType() + ", " + devCap.getId() + ")");
        // A copy is stored, so later changes to the caller's object don't reach this map.
        mDevicesCap.put(devCap.getType(), new DeviceInformation(devCap));

        // A table is built only if the app has already sent a request for this type; otherwise
        // setInputRequest builds it later.
        if (mSetupMap.containsKey(devCap.getType()))
            loadLocked(devCap.getType());
    }

    /**
     * The caller must hold the instance lock, and both mSetupMap and mDevicesCap must have an
     * entry for type, since mDevicesCap.get(type) is used without a null check.
     */
    private void loadLocked(int type) {
        Log.d(TAG, "InputMapperPlugin rule: " + mApi.getClass().getName() + " version: 3.1.1");
        Bundle joined = Convert.toBundle(mSetupMap.get(type));
        joined.putBundle("DeviceInformation", mDevicesCap.get(type).toBundle());
        joined.putInt("DeviceType", type);

        Bundle response;
        try {
            response = mApi.loadInputDeviceTable(joined);
            response.putInt("DeviceType", type);
        } catch (RemoteException e) {
            e.printStackTrace();
            // On a remote failure the previous table for this type stays in mDevices and the
            // listener is not told.
            return;
        }

        HashMap<Integer, InputAttribute> table = Convert.toInputAttribute(response);
        HashMap<InputAttribute, InputAttribute> hashTable = new HashMap<>();
        DeviceInformation devCap = mDevicesCap.get(type);

        // Each key is a device input id; its source attribute is rebuilt from the device's
        // capability and axis type, with axis type 0 when the device lists none for that id.
        for (Integer key : table.keySet()) {
            InputAttribute source = new InputAttribute(key, devCap.getCapability(key), devCap.getAxisType().containsKey(key) ? devCap.getAxisType().get(key) : 0);
            hashTable.put(source, table.get(key));
        }
        mDevices.put(type, hashTable);
        // The listener runs while the instance lock is still held.
        mListener.onChange(type, hashTable);
    }

    @Override
    public synchronized void remove(DeviceInformation devCap) {
        Log.d(TAG, "remove(type, id) = (" + devCap.getType() + ", " + devCap.getId() + ")");
        // The empty table tells the listener this type has no mapping; its request stays in
        // mSetupMap, so a later add of the same type rebuilds the table.
        HashMap<InputAttribute, InputAttribute> table = new HashMap<>();
        mListener.onChange(devCap.getType(), table);

        mDevicesCap.remove(devCap.getType());
        mDevices.remove(devCap.getType());
    }

    @Override
    public boolean setInputRequest(int type, InputAttribute[] game) {
        // A null request changes nothing and returns false.
        if (game == null) return false;
        Log.d(TAG, "device type: " + type + " array size: " + game.length + " version: 3.1.1");
        synchronized (this) {
            mSetupMap.put(type, game.clone());
            if (mDevicesCap.containsKey(type)) {
                loadLocked(type);
            }
        }
        return true;
    }

    @Override
    public synchronized void onDeviceTypeChanged(DeviceInformation[] newDevices) {
        Log.d(TAG, "onDeviceTypeChanged devices count: " + newDevices.length + " version: 3.1.1");
        // If two entries share a type, the later one wins.
        HashMap<Integer, DeviceInformation> newDevicesCap = new HashMap<>();

        for (DeviceInformation devCap : newDevices) {
            newDevicesCap.put(devCap.getType(), devCap);
            Log.d(TAG, "    " + devCap.toString());
        }

        /* Left-handed, right-handed change use case. */
        if (newDevicesCap.containsKey(DEVICE_RIGHT) && newDevicesCap.containsKey(DEVICE_LEFT) && mDevicesCap.containsKey(DEVICE_RIGHT) && mDevicesCap.containsKey(DEVICE_LEFT) &&
            newDevicesCap.get(DEVICE_RIGHT).getId() != mDevicesCap.get(DEVICE_RIGHT).getId() && newDevicesCap.get(DEVICE_LEFT).getId() != mDevicesCap.get(DEVICE_LEFT).getId()) {
            // Reached when both types exist before and after but both ids changed. For example, if
            // device A was type 2 and B was type 3, and now A is 3 and B is 2.
            Log.d(TAG, "2 hand exchange");
            // Swapping the requests keeps each one with its physical device: A's request moves
            // with A from type 2 to type 3.
            if (mSetupMap.containsKey(DEVICE_RIGHT) && mSetupMap.containsKey(DEVICE_LEFT)) {
                InputAttribute[] tmp = mSetupMap.get(DEVICE_RIGHT);
                mSetupMap.put(DEVICE_RIGHT, mSetupMap.get(DEVICE_LEFT));
                mSetupMap.put(DEVICE_LEFT, tmp);

                // The new capabilities must be stored before loadLocked, which reads them.
                mDevicesCap.put(DEVICE_RIGHT, newDevicesCap.get(DEVICE_RIGHT));
                mDevicesCap.put(DEVICE_LEFT, newDevicesCap.get(DEVICE_LEFT));

                loadLocked(DEVICE_RIGHT);
                loadLocked(DEVICE_LEFT);
            } else if (mSetupMap.containsKey(DEVICE_RIGHT)) {
                Log.d(TAG, "2 hand exchange but only right to left hand");
                // Only type 2 had a request; it is copied to type 3, and remove sends type 2 an
                // empty table and drops its capability data.
                DeviceInformation rightDev = mDevicesCap.get(DEVICE_RIGHT);
                DeviceInformation leftDev = newDevicesCap.get(DEVICE_LEFT);

                mSetupMap.put(DEVICE_LEFT, mSetupMap.get(DEVICE_RIGHT));

                mDevicesCap.put(DEVICE_LEFT, leftDev);
                // remove reenters the lock this thread already holds, and it clears type 2 only,
                // so the type 3 entry just stored stays.
                remove(rightDev);

                loadLocked(DEVICE_LEFT);
            } else if (mSetupMap.containsKey(DEVICE_LEFT)) {
                Log.d(TAG, "2 hand exchange but only left to right hand");
                DeviceInformation leftDev = mDevicesCap.get(DEVICE_LEFT);
                DeviceInformation rightDev = newDevicesCap.get(DEVICE_RIGHT);

                mSetupMap.put(DEVICE_RIGHT, mSetupMap.get(DEVICE_LEFT));

                mDevicesCap.put(DEVICE_RIGHT, rightDev);
                remove(leftDev);

                loadLocked(DEVICE_RIGHT);
            } else {
                // With no request for either type, nothing is changed and mDevicesCap keeps the
                // old ids.
                Log.d(TAG, "not call WVR_SetInputRequest skip left to right hand");
            }
        }
        /* Handling left to right hand. */
        else if (newDevicesCap.containsKey(DEVICE_RIGHT) && mDevicesCap.containsKey(DEVICE_LEFT)
                && !newDevicesCap.containsKey(DEVICE_LEFT) && !mDevicesCap.containsKey(DEVICE_RIGHT) &&
                newDevicesCap.get(DEVICE_RIGHT).getId() == mDevicesCap.get(DEVICE_LEFT).getId()) {
            // Reached when the single device kept its id but moved from type 3 to type 2.
            if (!mSetupMap.containsKey(DEVICE_LEFT)) {
                Log.d(TAG, "not call WVR_SetInputRequest skip 2 hand exchange");
            } else {
                Log.d(TAG, "left to right hand");
                DeviceInformation leftDev = mDevicesCap.get(DEVICE_LEFT);
                DeviceInformation rightDev = newDevicesCap.get(DEVICE_RIGHT);

                // The request is copied, not moved; type 3 keeps its entry in mSetupMap.
                mSetupMap.put(DEVICE_RIGHT, mSetupMap.get(DEVICE_LEFT));

                mDevicesCap.put(DEVICE_RIGHT, rightDev);
                remove(leftDev);

                loadLocked(DEVICE_RIGHT);
            }
        }
        /* Handling right to left hand. */
        else if (newDevicesCap.containsKey(DEVICE_LEFT) && mDevicesCap.containsKey(DEVICE_RIGHT)
                && !newDevicesCap.containsKey(DEVICE_RIGHT) && !mDevicesCap.containsKey(DEVICE_LEFT) &&
                newDevicesCap.get(DEVICE_LEFT).getId() == mDevicesCap.get(DEVICE_RIGHT).getId()) {
            // Reached when the single device kept its id but moved from type 2 to type 3.
            if (!mSetupMap.containsKey(DEVICE_RIGHT)) {
                Log.d(TAG, "not call WVR_SetInputRequest skip right to left hand");
            } else {
                Log.d(TAG, "right to left hand");
                DeviceInformation rightDev = mDevicesCap.get(DEVICE_RIGHT);
                DeviceInformation leftDev = newDevicesCap.get(DEVICE_LEFT);

                mSetupMap.put(DEVICE_LEFT, mSetupMap.get(DEVICE_RIGHT));

                mDevicesCap.put(DEVICE_LEFT, leftDev);
                remove(rightDev);

                loadLocked(DEVICE_LEFT);
            }
        }
        /* Complex situation */
        else {
            // Any other change, such as a device added or removed or only one id changed, is only
            // logged and leaves all maps unchanged.
            Log.e(TAG, "Unknow error");
            Log.e(TAG, "NEW DeviceInformation: ");

            for (DeviceInformation devCap : newDevicesCap.values()) {
                Log.e(TAG, "    " + devCap.toString());
            }

            Log.e(TAG, "ORIGIN DeviceInformation: ");

            for (DeviceInformation devCap : mDevicesCap.values()) {
                Log.e(TAG, "    " + devCap.toString());
            }
        }
    }

}
