/*
 * An Android service that reports its own lifetime to the shared VRAssistHelper, passing true when
 * created and false when destroyed; it offers no binding interface.
 */
package com.htc.vr.core.server.ext;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.htc.vr.core.server.VRAssistHelper;
import com.htc.vr.core.server.VRServerApp;

import javax.inject.Inject;

public class FotaService extends Service {


    @Inject
    VRAssistHelper mAssistHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        ((VRServerApp)getApplication()).getAppComponent().inject(FotaService.this);

        mAssistHelper.notifyFotaRunning(true);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAssistHelper.notifyFotaRunning(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
