/*
 * Implements AppComponent by building all providers and members injectors once, in the
 * constructor, from the AppModule given to Builder. Every module binding is wrapped in
 * DoubleCheck, so each object is created on its first get and then reused, which makes the
 * VRAssistHelper the same instance for every class that injects it. Each inject method hands the
 * object to its prepared injector. For WVRService and VRAssistHelper the injector does nothing.
 * Builder.build must see a module, or it throws.
 */
package com.htc.vr.core.server.internal.di;

import com.htc.vr.core.server.ControllerSettings;
import com.htc.vr.core.server.DebugFlag;
import com.htc.vr.core.server.DeviceHost_api1;
import com.htc.vr.core.server.DeviceHost_api1_MembersInjector;
import com.htc.vr.core.server.Logger;
import com.htc.vr.core.server.NativeServer;
import com.htc.vr.core.server.NativeServer_MembersInjector;
import com.htc.vr.core.server.SettingManager;
import com.htc.vr.core.server.VRAssistHelper;
import com.htc.vr.core.server.VRDataProvider2;
import com.htc.vr.core.server.VRDataProvider2_MembersInjector;
import com.htc.vr.core.server.VROverlayServiceManager;
import com.htc.vr.core.server.VROverlayServiceManager_MembersInjector;
import com.htc.vr.core.server.VRServerSettings;
import com.htc.vr.core.server.VRService_api1;
import com.htc.vr.core.server.VRService_api1_MembersInjector;
import com.htc.vr.core.server.WVRService;
import com.htc.vr.core.server.WVRService_api1;
import com.htc.vr.core.server.WVRService_api1_MembersInjector;
import com.htc.vr.core.server.ext.FotaService;
import com.htc.vr.core.server.ext.FotaService_MembersInjector;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.MembersInjectors;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class DaggerAppComponent implements AppComponent {
  /**
   * Scoped providers and injectors, assigned only by initialize and never changed afterwards.
   */
  private Provider<VRServerSettings> providesVRServerSettingsProvider;
  private Provider<VRAssistHelper> provideVRAssistHelperProvider;
  private Provider<ControllerSettings> providesControllerSettingsProvider;
  private MembersInjector<VRService_api1> vRService_api1MembersInjector;
  private Provider<Logger> providesLoggerProvider;
  private Provider<DebugFlag> providesDebugFlagProvider;
  private MembersInjector<DeviceHost_api1> deviceHost_api1MembersInjector;
  private MembersInjector<FotaService> fotaServiceMembersInjector;
  private Provider<SettingManager> providesSettingsProvider;
  private MembersInjector<NativeServer> nativeServerMembersInjector;
  private MembersInjector<WVRService_api1> wVRService_api1MembersInjector;
  private MembersInjector<VROverlayServiceManager> vROverlayServiceManagerMembersInjector;
  private MembersInjector<VRDataProvider2> vRDataProvider2MembersInjector;

  /**
   * Private so instances come only from Builder.build, which has already checked that the module
   * is set.
   */
  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each injector is created after the providers it takes, since create stores the
   * provider objects themselves; moving an injector above its providers would hand it null.
   */
  private void initialize(final Builder builder) {
    // DoubleCheck caches the first object the factory returns and locks so that concurrent first
    // calls still receive one instance.
    this.providesVRServerSettingsProvider =
        DoubleCheck.provider(AppModule_ProvidesVRServerSettingsFactory.create(builder.appModule));
    // This same provider object also goes to DeviceHost_api1, FotaService and
    // VROverlayServiceManager, so they all get one VRAssistHelper.
    this.provideVRAssistHelperProvider =
        DoubleCheck.provider(AppModule_ProvideVRAssistHelperFactory.create(builder.appModule));
    this.providesControllerSettingsProvider =
        DoubleCheck.provider(AppModule_ProvidesControllerSettingsFactory.create(builder.appModule));
    this.vRService_api1MembersInjector =
        VRService_api1_MembersInjector.create(
            providesVRServerSettingsProvider,
            provideVRAssistHelperProvider,
            providesControllerSettingsProvider);
    // The Logger provider is shared by DeviceHost_api1, NativeServer and WVRService_api1.
    this.providesLoggerProvider =
        DoubleCheck.provider(AppModule_ProvidesLoggerFactory.create(builder.appModule));
    this.providesDebugFlagProvider =
        DoubleCheck.provider(AppModule_ProvidesDebugFlagFactory.create(builder.appModule));
    this.deviceHost_api1MembersInjector =
        DeviceHost_api1_MembersInjector.create(
            providesLoggerProvider,
            provideVRAssistHelperProvider,
            providesDebugFlagProvider);
    // FotaService.onCreate relies on this injector to set mAssistHelper before it calls
    // notifyFotaRunning.
    this.fotaServiceMembersInjector =
        FotaService_MembersInjector.create(provideVRAssistHelperProvider);
    this.providesSettingsProvider =
        DoubleCheck.provider(AppModule_ProvidesSettingsFactory.create(builder.appModule));
    this.nativeServerMembersInjector =
        NativeServer_MembersInjector.create(
            providesLoggerProvider, providesDebugFlagProvider, providesSettingsProvider);
    this.wVRService_api1MembersInjector =
        WVRService_api1_MembersInjector.create(providesLoggerProvider);
    this.vROverlayServiceManagerMembersInjector =
        VROverlayServiceManager_MembersInjector.create(provideVRAssistHelperProvider);
    this.vRDataProvider2MembersInjector =
        VRDataProvider2_MembersInjector.create(providesControllerSettingsProvider);
  }

  @Override
  public void inject(VRService_api1 vrService_api1) {
    vRService_api1MembersInjector.injectMembers(vrService_api1);
  }

  @Override
  public void inject(DeviceHost_api1 deviceHost_api1) {
    deviceHost_api1MembersInjector.injectMembers(deviceHost_api1);
  }

  @Override
  public void inject(FotaService fotaService) {
    fotaServiceMembersInjector.injectMembers(fotaService);
  }

  @Override
  public void inject(NativeServer nativeServer) {
    nativeServerMembersInjector.injectMembers(nativeServer);
  }

  @Override
  public void inject(WVRService wvrService) {
    // No fields are set for WVRService; the no-op injector ignores the object.
    MembersInjectors.<WVRService>noOp().injectMembers(wvrService);
  }

  @Override
  public void inject(VRAssistHelper vrAssistHelper) {
    // Likewise this call sets nothing; the helper that the module builds is constructed directly
    // with the Application.
    MembersInjectors.<VRAssistHelper>noOp().injectMembers(vrAssistHelper);
  }

  @Override
  public void inject(WVRService_api1 wvrService_api1) {
    wVRService_api1MembersInjector.injectMembers(wvrService_api1);
  }

  @Override
  public void inject(VROverlayServiceManager vrOverlayServiceManager) {
    vROverlayServiceManagerMembersInjector.injectMembers(vrOverlayServiceManager);
  }

  @Override
  public void inject(VRDataProvider2 vrDataProvider2) {
    vRDataProvider2MembersInjector.injectMembers(vrDataProvider2);
  }

  /**
   * Collects the one required AppModule; appModule rejects null at once, and build throws
   * IllegalStateException naming the module class when it was never set.
   */
  public static final class Builder {
    private AppModule appModule;

    private Builder() {}

    public AppComponent build() {
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      // Each build returns a new component with its own providers, so singletons are per
      // component, not per process.
      return new DaggerAppComponent(this);
    }

    public Builder appModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }
  }
}
