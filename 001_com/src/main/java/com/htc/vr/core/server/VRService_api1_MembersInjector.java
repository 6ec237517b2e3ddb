/*
 * Dagger MembersInjector for VRService_api1 with three providers: VRServerSettings, VRAssistHelper
 * and ControllerSettings. injectMembers takes a value from each provider and writes it into the
 * matching field of the target. The static inject methods each set one field, for code that
 * injects selectively. Whether get() returns a shared or a new object depends on the providers
 * passed at construction.
 */
package com.htc.vr.core.server;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VRService_api1_MembersInjector implements MembersInjector<VRService_api1> {
  private final Provider<VRServerSettings> mSettingsProvider; 
  private final Provider<VRAssistHelper> mAssistHelperProvider; 
  private final Provider<ControllerSettings> mControllerSettingsProvider; 
  public VRService_api1_MembersInjector(Provider<VRServerSettings> mSettingsProvider, Provider<VRAssistHelper> mAssistHelperProvider, Provider<ControllerSettings> mControllerSettingsProvider) {  
    this.mSettingsProvider = mSettingsProvider;
    this.mAssistHelperProvider = mAssistHelperProvider;
    this.mControllerSettingsProvider = mControllerSettingsProvider;
  }
  public static MembersInjector<VRService_api1> create(Provider<VRServerSettings> mSettingsProvider, Provider<VRAssistHelper> mAssistHelperProvider, Provider<ControllerSettings> mControllerSettingsProvider) {
    return new VRService_api1_MembersInjector(mSettingsProvider, mAssistHelperProvider, mControllerSettingsProvider);
  }
  

  @Override 
  public void injectMembers(VRService_api1 instance) {  
    // The null check runs before any provider call, so a null target throws without creating any
    // of the three dependencies.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }  instance.mSettings = mSettingsProvider.get();  instance.mAssistHelper = mAssistHelperProvider.get();
  // Fields are set in the order mSettings, mAssistHelper, mControllerSettings. If a provider
  // throws, the fields before it stay assigned and the later ones stay untouched.
  instance.mControllerSettings = mControllerSettingsProvider.get();
  }
  


  /**
   * These static methods do not null-check the instance.
   */
  public static void injectMSettings(VRService_api1 instance, Provider<VRServerSettings> mSettingsProvider) {  instance.mSettings = mSettingsProvider.get();
  }public static void injectMAssistHelper(VRService_api1 instance, Provider<VRAssistHelper> mAssistHelperProvider) {  instance.mAssistHelper = mAssistHelperProvider.get();
 
  }public static void injectMControllerSettings(VRService_api1 instance, Provider<ControllerSettings> mControllerSettingsProvider) {  instance.mControllerSettings = mControllerSettingsProvider.get();
 
  }
  
}
