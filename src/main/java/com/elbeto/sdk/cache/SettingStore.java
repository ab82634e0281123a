/*
 * Keeps the SDK's user settings as typed key/value entries through the PreferenceStore put and get
 * methods, behind a lazily created shared instance. The settings are protocol consent, a
 * permission-refusal flag, debug login fields, the last pay type index and a comma-joined list of
 * received push message ids. Two nested helpers sit beside the settings. FileCache tracks the
 * files of one directory by last-use time and evicts the least recently used ones when a file
 * count or byte limit would be exceeded, keeping its totals in atomics and its timestamps in a
 * synchronized map. TokenExpiryChecker reads a "timestamp-expiry " prefix on a token and tells
 * whether that time has passed.
 */
package com.elbeto.sdk.cache;

import android.content.Context;
import android.text.TextUtils;

import com.elbeto.sdk.core.base.ContextHolder;
import com.elbeto.sdk.core.util.LogUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 用户设置信息存储
 *
 */
public class SettingStore extends PreferenceStore {

    /**
     * Created and read only inside the synchronized getInstance, so concurrent first calls build
     * one instance.
     */
    private static SettingStore instance = null;

    public SettingStore(Context context, String moduleName) {
        super(context, moduleName);
    }

    /**
     * The context is read from ContextHolder only on the first call, so that call must come after
     * ContextHolder.setContext has run, as ChannelApplication.onCreate does.
     */
    public static synchronized SettingStore getInstance() {

        if (instance == null) {
            Context context = ContextHolder.getContext();
            instance = new SettingStore(context, "jz_setting");
        }
        return instance;
    }

    private final static String IS_AGREE_IN_PROTOCOL = "IS_AGREE_IN_PROTOCOL";//在协议中是否同意
    private final static String IS_REFUSED_PERMISSIONS_IN_LOGIN = "IS_REFUSED_PERMISSIONS_IN_LOGIN";//在登录中是否拒绝申请权限

    private final static String DEBUG_USER_NAME = "debug_user_name";//调试账号用户名
    private final static String DEBUG_USER_PWD = "debug_user_pwd";//调试账号密码

    private final static String LAST_PAY_TYPE_INDEX = "jz_last_index";//上次支付类型

    private final static String PUSH_MSG_ID_LIST = "jz_push_msg_id_list";//已收到的推送消息id列表

    public final void setAgreeInProtocol(boolean flag) {
        putBoolean(IS_AGREE_IN_PROTOCOL, flag);
    }

    /**
     * Returns false until setAgreeInProtocol has stored a value.
     */
    public final boolean isAgreeInProtocol() {
        return getBoolean(IS_AGREE_IN_PROTOCOL, false);
    }

    public final void setRefusedPermissionsInLogin(boolean flag) {
        putBoolean(IS_REFUSED_PERMISSIONS_IN_LOGIN, flag);
    }

    public final boolean isRefusedPermissionsInLogin() {
        return getBoolean(IS_REFUSED_PERMISSIONS_IN_LOGIN, false);
    }

    public String getDebugUserName() {
        return getString(DEBUG_USER_NAME, "");
    }

    public void setDebugUserName(String userName) {
        putString(DEBUG_USER_NAME, userName);
    }

    public String getDebugUserPwd() {
        return getString(DEBUG_USER_PWD, "");
    }

    public void setDebugUserPwd(String userPwd) {
        putString(DEBUG_USER_PWD, userPwd);
    }

    public void setLastPayType(int index) {
        LogUtil.log("--setLastPayType=" + index);
        putInt(LAST_PAY_TYPE_INDEX, index);
    }

    /**
     * A result of -1 means no pay type index has been stored yet.
     */
    public int getLastPayType() {
        return getInt(LAST_PAY_TYPE_INDEX, -1);
    }

    public String getPushMsgIdList(){
        return getString(PUSH_MSG_ID_LIST, "");
    }

    /**
     * Splits the stored list on commas and compares whole elements exactly. With the list "a,bc",
     * "bc" matches but "b" does not. An empty list returns false without splitting.
     */
    public boolean containsPushMsgId(String pushMsgId){
        String gotInfo = getPushMsgIdList();
        if(!TextUtils.isEmpty(gotInfo)){
            String[] gotInfoArr = gotInfo.split(",");
            for(String gotInfoValue : gotInfoArr){
                    if(pushMsgId.equals(gotInfoValue)){
                        return true;
                    }
            }
        }
        return false;
    }

