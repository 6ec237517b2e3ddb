/*
 * Declares the entry points of the dependency graph: each inject method fills the @Inject fields
 * of one object that the caller already constructed, using providers from AppModule. The
 * @Singleton scope lets the module's @Singleton bindings be held once per component instance.
 */
package com.htc.vr.core.server.internal.di;

import com.htc.vr.core.server.DeviceHost_api1;
import com.htc.vr.core.server.NativeServer;
import com.htc.vr.core.server.VRAssistHelper;
import com.htc.vr.core.server.VRDataProvider2;
import com.htc.vr.core.server.VROverlayServiceManager;
import com.htc.vr.core.server.VRService_api1;
import com.htc.vr.core.server.WVRService;
import com.htc.vr.core.server.WVRService_api1;
import com.htc.vr.core.server.ext.FotaService;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(
    modules = {
        AppModule.class,
    }
)
public interface AppComponent {

  // Callers pass objects they created themselves, as FotaService does with itself in onCreate.
  void inject(VRService_api1 vrService_api1);
  void inject(DeviceHost_api1 deviceHost_api1);
  void inject(FotaService fotaService);
  void inject(NativeServer nativeServer);
  void inject(WVRService wvrService);
  void inject(VRAssistHelper vrAssistHelper);
  void inject(WVRService_api1 wvrService_api1);
  void inject(VROverlayServiceManager vrOverlayServiceManager);
  void inject(VRDataProvider2 vrDataProvider2);
}
