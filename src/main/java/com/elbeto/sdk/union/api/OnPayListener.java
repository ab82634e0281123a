/*
 * Receives the payment outcome from notifyPaySuccess or notifyPayFailed.
 */
package com.elbeto.sdk.union.api;

/**
 * 游戏接收支付结果的监听。
 */
public interface OnPayListener {

    void onPaySuccess();

    void onPayFailed(String message);
}