    /**
     * Empty ids and ids already present are ignored, so each id is stored once. Starting from an
     * empty list, adding "a" stores "a", and adding "b" then stores "a,b".
     */
    public void addPushMsgId(String pushMsgId){
        if(TextUtils.isEmpty(pushMsgId)){
            return;
        }
        if(containsPushMsgId(pushMsgId)){
            return;
        }
        String gotInfo = getPushMsgIdList();
        if(!TextUtils.isEmpty(gotInfo)){
            gotInfo = gotInfo+","+pushMsgId;
        }else{
            gotInfo = pushMsgId;
        }
        putString(PUSH_MSG_ID_LIST, gotInfo);
    }

    /**
     * 存储缓存管理器
     */
    public class FileCache {
        /**
         * The directory whose files are counted, sized and evicted; file names inside it come from
         * keyToFile.
         */
        protected File directory;
        /**
         * Last-use time per tracked file, which alone decides eviction order. The map is
         * synchronized per call, but iterating its entry set requires holding its lock, as
         * evictOldest does.
         */
        private final Map<File, Long> timestamps = Collections.synchronizedMap(new HashMap<File, Long>());
        /**
         * Running byte total of tracked files, lowered by each eviction and raised by each
         * trackFile.
         */
        private final AtomicLong totalSize;
        /**
         * Running count of tracked files, kept next to totalSize so trackFile can enforce maxCount
         * without listing the directory.
         */
        private final AtomicInteger fileCount;
        private final long maxSize;
        private final int maxCount;

        /**
         * The scan runs on its own thread, so totalSize and fileCount read as zero until it
         * finishes and sets them.
         */
        private FileCache(File dir, long maxSize, int maxCount) {
            this.directory = dir;
            this.maxSize = maxSize;
            this.maxCount = maxCount;
            totalSize = new AtomicLong();
            fileCount = new AtomicInteger();
            scanExistingFiles();
        }

        /**
         * Goes through touchEntry, so the file's timestamp and map entry are refreshed before the
         * delete. Returns File.delete's result.
         */
        private boolean removeKey(String key) {
            File file = touchEntry(key);
            return file.delete();
        }

