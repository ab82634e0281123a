/*
 * Runs one scripted session against G277SDKPlugin under Robolectric and prints each step with the
 * callbacks it produced instead of asserting. It starts UnionServer on the configured URL and
 * wires listeners that push text into a queue. It then walks a game through lifecycle, login, role
 * reports, payments, exit, both kinds of logout and the settings store, and each waitFor prints
 * the next queued callback in order.
 */
package com.elbeto.sdk.union.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.elbeto.sdk.cache.SettingStore;
import com.elbeto.sdk.union.api.OnLoginListener;
import com.elbeto.sdk.union.api.OnPayListener;
import com.elbeto.sdk.union.api.PayInfo;
import com.elbeto.sdk.union.api.RoleInfo;
import com.elbeto.sdk.union.bridge.UserInfo;
import com.elbeto.sdk.union.server.UnionServer;
import com.sy277.sdk.core.SY277SDK;
import com.sy277.sdk.model.PayParams;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the game's part, through the union SDK, against the plug-in that Android (here
 * Robolectric) hosts. Run it with `mvn -q test -Dtest=G277Example`; it prints each step.
 */
@RunWith(RobolectricTestRunner.class)
public class G277Example {

    private final BlockingQueue<String> heard = new LinkedBlockingQueue<>();

    private static void step(String text) {
        System.out.println("== " + text);
    }

    private void waitFor(String what) throws InterruptedException {
        // Waits up to 10 seconds; a callback that never comes prints as null instead of failing.
        String answer = heard.poll(10, TimeUnit.SECONDS);
        System.out.println("   " + what + " -> " + answer);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // Robolectric builds the application class named in the manifest; the cast fails if that
        // is not ChannelApplication.
        ChannelApplication app = (ChannelApplication) RuntimeEnvironment.getApplication();
        step("app started: " + app.getClass().getSimpleName() + " in " + app.getPackageName());

        // Created before the activity so that its lifecycle callbacks record the game activity.
        G277SDKPlugin plugin = new G277SDKPlugin(app);
        // The server must be up before login, since the plug-in tests expect login to be verified
        // there.
        UnionServer.start(plugin.getServerUrl());
        step("union server stand-in on " + plugin.getServerUrl());
        plugin.onApplicationCreate(app);
        plugin.onUSDKInit();
        plugin.setOnLoginListener(new OnLoginListener() {
            @Override
            public void onLoginSuccess(UserInfo userInfo) {
                heard.add("login success: uid=" + userInfo.getUid() + ", username=" + userInfo.getUsername()
                        + ", token=" + userInfo.getToken());
            }

            @Override
            public void onLoginFailed(String message) {
                heard.add("login failed: " + message);
            }
        });
        plugin.setOnPayListener(new OnPayListener() {
            @Override
            public void onPaySuccess() {
                heard.add("pay success");
            }

            @Override
            public void onPayFailed(String message) {
                heard.add("pay failed: " + message);
            }
        });
        plugin.setOnSdkLogoutListener(message -> heard.add("the channel logged the player out"));

        // A MAIN/LAUNCHER activity gives logout something to restart; the plug-in tests expect no
        // restart without one.
        ComponentName launcher = new ComponentName(app, Activity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity game = controller.get();
        step("game activity lifecycle");
        // The plug-in tests expect only create and resume among these three to reach the channel.
        plugin.onCreate(game);
        plugin.onStart(game);
        plugin.onResume(game);

        step("login with no account typed");
        // An empty account makes the channel login fail.
        SY277SDK.getInstance().setAccount("");
        plugin.login(game);
        waitFor("login");
        step("login as player1");
        // This login passes the channel and the server, so the success line carries uid, username
        // and token.
        SY277SDK.getInstance().setAccount("player1");
        plugin.login(game);
        waitFor("login");

        step("role report: creation, then level 12");
        RoleInfo roleInfo = new RoleInfo();
        // Type 1 reports a creation.
        roleInfo.setType(1);
        roleInfo.setServerId("S9");
        roleInfo.setServerName("North");
        roleInfo.setRoleId("R9");
        roleInfo.setRoleName("Hero");
        plugin.onReportRoleInfo(roleInfo);
        // Any other type reports a level-up, here to level 12.
        roleInfo.setType(2);
        roleInfo.setRoleLevel("12");
        plugin.onReportRoleInfo(roleInfo);

        step("pay with empty server pay data");
        // Null server pay data makes the payment fail.
        plugin.pay(game, new PayInfo());
        waitFor("pay");
        step("pay 600 for order T1, no server or role in PayInfo");
        PayInfo payInfo = new PayInfo();
        // Server and role are left out, so the plug-in tests expect them from the role reported
        // above, along with a default product name.
        payInfo.setServerPayData("{\"amount\":600,\"out_trade_no\":\"T1\"}");
        plugin.pay(game, payInfo);
        PayParams params = SY277SDK.getInstance().getLastPayParams();
        System.out.println("   the channel got: amount=" + params.amount + ", out_trade_no=" + params.out_trade_no
                + ", product=" + params.product_name + ", server=" + params.serverid + "/" + params.servername
                + ", role=" + params.role_id + "/" + params.role_name);
        waitFor("pay");

        step("exit while logged in");
        // While logged in, the plug-in tests expect exit to pass through the channel; Robolectric
        // records the process kill instead of ending the JVM, so the run continues.
        plugin.exit(game, roleInfo, () -> heard.add("exit"));
        waitFor("exit listener");
        // True because exit finished every tracked activity.
        System.out.println("   game activity finishing: " + game.isFinishing());

        step("the player logs out in the channel's own menu");
        // Acts out a logout from the channel's own menu; the plug-in tests expect it to clear the
        // user and the role cache and tell the listener.
        SY277SDK.getInstance().logoutFromMenu();
        waitFor("logout listener");
        step("logout");
        plugin.logout(game);
        // With the launcher registered, the plug-in tests expect a restart intent here.
        System.out.println("   restart intent: " + shadowOf(game).getNextStartedActivity());
        plugin.onPause(game);
        plugin.onStop(game);
        plugin.onDestroy(game);
        controller.pause().stop().destroy();
        UnionServer.stop();

        step("settings store");
        SettingStore store = SettingStore.getInstance();
        store.setAgreeInProtocol(true);
        store.setRefusedPermissionsInLogin(false);
        store.setDebugUserName("tester");
        store.setDebugUserPwd("secret");
        System.out.println("   last pay type before any: " + store.getLastPayType());
        store.setLastPayType(2);
        // Traced: m1 and m2 are added, the repeat m1 and the empty id are skipped, and m3 is
        // added, giving m1,m2,m3.
        for (String id : new String[]{"m1", "m2", "m1", "", "m3"}) {
            store.addPushMsgId(id);
        }
        System.out.println("   agreed=" + store.isAgreeInProtocol() + ", refused=" + store.isRefusedPermissionsInLogin()
                + ", debug account=" + store.getDebugUserName() + "/" + store.getDebugUserPwd()
                + ", last pay type=" + store.getLastPayType() + ", push ids=" + store.getPushMsgIdList()
                + ", contains m2=" + store.containsPushMsgId("m2"));

        // Robolectric's teardown after the test calls onTerminate, which the plug-in tests expect
        // to clear the channel's application.
        step("the host ends the app: Robolectric calls onTerminate");
    }
}
