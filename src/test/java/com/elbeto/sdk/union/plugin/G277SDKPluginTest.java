/*
 * Asserts G277SDKPlugin's contract against the application Robolectric builds from the manifest,
 * the SY277SDK channel class and UnionServer on the configured URL. setUp resets the channel's
 * account and paid flag and starts the server. Each test calls start to run onApplicationCreate,
 * wire listeners that turn callbacks into queued strings and build a fresh activity. Results are
 * then read from next, from the channel's log lines through channelCalls, or from what SY277SDK
 * recorded.
 */
package com.elbeto.sdk.union.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;

import com.elbeto.sdk.core.base.ContextHolder;
import com.elbeto.sdk.union.api.OnLoginListener;
import com.elbeto.sdk.union.api.OnPayListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.elbeto.sdk.union.bridge.UserInfo;
import com.elbeto.sdk.union.server.UnionServer;
import com.sy277.sdk.core.SY277SDK;
import com.sy277.sdk.model.PayParams;
import com.sy277.sdk.model.SY277Model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/**
 * The plug-in as the game, through the union SDK, joins it: the app that Android made from the
 * manifest, the 277 stand-in as the channel and the union server stand-in on the configured address.
 */
@RunWith(RobolectricTestRunner.class)
public class G277SDKPluginTest {

    /**
     * Filled by listener callbacks, possibly from other threads, and drained in order by next.
     */
    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
    private ChannelApplication app;
    private Activity activity;
    /**
     * The user from the latest login success, for checks on uid and token.
     */
    private UserInfo user;

    @Before
    public void setUp() throws Exception {
        app = (ChannelApplication) RuntimeEnvironment.getApplication();
        // A known account and an unpaid state, so each test starts the same and a payment fails
        // unless a test flips the flag.
        SY277SDK.getInstance().setAccount("player1");
        SY277SDK.getInstance().setPaid(false);
        // A throwaway plug-in only supplies the server URL from the config.
        UnionServer.start(new G277SDKPlugin(app).getServerUrl());
    }

    @After
    public void tearDown() {
        // Runs even after a failed test, so no server outlives its test.
        UnionServer.stop();
    }

