// Stands in for what every outside service shares on a device: its package and service as the
// device image declares them (package manager entry, intent filters, metadata), the binder a bind
// of it hands out, and the death of its process (kill()), which Robolectric's local binders never
// have by themselves.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IBinder.DeathRecipient;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public abstract class StandInService {
    public final ComponentName component;
    protected Application app;
    private volatile IBinder mBinder;
    private final List<DeathRecipient> mRecipients = new ArrayList<>();

    protected StandInService(ComponentName component) {
        this.component = component;
    }

    /** The binder of a fresh start of the service's process. */
    protected abstract IBinder create();

    /** The intents the app binds the service with. */
    protected abstract List<Intent> bindIntents();

    protected abstract IntentFilter filter();

    protected Bundle metaData() {
        return null;
    }

    /** The binder a bind hands out now. */
    public IBinder binder() {
        return mBinder;
    }

    /** How many death recipients are linked to the live binder. */
    public int linked() {
        synchronized (mRecipients) {
            return mRecipients.size();
        }
    }

    /**
     * The process dies: its binder is dead from now on, the next bind gets the binder of a new
     * start, and every death recipient linked to the old one is told.
     */
    public void kill() {
        List<DeathRecipient> dying;
        synchronized (mRecipients) {
            dying = new ArrayList<>(mRecipients);
            mRecipients.clear();
            mBinder = create();
        }
        register();
        // Recipients are told on the calling thread, once the new binder is already registered,
        // whereas Android delivers binderDied on a binder thread of the linking process.
        for (DeathRecipient r : dying) r.binderDied();
    }

    void install(Application app) throws PackageManager.NameNotFoundException {
        this.app = app;
        ServiceInfo info = new ServiceInfo();
        info.packageName = component.getPackageName();
        info.name = component.getClassName();
        info.exported = true;
        info.metaData = metaData();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).addOrUpdateService(info);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, filter());
        mBinder = create();
        register();
    }

    private void register() {
        for (Intent intent : bindIntents()) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, mBinder);
        }
    }

    // The stand-in binders' linkToDeath / unlinkToDeath / isBinderAlive call these.

    protected void link(IBinder binder, DeathRecipient recipient) {
        synchronized (mRecipients) {
            // Linking to a binder that is no longer the live one is silently ignored here, whereas
            // Android's linkToDeath on a dead binder throws a RemoteException.
            if (binder == mBinder) mRecipients.add(recipient);
        }
    }

    protected boolean unlink(IBinder binder, DeathRecipient recipient) {
        synchronized (mRecipients) {
            if (binder != mBinder) return false;
            if (!mRecipients.remove(recipient)) throw new NoSuchElementException("not linked");
            return true;
        }
    }

    protected boolean alive(IBinder binder) {
        return binder == mBinder;
    }
}
