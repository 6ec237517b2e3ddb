/*
 * Builds a VRDebugFlag snapshot from debug settings in the content provider plus the current
 * logger bit mask, and pushes its encoding to NativeServer. The push happens once at construction
 * and again on every change under the log settings URI. read() gathers the values, and the
 * observer repeats the same read-and-push.
 */
package com.htc.vr.core.server;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

import com.htc.vr.core.nano.VRCORE;
import com.htc.vr.core.nano.VRDebugFlag;
import com.htc.vr.tools.Utils;
import com.htc.vr.tools.VRData;

import javax.inject.Inject;

@Deprecated
public class DebugFlag
{
    /**
     * Set by DebugFlag_MembersInjector; read() itself calls Logger statically.
     */
    @Inject Logger mLogger;

    private ContentResolver mContentResolver;
    private VRDebugFlag     mValue;
    
    public DebugFlag(Context c)
    {
        mContentResolver = c.getContentResolver();
        // The observer field, though declared below, is initialized before the constructor body
        // runs, so it is not null here.
        mContentResolver.registerContentObserver(VRData.Log.URI, true, mLogDataObserver);
        mValue = read(mContentResolver);
        NativeServer.setDebugFlag(NativeServer.encode(mValue));
    }

    private ContentObserver mLogDataObserver = new ContentObserver(null)
    {
        @Override
        public void onChange(boolean selfChange, Uri uri)
        {
            super.onChange(selfChange, uri);
            mValue = read(mContentResolver);
            NativeServer.setDebugFlag(NativeServer.encode(mValue));
        }
    };

    /**
     * Only the Log URI is observed, so a change to the build flag under the System URI reaches the
     * native side only with the next Log change.
     */
    public VRDebugFlag read(ContentResolver cr)
    {
        Logger.Log("DebugFlag update");
        VRDebugFlag dbgFlags = new VRDebugFlag();
        dbgFlags.timewarp = VRData.getBoolean(cr, VRData.Log.URI, VRData.Log.TIMEWARP_DEBUG);
        dbgFlags.switchSingleBuffer = VRData.getBoolean(cr, VRData.Log.URI, VRData.Log.SWITCH_SINGLE_BUFFER_DEBUG);
        dbgFlags.switchAsyncTimewarp = VRData.getBoolean(cr, VRData.Log.URI, VRData.Log.SWITCH_ASYNC_TIMEWARP_DEBUG);
        // Integer.valueOf throws NumberFormatException when the stored string is not a decimal
        // integer.
        dbgFlags.buildFlag = Integer.valueOf(VRData.getString(cr, VRData.System.URI, VRData.System.BUILD_FLAG));
        dbgFlags.switchPresentationMode = VRData.getBoolean(cr, VRData.Log.URI, VRData.Log.SWITCH_PRESENTATION_MODE_DEBUG);
        dbgFlags.gameFreeRunMode = VRData.getBoolean(cr, VRData.Log.URI, VRData.Log.GAME_FREERUN_MODE_DEBUG);
        dbgFlags.upDownRendering = VRData.getBoolean(cr, VRData.Log.URI, VRData.Log.UP_DOWN_RENDERING_DEBUG);
        dbgFlags.recordFromGL = VRData.getBoolean(cr, VRData.Log.URI, VRData.Log.RECORD_FROM_GL_DEBUG);
        dbgFlags.enable88Fps = VRData.getBoolean(cr, VRData.Log.URI, VRData.Log.ENABLE_88_FPS_DEBUG);
        dbgFlags.customizedFps = VRData.getInt(cr, VRData.Log.URI, VRData.Log.CUSTOMIZED_FPS_DEBUG);
        dbgFlags.enableDisplayFps = VRData.getBoolean(cr, VRData.Log.URI, VRData.Log.ENABLE_DISPLAY_FPS_DEBUG);
        dbgFlags.enableOverridePredict = VRData.getBoolean(cr, VRData.Log.URI, VRData.Log.OVERRIDE_PREDICT_DEBUG);
        dbgFlags.predictOfGetpose = VRData.getInt(cr, VRData.Log.URI, VRData.Log.PREDICT_OF_GETPOSE_DEBUG);
        dbgFlags.predictOfATW = VRData.getInt(cr, VRData.Log.URI, VRData.Log.PREDICT_OF_ATW_DEBUG);

        // Each removedFiledN gets one bit of the logger mask through Utils.getBitValue, chosen by
        // the matching VRCORE constant.
        long flags = Logger.get();
        dbgFlags.removedFiled1 = Utils.getBitValue(flags, VRCORE.Logger_Enable);
        dbgFlags.removedFiled2 = Utils.getBitValue(flags, VRCORE.Logger_Performance);
        dbgFlags.removedFiled3 = Utils.getBitValue(flags, VRCORE.Logger_Pose);
        dbgFlags.removedFiled4 = Utils.getBitValue(flags, VRCORE.Logger_Display);
        dbgFlags.removedFiled5 = Utils.getBitValue(flags, VRCORE.Logger_Auth);
        dbgFlags.removedFiled6 = Utils.getBitValue(flags, VRCORE.Logger_Button);
        dbgFlags.removedFiled7 = Utils.getBitValue(flags, VRCORE.Logger_Axis);
        dbgFlags.removedFiled8 = Utils.getBitValue(flags, VRCORE.Logger_Event);
        dbgFlags.removedFiled9 = Utils.getBitValue(flags, VRCORE.Logger_Attr);
        dbgFlags.removedFiled10 = Utils.getBitValue(flags, VRCORE.Logger_BC);

        return dbgFlags;
    }
}
