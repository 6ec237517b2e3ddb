/*
 * Keeps a binding to the device manager service for as long as start has been called without stop.
 * start first looks up a service for ACTION_DEVICEMANAGER and otherwise falls back to the fixed
 * package and class. The connected binder is watched with a death recipient, and both start and
 * stop are synchronized on this instance so that mBound stays consistent.
 */
package com.htc.vr.core.server;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

public class DeviceManagerClinet implements ServiceConnection {
    private static final String ACTION_DEVICEMANAGER = "vive.wave.intent.action.ACTION_DEVICEMANAGER";
    private static final String packageName = "vive.wave.vr.device.manager";
    private static final String serviceName = "vive.wave.vr.device.manager.DeviceManagerService";

    /**
     * mBound records whether bindService accepted the request; start and stop both use it, so
     * repeated calls do nothing.
     */
    private boolean mBound = false;
    private final Context mContext;
    /**
     * mToken is the binder last delivered to onServiceConnected; stop unlinks the death recipient
     * from it only while it is non-null.
     */
    private IBinder mToken;

    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Logger.Warning("vive.wave.vr.device.manager.DeviceManagerService binder died");
            // The connection stays bound, so the service is started again and stop() unbinds it.
            mToken = null;
        }
    };

    public DeviceManagerClinet(Context context) {
        mContext = context;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.Log("connected with vive.wave.vr.device.manager.DeviceManagerService");
        try {
            mToken = service;
            // Linking lets binderDied clear mToken when the service process dies.
            mToken.linkToDeath(mDeathRecipient, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName comp) {
        Logger.Log("diconnected with vive.wave.vr.device.manager.DeviceManagerService");
    }

    synchronized public void start() {
        if (mBound) {
            return;
        }

        Intent intent = queryDeviceManagerService(mContext);
        // With no match for the action, the fixed package and service names are used instead.
        if (null == intent) {
            intent = new Intent();
            intent.setClassName(packageName, serviceName);
        }

        // BIND_AUTO_CREATE makes the system create the service if it is not running; on failure
        // mBound stays false, so a later stop does nothing.
        mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
        if (!mBound)
            Logger.Warning("Could not bind " + serviceName);
    }

    synchronized public void stop() {
        if (!mBound)
            return;

        // The flag is cleared before unbinding, so a stop that runs again returns early.
        mBound = false;
        if (null != mToken)
            mToken.unlinkToDeath(mDeathRecipient, 0);
        mContext.unbindService(this);
    }

    private Intent queryDeviceManagerService(Context context){

        PackageManager pm = context.getPackageManager();
        Intent service = new Intent(ACTION_DEVICEMANAGER);
        List<ResolveInfo> services = pm.queryIntentServices(service,0);

        if(services == null || services.size() == 0){
            Logger.Warning("[queryDeviceManagerService] resolveInfo==null ");
            return null;
        }

        // With several matches, the first one returned by the package manager is used; the intent
        // keeps the action and gains an explicit component.
        ResolveInfo info = services.get(0);
        String pk = info.serviceInfo.packageName;
        String sn = info.serviceInfo.name;
        ComponentName component = new ComponentName(pk, sn);
        Intent intent = new Intent(service);
        intent.setComponent(component);
        return intent;
    }
}
