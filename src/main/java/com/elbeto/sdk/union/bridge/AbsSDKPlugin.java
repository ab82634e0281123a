/*
 * Base for a channel plug-in: a subclass implements the lifecycle, login, logout, pay and role
 * hooks, and this class supplies what they share. Config comes once from the usdk_config.json
 * asset; tokenVerify posts login data to its serverUrl and createUsdkUserInfo turns the reply into
 * a UserInfo. setCurrentUser holds the session, the notify methods pass results to the game's
 * listeners, and lifecycle callbacks keep the live activity list that exit uses to close
 * everything before killing the process.
 */
package com.elbeto.sdk.union.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.elbeto.sdk.union.api.OnExitListener;
import com.elbeto.sdk.union.api.OnLoginListener;
import com.elbeto.sdk.union.api.OnPayListener;
import com.elbeto.sdk.union.api.OnSdkLogoutListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联运SDK的渠道插件基类：渠道插件实现生命周期、登录、支付等方法，基类负责配置、用户、监听与Activity管理。
 */
public abstract class AbsSDKPlugin {

    private static final String TAG = "USDK";
    /**
     * Read once by getConfig; a missing or bad file leaves every lookup empty.
     */
    private static final String CONFIG_FILE = "usdk_config.json";

    /**
     * 事件链中一步的结果。
     */
    public interface OnEventChainListener {
        void onExecute(boolean isSuccess, String message);
    }

    /**
     * 联运服务器对token校验的应答：{"code": 0为成功, "msg": ..., "data": {"uid", "username", "token"}}
     */
    public static class TokenVerifyResponse {
        private final int code;
        private final String msg;
        private final JSONObject data;

        /**
         * A missing or non-numeric code becomes -1, so it counts as failure; a missing msg becomes
         * empty and missing data becomes null.
         */
        TokenVerifyResponse(JSONObject json) {
            code = json.optInt("code", -1);
            msg = json.optString("msg");
            data = json.optJSONObject("data");
        }

        /**
         * Only code 0 succeeds.
         */
        public boolean isSuccess() {
            return code == 0;
        }

        public String getRespMsg() {
            return msg;
        }
    }

    private final Context mContext;
    /**
     * Live activities in creation order, kept by mActivityCallbacks; every access locks the list.
     */
    private final List<Activity> mActivities = new ArrayList<>();
    private JSONObject mConfig;
    /**
     * Null means logged out; volatile so isLogin on any thread sees the latest setCurrentUser.
     */
    private volatile UserInfo mCurrentUser;
    /**
     * Optional: while a listener is null, its notify call does nothing.
     */
    private OnLoginListener mOnLoginListener;
    private OnPayListener mOnPayListener;
    private OnSdkLogoutListener mOnSdkLogoutListener;

    /**
     * Only activities created after this runs are tracked; the application context must be an
     * Application or the cast throws.
     */
    public AbsSDKPlugin(Context context) {
        mContext = context;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(mActivityCallbacks);
    }

    /**
     * Nothing in this class calls these hooks, so each runs only when called from outside.
     */
    public abstract void onApplicationCreate(Application application);

    public abstract void onUSDKInit();

    public abstract void onCreate(Activity activity);

    public abstract void onStart(Activity activity);

    public abstract void onRestart(Activity activity);

