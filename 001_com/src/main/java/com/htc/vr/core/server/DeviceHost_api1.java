/*
 * Accepts binder calls from device plugin services and forwards their button, analog, proximity
 * and home requests into the server. Most calls carry a serialized DevicePackageInfo naming the
 * caller, and only a caller matching the HMD or controller currently selected in VRData2.Auth is
 * served. The two selections are read in the constructor and reread by a ContentObserver whenever
 * that data changes, so checkDevice always compares against the latest values. Accepted input
 * events go to the injected VRAssistHelper, and onDestroy must be called to drop the observer
 * registration.
 */
package com.htc.vr.core.server;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.PointF;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.htc.vr.core.nano.DevicePackageInfo;
import com.htc.vr.core.nano.VRCORE;
import com.htc.vr.core.nano.VRDebugFlag;
import com.htc.vr.sdk.pluginkit.IVRDeviceHost_api1;
import com.htc.vr.tools.Utils;
import com.htc.vr.tools.VRData;
import com.htc.vr.tools.VRData2;

import java.io.IOException;
import java.util.HashMap;

import javax.inject.Inject;

public class DeviceHost_api1 extends IVRDeviceHost_api1.Stub {
    public final static String ACTION_BUTTON = "vrcore.server.action.BUTTON";

    /**
     * mHmdInfo and mControllerInfo hold the selected HMD and controller services; the observer
     * replaces them whole rather than changing their fields, and checkDevice compares every caller
     * against them.
     */
    private DeviceHostService mOwner;
    private DevicePackageInfo mHmdInfo;
    private DevicePackageInfo mControllerInfo;

    @Inject
    Logger mLogger;
    @Inject
    VRAssistHelper mAssistHelper;
    @Inject
    DebugFlag mDebugFlag;

    private static final long LONG_PRESS_TICKS = 1000000000L;


    private HashMap<Integer, Long> dev_last_ticks = new HashMap<Integer, Long>();

    public DeviceHost_api1(DeviceHostService owner) {
        Logger.Log( "DeviceHost_api1 " + owner);
        VRServerApp app = (VRServerApp) owner.getApplication();
        // Injection runs before anything else so the @Inject fields are set before the constructor
        // continues and before any binder call can arrive.
        app.getAppComponent().inject(this);

        mOwner = owner;
        ContentResolver resolver = mOwner.getContentResolver();
        // Both selections are read once here, so checkDevice has values even if the observer never
        // fires.
        mHmdInfo = getSelectedDevice(VRData2.Auth.SELECTED_HMD);
        mControllerInfo = getSelectedDevice(VRData2.Auth.SELECTED_CONTROLLER);
        // With notifyForDescendants true, a change anywhere under VRData2.Auth.URI triggers a
        // reread; mDataObserver is already set here because field initializers run before the
        // constructor body.
        resolver.registerContentObserver(VRData2.Auth.URI,true, mDataObserver);
    }

    /** The owner service is destroyed: the selection is no longer followed. */
    void onDestroy() {
        // The resolver keeps the registered observer, and the anonymous observer holds a reference
        // to this instance, so skipping this keeps both reachable.
        mOwner.getContentResolver().unregisterContentObserver(mDataObserver);
    }

