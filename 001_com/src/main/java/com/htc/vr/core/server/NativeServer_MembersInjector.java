/*
 * Dagger members injector for NativeServer. It holds one Provider per injected field, and
 * injectMembers copies a freshly provided Logger, DebugFlag and SettingManager into the instance's
 * package-private fields. The static inject helpers each set a single field from the provider
 * given.
 */
package com.htc.vr.core.server;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NativeServer_MembersInjector implements MembersInjector<NativeServer> {
  private final Provider<Logger> mLoggerProvider;
  private final Provider<DebugFlag> mDebugFlagProvider;
  private final Provider<SettingManager> mSettingsProvider;

  public NativeServer_MembersInjector(
      Provider<Logger> mLoggerProvider,
      Provider<DebugFlag> mDebugFlagProvider,
      Provider<SettingManager> mSettingsProvider) {
    this.mLoggerProvider = mLoggerProvider;
    this.mDebugFlagProvider = mDebugFlagProvider;
    this.mSettingsProvider = mSettingsProvider;
  }

  public static MembersInjector<NativeServer> create(
      Provider<Logger> mLoggerProvider,
      Provider<DebugFlag> mDebugFlagProvider,
      Provider<SettingManager> mSettingsProvider) {
    return new NativeServer_MembersInjector(mLoggerProvider, mDebugFlagProvider, mSettingsProvider);
  }


  @Override
  public void injectMembers(NativeServer instance) {
    // A null instance is rejected with NullPointerException before any provider is asked for a
    // value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mLogger = mLoggerProvider.get();
    instance.mDebugFlag = mDebugFlagProvider.get();
    instance.mSettings = mSettingsProvider.get();
  }

  /**
   * Each provider's get() is called once per injection, so the provider decides whether instances
   * are shared.
   */
  public static void injectMLogger(NativeServer instance, Provider<Logger> mLoggerProvider) {
    instance.mLogger = mLoggerProvider.get();
  }

  public static void injectMDebugFlag(NativeServer instance, Provider<DebugFlag> mDebugFlagProvider) {
    instance.mDebugFlag = mDebugFlagProvider.get();
  }

  public static void injectMSettings(NativeServer instance, Provider<SettingManager> mSettingsProvider) {
    instance.mSettings = mSettingsProvider.get();
  }
}