    public abstract void onPause(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onStop(Activity activity);

    public abstract void onDestroy(Activity activity);

    public abstract void onNewIntent(Activity activity, Intent intent);

    public abstract void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    public abstract void login(Activity activity);

    public abstract void logout(Activity activity);

    public abstract void pay(Activity activity, PayInfo payInfo);

    public abstract void onReportRoleInfo(RoleInfo roleInfo);

    /**
     * 联运SDK自己的退出：通知游戏，关闭所有Activity并结束进程。
     */
    public void exit(Activity activity, RoleInfo roleInfo, OnExitListener onExitListener) {
        debug("usdk exit");
        // The game hears the exit first, since nothing after killProcess runs; a null listener is
        // skipped.
        if (onExitListener != null) {
            onExitListener.onSdkExit();
        }
        finishAllActivity();
        killProcess();
    }

    public void setOnLoginListener(OnLoginListener onLoginListener) {
        mOnLoginListener = onLoginListener;
    }

    public void setOnPayListener(OnPayListener onPayListener) {
        mOnPayListener = onPayListener;
    }

    public void setOnSdkLogoutListener(OnSdkLogoutListener onSdkLogoutListener) {
        mOnSdkLogoutListener = onSdkLogoutListener;
    }

    public OnSdkLogoutListener getOnSdkLogoutListener() {
        return mOnSdkLogoutListener;
    }

    public void debug(String message) {
        Log.d(TAG, message);
    }

    /**
     * The channel parameters: the "sdkParams" object of the config as JSON text, "" when absent.
     */
    public String getSDKParams() {
        // A nested object comes back as JSON text: {"sdkParams":{"appId":"1001"}} gives
        // {"appId":"1001"}. Subclasses can override it, as the plug-in tests do.
        return getConfig().optString("sdkParams");
    }

    /**
     * The union server that verifies logins, from the config's "serverUrl".
     */
    public String getServerUrl() {
        // Empty when unset, so tokenVerify then fails with MalformedURLException before
        // connecting.
        return getConfig().optString("serverUrl");
    }

    /**
     * Synchronized so that concurrent first calls parse the file once; a failure caches an empty
     * object, so the file is never retried.
     */
    private synchronized JSONObject getConfig() {
        if (mConfig == null) {
            try (InputStream in = mContext.getAssets().open(CONFIG_FILE)) {
                mConfig = new JSONObject(readText(in));
            } catch (IOException | JSONException e) {
                debug("read " + CONFIG_FILE + " failed->" + e.getMessage());
                mConfig = new JSONObject();
            }
        }
        return mConfig;
    }

    /**
     * Runs the listener on the caller's thread.
     */
    public void notifyLoginSuccess(UserInfo userInfo) {
        if (mOnLoginListener != null) {
            mOnLoginListener.onLoginSuccess(userInfo);
        }
    }

    public void notifyLoginFailed(String message) {
        if (mOnLoginListener != null) {
            mOnLoginListener.onLoginFailed(message);
        }
    }

    public void notifyPaySuccess() {
        if (mOnPayListener != null) {
            mOnPayListener.onPaySuccess();
        }
    }

    public void notifyPayFailed(String message) {
        if (mOnPayListener != null) {
            mOnPayListener.onPayFailed(message);
        }
    }

    /**
     * True only after setCurrentUser with a non-null user; this class never sets the user itself.
     */
    public boolean isLogin() {
        return mCurrentUser != null;
    }

    public void setCurrentUser(UserInfo userInfo) {
        mCurrentUser = userInfo;
    }

    /**
     * The most recently created activity that is not yet destroyed, or null.
     */
    public Activity getCurrentActivity() {
        // Newest surviving activity: with A then B created, this returns B; once B is destroyed,
        // it returns A.
        synchronized (mActivities) {
            return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
        }
    }

    public void finishAllActivity() {
        List<Activity> activities;
        synchronized (mActivities) {
            // Finish outside the lock on a copy: a destroy callback on this thread would re-enter
            // the lock and change the list mid-loop.
            activities = new ArrayList<>(mActivities);
        }
        for (Activity activity : activities) {
            activity.finish();
        }
    }

    public void killProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public int getOrientation() {
        return mContext.getResources().getConfiguration().orientation;
    }

    /**
     * Posts the params, and extension as one more field, to the union server and reads its answer.
     * Throws when the server can't be reached or answers something that is not JSON.
     */
    public TokenVerifyResponse tokenVerify(Activity activity, String extension, Hashtable<String, Object> params)
            throws IOException, JSONException {
        // Form body, extension first: extension "e" with {sid=12} gives extension=e&sid=12.
        // Hashtable order is unspecified and it rejects nulls, so only extension can reach the
        // null branch of encode.
        StringBuilder body = new StringBuilder("extension=").append(encode(extension));
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            body.append('&').append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        debug("tokenVerify->" + getServerUrl());
        HttpURLConnection connection = (HttpURLConnection) new URL(getServerUrl()).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Connect and read each fail with an IOException after 10 seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // An HTTP status of 400 or more makes getInputStream throw IOException; a body that is
            // not a JSON object throws JSONException.
            try (InputStream in = connection.getInputStream()) {
                return new TokenVerifyResponse(new JSONObject(readText(in)));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Absent fields become empty strings; the reply must carry a data object, and the result is
     * not stored until setCurrentUser is called.
     */
    public UserInfo createUsdkUserInfo(TokenVerifyResponse response) {
        UserInfo userInfo = new UserInfo();
        userInfo.setUid(response.data.optString("uid"));
        userInfo.setUsername(response.data.optString("username"));
        userInfo.setToken(response.data.optString("token"));
        return userInfo;
    }

    /**
     * Null becomes empty; for example, "a b&c" encodes to a+b%26c.
     */
    private static String encode(Object value) throws IOException {
        return URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8");
    }

    /**
     * Decodes once after reading everything, so a UTF-8 character split across 4096-byte chunks
     * stays whole.
     */
    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }

    private final Application.ActivityLifecycleCallbacks mActivityCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            synchronized (mActivities) {
                mActivities.add(activity);
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (mActivities) {
                // Removing an activity created before the constructor changes nothing.
                mActivities.remove(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    };
}
