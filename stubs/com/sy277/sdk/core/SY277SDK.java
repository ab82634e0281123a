// Stand-in for the 277 channel SDK, a sign-in and billing service that no registry serves: it
// answers from what it is given, on the caller's thread, and never takes a payment on its own.
package com.sy277.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.sy277.sdk.callback.SY277Callback;
import com.sy277.sdk.model.PayParams;
import com.sy277.sdk.model.SY277Model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in: the channel SDK's entry point.
 */
public class SY277SDK {

    private static final String TAG = "SY277SDK";
    private static final SY277SDK INSTANCE = new SY277SDK();

    private SY277Callback mCallback;
    private boolean mDebug;
    private Application mApplication;
    private String mAccount;
    private boolean mPaid;
    private PayParams mLastPayParams;
    private String mLastRoleReport;

    public static SY277SDK getInstance() {
        return INSTANCE;
    }

    public void registerCallback(SY277Callback callback) {
        mCallback = callback;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public void onApplicationCreated(Application application) {
        log("onApplicationCreated");
        mApplication = application;
    }

    public void onTerminate() {
        log("onTerminate");
        mApplication = null;
    }

    /** Stand-in only: the Application handed over at start, null once it ended. */
    public Application getApplication() {
        return mApplication;
    }

    public void onActivityCreated(Activity activity) {
        log("onActivityCreated");
    }

    public void onPause(Activity activity) {
        log("onPause");
    }

    public void onResume(Activity activity) {
        log("onResume");
    }

    public void onStop(Activity activity) {
        log("onStop");
    }

    public void init(Activity activity, String appId, String gameId, String appKey) {
        log("init");
        List<String> missing = new ArrayList<>();
        if (TextUtils.isEmpty(appId)) {
            missing.add("appId");
        }
        if (TextUtils.isEmpty(gameId)) {
            missing.add("gameId");
        }
        if (TextUtils.isEmpty(appKey)) {
            missing.add("appKey");
        }
        if (missing.isEmpty()) {
            mCallback.onInit(true, "init success");
        } else {
            mCallback.onInit(false, "missing " + TextUtils.join(", ", missing));
        }
    }

    /** Stand-in only: the account that the player types into the channel's login screen. */
    public void setAccount(String account) {
        mAccount = account;
    }

    public void login(Activity activity) {
        log("login");
        if (TextUtils.isEmpty(mAccount)) {
            mCallback.onLogin(false, null, null, "no account entered");
            return;
        }
        String token = UUID.randomUUID().toString();
        SY277Model.getInstance().setSession(mAccount, token);
        mCallback.onLogin(true, mAccount, token, "login success");
    }

    /** Stand-in only: the player logs out in the channel's own menu. */
    public void logoutFromMenu() {
        log("logoutFromMenu");
        SY277Model.getInstance().setSession(null, null);
        mCallback.onUserLogout();
    }

    /** Stand-in only: billing answers unpaid unless a test's own call says otherwise. */
    public void setPaid(boolean paid) {
        mPaid = paid;
    }

    public void pay(Activity activity, PayParams params) {
        log("pay");
        mLastPayParams = params;
        mCallback.onPay(mPaid, mPaid ? "paid" : "unpaid");
    }

    /** Stand-in only: the last order that reached pay. */
    public PayParams getLastPayParams() {
        return mLastPayParams;
    }

    public void exit(Activity activity, int orientation) {
        log("exit");
        mCallback.onExit(true, "exit confirmed");
    }

    public void onGameCreateRole(String roleId) {
        mLastRoleReport = "createRole roleId=" + roleId;
        log(mLastRoleReport);
    }

    public void onGameRoleUpLevel(String roleId, int level) {
        mLastRoleReport = "roleUpLevel roleId=" + roleId + " level=" + level;
        log(mLastRoleReport);
    }

    /** Stand-in only: the last role report. */
    public String getLastRoleReport() {
        return mLastRoleReport;
    }

    private void log(String call) {
        if (mDebug) {
            Log.d(TAG, call);
        }
    }
}
