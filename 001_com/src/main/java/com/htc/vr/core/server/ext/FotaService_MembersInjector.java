/*
 * Fills the mAssistHelper field of a FotaService from a Provider, either through an instance made
 * by create and called via injectMembers, or through the static injectMAssistHelper. Each call
 * asks the provider anew, so whether the helper is shared depends on the provider passed in.
 */
package com.htc.vr.core.server.ext;

import com.htc.vr.core.server.VRAssistHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FotaService_MembersInjector implements MembersInjector<FotaService> {
  private final Provider<VRAssistHelper> mAssistHelperProvider;

  public FotaService_MembersInjector(Provider<VRAssistHelper> mAssistHelperProvider) {
    this.mAssistHelperProvider = mAssistHelperProvider;
  }

  public static MembersInjector<FotaService> create(
      Provider<VRAssistHelper> mAssistHelperProvider) {
    return new FotaService_MembersInjector(mAssistHelperProvider);
  }

  @Override
  public void injectMembers(FotaService instance) {
    // A null service is rejected here before the provider is asked for anything.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mAssistHelper = mAssistHelperProvider.get();
  }

  public static void injectMAssistHelper(FotaService instance,
      Provider<VRAssistHelper> mAssistHelperProvider) {
    instance.mAssistHelper = mAssistHelperProvider.get();
  }
}
