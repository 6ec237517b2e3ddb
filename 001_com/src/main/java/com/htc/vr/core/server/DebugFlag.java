package com.htc.vr.core.server;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

import com.htc.vr.core.nano.VRDebugFlag;
import com.htc.vr.tools.Utils;
import com.htc.vr.tools.VRData;

import javax.inject.Inject;

/**
 * Gathers debug settings and logger bits into a VRDebugFlag and pushes them to the native side,
 * both at construction and on every change under the Log URI.
 */
@Deprecated
public class DebugFlag
{
    @Inject Logger mLogger;

    private ContentResolver mContentResolver;
    private VRDebugFlag     mValue;
    
    public DebugFlag(Context c)
    {
        mContentResolver = c.getContentResolver();
        // Field initializers run before the constructor body, so the observer declared below is
        // already set here.
        mContentResolver.registerContentObserver(VRData.Log.URI, true, mLogDataObserver);
        mValue = read(mContentResolver);
        NativeServer.setDebugFlag(NativeServer.encode(mValue));
    }

    /**
     * Only changes under VRData.Log.URI trigger this. A change to build_flag under the System URI
     * is picked up only at the next Log change.
     */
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

    public VRDebugFlag read(ContentResolver cr)
    {
        Logger.Log("DebugFlag update");
        VRDebugFlag dbgFlags = new VRDebugFlag();
        dbgFlags.timewarp = VRData.getBoolean(cr, VRData.Log.URI, "timewarp_debug");
        dbgFlags.switchSingleBuffer = VRData.getBoolean(cr, VRData.Log.URI, "switchSingleBuffer_debug");
        dbgFlags.switchAsyncTimewarp = VRData.getBoolean(cr, VRData.Log.URI, "switchAsyncTimewarp_debug");
        // build_flag must be a decimal integer string; otherwise Integer.valueOf throws and
        // construction fails.
        dbgFlags.buildFlag = Integer.valueOf(VRData.getString(cr, VRData.System.URI, "build_flag"));
        dbgFlags.switchPresentationMode = VRData.getBoolean(cr, VRData.Log.URI, "switchPresentationMode");
        dbgFlags.gameFreeRunMode = VRData.getBoolean(cr, VRData.Log.URI, "game_freerun_mode_debug");
        dbgFlags.upDownRendering = VRData.getBoolean(cr, VRData.Log.URI, "up_down_rendering_debug");
        dbgFlags.recordFromGL = VRData.getBoolean(cr, VRData.Log.URI, "record_from_gl_debug");
        dbgFlags.enable88Fps = VRData.getBoolean(cr, VRData.Log.URI, "enable88fps_debug");
        dbgFlags.customizedFps = VRData.getInt(cr, VRData.Log.URI, "customizedFps_debug");
        dbgFlags.enableDisplayFps = VRData.getBoolean(cr, VRData.Log.URI, "enableDisplayfps_debug");
        dbgFlags.enableOverridePredict = VRData.getBoolean(cr, VRData.Log.URI, "overrid_predict_debug");
        dbgFlags.predictOfGetpose = VRData.getInt(cr, VRData.Log.URI, "predict_of_getpose_debug");
        dbgFlags.predictOfATW = VRData.getInt(cr, VRData.Log.URI, "predict_of_atw_debug");

        long flags = Logger.get();
        // Bits are not mapped in order. For example, removedFiled4 takes bit 5 and removedFiled6
        // takes bit 3. Keep each field paired with its bit.
        dbgFlags.removedFiled1 = Utils.getBitValue(flags, 0);
        dbgFlags.removedFiled2 = Utils.getBitValue(flags, 1);
        dbgFlags.removedFiled3 = Utils.getBitValue(flags, 2);
        dbgFlags.removedFiled4 = Utils.getBitValue(flags, 5);
        dbgFlags.removedFiled5 = Utils.getBitValue(flags, 6);
        dbgFlags.removedFiled6 = Utils.getBitValue(flags, 3);
        dbgFlags.removedFiled7 = Utils.getBitValue(flags, 4);
        dbgFlags.removedFiled8 = Utils.getBitValue(flags, 7);
        dbgFlags.removedFiled9 = Utils.getBitValue(flags, 8);
        dbgFlags.removedFiled10 = Utils.getBitValue(flags, 9);

        return dbgFlags;
    }
}
