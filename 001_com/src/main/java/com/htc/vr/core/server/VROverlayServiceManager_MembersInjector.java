/*
 * Dagger MembersInjector for VROverlayServiceManager. It holds a Provider of VRAssistHelper and,
 * on injection, writes the value from that provider into the target's mAssistHelper field. The
 * static helper does the same for callers that hold a provider but no injector instance.
 */
package com.htc.vr.core.server;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VROverlayServiceManager_MembersInjector implements MembersInjector<VROverlayServiceManager> {
  private final Provider<VRAssistHelper> mAssistHelperProvider; 
  public VROverlayServiceManager_MembersInjector(Provider<VRAssistHelper> mAssistHelperProvider) {  
    this.mAssistHelperProvider = mAssistHelperProvider;
  }
  public static MembersInjector<VROverlayServiceManager> create(Provider<VRAssistHelper> mAssistHelperProvider) {
    return new VROverlayServiceManager_MembersInjector(mAssistHelperProvider);
  }
  

  @Override 
  public void injectMembers(VROverlayServiceManager instance) {  
    // The null check runs before the provider is called, so provider.get() is never invoked for a
    // missing target.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }  instance.mAssistHelper = mAssistHelperProvider.get();
  }
  


  /**
   * There is no null check here, so a null instance fails only at the field assignment, after the
   * provider has already been called.
   */
  public static void injectMAssistHelper(VROverlayServiceManager instance, Provider<VRAssistHelper> mAssistHelperProvider) {  instance.mAssistHelper = mAssistHelperProvider.get();
 
  }
  
}
