/*
 * Keeps a service binding alive. bindService() binds the private mConnection, whose
 * onServiceConnected stores the binder, links mDeathRecipient to it and then calls the subclass's
 * own onServiceConnected. When the binder dies, the recipient drops it, unbinds and calls
 * bindService() again, so the subclass hears of the fresh connection through the same callback.
 * Subclasses supply the Context and the Intent, and both are asked for anew on every bind.
 */
package com.htc.vr.sdk.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

/**
 * A ServiceConnection that binds itself to the service named by getBindServiceIntent() and binds
 * again when the bound service's binder dies. Subclasses get onServiceConnected /
 * onServiceDisconnected as from a plain ServiceConnection.
 */
public abstract class ServiceRebindableConnection implements ServiceConnection {
    private static final String TAG = "ServiceRebindableConnection";

    private final String mName;
    private IBinder mBinder;

    private final IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.d(TAG, mName + " binderDied(), rebind");
            // Cleared first so that a later unbindService() skips unlinking from the dead binder.
            mBinder = null;
            getContext().unbindService(mConnection);
            bindService();
        }
    };

    // Bound in place of this object, so that the binder is watched whatever the subclass does in
    // onServiceConnected.
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                mBinder = iBinder;
                // If linking throws, the binding stays but no death recipient is registered, so a
                // later death does not rebind; the subclass is still told of the connection.
                iBinder.linkToDeath(mDeathRecipient, 0);
            } catch (RemoteException e) {
                Log.d(TAG, mName + " linkToDeath() e = " + e);
            }
            ServiceRebindableConnection.this.onServiceConnected(componentName, iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            ServiceRebindableConnection.this.onServiceDisconnected(componentName);
        }
    };

    public ServiceRebindableConnection(String name) {
        mName = name;
    }

    public boolean bindService() {
        // Returns false when the system could not bind the service; the subclass callbacks then
        // never arrive for this attempt.
        boolean bound = getContext().bindService(getBindServiceIntent(), mConnection, Context.BIND_AUTO_CREATE);
        Log.d(TAG, mName + " bindService() bound = " + bound);
        return bound;
    }

    /** Releases the binding; a later death of the service no longer rebinds it. */
    public void unbindService() {
        if (mBinder != null) {
            mBinder.unlinkToDeath(mDeathRecipient, 0);
        }
        getContext().unbindService(mConnection);
    }

    protected abstract Intent getBindServiceIntent();

    protected abstract Context getContext();
}
