/*
 * Wraps one private SharedPreferences file, named by moduleName, behind typed put and get calls.
 * Each put opens its own editor and saves with apply, so reads in this process see the value at
 * once while the disk write finishes in the background. Each get returns defValue when the key is
 * absent.
 */
package com.elbeto.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 以模块名为文件名的SharedPreferences存储。
 */
public class PreferenceStore {

    private final SharedPreferences mPreferences;

    public PreferenceStore(Context context, String moduleName) {
        mPreferences = context.getSharedPreferences(moduleName, Context.MODE_PRIVATE);
    }

    public void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void putString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public void putInt(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }
}
