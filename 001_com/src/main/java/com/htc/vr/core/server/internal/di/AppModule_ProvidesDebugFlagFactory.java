/*
 * Turns AppModule.providesDebugFlag into a Factory: every get builds a new DebugFlag through the
 * module and throws NullPointerException if it got null. The component caches the first result
 * through DoubleCheck; the static proxy calls the module unchecked.
 */
package com.htc.vr.core.server.internal.di;

import com.htc.vr.core.server.DebugFlag;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvidesDebugFlagFactory implements Factory<DebugFlag> {
  private final AppModule module;

  public AppModule_ProvidesDebugFlagFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public DebugFlag get() {
    return Preconditions.checkNotNull(
        module.providesDebugFlag(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<DebugFlag> create(AppModule module) {
    return new AppModule_ProvidesDebugFlagFactory(module);
  }

  /** Proxies {@link AppModule#providesDebugFlag()}. */
  public static DebugFlag proxyProvidesDebugFlag(AppModule instance) {
    return instance.providesDebugFlag();
  }
}