    private ContentObserver mDataObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Any change rereads both keys, whichever one actually changed.
            mHmdInfo = getSelectedDevice(VRData2.Auth.SELECTED_HMD);
            mControllerInfo = getSelectedDevice(VRData2.Auth.SELECTED_CONTROLLER);
            Logger.Log(VRCORE.Logger_Auth,"hmd: "+mHmdInfo.packageName+"/"+mHmdInfo.serviceName);
            Logger.Log(VRCORE.Logger_Auth,"controller: "+mControllerInfo.packageName+"/"+mControllerInfo.serviceName);
        }
    };

    @Override
    public boolean isRunning(byte[] data) throws RemoteException {

        // The calls that take data share this pattern: decode the caller, return false unless it
        // is a selected device, then act.
        DevicePackageInfo info = getDevicePackageInfo(data);
        if (!checkDevice(info))
            return false;
        Logger.Log(VRCORE.Logger_BC, "[BC] IVRDeviceHost_api1::isRunning");
        // Reports the static flag owned by VRService_api1, not any state of the calling device.
        return VRService_api1.sIsRunning;
    }

    @Override
    public boolean SetButtonValue(byte[] data,int devId, int button, int ACTION, long ticks) {
        Logger.Log(VRCORE.Logger_Button,"SetButtonValue: devId(" + devId + "), type(" + button + "), buttonID("+ACTION+"), ticks("+ticks+")");
        // The id is checked before data is decoded, so a negative id is rejected without parsing.
        if(devId < 0){
            Logger.Warning("SetButtonValue: the device id is invalid.");
            return false;
        }

        DevicePackageInfo info = getDevicePackageInfo(data);
        if (!checkDevice(info))
            return false;
        Logger.Log(VRCORE.Logger_BC, "[BC] IVRDeviceHost_api1::SetButtonValue");
        // Only a selected HMD or controller reaches the helper, and the event is passed on with
        // its ticks unchanged.
        mAssistHelper.onButtonEvent(devId, button, ACTION, ticks);

        return true;
    }

    @Override
    public boolean SetAnalogValue(byte[] data,int devId, int axis, PointF pos, long ticks) {
        Logger.Log(VRCORE.Logger_Button,"SetAnalogValue: devId(" + devId + "), analogID(" + axis + "), axis("+pos.x+", "+pos.y+")"+", ticks("+ticks+")");
        if(devId < 0){
            Logger.Warning("SetAnalogValue: the device id is invalid.");
            return false;
        }

        DevicePackageInfo info = getDevicePackageInfo(data);
        if (!checkDevice(info))
            return false;
        Logger.Log(VRCORE.Logger_BC, "[BC] IVRDeviceHost_api1::SetAnalogValue");
        mAssistHelper.onAnalogData(devId, axis, pos, ticks);
        return true;
    }

    @Override
    public boolean launchHome(byte[] data) throws RemoteException {

        DevicePackageInfo info = getDevicePackageInfo(data);
        if (!checkDevice(info))
            return false;
        Logger.Log(VRCORE.Logger_BC, "[BC] IVRDeviceHost_api1::launchHome");
        Logger.Log("Launch VR HOME application");
        // Home is launched through WVRService with ACTION_LAUNCH_HOME; true means the start
        // request was made, not that home is running.
        mOwner.startService(new Intent(mOwner, WVRService.class).setAction(WVRService.ACTION_LAUNCH_HOME));
        return true;
    }

    @Override
    public void triggerProximity(boolean isProximity) throws RemoteException {
        // This call has no data argument, so no caller check is made before the helper is told.
        Logger.Log(VRCORE.Logger_BC, "[BC] IVRDeviceHost_api1::triggerProximity");
        mAssistHelper.triggerProximity(isProximity);
    }

    @Deprecated
    @Override
    public byte[] getDebugFlag() throws RemoteException {
        // Each logger bit of the current flag goes into its own field, for example the Logger_Pose
        // bit into removedFiled3, and the message is serialized with NativeServer.encode.
        VRDebugFlag flag = new VRDebugFlag();
        long enable = Logger.get();
        flag.removedFiled1 = Utils.getBitValue(enable, VRCORE.Logger_Enable);
        flag.removedFiled2 = Utils.getBitValue(enable, VRCORE.Logger_Performance);
        flag.removedFiled3 = Utils.getBitValue(enable, VRCORE.Logger_Pose);
        flag.removedFiled4 = Utils.getBitValue(enable, VRCORE.Logger_Display);
        flag.removedFiled5 = Utils.getBitValue(enable, VRCORE.Logger_Auth);
        flag.removedFiled6 = Utils.getBitValue(enable, VRCORE.Logger_Button);
        flag.removedFiled7 = Utils.getBitValue(enable, VRCORE.Logger_Axis);
        flag.removedFiled8 = Utils.getBitValue(enable, VRCORE.Logger_Event);
        flag.removedFiled9 = Utils.getBitValue(enable, VRCORE.Logger_Attr);
        flag.removedFiled10 = Utils.getBitValue(enable, VRCORE.Logger_BC);
        Logger.Log(VRCORE.Logger_BC, "[BC] IVRDeviceHost_api1::getDebugFlag");
        return NativeServer.encode(flag);
    }

    @Override
    public long getLoggerFlag() throws RemoteException {
        // Returns the same static mask that Logger.Log(int, String) tests for each category.
        Logger.Log(VRCORE.Logger_BC, "[BC] IVRDeviceHost_api1::getLoggerFlag");
        return Logger.get();
    }

    /**
     * Empty names are rejected first; then a match with either selection is enough, and on
     * rejection both selections are logged for comparison.
     */
    private boolean checkDevice(DevicePackageInfo info) {

        if( info.packageName.isEmpty() || info.serviceName.isEmpty()){
            Logger.Error( "Empty package info" + info.packageName + "/" + info.serviceName );
            return false;
        }

        if(equals(info,mHmdInfo)){
            return true;
        }

        if(equals(info,mControllerInfo)){
            return true;
        }

        Logger.Error(info.packageName+"/"+info.serviceName+" is not selected!");
        Logger.Log(VRCORE.Logger_Auth,"hmd: "+mHmdInfo.packageName+"/"+mHmdInfo.serviceName);
        Logger.Log(VRCORE.Logger_Auth,"controller: "+mControllerInfo.packageName+"/"+mControllerInfo.serviceName);

        return false;
    }

    /**
     * Parses the caller's bytes into a fresh DevicePackageInfo with the protobuf nano reader.
     */
    private DevicePackageInfo getDevicePackageInfo(byte[] data){
        DevicePackageInfo info = new DevicePackageInfo();
        CodedInputByteBufferNano input = CodedInputByteBufferNano.newInstance(data);
        try {
            info.mergeFrom(input);
        } catch (IOException e) {
            // A parse failure only prints the stack trace; the partly filled message is still
            // returned, and checkDevice rejects it if either name is empty.
            e.printStackTrace();
        }
        Logger.Log(VRCORE.Logger_Auth,"device service is "+ info.packageName+"/"+info.serviceName);
        return info;
    }

    @Override
    public ParcelFileDescriptor makeGrpcConnection() throws RemoteException {
        // No caller check; the descriptor comes straight from NativeServer.makeConnection.
        Logger.Log(VRCORE.Logger_BC, "[BC] IVRDeviceHost_api1::makeGrpcConnection");
        return NativeServer.makeConnection();
    }

    // The selection is stored as "package/service".
    private DevicePackageInfo getSelectedDevice(String type){
        ContentResolver resolver = mOwner.getContentResolver();
        String selectService = VRData.getString(resolver,VRData2.Auth.URI,type);
        String[] parts = selectService.split("/");
        DevicePackageInfo devicePackageInfo = new DevicePackageInfo();
        // For a stored value "a.b/a.b.Svc", packageName becomes "a.b" and serviceName "a.b.Svc".
        devicePackageInfo.packageName = parts[0];
        devicePackageInfo.serviceName = parts[1];
        return devicePackageInfo;
    }

    /**
     * A two-argument helper, not an override of Object.equals: true only when both are non-null
     * and both names match, so "p/s" against "p/t" gives false.
     */
    public boolean equals(DevicePackageInfo info1, DevicePackageInfo info2){
        boolean result = false;
        if(info1 == null || info2 == null) {
            return result;
        }
        if(info1.packageName.equals(info2.packageName) && info1.serviceName.equals(info2.serviceName)){
            result = true;
        }
        return result;
    }
}
