/*
 * Stores itself in ContextHolder before forwarding creation to SY277SDK, so code that reads the
 * shared context, such as SettingStore.getInstance, finds it set, and it also forwards termination
 * to that SDK.
 */
package com.elbeto.sdk.union.plugin;

import android.app.Application;

import com.elbeto.sdk.core.base.ContextHolder;
import com.sy277.sdk.core.SY277SDK;

/**
 * 渠道SDK的Application。
 */
public class ChannelApplication extends Application {

    public ChannelApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ContextHolder.setContext(this);
        SY277SDK.getInstance().onApplicationCreated(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        SY277SDK.getInstance().onTerminate();
    }

    public ChannelApplication(int i) {
    }

}
