/*
 * Content observer that rereads system_overlay_duration whenever the resolver reports a change on
 * the system URI. It posts the new value to the handler only when it differs from the last value
 * read. Because the handler goes to the ContentObserver constructor, onChange also runs on that
 * handler's thread.
 */
package com.htc.vr.core.server;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import com.htc.vr.tools.VRData;

/**
 * Watches the system rows of vr_data and tells the handler (what = 1, obj = duration) when
 * system_overlay_duration changes.
 */
public class SystemContentObserver extends ContentObserver {
    private static final String TAG = "SystemContentObserver";

    private final Context mContext;
    private final Handler mHandler;
    /**
     * Last value read; it stays -1 until the first read, so a first onChange on a present row
     * posts any value other than -1.
     */
    private int mDuration = -1;

    public SystemContentObserver(Context context, Handler handler) {
        super(handler);
        mContext = context;
        mHandler = handler;
    }

    public static void registerContentObserver(Context context, SystemContentObserver observer) {
        // false means only notifications for this exact URI, not for its descendants, reach
        // onChange.
        context.getContentResolver().registerContentObserver(VRData.System.URI, false, observer);
    }

    public static void unregisterContentObserver(Context context, SystemContentObserver observer) {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * Reads system_overlay_duration from vr_data (-1 when the row is missing).
     */
    public int getSystemOverlayDuration() {
        mDuration = VRData.getInt(mContext.getContentResolver(), VRData.System.URI,
                VRData.System.SYSTEM_OVERLAY_DURATION);
        return mDuration;
    }

    @Override
    public void onChange(boolean selfChange) {
        int last = mDuration;
        int duration = getSystemOverlayDuration();
        Log.d(TAG, "onChange() system_overlay_duration " + last + " -> " + duration);
        if (duration != last) {
            // For example, a change from 5 to 10 sends what 1 with obj Integer 10, while 5 to 5
            // sends nothing.
            mHandler.obtainMessage(1, duration).sendToTarget();
        }
    }
}
