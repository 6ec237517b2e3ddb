/*
 * Binds one plugin service by explicit component and keeps it bound across process deaths.
 * Connection callbacks are passed on to mListener, and the binder is linked to death so binderDied
 * can post a rebind on a private HandlerThread after mDelay ms. A new connection cancels any
 * pending rebind, and the rebind runs only if the stub is still meant to be bound. bind and unbind
 * are synchronized and guarded by mBound.
 */
package com.htc.vr.core.server;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

import com.htc.vr.core.nano.VRCORE;

class ExtServiceStub implements ServiceConnection, IBinder.DeathRecipient {

    private Intent mIntent = new Intent();
    private IBinder mToken = null;
    private Context mContext;
    private boolean mBound = false;
    final ServiceConnection mListener;
    final ComponentName name;
    private Handler mHandler;
    private HandlerThread mHandlerThread = new HandlerThread("RebindThread");
    /**
     * The default rebind delay is 5000 ms; setRebindDelayTime can change it.
     */
    private final int DELAY = 1000 * 5;
    private int mDelay = DELAY ;


    public ExtServiceStub(Context c, String packageName, String serviceName, ServiceConnection connection) {
        mContext = c;
        this.name = new ComponentName(packageName, serviceName);
        this.mListener = connection;
        // Each instance starts its own thread, so rebinds never run on the thread that delivers
        // connection callbacks.
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        mIntent.setClassName(packageName, serviceName);
        // The START action travels with the explicit component to the bound service.
        mIntent.setAction("vrcore.plugin.action.START");
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (mListener != null)
            mListener.onServiceConnected(name, service);

        Logger.Log("cancel "+name+" rebind");
        // A successful connection makes a rebind that is still pending unnecessary.
        mHandler.removeCallbacks(mRebindRunnable);

        try {
            mToken = service;
            mToken.linkToDeath(ExtServiceStub.this, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (mListener != null)
            mListener.onServiceDisconnected(name);

        mToken.unlinkToDeath(this, 0);
    }

    @Override
    public void binderDied() {
        Logger.Warning("binderDied: " + ExtServiceStub.this);
        mToken.unlinkToDeath(this, 0);

        // A negative delay disables rebinding.
        if((mDelay < 0)){
            Logger.Log("not to rebind " + name);
            return;
        }

        Logger.Log("rebind "+name+" in "+ mDelay +"ms");
        // The rebind reads mDelay when death is reported, so a later setRebindDelayTime affects
        // only later deaths.
        mHandler.postDelayed(mRebindRunnable, mDelay);
    }

    final Runnable mRebindRunnable = new Runnable() {
        @Override
        public void run() {
            // If unbind was called while the rebind was pending, mBound is false and the stub
            // stays unbound.
            synchronized (ExtServiceStub.this) {
                if( !mBound ){
                    Logger.Log("after unbindService to cancel rebin "+name);
                    return;
                }
            }

            Logger.Log("rebind "+name);
            // unbind comes first so that mBound is false and bind is not skipped by its own guard.
            unbind();
            bind();
        }
    };

    @Override
    public String toString() {
        return name.toString();
    }

    public synchronized void unbind() {

        Logger.Log(VRCORE.Logger_Auth,"unbind " + name);
        if (!mBound) {
            return;
        }

        // Clearing the flag first is what lets the rebind and any second unbind see the stub as
        // unbound.
        mBound = false;
        mContext.unbindService(this);
    }

    public synchronized void bind() {

        Logger.Log(VRCORE.Logger_Auth,"bind " + name);
        if (mBound)
            return;

        // mBound is true only if the system accepted the bind; the connection itself arrives later
        // in onServiceConnected.
        mBound = mContext.bindService(mIntent, this, Context.BIND_AUTO_CREATE);
        if (!mBound) {
            Logger.Warning("Could not bind " + name);
        } else {
            Logger.Log("wait " + name +" connection.");
        }

    }

    /**
     * With 0 the rebind is posted without delay; any negative value stops rebinding after a death.
     */
    public void setRebindDelayTime(int delay){
        mDelay = delay;
    }
}
