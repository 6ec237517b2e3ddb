// Stands in for the device manager service (package vive.wave.vr.device.manager, action
// vive.wave.intent.action.ACTION_DEVICEMANAGER): a plain binder, bound while VRService lives.
package standin;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;

public class DeviceManager extends StandInService {
    public static final String ACTION = "vive.wave.intent.action.ACTION_DEVICEMANAGER";

    public DeviceManager() {
        super(new ComponentName("vive.wave.vr.device.manager",
                "vive.wave.vr.device.manager.DeviceManagerService"));
    }

    @Override
    protected IBinder create() {
        // A local android.os.Binder ignores death links and always reports alive; here these three
        // calls go to StandInService's link, unlink and alive.
        return new Binder() {
            @Override
            public void linkToDeath(DeathRecipient r, int flags) {
                link(this, r);
            }

            @Override
            public boolean unlinkToDeath(DeathRecipient r, int flags) {
                return unlink(this, r);
            }

            @Override
            public boolean isBinderAlive() {
                return alive(this);
            }
        };
    }

    @Override
    protected List<Intent> bindIntents() {
        return List.of(new Intent(ACTION).setComponent(component));
    }

    @Override
    protected IntentFilter filter() {
        return new IntentFilter(ACTION);
    }
}
