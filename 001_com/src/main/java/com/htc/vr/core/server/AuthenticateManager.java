/*
 * Keeps the native server informed of the selected HMD and controller device services, and keeps
 * the bound connections to those services in step with that selection. The constructor calls
 * read() to load the selection from the auth content URI, then pushes the encoded DevicePackage to
 * NativeServer. start() registers an observer on that URI, binds the first HMD and controller
 * entries, and binds any camera stub that read() chose; each later change repeats read() and the
 * push. read() rebinds a client only after start() has created it, so calls must run constructor,
 * then start(), then stop(); stop() unbinds everything and unregisters the observer.
 */
package com.htc.vr.core.server;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;

import com.htc.vr.core.nano.DevicePackage;
import com.htc.vr.core.nano.DevicePackageInfo;
import com.htc.vr.core.nano.VRCORE;
import com.htc.vr.tools.VRData;
import com.htc.vr.tools.VRData2;

import java.util.List;

public class AuthenticateManager {

    /**
     * Fallback camera service component, used when the selected HMD service does not offer camera
     * support.
     */
    private static final String DEVICE_CAMERA_PKGNAME    = "com.htc.vr.core.camera.apk";
    private static final String DEVICE_CAMERA_SERVICENAME  = "com.htc.vr.core.camera.apk.DefaultService";
    /**
     * A service must declare this intent category for getResolveInfo to find it, and only then can
     * it become a new device selection.
     */
    private static final String DEVICE_CATEGORY = "com.htc.intent.category.VRDEV";
    private Context           mContext;

    private ExtServiceStub    mControllerClient;
    private ExtServiceStub    mHmdClient;
    private DevicePackage mAuthenticate;
    private ContentResolver   mContentResolver;
    private ServiceConnection mServiceConnection;

    /**
     * Stays null unless read() decided the fallback camera service is needed.
     */
    private ExtServiceStub    mCameraDevice = null;

