/*
 * Told when the channel ends the session; callers fetch it through getOnSdkLogoutListener.
 */
package com.elbeto.sdk.union.api;

/**
 * 游戏接收SDK侧登出的监听。
 */
public interface OnSdkLogoutListener {

    void onLogout(String message);
}
