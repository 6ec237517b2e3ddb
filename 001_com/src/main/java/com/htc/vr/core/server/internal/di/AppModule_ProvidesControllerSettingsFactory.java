/*
 * Adapts AppModule.providesControllerSettings to a Factory whose get builds a fresh
 * ControllerSettings on each call and rejects a null result with NullPointerException. Sharing
 * comes only from the DoubleCheck wrapper the component adds; proxyProvidesControllerSettings
 * skips both the check and any caching.
 */
package com.htc.vr.core.server.internal.di;

import com.htc.vr.core.server.ControllerSettings;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvidesControllerSettingsFactory
    implements Factory<ControllerSettings> {
  private final AppModule module;

  public AppModule_ProvidesControllerSettingsFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public ControllerSettings get() {
    return Preconditions.checkNotNull(
        module.providesControllerSettings(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<ControllerSettings> create(AppModule module) {
    return new AppModule_ProvidesControllerSettingsFactory(module);
  }

  /** Proxies {@link AppModule#providesControllerSettings()}. */
  public static ControllerSettings proxyProvidesControllerSettings(AppModule instance) {
    return instance.providesControllerSettings();
  }
}
