/*
 * Writes debug-level messages to Logcat under one fixed tag.
 */
package com.elbeto.sdk.core.util;

import android.util.Log;

/**
 * 日志工具。
 */
public class LogUtil {

    private static final String TAG = "ElbetoSDK";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
