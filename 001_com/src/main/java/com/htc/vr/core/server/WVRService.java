/*
 * Hosts the IWVRService binder and a start-command entry point, which share one WVRService_api1
 * object created in onCreate. A binder client gets the API only if the package name resolved from
 * its calling UID is in an allow list built in onCreate, and only for version 1. A started intent
 * names an action: launch-home finds and starts a service answering the OEM action, while
 * set-string and get-string read the name and value extras and pass them to the API object. Each
 * start enters the foreground and leaves it at once, and the service is not recreated if killed.
 */
package com.htc.vr.core.server;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.htc.vr.internal.IWVRService;
import com.htc.vr.core.nano.VRCORE;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WVRService extends Service {

    /**
     * Extra keys that setString and getString read from the start intent's bundle.
     */
    public static final String NAME = "name";
    public static final String VALUE = "value";

    static final String ACTION_LAUNCH_HOME = "vr.core.server.action.LAUNCH_HOME";
    static final String ACTION_SET_STRING = "vr.core.server.action.SET_STRING";
    static final String ACTION_GET_STRING = "vr.core.server.action.GET_STRING";

    private static final String OEMSERVICE_ACTION = "android.intent.action.VROEMSERVICE";
    private WVRService_api1 mServiceApi1;
    /**
     * Filled only in onCreate and afterwards only read, by getApi on binder threads.
     */
    private final Set<String> mWhiteList = new HashSet<>();
    private final IWVRService.Stub mBinder = new IWVRService.Stub() {

        @Override
        public int getMinApiVersion() throws RemoteException {
            final int kMinAPIVersion = 1;
            Logger.Log(VRCORE.Logger_BC, "[BC] IWVRService::getMinApiVersion");
            return kMinAPIVersion;
        }

        @Override
        public int getMaxApiVersion() throws RemoteException {
            final int kMaxAPIVersion = 1;
            Logger.Log(VRCORE.Logger_BC, "[BC] IWVRService::getMaxApiVersion");
            return kMaxAPIVersion;
        }

        @Override
        public IBinder getApi(int apiVersion) throws RemoteException {
            // A caller whose name is not in the list gets null rather than an exception. This
            // includes an unknown UID whose name comes back null, since HashSet.contains(null) is
            // false here.
            String caller = getPackageManager().getNameForUid(Binder.getCallingUid());
            Logger.Log("caller: " + caller);
            if (!mWhiteList.contains(caller)) {
                return null;
            }
            switch (apiVersion) {
            case 1:
                Logger.Log(VRCORE.Logger_BC, "[BC] IWVRService::getApi");
                return mServiceApi1;
            default:
                return null;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Built here rather than at field initialization because the constructor calls
        // getApplication() for injection, and that call has a value only once the service is
        // attached, which happens before onCreate.
        mServiceApi1 = new WVRService_api1(this);

        // This service's own package is always allowed, along with the fixed package names added
        // below.
        mWhiteList.add(getPackageName());
        mWhiteList.add("com.htc.vr.core.server.settings");
        mWhiteList.add("com.htc.vr.bledevice");
        mWhiteList.add("com.htc.vr.test.bctester");
        mWhiteList.add("com.htc.wavevr.settings");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boolean res = super.onUnbind(intent);
        Logger.Log("onUnbind: intent=" + intent);

        return res;
    }

    /**
     * Below Android O this does nothing. On O and later it creates an IMPORTANCE_NONE notification
     * channel and calls startForeground. Any exception is logged and swallowed, so onStartCommand
     * continues either way.
     */
    private void emergeToForeground(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            Logger.Log("Start foreground service.");
            try {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                String id = "channel.id.wvrservice";
                CharSequence name = "Notifications";
                int importance = NotificationManager.IMPORTANCE_NONE;
                NotificationChannel channel = new NotificationChannel(id, name, importance);

                notificationManager.createNotificationChannel(channel);

                Notification notification = new Notification.Builder(getApplicationContext(), id)
                    .setContentTitle("WVRService is running")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
                startForeground(1234, notification);
            } catch (Exception e) {
                Logger.Error(e.toString());
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.Log("startId: " + startId + " Intent: " + intent);

        // Calling startForeground here lets a start made through startForegroundService meet the
        // platform's requirement. stopForeground(true) then drops the foreground state and removes
        // the notification.
        emergeToForeground();

        stopForeground(true);

        // A null intent skips all action handling.
        if (intent != null) {
            String action = intent.getAction();
            // A missing action falls through to the unknown-action branch.
            switch (action == null ? "" : action) {
            case ACTION_LAUNCH_HOME:
                Logger.Log("Try launch VR HOME application");
                launchHome(this);
                break;
            case ACTION_SET_STRING:
                setString(intent.getExtras());
                break;
            case ACTION_GET_STRING:
                getString(intent.getExtras());
                break;
            default:
                Logger.Log("Unknow action: " + action);
                break;
            }
        }

        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed until a new start request arrives.
        return START_NOT_STICKY;
    }

    private void launchHome(Context context) {
        Logger.Log("launchHome");

        final PackageManager pm = context.getPackageManager();
        Intent intent = new Intent();
        intent.setAction(OEMSERVICE_ACTION);
        // Only services declared for OEMSERVICE_ACTION are found. With several matches only the
        // first in the returned list is started; with two results, index 0 is started and the
        // other is only logged.
        List<ResolveInfo> listInfo = pm.queryIntentServices(intent, PackageManager.GET_SERVICES);
        if (listInfo.size() > 0) {
            Logger.Log("Found " + listInfo.size() + " VRAssist service in this device.");
            if (listInfo.size() > 1) {
                Logger.Warning("There are more than one VRAssist service in this device.");
            }
            for (ResolveInfo info : listInfo) {
                Logger.Log("VRAssist Service Package: " + info.serviceInfo.packageName +
                           ", Class: " + info.serviceInfo.name);
            }
            Logger.Log("Tyt to start VRAssist service.");
            String package_name = listInfo.get(0).serviceInfo.packageName;
            String class_name = listInfo.get(0).serviceInfo.name;

            Intent serviceIntent = new Intent().setClassName(package_name, class_name);
            // The started service receives its own action string, which differs from the one used
            // to find it.
            serviceIntent.setAction("vive.wave.vr.oem.action.LAUNCH_HOME");
            // On Android O and later, startForegroundService is used so the start is allowed while
            // the app is in the background. The target service is then expected to call
            // startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } else {
            Logger.Warning("Cannot find VRAssist service in this device.");
        }
    }

    private void setString(Bundle extras) {
        // A start intent without extras is treated as an empty bundle, which leads to the
        // missing-parameter warning below.
        if (extras == null) extras = Bundle.EMPTY;
        String name = extras.getString(NAME);
        String value = extras.getString(VALUE);

        Logger.Log("(" + name + ", " + value + ")");

        if (name == null || value == null) {
            Logger.Warning("The input paraterm incorrect.");
            return;
        }

        try {
            // This is a direct in-process call. RemoteException is declared only by the AIDL
            // signature, and its stack trace is printed if thrown.
            mServiceApi1.setString(name, value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void getString(Bundle extras) {
        if (extras == null) extras = Bundle.EMPTY;
        String name = extras.getString(NAME);

        if (name == null) {
            Logger.Warning("The input paraterm incorrect.");
            return;
        }

        try {
            // The value is only logged, never returned or sent anywhere. Outside a binder
            // transaction, Binder.getCallingUid yields this process's own UID.
            String value = mServiceApi1.getString(name);
            Logger.Log(getPackageManager().getNameForUid(Binder.getCallingUid()) + " get " + name + " = " + value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