        /**
         * Scans existing files in directory.
         */
        private void scanExistingFiles() {
            // Totals are summed locally and then stored with set, replacing the values rather than
            // adding to them. A null listing, for an unreadable or missing directory, leaves the
            // totals untouched.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File[] files = directory.listFiles();
                    if (files != null) {
                        int count = 0;
                        long size = 0;
                        for (File file : files) {
                            size += sizeOf(file);
                            count += 1;
                            timestamps.put(file, file.lastModified());
                        }
                        totalSize.set(size);
                        fileCount.set(count);
                    }
                }
            }).start();
        }

        /**
         * Adds file to cache. Eviction policy removes oldest files (by last usage date) if caches exceeds count or size
         * limit.
         *
         * @param file to add
         */
        private void trackFile(File file) {
            // Evicts until one more file fits under maxCount. With maxCount 3 and 3 files, one
            // eviction brings the count to 2, and the increment below restores it to 3.
            int curFileCount = fileCount.get();
            while (curFileCount + 1 > maxCount) {
                long freedSize = evictOldest();
                totalSize.addAndGet(-freedSize);
                curFileCount = fileCount.addAndGet(-1);
            }
            fileCount.addAndGet(1);
            // Next, the oldest files are evicted until curTotalSize + fileSize <= maxSize, or until
            // none is left to evict. Example: maxSize 100, total 90 and a 20-byte file means
            // evicting until the total is at most 80.
            long curTotalSize = totalSize.get();
            long fileSize = sizeOf(file);
            // The isEmpty guard stops the loop when nothing is left to evict, so a file larger
            // than maxSize is still added and counted.
            while (curTotalSize + fileSize > maxSize && !timestamps.isEmpty()) {
                long freedSize = evictOldest();
                curTotalSize = totalSize.addAndGet(-freedSize);
            }
            totalSize.addAndGet(fileSize);
            // Increase file modification date
            Long now = System.currentTimeMillis();
            // Stamps the disk and the map with the same time, so a later directory scan sees the
            // same order as the map.
            file.setLastModified(now);
            timestamps.put(file, now);
        }

        /**
         * Refresh last modified date of file.
         *
         * @return Returns File object in file system
         */
        private File touchEntry(String key) {
            // Does not check that the file exists. The map entry is written even when
            // setLastModified fails on a missing file.
            File file = keyToFile(key);
            // Refresh last modification date
            Long now = System.currentTimeMillis();
            file.setLastModified(now);
            timestamps.put(file, now);
            return file;
        }

        /**
         * The file name is the decimal String.hashCode of the key, so keys with equal hash codes
         * resolve to the same file.
         */
        private File keyToFile(String key) {
            return new File(directory, key.hashCode() + "");
        }

        private long sizeOf(File file) {
            return file.length();
        }

        /**
         * Removes old file.
         *
         * @return Size of removed file
         */
        private long evictOldest() {
            // Returns 0 freed bytes when nothing is tracked.
            if (timestamps.isEmpty()) {
                return 0;
            }

            Set<Map.Entry<File, Long>> timestampsEntries = timestamps.entrySet();
            File leastUsedFile = null;
            // Finds the smallest timestamp by a linear scan while holding the map's lock, which
            // the synchronized map needs for iteration.
            synchronized (timestamps) {
                Long oldestUsage = null;
                for (Map.Entry<File, Long> entry : timestampsEntries) {
                    if (leastUsedFile == null) {
                        leastUsedFile = entry.getKey();
                        oldestUsage = entry.getValue();
                    } else {
                        Long lastValueUsage = entry.getValue();
                        // Strict less-than keeps the first entry found when timestamps tie.
                        if (lastValueUsage < oldestUsage) {
                            oldestUsage = lastValueUsage;
                            leastUsedFile = entry.getKey();
                        }
                    }
                }
            }
            // The size is read before deleting, because length is 0 for a file that no longer
            // exists.
            long fileSize = sizeOf(leastUsedFile);

            // The entry is removed from the map only when the delete succeeds, but the measured
            // size is returned either way.
            if (leastUsedFile.delete()) {
                timestamps.remove(leastUsedFile);
            }
            return fileSize;
        }
    }

    /**
     * Static helpers for tokens whose prefix is a 13-byte timestamp, a '-', an expiry count up to
     * the first space, and then the token itself.
     */
    private static class TokenExpiryChecker {
        /**
         * @param tokenBytes 格式为 "timestamp-tokenExpiry token"
         */
        private static boolean isExpired(byte[] tokenBytes) {
            // Anything not well formed counts as not expired. Example: "0000000001000-60 abc"
            // gives time 1000 and expiry 60, so the token is expired once currentTimeMillis
            // exceeds 1000 + 60 * 1000 = 61000.
            String[] items = parseParts(tokenBytes);
            if (items != null && items.length == 2) {
                String timeTmp = items[0];
                // Leading zeros are stripped before Long.valueOf parses the timestamp.
                while (timeTmp.startsWith("0")) {
                    timeTmp = timeTmp.substring(1, timeTmp.length());
                }
                long time = Long.valueOf(timeTmp);
                long tokenExpiry = Long.valueOf(items[1]);
                // The timestamp is compared in milliseconds and the expiry is multiplied by 1000,
                // so the expiry is counted in seconds.
                if (System.currentTimeMillis() > (time + tokenExpiry * 1000)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * @param token 格式为 "timestamp-tokenExpiry token"
         */
        private static boolean isExpired(String token) {
            return isExpired(token.getBytes());
        }

        /**
         * Returns the first 13 bytes and the bytes from index 14 up to the first space, decoded
         * with the platform default charset, or null when isWellFormed rejects the buffer.
         */
        private static String[] parseParts(byte[] buffer) {
            if (isWellFormed(buffer)) {
                return new String[]{
                        new String(copyRange(buffer, 0, 13)),
                        new String(copyRange(buffer, 14, indexOfChar(buffer, ' ')))
                };
            } else {
                return null;
            }
        }

        /**
         * Requires a '-' at index 13 and a first space after index 14, so the expiry part has at
         * least one byte, for example "0000000001000-60 x".
         */
        private static boolean isWellFormed(byte[] buffer) {
            return buffer != null
                    && buffer.length > 15
                    && buffer[13] == '-'
                    && indexOfChar(buffer, ' ') > 14;
        }

        /**
         * Index of the first byte equal to c, or -1 if there is none. The char is compared as a
         * byte, so only single-byte characters such as ' ' and '-' match.
         */
        private static int indexOfChar(byte[] buffer, char c) {
            for (int i = 0; i < buffer.length; i++) {
                if (buffer[i] == c) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Copies the range from (inclusive) to (exclusive). Math.min stops the copy at the end of
         * the source, and any remaining bytes of the result stay zero.
         */
        private static byte[] copyRange(byte[] original, int from, int to) {
            int newLength = to - from;
            if (newLength < 0)
                throw new IllegalArgumentException(from + " > " + to);
            byte[] copy = new byte[newLength];
            System.arraycopy(original, from, copy, 0,
                    Math.min(original.length - from, newLength));
            return copy;
        }

        /**
         * 去除token的前缀，格式为 "timestamp-tokenExpiry token"
         */
        private static String stripPrefix(String token) {
            // Returns the text after the first space when the prefix is well formed. Otherwise the
            // token is returned unchanged, and null stays null.
            if (token != null && isWellFormed(token.getBytes())) {
                return token.substring(token.indexOf(' ') + 1, token.length());
            } else {
                return token;
            }
        }
    }
}
