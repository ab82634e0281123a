/*
 * Adapts the SY277 channel SDK to the AbsSDKPlugin bridge. At application creation in the main
 * process, it reads appId, gameId, appKey and a debug flag from the plugin's JSON parameters and
 * registers one callback. The channel SDK is initialized lazily by the first login. Its init
 * result runs the pending login step through mOnLoginEventChainListener, and a channel login is
 * only reported after tokenCheck verifies the username and token on a worker thread. Role reports
 * are cached so that pay can fill in missing server and role fields, and activity lifecycle calls
 * are forwarded to the channel SDK.
 */
package com.elbeto.sdk.union.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.elbeto.sdk.union.api.OnExitListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.elbeto.sdk.union.bridge.AbsSDKPlugin;
import com.elbeto.sdk.union.bridge.UserInfo;
import com.sy277.sdk.callback.SY277Callback;
import com.sy277.sdk.core.SY277SDK;
import com.sy277.sdk.model.PayParams;
import com.sy277.sdk.model.SY277Model;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 渠道SDK调用。
 */
public class G277SDKPlugin extends AbsSDKPlugin {

    /**
     * Moves from UN_INIT to INIT_ING in initChannelSDK(Activity), then to INIT_SUCCESS or
     * INIT_FAIL in onInit. INIT_FAIL is handled like UN_INIT, so the next login retries init.
     */
    public enum SDKInitState {
        UN_INIT, INIT_ING, INIT_SUCCESS, INIT_FAIL
    }

    private SDKInitState mSDKInitState = SDKInitState.UN_INIT;//SDK初始化状态
    private String mAppId;
    private String mGameId;
    private String mAppKey;
    private boolean mChannelDebug;
    private String mCacheServerId;// 缓存区服id，尤其是充值用到
    private String mCacheServerName;// 缓存区服名，尤其是充值用到
    private String mCacheRoleId;// 缓存角色id，尤其是充值用到
    private String mCacheRoleName;// 缓存角色名，尤其是充值用到
    /**
     * Replaced by every login and never cleared, so onInit always reports to the listener of the
     * latest login.
     */
    private OnEventChainListener mOnLoginEventChainListener;
    /**
     * Set only when exit goes through the channel SDK, and called from onExit before the process
     * is killed.
     */
    private OnExitListener mOnCpExitListener;

    public G277SDKPlugin(Context context) {
        super(context);
    }

