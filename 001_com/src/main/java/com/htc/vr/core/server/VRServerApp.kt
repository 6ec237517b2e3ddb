/*
 * Application subclass that owns the Dagger AppComponent and prepares the native config in
 * onCreate.
 */
package com.htc.vr.core.server

import android.app.Application
import com.htc.vr.core.jni.NativeCoreConfig
import com.htc.vr.core.server.internal.di.AppComponent
import com.htc.vr.core.server.internal.di.AppModule
import com.htc.vr.core.server.internal.di.DaggerAppComponent

/**
 * The application: holds the one component that every service, provider and helper injects from,
 * and hands the native runtime its config at start.
 */
class VRServerApp : Application() {

    /** Built on first use, as providers may inject before onCreate. */
    val appComponent: AppComponent by lazy {
        // Kotlin's default lazy is synchronized, so concurrent first callers share one component
        // built from an AppModule around this app.
        DaggerAppComponent.builder().appModule(AppModule(this)).build()
    }

    override fun onCreate() {
        super.onCreate()
        NativeCoreConfig.prepare(this)
    }
}
