/*
 * Lets the component obtain VRServerSettings through the Factory interface: get delegates to
 * AppModule.providesVRServerSettings every time and refuses a null return with
 * NullPointerException. The component wraps it in DoubleCheck so the settings object is built
 * once; the static proxy calls the module without the null check.
 */
package com.htc.vr.core.server.internal.di;

import com.htc.vr.core.server.VRServerSettings;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvidesVRServerSettingsFactory
    implements Factory<VRServerSettings> {
  private final AppModule module;

  public AppModule_ProvidesVRServerSettingsFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public VRServerSettings get() {
    return Preconditions.checkNotNull(
        module.providesVRServerSettings(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<VRServerSettings> create(AppModule module) {
    return new AppModule_ProvidesVRServerSettingsFactory(module);
  }

  /** Proxies {@link AppModule#providesVRServerSettings()}. */
  public static VRServerSettings proxyProvidesVRServerSettings(AppModule instance) {
    return instance.providesVRServerSettings();
  }
}
