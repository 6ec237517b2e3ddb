/*
 * Tracks bound device-plugin services and the tracked-device indices each one serves. Three maps
 * guarded by this object's monitor link component to Record, binder token to Record, and device
 * index to token. Service connections create Records, which fetch the api1 interface and send it
 * the camera manager. waitDeviceServiceConnect blocks until the matching service has connected and
 * then registers the device index against it. Detach events, service disconnects and binder deaths
 * remove entries, and device-index lookups give the api1 interface used to open asset files such
 * as controller render models.
 */
package com.htc.vr.core.server;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.htc.vr.core.IVRCameraManager;
import com.htc.vr.core.VRDeviceConfiguration;
import com.htc.vr.core.nano.DeviceConfigure;
import com.htc.vr.core.nano.VRCORE;
import com.htc.vr.core.nano.VRDeviceState;
import com.htc.vr.core.nano.VREvent;
import com.htc.vr.sdk.pluginkit.IVRDeviceService;
import com.htc.vr.sdk.pluginkit.IVRDeviceService_api1;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class VRDeviceRuntime implements NativeServer.IEventListener , ServiceConnection  {

    /**
     * This camera manager's binder is sent to every device service when its Record is created.
     */
    public VRDeviceRuntime(IVRCameraManager cameraManager) {
        this.mCameraManager = cameraManager;
    }

    private HashMap<ComponentName, Record> mComponentMap = new HashMap<>();
    private HashMap<IBinder, Record> mTokenMap = new HashMap<>();
    private HashMap<Integer, IBinder> mIndexMap = new HashMap<>();
    private final IVRCameraManager mCameraManager;

    /**
     * Returns at once for configs without packageInfo. Otherwise it may block until the service
     * for that package and service name connects.
     */
    void waitDeviceServiceConnect(DeviceConfigure config) {
        if (config.packageInfo == null) {
            return;
        }
        ComponentName component = new ComponentName(config.packageInfo.packageName, config.packageInfo.serviceName);
        Logger.Log(VRCORE.Logger_Enable,"+++" + component);
        // Must run on a thread other than the one that delivers ServiceConnection callbacks, or
        // the connect that would wake it can never arrive.
        addDeviceLock(component, config.id);
        Logger.Log(VRCORE.Logger_Enable,"---" + component);
    }


    void receiveDeviceDisconnect(int deviceIndex) {
        removeDeviceLock(deviceIndex);
    }


    @Override
    public void onServiceConnected(ComponentName component, IBinder binder) {
        addDeviceLock(component, binder);
    }

    @Override
    public void onServiceDisconnected(ComponentName component) {
        removeDeviceLock(component);
    }


    // Blocks until the service for the component has connected
    private synchronized void addDeviceLock(ComponentName component, int index) {
        Record record = mComponentMap.get(component);
        while (record == null) {
            try {
                Logger.Log("wait " + component + " binder connect.");
                wait();
                record = mComponentMap.get(component);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return;
            }
        };

        mTokenMap.put(record.token, record);
        // Registering the same index again overwrites its token in mIndexMap.
        record.deviceSet.add(index);
        mIndexMap.put(index, record.token);
    }


    /**
     * Only the first connection for a component creates a Record; a later connect for a known
     * component keeps the existing Record and binder. The Record is stored even when linkToDeath
     * fails.
     */
    private synchronized void addDeviceLock(ComponentName component, IBinder token) {
        Logger.Log(VRCORE.Logger_Enable, "+++++ " + component);
        if (mComponentMap.get(component) == null) {
            Record record = new Record(token, component);
            try {
                record.token.linkToDeath(record, 0);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
            mComponentMap.put(component, record);
            mTokenMap.put(record.token, record);
            notifyAll();
        }
        Logger.Log(VRCORE.Logger_Enable, "----- " + component);
    }


    /**
     * Drops a single device index. The service Record stays registered for its other devices.
     */
    private synchronized void removeDeviceLock(int index) {
        IBinder token = mIndexMap.remove(index);
        if (token == null) {
            return;
        }
        Record record = mTokenMap.get(token);
        record.deviceSet.remove(index);
    }

    /**
     * Removes the Record with all its indices and unlinks its death recipient. Both
     * onServiceDisconnected and binderDied reach here, and the second call finds nothing and
     * returns.
     */
    private synchronized void removeDeviceLock(ComponentName component) {
        Record record = mComponentMap.remove(component);
        if (record == null) {
            return;
        }
        mTokenMap.remove(record.token);
        for (int index : record.deviceSet) {
            mIndexMap.remove(index);
        }
        record.deviceSet.clear();
        record.token.unlinkToDeath(record, 0);
    }


    @Override
    public void onEvent(VREvent event) {
        int deviceIndex = event.trackedDeviceIndex;
        // Negative indices are ignored. Of the event types, only 101 (detach) changes state; 100
        // is only logged.
        if (deviceIndex < 0) {
            Logger.Warning("Unknow event [" + event.eventType + "] send form " + deviceIndex);
            return;
        }

        switch (event.eventType) {
            case 100: {
                Logger.Log(VRCORE.Logger_Event, "VREvent_TrackedDeviceAttached deviceIndex: " + deviceIndex);
            }
            break;
            case 101: {
                Logger.Log(VRCORE.Logger_Event, "VREvent_TrackedDeviceDetached deviceIndex: " + deviceIndex);
                receiveDeviceDisconnect(deviceIndex);
            }
            break;
            default: {
            }
            break;
        }
    }


    /**
     * Synchronized so the two map reads are consistent. Returns null for an unregistered index.
     */
    private synchronized IVRDeviceService_api1 getDeviceServiceApi(int index) {
        IBinder binder = mIndexMap.get(index);
        if (binder == null) {
            Logger.Warning("Can't get device [" + index + "].");
            return null;
        }
        Record rec = mTokenMap.get(binder);
        return rec.serviceApi;
    }

    /**
     * The remote call runs outside the monitor. A RemoteException yields null.
     */
    AssetFileDescriptor getAssetFileDescriptor(int deviceIndex, String fileName) {

        IVRDeviceService_api1 service = getDeviceServiceApi(deviceIndex);
        if (service == null) {
            Logger.Warning("Can't get device [" + deviceIndex + "].");
            return null;
        }

        try {
            Logger.Log(VRCORE.Logger_BC, "[BC] VRDeviceRuntime , call IVRDeviceService_api1::getAssetFileDescriptor " + "filename = " + fileName);
            return service.getAssetFileDescriptor(fileName);
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    AssetFileDescriptor getControllerModelFileDescriptor(int deviceIndex) {
        IVRDeviceService_api1 service = getDeviceServiceApi(deviceIndex);
        if (service == null) {
            Logger.Warning("Can't get device [" + deviceIndex + "].");
            return null;
        }


        VRDeviceState state = NativeServer.getDeviceInfo(deviceIndex);
        if (state == null || state.config == null || state.config.controller == null) {
            Logger.Warning("Can't get device [" + deviceIndex + "] config");
            return null;
        }

        if (state.config.controller.renderModelName == null || state.config.controller.renderModelName.isEmpty()) {
            Logger.Warning("device [" + deviceIndex + "] not provide renderModelName");
            return null;
        }

        // For example, renderModelName "Ctrl" requests "rendermodels/Ctrl.zip" from the device's
        // own service.
        String targetFn = "rendermodels/" + state.config.controller.renderModelName + ".zip";
        return getAssetFileDescriptor(deviceIndex, targetFn);
    }

    /**
     * Holds one connected device service, its api1 interface and the device indices it serves, and
     * removes itself on binder death. pid and uid are captured from Binder at construction.
     */
    class Record implements IBinder.DeathRecipient {
        final IBinder token;
        final ComponentName name;
        final int pid;
        final int uid;
        HashSet<Integer> deviceSet = new HashSet<>();

        private IVRDeviceService_api1 serviceApi;

        Record(IBinder token, ComponentName component) {
            pid = Binder.getCallingPid();
            uid = Binder.getCallingUid();

            this.token = token;
            this.name = component;

            // Makes remote calls during construction. It asks for API level 1 and, when that
            // interface is obtained, attaches a bundle carrying the camera manager binder.
            // Exceptions are only logged, so a Record can end up with a null serviceApi, and
            // lookups through it then return null.
            try {
                IVRDeviceService service = IVRDeviceService.Stub.asInterface(token);
                if(service == null)
                    Logger.Warning(component + " IVRDeviceService asInterface failed");

                Logger.Log(VRCORE.Logger_BC, "[BC] VRDeviceRuntime new Record, call IVRDeviceService::getMinApiVersion");
                int min = service.getMinApiVersion();
                Logger.Log(VRCORE.Logger_BC, "[BC] VRDeviceRuntime new Record, call IVRDeviceService::getMaxApiVersion");
                int max = service.getMaxApiVersion();

                Logger.Log(VRCORE.Logger_BC, "[BC] VRDeviceRuntime new Record, call IVRDeviceService::getApi");
                serviceApi = IVRDeviceService_api1.Stub.asInterface(service.getApi(1));
                if(serviceApi == null)
                    Logger.Warning(component + " IVRDeviceService_api1 asInterface failed. Check ds onBinder");

                if(serviceApi != null) {
                    Logger.Log("send deviceConfiguration:" + mCameraManager);
                    VRDeviceConfiguration deviceConfiguration = new VRDeviceConfiguration();
                    deviceConfiguration.setCameraManager(mCameraManager.asBinder());
                    Bundle bundle = deviceConfiguration.toBundle();
                    Logger.Log("bundle is " + bundle);

                    Logger.Log(VRCORE.Logger_BC, "[BC] VRDeviceRuntime new Record, call IVRDeviceService_api1 attachDeviceConfiguration");
                    serviceApi.attachDeviceConfiguration(bundle);
                }
            } catch (SecurityException ex) {
                ex.printStackTrace();
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }


        @Override
        public void binderDied() {
            Logger.Warning("binderDied: " + this);
            removeDeviceLock(name);
        }


        @Override
        public String toString() {
            String index = null;
            for (Integer i : deviceSet) {
                if (index == null) {
                    index = i.toString();
                    continue;
                }
                index = String.format("%s %d", index, i);
            }
            return String.format(Locale.US, "(name=%s, dvices=[%s])@%x", name, index, token.hashCode());
        }
    }
}
