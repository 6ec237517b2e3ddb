/*
 * Each Sdk owns one InputMapperPlugin and inits it with the Robolectric application, itself as
 * listener and an optional binder. It keeps each onChange as text in told and keeps the last table
 * in last. dev builds devices through the Bundle keys that DeviceInformation.from reads, and auto
 * runs the built-in rule once for a request.
 */
package com.htc.vr.core.plugin;

import android.os.Bundle;
import android.os.IBinder;

import com.htc.vr.core.DeviceInformation;
import com.htc.vr.core.InputAttribute;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Plays the VR client SDK for the plug-in tests: an inited mapper and what its listener is told. */
class Sdk implements IInputMapper.Listener {
    static final int RIGHT = 2, LEFT = 3;

    final InputMapperPlugin mapper = new InputMapperPlugin();
    /** Each table as type{device input id=requested id, ...}. */
    final List<String> told = new ArrayList<>();
    HashMap<InputAttribute, InputAttribute> last;

    Sdk(IBinder service) {
        mapper.init(RuntimeEnvironment.getApplication(), this, service);
    }

    @Override
    public void onChange(int type, HashMap<InputAttribute, InputAttribute> table) {
        last = table;
        // A TreeMap sorts by device input id, so a HashMap's entries always print in one order,
        // e.g. "2{1=1, 16=18}".
        Map<Integer, Integer> ids = new TreeMap<>();
        for (Map.Entry<InputAttribute, InputAttribute> e : table.entrySet())
            ids.put(e.getKey().getId(), e.getValue().getId());
        told.add(type + "" + ids);
    }

    /** A device; each input is {id, flags (Button 1, Touch 2, Analog 4)} or {id, flags, axis type}. */
    static DeviceInformation dev(int type, int id, int[]... inputs) {
        Bundle b = new Bundle(), axis = new Bundle();
        String[] masks = {"button", "touch", "analog"};
        for (int[] in : inputs) {
            for (int k = 0; k < 3; k++)
                if ((in[1] & 1 << k) != 0) b.putInt(masks[k], b.getInt(masks[k]) | 1 << in[0]);
            if (in.length > 2) axis.putInt("InputId_" + in[0], in[2]);
        }
        b.putInt("type", type);
        b.putInt("id", id);
        b.putBundle("axisType", axis);
        return DeviceInformation.Companion.from(b);
    }

    /** The mapping AutoMapping gives a right-hand device for the request, as {device id=requested id}. */
    static String auto(DeviceInformation dev, InputAttribute... request) {
        Sdk sdk = new Sdk(null);
        sdk.mapper.add(dev);
        sdk.mapper.setInputRequest(RIGHT, request);
        // The first entry starts with the one-digit type 2, which substring(1) drops, leaving
        // "{...}".
        return sdk.told.get(0).substring(1);
    }
}
