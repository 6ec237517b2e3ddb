/*
 * Dagger factory that calls AppModule.providesLogger on every get and rejects a null result.
 */
package com.htc.vr.core.server.internal.di;

import com.htc.vr.core.server.Logger;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Creates a new Logger per get(); caching happens only in the wrapping provider.
 */
public final class AppModule_ProvidesLoggerFactory implements Factory<Logger> {
  private final AppModule module;

  public AppModule_ProvidesLoggerFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Logger get() {
    // Turns a null from the module into a NullPointerException.
    return Preconditions.checkNotNull(
        module.providesLogger(), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry used by the generated component; each call makes a new factory bound to the given
   * module.
   */
  public static Factory<Logger> create(AppModule module) {
    return new AppModule_ProvidesLoggerFactory(module);
  }
}
