/*
 * Gives each test the Robolectric application prepared by StandIns.install, a way to create and
 * bind any of its services without a ServiceConnection, and a Client that counts and stores every
 * callback the VR server makes. bind() keeps the VRService controller, so tests can drive that
 * service's lifecycle after binding it.
 */
package com.htc.vr.core.server;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.htc.vr.core.IVRClient_api1;
import com.htc.vr.core.IVRService;
import com.htc.vr.core.IVRService_api1;
import com.htc.vr.core.InteractionMode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

/** Shared test setup: the app with its stand-ins, its services bound with an Intent, a VR app client. */
final class AppHarness {
    final Application app = RuntimeEnvironment.getApplication();
    final StandIns standIns;
    ServiceController<VRService> vrService;

    AppHarness(boolean withOem) {
        // Installed at construction, before any service is bound through this harness.
        standIns = StandIns.install(app, withOem);
    }

    /** Creates the service from its Intent, as Android does on the first bind, and binds it. */
    <T extends Service> IBinder bind(Class<T> cls) {
        Intent intent = new Intent(app, cls);
        ServiceController<T> controller = Robolectric.buildService(cls, intent).create();
        // Only the VRService controller is kept; binding VRService a second time replaces the one
        // held.
        if (cls == VRService.class) vrService = (ServiceController<VRService>) controller;
        // Calls onBind directly on the created service, so the test gets whatever onBind returns
        // with no ServiceConnection in between.
        return controller.get().onBind(intent);
    }

    /** Binds VRService and negotiates API 1, as a VR app does. */
    IVRService_api1 vrApi() throws Exception {
        // getApi(1) returns a binder for the version-1 interface, which is wrapped here as
        // IVRService_api1.
        return IVRService_api1.Stub.asInterface(IVRService.Stub.asInterface(bind(VRService.class)).getApi(1));
    }

    /** A VR app's callback: records what the server tells it. */
    static class Client extends IVRClient_api1.Stub {
        final String version;
        /**
         * Counters rather than flags, so a test can check that serverReady or finishActivity came
         * exactly once.
         */
        int serverReady, finished;
        boolean hasExternalDisplay, dimScreen;
        IBinder oemBinder;
        InteractionMode mode;
        final List<Bundle> configs = new ArrayList<>();

        Client(String version) {
            this.version = version;
        }

        public String getSDKVersion() { return version; }
        public void serverReady(boolean ext, boolean dim) { serverReady++; hasExternalDisplay = ext; dimScreen = dim; }
        public void finishActivity() { finished++; }
        public void updateOEMInternalBinder(IBinder binder) { oemBinder = binder; }
        public void notifyConfigChanged(Bundle bundle) { configs.add(bundle); }
        public InteractionMode getInteractionMode() { return mode; }
    }
}
