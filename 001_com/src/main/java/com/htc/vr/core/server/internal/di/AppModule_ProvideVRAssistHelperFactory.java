/*
 * Adapts AppModule.provideVRAssistHelper to a Factory: get calls the module method on every call
 * and throws NullPointerException with the given message if it returns null. The component wraps
 * this factory in DoubleCheck, so there the method runs once; the static proxy calls it with no
 * null check.
 */
package com.htc.vr.core.server.internal.di;

import com.htc.vr.core.server.VRAssistHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideVRAssistHelperFactory implements Factory<VRAssistHelper> {
  private final AppModule module;

  public AppModule_ProvideVRAssistHelperFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public VRAssistHelper get() {
    return Preconditions.checkNotNull(
        module.provideVRAssistHelper(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<VRAssistHelper> create(AppModule module) {
    return new AppModule_ProvideVRAssistHelperFactory(module);
  }

  /** Proxies {@link AppModule#provideVRAssistHelper()}. */
  public static VRAssistHelper proxyProvideVRAssistHelper(AppModule instance) {
    return instance.provideVRAssistHelper();
  }
}
