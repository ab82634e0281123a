/*
 * Called by exit before activities finish and the process is killed.
 */
package com.elbeto.sdk.union.api;

/**
 * 游戏接收SDK退出的监听。
 */
public interface OnExitListener {

    void onSdkExit();
}
