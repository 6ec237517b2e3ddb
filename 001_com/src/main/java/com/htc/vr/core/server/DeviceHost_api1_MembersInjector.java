/*
 * Sets the three @Inject fields of DeviceHost_api1 from their Dagger providers. injectMembers
 * fetches one value from each provider on every call, while the static helpers set a single field.
 * It assigns the package-private fields directly, which works because both classes share a
 * package.
 */
package com.htc.vr.core.server;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DeviceHost_api1_MembersInjector implements MembersInjector<DeviceHost_api1>{
  private final Provider<Logger> mLoggerProvider;

  private final Provider<VRAssistHelper> mAssistHelperProvider;

  private final Provider<DebugFlag> mDebugFlagProvider;

  public DeviceHost_api1_MembersInjector(
      Provider<Logger> mLoggerProvider,
      Provider<VRAssistHelper> mAssistHelperProvider,
      Provider<DebugFlag> mDebugFlagProvider) {

    this.mLoggerProvider = mLoggerProvider;
    this.mAssistHelperProvider = mAssistHelperProvider;
    this.mDebugFlagProvider = mDebugFlagProvider;
  }

  public static MembersInjector<DeviceHost_api1> create(
      Provider<Logger> mLoggerProvider,
      Provider<VRAssistHelper> mAssistHelperProvider,
      Provider<DebugFlag> mDebugFlagProvider) {

    return new DeviceHost_api1_MembersInjector(
        mLoggerProvider, mAssistHelperProvider, mDebugFlagProvider);
  }

  @Override
  public void injectMembers(DeviceHost_api1 instance) {
    // A null target fails at once instead of at the first field assignment.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mLogger = mLoggerProvider.get();
    instance.mAssistHelper = mAssistHelperProvider.get();
    instance.mDebugFlag = mDebugFlagProvider.get();
  }

  /**
   * Each static helper calls get() on its provider once and stores the result in one field.
   */
  public static void injectMLogger(DeviceHost_api1 instance, Provider<Logger> mLoggerProvider) {
    instance.mLogger = mLoggerProvider.get();
  }

  public static void injectMAssistHelper(DeviceHost_api1 instance, Provider<VRAssistHelper> mAssistHelperProvider) {
    instance.mAssistHelper = mAssistHelperProvider.get();
  }

  public static void injectMDebugFlag(DeviceHost_api1 instance, Provider<DebugFlag> mDebugFlagProvider) {
    instance.mDebugFlag = mDebugFlagProvider.get();
  }
}
