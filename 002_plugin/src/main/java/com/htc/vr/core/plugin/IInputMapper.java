/*
 * Contract between the VR client and a mapping plug-in. init comes first and supplies the
 * listener. The device calls and request calls after it report each changed device type's table
 * through Listener.onChange.
 */
package com.htc.vr.core.plugin;

import android.content.Context;
import android.os.IBinder;

import com.htc.vr.core.DeviceInformation;
import com.htc.vr.core.InputAttribute;

import java.util.HashMap;

/**
 * Maps the inputs an app requests onto the inputs of the connected devices, per device type.
 */
public interface IInputMapper {

    interface Listener {
        /**
         * The mapping of a device type changed; keys are device inputs, values the requested
         * inputs they feed. An empty table means the device is gone.
         */
        void onChange(int type, HashMap<InputAttribute, InputAttribute> table);
    }

    /**
     * service is an IVRInputMapping binder, or null for the built-in rule.
     */
    void init(Context owner, Listener listener, IBinder service);

    void add(DeviceInformation devCap);

    void remove(DeviceInformation devCap);

    /**
     * Returns false when game is null.
     */
    boolean setInputRequest(int type, InputAttribute[] game);

    /**
     * Passes every device with its current type; the tests expect each request to follow its
     * device to the new type.
     */
    void onDeviceTypeChanged(DeviceInformation[] newDevices);
}
