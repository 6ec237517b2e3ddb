/*
 * Bound Android service through which clients negotiate an API version and fetch the matching
 * binder. Clients can call getMinApiVersion and getMaxApiVersion, which both return 1, and then
 * getApi(version). Only version 1 returns the DeviceHost_api1 object, which onCreate creates and
 * onDestroy shuts down.
 */
package com.htc.vr.core.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.htc.vr.sdk.pluginkit.IVRDeviceHostService;
import com.htc.vr.core.nano.VRCORE;

public class DeviceHostService extends Service
{
    /**
     * Every bind returns this same stub instance.
     */
    private final IVRDeviceHostService.Stub  mBinder = new IVRDeviceHostService.Stub()
    {
        @Override
        public int getMinApiVersion() throws RemoteException
        {
            Logger.Log("min api is 1");
            Logger.Log(VRCORE.Logger_BC, "[BC] IVRDeviceHostService::getMinApiVersion");
            return 1;
        }

        @Override
        public int getMaxApiVersion() throws RemoteException
        {
            Logger.Log("USE_SERVICE_API: 1");
            Logger.Log(VRCORE.Logger_BC, "[BC] IVRDeviceHostService::getMaxApiVersion");
            return 1;
        }

        @Override
        public String getApiVersion() throws RemoteException
        {
            Logger.Log(VRCORE.Logger_BC, "[BC] IVRDeviceHostService::getApiVersion");
            return BuildConfig.VERSION_NAME;
        }

        @Override
        public IBinder getApi(int version) throws RemoteException
        {
            Logger.Log(VRCORE.Logger_BC, "[BC] IVRDeviceHostService::getApi=" + version);
            // Any version other than 1 yields null, so callers must check the result before using
            // it.
            switch (version)
            {
                case 1: return mServiceApi1;
            }
            return null;
        }
    };

    /**
     * onCreate always runs before onBind, so any client reaching getApi finds this set.
     */
    private DeviceHost_api1 mServiceApi1;
    
    //////////////////////////////////////////////////////////////////////
    // Service
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        mServiceApi1 = new DeviceHost_api1(this);
    }
    
    @Override
    public void onDestroy()
    {
        // The API object is shut down before the base service teardown.
        mServiceApi1.onDestroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Logger.Log("onBind: intent=" + intent);
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        boolean result = super.onUnbind(intent);
        Logger.Log("onUnbind: intent=" + intent);
        return result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // If the process is killed after a start request, the system does not recreate the service
        // on its own.
        return START_NOT_STICKY;
    }
}
