/*
 * Holds one Context in a static field for the whole process; getContext returns null until
 * setContext runs.
 */
package com.elbeto.sdk.core.base;

import android.content.Context;

/**
 * 持有应用的Context，由应用启动时设置。
 */
public class ContextHolder {

    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }
}
