/*
 * Bound service that hands out a versioned API binder over IVRService. Clients read the supported
 * version range, fixed at exactly 1 to 1, then call getApi with a version and receive the shared
 * VRService_api1 instance or null. onCreate starts a DeviceManagerClinet and then initializes the
 * API object; onDestroy shuts them down in the reverse order.
 */
package com.htc.vr.core.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.htc.vr.core.IVRService;
import com.htc.vr.core.nano.VRCORE;

public class VRService extends Service {

    private static final String TAG = "VRCORE VRService";

    private DeviceManagerClinet mDeviceManager;

    /**
     * The stub reads mServiceApi1 only when getApi is called, so the field being declared further
     * down does not matter. Both fields are set at construction, before any client can bind.
     */
    private final IVRService.Stub mBinder = new IVRService.Stub() {

        //
        //  The IVRService interface.
        //

        @Override
        public int getMinApiVersion() throws RemoteException {

            Logger.Log(VRCORE.Logger_BC, "[BC] IVRService::getMinApiVersion: " + 1);

            return 1;
        }

        @Override
        public int getMaxApiVersion() throws RemoteException {

            Logger.Log(VRCORE.Logger_BC, "[BC] IVRService::getMaxApiVersion: " + 1);

            return 1;
        }

        @Override
        public IBinder getApi(int apiVersion) throws RemoteException {

            Logger.Log(VRCORE.Logger_BC, "[BC] IVRService::getApi, version= " + apiVersion);

            switch (apiVersion) {

            case 1:

                return mServiceApi1;
            }

            // Any version other than 1, such as 0 or 2, yields null, so callers must check the
            // result.
            return null;
        }
    };

    /**
     * Constructed with this service at field initialization, before onCreate. Its own onCreate is
     * called separately, from the service's onCreate.
     */
    private VRService_api1 mServiceApi1 = new VRService_api1(this);

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("VR_VERSION", "(" + "server" + ") " + getApplicationContext().getPackageName() + " reversion is " + "3.1.1");

        Log.d(TAG, "onCreate");

        mDeviceManager = new DeviceManagerClinet(getApplicationContext());
        // The device manager is started before the API object's onCreate runs.
        mDeviceManager.start();

        mServiceApi1.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy");

        // Teardown reverses onCreate: the API object is destroyed first, then the device manager
        // is stopped.
        mServiceApi1.onDestroy();

        mDeviceManager.stop();

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind: intent=" + intent);

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boolean res = super.onUnbind(intent);

        Log.d(TAG, "onUnbind: intent=" + intent);

        return res;
    }

}
