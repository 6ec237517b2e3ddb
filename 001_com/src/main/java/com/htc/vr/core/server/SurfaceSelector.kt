/*
 * Keeps surface records keyed by binder token in arrival order and exposes the oldest one still
 * registered as current.
 */
package com.htc.vr.core.server

import android.os.IBinder
import android.util.Log

/**
 * Select the surface for display
 */
internal class SurfaceSelector {
    private val mMap: MutableMap<IBinder, SurfaceRecord> = LinkedHashMap()
    private val mQueue: MutableList<SurfaceRecord> = ArrayList()

    /**
     * The first record added stays current until it is removed, then the next in line takes over;
     * this is null when none remain.
     */
    val current: SurfaceRecord? get() {
        return if (mQueue.size > 0) {
            mQueue[0]
        } else {
            null
        }
    }

    fun add(token: IBinder, record: SurfaceRecord): Boolean {
        // A duplicate token is rejected and the record already stored is kept.
        if (mMap.containsKey(token)) {
            Log.w(TAG, "SurfaceSelector: token is already in map, token=${token}")
            return false
        }

        mMap.put(token, record)
        mQueue.add(record)
        return true
    }

    fun remove(token: IBinder): SurfaceRecord? {
        if (!mMap.containsKey(token)) {
            Log.w(TAG, "SurfaceSelector: token is not in map, token=${token}")
            return null
        }

        val record = mMap.remove(token)
        record?.let {
            mQueue.remove(it)
        }
        return record
    }
}
