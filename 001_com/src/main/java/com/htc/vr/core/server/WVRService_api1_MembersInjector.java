/*
 * Dagger MembersInjector for WVRService_api1 that assigns mLogger from its Provider. injectMembers
 * rejects a null target before calling the provider, while the static injectMLogger assigns
 * without that check.
 */
package com.htc.vr.core.server;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WVRService_api1_MembersInjector implements MembersInjector<WVRService_api1> {
  private final Provider<Logger> mLoggerProvider; 
  public WVRService_api1_MembersInjector(Provider<Logger> mLoggerProvider) {  
    this.mLoggerProvider = mLoggerProvider;
  }
  public static MembersInjector<WVRService_api1> create(Provider<Logger> mLoggerProvider) {
    return new WVRService_api1_MembersInjector(mLoggerProvider);
  }
  

  @Override 
  public void injectMembers(WVRService_api1 instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }  instance.mLogger = mLoggerProvider.get();
  }
  


  public static void injectMLogger(WVRService_api1 instance, Provider<Logger> mLoggerProvider) {  instance.mLogger = mLoggerProvider.get();
 
  }
  
}
