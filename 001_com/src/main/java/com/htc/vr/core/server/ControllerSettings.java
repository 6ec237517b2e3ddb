/*
 * Tracks the indices of active controller devices from native device events, so
 * getControllerCount() can report how many are live. onEvent adds an index when event 100 reports
 * a device of type 2 and removes it on event 101. Every access to the list synchronizes on the
 * instance.
 */
package com.htc.vr.core.server;

import com.htc.vr.core.nano.VRCORE;
import com.htc.vr.core.nano.VRDeviceState;
import com.htc.vr.core.nano.VREvent;

import java.util.ArrayList;
import java.util.List;

public class ControllerSettings implements NativeServer.IEventListener {

    private List<Integer> mControllerTable = new ArrayList<Integer>();

    public ControllerSettings() {

    }

    /**
     * Duplicate activations are ignored, so each index appears at most once.
     */
    private void addController(int deviceIndex) {
        synchronized (this) {
            for (Integer index : mControllerTable) {
                if (index == deviceIndex) {
                    return;
                }
            }
            mControllerTable.add(deviceIndex);
        }
        Logger.Log(VRCORE.Logger_Settings, "add controller: " + deviceIndex);
    }

    /**
     * The Integer from get(i) is unboxed for the comparison, and remove(i) uses the int overload,
     * which removes by position rather than by value.
     */
    private void removeController(int deviceIndex) {
        synchronized (this) {
            for (int i = 0; i < mControllerTable.size(); i++) {
                if (mControllerTable.get(i) == deviceIndex) {
                    mControllerTable.remove(i);
                    Logger.Log(VRCORE.Logger_Settings, "remove controller: " + deviceIndex);
                    break;
                }
            }
        }
    }

    public int getControllerCount() {
        synchronized (this) {
            Logger.Log(VRCORE.Logger_Settings, "get controller count: " + mControllerTable.size());
            return mControllerTable.size();
        }
    }

    //////////////////////////////////////////////////////////////////////
    // DevicEventListener
    @Override
    public void onEvent(VREvent e) {
        switch (e.eventType) {
            // tracked device activated
            case 100:
                VRDeviceState state = NativeServer.getDeviceInfo(e.trackedDeviceIndex);
                // device type 2: controller
                if (state != null && state.config.common.deviceType == 2) {
                    addController(e.trackedDeviceIndex);
                }
                break;

            // tracked device deactivated
            case 101:
                // The device type is not checked here; removing an index that was never added does
                // nothing.
                removeController(e.trackedDeviceIndex);
                break;
        }
    }
}
