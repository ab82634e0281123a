/*
 * Receives the login outcome from notifyLoginSuccess or notifyLoginFailed.
 */
package com.elbeto.sdk.union.api;

import com.elbeto.sdk.union.bridge.UserInfo;

/**
 * 游戏接收登录结果的监听。
 */
public interface OnLoginListener {

    void onLoginSuccess(UserInfo userInfo);

    void onLoginFailed(String message);
}