    /**
     * With a null Handler, onChange runs on whichever thread delivers the notification. Each
     * change re-reads the selection, which may rebind services, and then pushes the new encoding
     * to the native side.
     */
    private ContentObserver   mAuthenticateDataObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            read(mContentResolver);
            NativeServer.setAuthenticatePackages(NativeServer.encode(mAuthenticate));
        }
    };

    /**
     * At this point both clients are null, so read() only records the selection and picks a camera
     * stub; it binds nothing.
     */
    public AuthenticateManager(Context c, ServiceConnection serviceConnection) {
        mAuthenticate = new DevicePackage();
        mServiceConnection = serviceConnection;
        mContext = c;
        mContentResolver = c.getContentResolver();
        read(mContentResolver);
        NativeServer.setAuthenticatePackages(NativeServer.encode(mAuthenticate));
    }

    /**
     * Must follow construction, because it reads packagesHmd[0] and packagesController[0], which
     * read() always sets to one-element arrays.
     */
    public void start() {
        Logger.Log("bind device services");
        mContentResolver.registerContentObserver(VRData2.Auth.URI, true, mAuthenticateDataObserver);
        mHmdClient = new ExtServiceStub(mContext, mAuthenticate.packagesHmd[0].packageName, mAuthenticate.packagesHmd[0].serviceName, mServiceConnection);
        mControllerClient = new ExtServiceStub(mContext, mAuthenticate.packagesController[0].packageName, mAuthenticate.packagesController[0].serviceName, mServiceConnection);
        mHmdClient.bind();
        mControllerClient.bind();
        // The camera stub is bound here because read() does not bind it while the HMD client is
        // still null.
        if (mCameraDevice != null){
            mCameraDevice.bind();
            mCameraDevice.setRebindDelayTime(-1);
        }
    }

    /**
     * Requires a prior start(), since both clients are dereferenced without null checks.
     */
    public void stop() {
        Logger.Log("unbind device services");
        mHmdClient.unbind();
        mControllerClient.unbind();
        mHmdClient = null;
        mControllerClient = null;
        if (mCameraDevice != null){
            mCameraDevice.unbind();
            mCameraDevice = null;
        }

        mContentResolver.unregisterContentObserver(mAuthenticateDataObserver);
    }

    DevicePackage read(ContentResolver contentResolver) {
        DevicePackageInfo selectPackage = new DevicePackageInfo();
        // Each stored value is split on "/" into package and service; for example "a.b/a.b.Svc"
        // gives package a.b and service a.b.Svc. A value without a slash makes index 1 throw
        // ArrayIndexOutOfBoundsException.
        String[] hmdParts = VRData.getString(contentResolver, VRData2.Auth.URI, VRData2.Auth.SELECTED_HMD).split("/");
        selectPackage.packageName = hmdParts[0];
        selectPackage.serviceName = hmdParts[1];

        DevicePackageInfo selectController = new DevicePackageInfo();
        String[] controllerParts = VRData.getString(contentResolver, VRData2.Auth.URI, VRData2.Auth.SELECTED_CONTROLLER).split("/");
        selectController.packageName = controllerParts[0];
        selectController.serviceName = controllerParts[1];

        //compare with current selection of hmd/controller service, if changed, rebind
        if (mHmdClient != null) {
            Logger.Log(VRCORE.Logger_Auth, "selectedHmd: " + mHmdClient);
            // compareDriver is true only when the selection differs from the bound component and
            // the new component resolves as a device service, so an unchanged or unresolvable
            // choice keeps the current binding.
            if (compareDriver(selectPackage, mHmdClient.name)) {
                mHmdClient.unbind();

                mHmdClient = new ExtServiceStub(mContext, selectPackage.packageName, selectPackage.serviceName, mServiceConnection);
                Logger.Log(VRCORE.Logger_BC, "[BC] AuthenticateManager::Bind HMD DeviceService");
                mHmdClient.bind();
            }
        }

        if (mControllerClient != null) {
            Logger.Log(VRCORE.Logger_Auth, "selectedController: " + mControllerClient);
            if (compareDriver(selectController, mControllerClient.name)) {
                mControllerClient.unbind();
                mControllerClient = new ExtServiceStub(mContext, selectController.packageName, selectController.serviceName, mServiceConnection);
                Logger.Log(VRCORE.Logger_BC, "[BC] AuthenticateManager::Bind Controller DeviceService");
                mControllerClient.bind();
            }
        }

        // The new selection is stored whether or not the clients were rebound above.
        mAuthenticate.packagesHmd = new DevicePackageInfo[]{selectPackage};
        mAuthenticate.packagesController = new DevicePackageInfo[]{selectController};
        // Before start() the stub returned here is only kept, for start() to bind. After it, a
        // camera still needed keeps its bound stub, a newly needed one is bound, and one no
        // longer needed is unbound.
        ExtServiceStub camera = checkDeviceServiceCamera(selectPackage.packageName, selectPackage.serviceName);
        if (mHmdClient != null) {
            if (camera != null && mCameraDevice != null) {
                camera = mCameraDevice;
            } else if (camera != null) {
                camera.bind();
                camera.setRebindDelayTime(-1);
            } else if (mCameraDevice != null) {
                mCameraDevice.unbind();
            }
        }
        mCameraDevice = camera;

        return mAuthenticate;
    }

    /**
     * A true result means "switch to the new component"; an equal component returns false without
     * querying the package manager.
     */
    private boolean compareDriver(DevicePackageInfo selectPackage, ComponentName selected) {
        ComponentName newComponent = new ComponentName(selectPackage.packageName, selectPackage.serviceName);
        if (!newComponent.equals(selected)) {
            Logger.Log("selected device changed");
            Logger.Log("new: " + newComponent);
            Logger.Log("old: " + selected);

            if (checkDevicePackage(newComponent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Queries the component's package for services with the device category and matches the class
     * name exactly; a null list counts as no match. The "count: 0" log also prints when a
     * non-empty list has no match.
     */
    private boolean checkDevicePackage(ComponentName component) {
        List<ResolveInfo> resolveInfo = getResolveInfo(mContext, component.getPackageName());

        if (resolveInfo != null) {
            Logger.Log(VRCORE.Logger_Auth, "device package count:" + resolveInfo.size());
            for (ResolveInfo info : resolveInfo) {
                if (info.serviceInfo.name.equals(component.getClassName())) {
                    return true;
                }
            }
        }

        Logger.Log(VRCORE.Logger_Auth, "device package count: 0");
        return false;
    }

    /**
     * A null packageName leaves the intent unrestricted, so services in every package with the
     * category are returned.
     */
    List<ResolveInfo> getResolveInfo(Context c, String packageName) {
        Logger.Log(VRCORE.Logger_Auth, "get package info: " + packageName);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(DEVICE_CATEGORY);
        if (packageName != null) {
            intent.setPackage(packageName);
        }

        PackageManager manager = c.getPackageManager();
        List<ResolveInfo> resolveInfo = manager.queryIntentServices(intent, PackageManager.GET_META_DATA);

        //log count for debug
        Logger.Log("device package count:" + ((resolveInfo == null) ? 0 : resolveInfo.size()));
        return resolveInfo;
    }

    /**
     * Returns the fallback stub when supportCamera is false or the component is not installed; a
     * missing supportCamera key reads as false. Otherwise it unbinds and clears any current camera
     * and returns null. When the service has no meta-data it returns null without touching
     * mCameraDevice, but read() then unbinds that camera if the HMD client exists.
     */
    private ExtServiceStub checkDeviceServiceCamera(String packageName, String serviceName) {
        ComponentName component = new ComponentName(packageName, serviceName);
        try {
            ServiceInfo service = this.mContext.getPackageManager().getServiceInfo(component, PackageManager.GET_META_DATA);
            Bundle metaData = service.metaData;
            if (metaData != null) {
                boolean supportCameraService = metaData.getBoolean("supportCamera");
                Logger.Log("supportCamera : "+supportCameraService);
                if (supportCameraService == false) {
                    Logger.Log("HMD doesn't support Camera, bind default android camera");
                    return new ExtServiceStub(mContext, DEVICE_CAMERA_PKGNAME, DEVICE_CAMERA_SERVICENAME, mServiceConnection);
                }
                if (mCameraDevice != null) {
                    mCameraDevice.unbind();
                    mCameraDevice = null;
                }
            }
            return null;

        } catch (PackageManager.NameNotFoundException e) {
            Logger.Log("checkDeviceServiceCamera : "+e.toString());
            Logger.Log(component+"is not exist, bind default android camera");

            return new ExtServiceStub(mContext, DEVICE_CAMERA_PKGNAME, DEVICE_CAMERA_SERVICENAME, mServiceConnection);
        }
    }
}