    /**
     * Order matters: the plug-in exists before the activity is built, so its lifecycle callbacks
     * track that activity.
     */
    private G277SDKPlugin start(G277SDKPlugin plugin) {
        plugin.onApplicationCreate(app);
        plugin.setOnLoginListener(new OnLoginListener() {
            @Override
            public void onLoginSuccess(UserInfo userInfo) {
                user = userInfo;
                heard.add("login " + userInfo.getUsername());
            }

            @Override
            public void onLoginFailed(String message) {
                heard.add("login failed " + message);
            }
        });
        plugin.setOnPayListener(new OnPayListener() {
            @Override
            public void onPaySuccess() {
                heard.add("paid");
            }

            @Override
            public void onPayFailed(String message) {
                heard.add("pay failed " + message);
            }
        });
        plugin.setOnSdkLogoutListener(message -> heard.add("logout"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        return plugin;
    }

    private G277SDKPlugin start() {
        return start(new G277SDKPlugin(app));
    }

    private String next() throws InterruptedException {
        // Null after 10 seconds, so a missing callback fails the following assertEquals.
        return heard.poll(10, TimeUnit.SECONDS);
    }

    private static List<String> channelCalls() {
        List<String> calls = new ArrayList<>();
        // The channel class logs each call it receives under this tag, so the messages read as the
        // calls made.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SY277SDK")) {
            calls.add(item.msg);
        }
        return calls;
    }

    private G277SDKPlugin loggedIn() throws InterruptedException {
        G277SDKPlugin plugin = start();
        plugin.login(activity);
        assertEquals("login player1", next());
        return plugin;
    }

    private PayParams pay(G277SDKPlugin plugin, PayInfo payInfo) throws InterruptedException {
        payInfo.setServerPayData("{\"amount\":600,\"out_trade_no\":\"T1\"}");
        plugin.pay(activity, payInfo);
        // The channel is set unpaid, so every payment here ends in this failure; the helper then
        // returns what the channel was given.
        assertEquals("pay failed [渠道]支付失败（unpaid）", next());
        return SY277SDK.getInstance().getLastPayParams();
    }

    private static RoleInfo role(int type, String level) {
        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setType(type);
        roleInfo.setServerId("S9");
        roleInfo.setServerName("North");
        roleInfo.setRoleId("R9");
        roleInfo.setRoleName("Hero");
        roleInfo.setRoleLevel(level);
        return roleInfo;
    }

    @Test
    public void appStartHandsTheApplicationToTheChannelAndTerminateEndsIt() {
        // Starting the app handed the application to both the channel and ContextHolder;
        // onTerminate takes it back from the channel.
        assertSame(app, SY277SDK.getInstance().getApplication());
        assertSame(app, ContextHolder.getContext());
        app.onTerminate();
        assertNull(SY277SDK.getInstance().getApplication());
    }

    @Test
    public void setUpReadsTheChannelDebugFlagInTheMainProcessOnly() {
        SY277SDK.getInstance().setDebug(false);
        // Application.getProcessName, which MainProcessUtil compares with the package name, now
        // reports a :push process, so start leaves the debug flag off.
        ShadowApplication.setProcessName(app.getPackageName() + ":push");
        start();
        assertFalse(SY277SDK.getInstance().isDebug());
        // Named after the package, so the process counts as main and the configured flag turns
        // debug on.
        ShadowApplication.setProcessName(app.getPackageName());
        start();
        assertTrue(SY277SDK.getInstance().isDebug());
    }

    @Test
    public void onlyCreatePauseResumeAndStopReachTheChannel() {
        G277SDKPlugin plugin = start();
        // Drops the logs from start so only the calls below count.
        ShadowLog.clear();
        plugin.onCreate(activity);
        plugin.onStart(activity);
        plugin.onRestart(activity);
        plugin.onResume(activity);
        plugin.onPause(activity);
        plugin.onStop(activity);
        plugin.onDestroy(activity);
        plugin.onNewIntent(activity, new Intent());
        plugin.onActivityResult(activity, 1, 0, null);
        // Start, restart, destroy, new intent and activity result stay with the plug-in.
        assertEquals(List.of("onActivityCreated", "onResume", "onPause", "onStop"), channelCalls());
    }

    @Test
    public void loginIsVerifiedByTheUnionServerAndASecondLoginDoesNotInitAgain() throws Exception {
        G277SDKPlugin plugin = loggedIn();
        assertTrue(plugin.isLogin());
        assertFalse(user.getUid().isEmpty());
        // The token the game gets differs from the channel's own token.
        assertNotEquals(SY277Model.getInstance().getToken(), user.getToken());
        plugin.login(activity);
        assertEquals("login player1", next());
        // The second login reuses the channel's earlier init.
        assertEquals(1, channelCalls().stream().filter("init"::equals).count());
    }

    @Test
    public void eachLoginFailureTellsTheGameItsMessage() throws Exception {
        // Overridden params that the channel init rejects; init is tried again on each login,
        // hence two init calls.
        G277SDKPlugin noParams = start(new G277SDKPlugin(app) {
            @Override
            public String getSDKParams() {
                return "{\"appId\":\"1001\",\"channelDebug\":true}";
            }
        });
        noParams.login(activity);
        assertEquals("login failed 渠道SDK初始化失败。", next());
        noParams.login(activity);
        assertEquals("login failed 渠道SDK初始化失败。", next());
        assertEquals(2, channelCalls().stream().filter("init"::equals).count());

        G277SDKPlugin plugin = start();
        SY277SDK.getInstance().setAccount("");
        plugin.login(activity);
        // The channel's own failure text is passed on to the game.
        assertEquals("login failed [渠道]登录失败（no account entered）", next());

        SY277SDK.getInstance().setAccount("player1");
        // With the server down, the game gets a generic failure and no user is set.
        UnionServer.stop();
        plugin.login(activity);
        assertEquals("login failed 登录失败。", next());
        assertFalse(plugin.isLogin());
    }

    @Test
    public void logoutRestartsTheLaunchActivityOnlyWhenThereIsOne() {
        G277SDKPlugin plugin = start();
        plugin.logout(activity);
        // No launcher activity is registered yet, so logout neither restarts the app nor kills the
        // process.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        ComponentName launcher = new ComponentName(app, Activity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // Now logout starts the launcher in a cleared task and kills the process.
        plugin.logout(activity);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(launcher, restart.getComponent());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void payFillsFromPayInfoThenTheRoleCacheThenTheDefaults() throws Exception {
        G277SDKPlugin plugin = loggedIn();
        // Nothing has been reported yet: product, server fields and role name fall to defaults,
        // role id to empty, and username comes from the login.
        PayParams params = pay(plugin, new PayInfo());
        assertEquals(600, params.amount);
        assertEquals("T1", params.out_trade_no);
        assertEquals("player1", params.username);
        assertEquals(List.of("游戏充值", "1", "1", "", "unknown"),
                List.of(params.product_name, params.serverid, params.servername, params.role_id, params.role_name));

        // After a role report, its server and role fill the gaps.
        plugin.onReportRoleInfo(role(1, "1"));
        params = pay(plugin, new PayInfo());
        assertEquals(List.of("S9", "North", "R9", "Hero"),
                List.of(params.serverid, params.servername, params.role_id, params.role_name));

        PayInfo payInfo = new PayInfo();
        payInfo.setProductName("Gems");
        payInfo.setServerId("S1");
        payInfo.setServerName("South");
        payInfo.setRoleId("R1");
        payInfo.setRoleName("Mage");
        // Values set on PayInfo win over both the role cache and the defaults.
        params = pay(plugin, payInfo);
        assertEquals(List.of("Gems", "S1", "South", "R1", "Mage"),
                List.of(params.product_name, params.serverid, params.servername, params.role_id, params.role_name));
    }

    @Test
    public void payWithoutServerDataFailsAndAPaidAnswerReachesTheGame() throws Exception {
        G277SDKPlugin plugin = start();
        plugin.pay(activity, new PayInfo());
        // Null server pay data is a failure of its own.
        assertEquals("pay failed server pay data is null。", next());

        // Now the channel reports the payment as made, and the game hears success.
        SY277SDK.getInstance().setPaid(true);
        PayInfo payInfo = new PayInfo();
        payInfo.setServerPayData("{\"amount\":600,\"out_trade_no\":\"T2\"}");
        plugin.pay(activity, payInfo);
        assertEquals("paid", next());
    }

    @Test
    public void roleReportIsCreationForTypeOneElseTheLevel() {
        G277SDKPlugin plugin = start();
        // Type 1 is a creation and carries no level.
        plugin.onReportRoleInfo(role(1, "5"));
        assertEquals("createRole roleId=R9", SY277SDK.getInstance().getLastRoleReport());
        plugin.onReportRoleInfo(role(2, "7"));
        assertEquals("roleUpLevel roleId=R9 level=7", SY277SDK.getInstance().getLastRoleReport());
        // A level that is not a number, or is empty, is reported as 1.
        plugin.onReportRoleInfo(role(2, "abc"));
        assertEquals("roleUpLevel roleId=R9 level=1", SY277SDK.getInstance().getLastRoleReport());
        plugin.onReportRoleInfo(role(2, ""));
        assertEquals("roleUpLevel roleId=R9 level=1", SY277SDK.getInstance().getLastRoleReport());
    }

    @Test
    public void exitGoesThroughTheChannelOnlyWhenLoggedInThere() throws Exception {
        G277SDKPlugin plugin = start();
        // Not logged in: the game hears exit and the activity finishes, but the channel gets no
        // exit call.
        plugin.exit(activity, null, () -> heard.add("exit"));
        assertEquals("exit", next());
        assertTrue(activity.isFinishing());
        assertFalse(channelCalls().contains("exit"));

        // loggedIn builds a fresh activity, so the finishing check below is about that one.
        plugin = loggedIn();
        // Logged in: exit also reaches the channel, and the process kill is recorded.
        plugin.exit(activity, null, () -> heard.add("exit"));
        assertEquals("exit", next());
        assertTrue(activity.isFinishing());
        assertTrue(channelCalls().contains("exit"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void channelLogoutClearsTheUserAndRoleCacheThenTellsTheGame() throws Exception {
        G277SDKPlugin plugin = loggedIn();
        plugin.onReportRoleInfo(role(1, "1"));
        // The channel-side logout clears the user and the role cache and tells the game, so the
        // next payment falls back to server id 1.
        SY277SDK.getInstance().logoutFromMenu();
        assertEquals("logout", next());
        assertFalse(plugin.isLogin());
        assertEquals("1", pay(plugin, new PayInfo()).serverid);
    }
}
