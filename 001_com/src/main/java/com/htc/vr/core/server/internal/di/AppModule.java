/*
 * Supplies the shared objects of the graph; each @Provides method builds one with new, all but one
 * from the Application captured at construction. Being @Singleton, each is created at most once
 * per component, on its first request, and then reused by every class that injects it.
 */
package com.htc.vr.core.server.internal.di;

import android.app.Application;

import com.htc.vr.core.server.ControllerSettings;
import com.htc.vr.core.server.DebugFlag;
import com.htc.vr.core.server.Logger;
import com.htc.vr.core.server.SettingManager;
import com.htc.vr.core.server.VRAssistHelper;
import com.htc.vr.core.server.VRServerSettings;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
public class AppModule {

  /**
   * Set once by the constructor and handed to each object these methods build.
   */
  Application mApplication;

  public AppModule(Application application) {
    mApplication = application;
  }

  @Provides
  @Singleton
  VRServerSettings providesVRServerSettings() {
    return new VRServerSettings(mApplication);
  }

  @Provides
  @Singleton
  DebugFlag providesDebugFlag() {
    return new DebugFlag(mApplication);
  }

  @Provides
  @Singleton
  Logger providesLogger() { return new Logger(mApplication); }

  @Provides
  @Singleton
  VRAssistHelper provideVRAssistHelper() {
    return new VRAssistHelper(mApplication);
  }

  @Provides
  @Singleton
  SettingManager providesSettings() {
    return new SettingManager(mApplication);
  }

  @Provides
  @Singleton
  ControllerSettings providesControllerSettings() {
    // The only binding here that does not take the Application.
    return new ControllerSettings();
  }
}
