/*
 * Exposes AppModule.providesSettings as a Factory of SettingManager; each get runs the module
 * method again and turns a null result into a NullPointerException. One instance per component
 * comes from the DoubleCheck wrapper, not from this class.
 */
package com.htc.vr.core.server.internal.di;

import com.htc.vr.core.server.SettingManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvidesSettingsFactory implements Factory<SettingManager> {
  private final AppModule module;

  public AppModule_ProvidesSettingsFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public SettingManager get() {
    return Preconditions.checkNotNull(
        module.providesSettings(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<SettingManager> create(AppModule module) {
    return new AppModule_ProvidesSettingsFactory(module);
  }

  /** Proxies {@link AppModule#providesSettings()}. */
  public static SettingManager proxyProvidesSettings(AppModule instance) {
    return instance.providesSettings();
  }
}
