/*
 * Fills VRDataProvider2.mControllerSettings from a Provider through Dagger's MembersInjector
 * contract. The field is package-private, so it is assigned directly. Each injection calls get(),
 * so the Provider decides whether a shared or new instance is used.
 */
package com.htc.vr.core.server;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VRDataProvider2_MembersInjector implements MembersInjector<VRDataProvider2> {
  private final Provider<ControllerSettings> mControllerSettingsProvider;

  public VRDataProvider2_MembersInjector(Provider<ControllerSettings> mControllerSettingsProvider) {
    this.mControllerSettingsProvider = mControllerSettingsProvider;
  }

  public static MembersInjector<VRDataProvider2> create(
      Provider<ControllerSettings> mControllerSettingsProvider) {
    return new VRDataProvider2_MembersInjector(mControllerSettingsProvider);
  }

  @Override
  public void injectMembers(VRDataProvider2 instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mControllerSettings = mControllerSettingsProvider.get();
  }

  /**
   * Unlike injectMembers, this static form does no null check on instance.
   */
  public static void injectMControllerSettings(
      VRDataProvider2 instance, Provider<ControllerSettings> mControllerSettingsProvider) {
    instance.mControllerSettings = mControllerSettingsProvider.get();
  }
}
