// Stand-in for the 277 channel SDK, which no registry serves: only the members the plug-in calls.
package com.sy277.sdk.callback;

/**
 * Stand-in: the channel SDK's answers to the plug-in.
 */
public interface SY277Callback {

    void onInit(boolean isSuccess, String message);

    void onLogin(boolean isSuccess, String username, String token, String message);

    void onPay(boolean isSuccess, String message);

    void onExit(boolean isSuccess, String message);

    void onUserLogout();
}
