/*
 * Checks SettingStore, reached through getInstance, under Robolectric: the instance is reused,
 * values land in the jz_setting preferences file, flags start false, the debug name starts empty,
 * the last pay type starts at -1, and push ids build a comma list without empties or repeats.
 * Reflection clears the static instance before each test so that the store binds to that test's
 * new application.
 */
package com.elbeto.sdk.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SettingStore after the app has started, as the SDK reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingStoreTest {

    /**
     * Robolectric starts a new app for each test in the same JVM: drop the instance that the
     * previous test's process kept.
     */
    @Before
    public void newProcess() throws Exception {
        // Renaming the field makes every test fail here with NoSuchFieldException.
        Field instance = SettingStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Null target because the field is static.
        instance.set(null, null);
    }

    @Test
    public void instanceIsKeptAndValuesPersistInJzSetting() {
        SettingStore store = SettingStore.getInstance();
        assertSame(store, SettingStore.getInstance());
        store.setDebugUserPwd("pw");
        // Reads the file directly, proving the write reached the preferences and not only the
        // object.
        assertEquals("pw", RuntimeEnvironment.getApplication()
                .getSharedPreferences("jz_setting", Context.MODE_PRIVATE).getString("debug_user_pwd", null));
    }

    @Test
    public void flagsDefaultToFalseAndKeepWhatIsSet() {
        SettingStore store = SettingStore.getInstance();
        assertFalse(store.isAgreeInProtocol());
        assertFalse(store.isRefusedPermissionsInLogin());
        store.setAgreeInProtocol(true);
        store.setRefusedPermissionsInLogin(true);
        assertTrue(store.isAgreeInProtocol());
        assertTrue(store.isRefusedPermissionsInLogin());
    }

    @Test
    public void debugAccountDefaultsToEmpty() {
        SettingStore store = SettingStore.getInstance();
        assertEquals("", store.getDebugUserName());
        store.setDebugUserName("tester");
        assertEquals("tester", store.getDebugUserName());
    }

    @Test
    public void lastPayTypeIsMinusOneUntilSet() {
        SettingStore store = SettingStore.getInstance();
        assertEquals(-1, store.getLastPayType());
        store.setLastPayType(0);
        assertEquals(0, store.getLastPayType());
    }

    @Test
    public void pushMsgIdsSkipEmptyAndRepeatedAndMatchWholeItems() {
        SettingStore store = SettingStore.getInstance();
        store.addPushMsgId("123");
        store.addPushMsgId("");
        store.addPushMsgId("45");
        store.addPushMsgId("123");
        // Traced: "123" is added, "" is skipped, "45" is appended and the repeat "123" is skipped,
        // giving "123,45".
        assertEquals("123,45", store.getPushMsgIdList());
        assertTrue(store.containsPushMsgId("45"));
        // "12" is only a prefix of "123", so whole-item matching says no.
        assertFalse(store.containsPushMsgId("12"));
    }
}
