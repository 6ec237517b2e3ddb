/*
 * Dagger member injector that sets DebugFlag's mLogger from a Provider. injectMembers rejects a
 * null instance; the static injectMLogger makes the same assignment without that check.
 */
package com.htc.vr.core.server;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DebugFlag_MembersInjector implements MembersInjector<DebugFlag> {
  private final Provider<Logger> mLoggerProvider;

  public DebugFlag_MembersInjector(Provider<Logger> mLoggerProvider) {
    this.mLoggerProvider = mLoggerProvider;
  }

  public static MembersInjector<DebugFlag> create(Provider<Logger> mLoggerProvider) {
    return new DebugFlag_MembersInjector(mLoggerProvider);
  }

  @Override
  public void injectMembers(DebugFlag instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Whether each injection gets a new or shared Logger depends on how the provider is bound.
    instance.mLogger = mLoggerProvider.get();
  }

  public static void injectMLogger(DebugFlag instance, Provider<Logger> mLoggerProvider) {
    instance.mLogger = mLoggerProvider.get();
  }
}