    @Override
    public void onApplicationCreate(Application application) {
        debug("onApplicationCreate");
        // When the parameters are empty or not valid JSON, the ids stay null and the debug flag
        // stays false. Missing JSON keys give "" and false.
        if (MainProcessUtil.isMainProcess(application)) {/*只在主进程中初始化Application中的相关内容*/
            String sdkParams = getSDKParams();
            if (!TextUtils.isEmpty(sdkParams)) {
                try {
                    JSONObject jsonObject = new JSONObject(sdkParams);
                    mAppId = jsonObject.optString("appId");
                    mGameId = jsonObject.optString("gameId");
                    mAppKey = jsonObject.optString("appKey");
                    mChannelDebug = jsonObject.optBoolean("channelDebug");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            SY277SDK.getInstance().setDebug(mChannelDebug);

            // Registration happens here, before any init, because init, login, pay, exit and
            // logout results arrive only through mSY277Callback.
            setChannelListener();
        }
    }

    @Override
    public void onUSDKInit() {
        debug("onUSDKInit");
    }

    @Override
    public void onCreate(Activity activity) {
        debug("onCreate");
        SY277SDK.getInstance().onActivityCreated(activity);
    }

    @Override
    public void onStart(Activity activity) {
        debug("onStart");
    }

    @Override
    public void onRestart(Activity activity) {
        debug("onRestart");
    }

    @Override
    public void onPause(Activity activity) {
        debug("onPause");
        SY277SDK.getInstance().onPause(activity);
    }

    @Override
    public void onResume(Activity activity) {
        debug("onResume");
        SY277SDK.getInstance().onResume(activity);
    }

    @Override
    public void onStop(Activity activity) {
        debug("onStop");
        SY277SDK.getInstance().onStop(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        debug("onDestroy");
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        debug("onNewIntent");
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        debug("onActivityResult");
    }

    @Override
    public void login(final Activity activity) {
        debug("login");
        // Chains init and then channel login. If init has already succeeded, the listener runs at
        // once and login starts on this call.
        initChannelSDK(activity, new OnEventChainListener() {
            @Override
            public void onExecute(boolean isSuccess, String message) {
                if (isSuccess) {
                    SY277SDK.getInstance().login(activity);
                } else {
                    notifyLoginFailed(message);
                }
            }
        });
    }

    @Override
    public void logout(Activity activity) {
        debug("logout");
        debug("渠道SDK未提供“登出”api，即将重启应用");
        // Restarts the app by launching its launch intent and then killing this process. If the
        // package has no launch intent, nothing happens.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }


    @Override
    public void pay(Activity activity, PayInfo payInfo) {
        debug("pay");
        // The server pay data must be JSON. "amount" reads as 0 and "out_trade_no" as "" when
        // missing.
        String serverPayData = payInfo.getServerPayData();
        if (TextUtils.isEmpty(serverPayData)) {
            notifyPayFailed("server pay data is null。");
            return;
        }
        try {
            JSONObject serverPayDataJson = new JSONObject(serverPayData);
            int amount = serverPayDataJson.optInt("amount");
            String out_trade_no = serverPayDataJson.optString("out_trade_no");

            String productName;
            if (!TextUtils.isEmpty(payInfo.getProductName())) {
                productName = payInfo.getProductName();
            } else {
                productName = "游戏充值";
            }
            // A non-empty CP value wins. An empty one falls back to the id cached by
            // onReportRoleInfo, then to "1". Example: CP "" with cache "s9" gives "s9", and both
            // empty give "1".
            String serverId;
            if (TextUtils.isEmpty(payInfo.getServerId()) && !TextUtils.isEmpty(mCacheServerId)) {
                debug("CP支付传的区服id为空，用缓存的区服id代替");
                serverId = mCacheServerId;
            } else if (!TextUtils.isEmpty(payInfo.getServerId())) {
                serverId = payInfo.getServerId();
            } else {
                serverId = "1";
            }
            // Falls back to the cached name, then to the resolved serverId. Example: both names
            // empty and serverId "1" give a serverName of "1".
            String serverName;
            if (TextUtils.isEmpty(payInfo.getServerName()) && !TextUtils.isEmpty(mCacheServerName)) {
                debug("CP支付传的区服名为空，用缓存的区服名代替");
                serverName = mCacheServerName;
            } else if (!TextUtils.isEmpty(payInfo.getServerName())) {
                serverName = payInfo.getServerName();
            } else if (!TextUtils.isEmpty(serverId)) {
                serverName = serverId;
            } else {
                serverName = "unknown";
            }
            // Unlike the server fields, an empty but non-null CP role id is kept as "" when there
            // is no cached id. Only null becomes "".
            String roleId;
            if (TextUtils.isEmpty(payInfo.getRoleId()) && !TextUtils.isEmpty(mCacheRoleId)) {
                debug("CP支付传的角色id为空，用缓存的角色id代替");
                roleId = mCacheRoleId;
            } else if (payInfo.getRoleId() != null) {
                roleId = payInfo.getRoleId();
            } else {
                roleId = "";
            }
            // Falls back to the cached name, then to roleId, then to "unknown" when roleId is
            // empty.
            String roleName;
            if (TextUtils.isEmpty(payInfo.getRoleName()) && !TextUtils.isEmpty(mCacheRoleName)) {
                debug("CP支付传的角色名为空，用缓存的角色名代替");
                roleName = mCacheRoleName;
            } else if (!TextUtils.isEmpty(payInfo.getRoleName())) {
                roleName = payInfo.getRoleName();
            } else if (!TextUtils.isEmpty(roleId)) {
                roleName = roleId;
            } else {
                roleName = "unknown";
            }
            PayParams params = new PayParams();
            params.extendsinfo = "";
            // Username and token come from the channel SDK's current session. The payment result
            // arrives later through onPay.
            params.username = SY277Model.getInstance().getUsername();//当前登录的账号
            params.token = SY277Model.getInstance().getToken();//当前登录的token
            params.serverid = serverId;//当前游戏区服id
            params.amount = amount;//支付金额
            params.role_id = roleId;//当前游戏角色id
            params.role_name = roleName;//当前游戏昵称
            params.product_name = productName;//要购买的商品名称
            params.servername = serverName;//当前游戏区服名称
            params.out_trade_no = out_trade_no;//订单号
            SY277SDK.getInstance().pay(activity, params);
        } catch (Exception e) {
            e.printStackTrace();
            debug("pay->catch->" + e.getMessage());
            notifyPayFailed(!TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "支付失败。");
        }
    }

    /**
     * A null roleInfo leaves the previous cache unchanged. Any non-null report overwrites all four
     * cached fields, even with empty values.
     */
    @Override
    public void onReportRoleInfo(RoleInfo roleInfo) {
        if (roleInfo != null) {
            debug("G277SDKPlugin.onReportRoleInfo->" + roleInfo.getType());
            mCacheServerId = roleInfo.getServerId();
            mCacheServerName = roleInfo.getServerName();
            mCacheRoleId = roleInfo.getRoleId();
            mCacheRoleName = roleInfo.getRoleName();
            debug("缓存角色信息->cacheServerId=" + mCacheServerId + ",cacheServerName=" + mCacheServerName
                    + ",cacheRoleId=" + mCacheRoleId + ",cacheRoleName=" + mCacheRoleName);
        } else {
            debug("G277SDKPlugin.onReportRoleInfo->null");
        }
        reportRoleInfo(roleInfo);
    }

    @Override
    public void exit(Activity activity, RoleInfo roleInfo, OnExitListener onExitListener) {
        boolean isLogin = SY277Model.getInstance().isLogin();
        debug("退出->channelLogin:" + isLogin);
        // The channel exit is used only when a channel user is logged in and init has succeeded.
        // Otherwise the base class handles exit.
        if (isLogin && mSDKInitState == SDKInitState.INIT_SUCCESS) {//渠道SDK已登录则由渠道SDK进行退出
            mOnCpExitListener = onExitListener;
            SY277SDK.getInstance().exit(activity, getOrientation());
        } else {//渠道SDK未登录则由usdk进行退出
            super.exit(activity, roleInfo, onExitListener);
        }
    }

    private final SY277Callback mSY277Callback = new SY277Callback() {

        @Override
        public void onInit(boolean isSuccess, String message) {
            // The listener is not cleared after it is called, so it stays set until the next login
            // replaces it.
            if (isSuccess) {
                debug("渠道SDK初始化成功");
                mSDKInitState = SDKInitState.INIT_SUCCESS;
                if (mOnLoginEventChainListener != null) {
                    mOnLoginEventChainListener.onExecute(true, "渠道SDK初始化成功。");
                }
            } else {
                debug("渠道SDK初始化失败->message:" + message);
                mSDKInitState = SDKInitState.INIT_FAIL;
                if (mOnLoginEventChainListener != null) {
                    mOnLoginEventChainListener.onExecute(false, "渠道SDK初始化失败。");
                }
            }
        }

        @Override
        public void onLogin(boolean isSuccess, String username, String token, String message) {
            if (isSuccess) {
                debug("渠道SDK登录成功->username:" + username + ",message:" + message);
                // A channel login success is not reported yet. tokenCheck decides success or
                // failure after server verification.
                tokenCheck(username, token);
            } else {
                debug("渠道SDK登录失败->message:" + message);
                notifyLoginFailed("[渠道]登录失败（" + message + "）");
            }
        }

        @Override
        public void onPay(boolean isSuccess, String message) {
            if (isSuccess) {
                debug("渠道SDK支付成功");
                notifyPaySuccess();
            } else {
                debug("渠道SDK支付失败->message:" + message);
                notifyPayFailed("[渠道]支付失败（" + message + "）");
            }
        }

        @Override
        public void onExit(boolean isSuccess, String message) {
            debug("渠道SDK退出->isSuccess:" + isSuccess + ",message:" + message);
            // Only a successful channel exit ends the app. On failure nothing happens and the game
            // keeps running.
            if (isSuccess) {
                if (mOnCpExitListener != null) {
                    mOnCpExitListener.onSdkExit();
                }
                finishAllActivity();
                killProcess();
            }
        }

        @Override
        public void onUserLogout() {
            // Clears the current user and the role cache, so a later pay does not reuse the
            // previous role, then tells the game with a null argument.
            if (isLogin()) {
                setCurrentUser(null);
            }
            resetCache();
            if (getOnSdkLogoutListener() != null) {
                debug("渠道SDK用户退出登录->通知游戏登出");
                getOnSdkLogoutListener().onLogout(null);
            } else {
                debug("渠道SDK用户退出登录->getOnSdkLogoutListener() is null");
            }
        }
    };

    /**
     * Runs tokenVerify on a new thread, so notifyLoginSuccess and notifyLoginFailed are called
     * from that worker thread. A null response, a failed response and any exception all end in
     * notifyLoginFailed.
     */
    private void tokenCheck(final String username, final String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Hashtable<String, Object> paramMap = new Hashtable<>();
                    paramMap.put("username", username);
                    paramMap.put("token", token);
                    TokenVerifyResponse tokenVerifyResponse = tokenVerify(getCurrentActivity(), "", paramMap);
                    if (tokenVerifyResponse != null) {
                        if (tokenVerifyResponse.isSuccess()) {
                            UserInfo userInfo = createUsdkUserInfo(tokenVerifyResponse);
                            setCurrentUser(userInfo);
                            notifyLoginSuccess(userInfo);
                        } else {
                            notifyLoginFailed(tokenVerifyResponse.getRespMsg());
                        }
                    } else {
                        notifyLoginFailed("登录失败。");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyLoginFailed("登录失败。");
                }
            }
        }).start();
    }

    /**
     * 上报角色信息（类型为1时上报创建角色，否则上报角色等级）
     */
    private void reportRoleInfo(RoleInfo roleInfo) {
        // A null or empty level becomes "1", and a level that does not parse, such as "10a",
        // leaves gameLevel at 1. Type 1 reports role creation, and any other type reports a level
        // change.
        if (roleInfo == null) {
            return;
        }
        String roleid = roleInfo.getRoleId() != null ? roleInfo.getRoleId() : "";
        String rolelevel = !TextUtils.isEmpty(roleInfo.getRoleLevel()) ? roleInfo.getRoleLevel() : "1";
        int gameLevel = 1;
        try {
            gameLevel = Integer.parseInt(rolelevel);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (roleInfo.getType() == 1) {
            SY277SDK.getInstance().onGameCreateRole(roleid);
        } else {
            SY277SDK.getInstance().onGameRoleUpLevel(roleid, gameLevel);
        }
    }

    /**
     * While init is running, only the listener is swapped, so the pending onInit result goes to
     * this newest listener.
     */
    private void initChannelSDK(final Activity activity, OnEventChainListener listener) {
        mOnLoginEventChainListener = listener;
        if (mSDKInitState == SDKInitState.INIT_SUCCESS) {
            if (listener != null) {
                listener.onExecute(true, "渠道SDK已初始化成功。");
            }
        } else if (mSDKInitState == SDKInitState.INIT_ING) {
            debug("渠道SDK正在初始化，请稍候");
        } else {
            initChannelSDK(activity);
        }
    }

    /**
     * 渠道SDK初始化
     */
    private void initChannelSDK(final Activity activity) {
        // The state is set before calling init, so a login made before onInit arrives sees
        // INIT_ING and does not start a second init.
        mSDKInitState = SDKInitState.INIT_ING;
        SY277SDK.getInstance().init(activity, mAppId, mGameId, mAppKey);
    }

    private void setChannelListener() {
        SY277SDK.getInstance().registerCallback(mSY277Callback);
    }

    /**
     * Called on channel logout so that pay falls back to defaults until a new role report arrives.
     */
    private void resetCache() {
        mCacheRoleId = null;
        mCacheRoleName = null;
        mCacheServerId = null;
        mCacheServerName = null;
    }
}
