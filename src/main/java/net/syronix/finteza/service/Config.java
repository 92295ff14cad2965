/*
 * Holds one tracker's settings: the keys given to the constructor, a map of base request
 * parameters, and many values kept only by setters and getters, such as priority, push token,
 * referrer, intervals and timeout. The base map is filled once from AppUtil, SystemUtil and
 * NetworkUtil, and only when the permission check passes. getBase1 hands out that live map, which
 * getKey14 later adds to, while getBase2 builds a fresh map from priority and push token on each
 * call. logLevel is static, so setKey14 on any instance changes it for all of them. getKey15,
 * getKey_16 and getKey_17 give null and 0 until setParams has run.
 */
package net.syronix.finteza.service;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import net.syronix.finteza.util.AppUtil;
import net.syronix.finteza.util.NetworkUtil;
import net.syronix.finteza.util.SystemUtil;

public class Config {
    /**
     * Keys used in the parameter maps; the constant names do not always match the key text, e.g.
     * KEY_PLATFORM is "key13" and KEY_KEY16 stores the value of NetworkUtil.getKey14.
     */
    private static final String KEY_PRIORITY = "key_9";
    private static final String KEY_PUSH_TOKEN = "key_10";
    private static final String KEY_PLATFORM = "key13";
    private static final String KEY_KEY1 = "key1";
    private static final String KEY_KEY3 = "key3";
    private static final String KEY_KEY4 = "key4";
    private static final String KEY_KEY6 = "key6";
    private static final String KEY_KEY7 = "key7";
    private static final String KEY_KEY11 = "key11";
    private static final String KEY_KEY12 = "key12";
    private static final String KEY_KEY17 = "key17";
    private static final String KEY_KEY16 = "key16";
    private static final String KEY_KEY14 = "key14";

    /**
     * Static, so shared by every Config instance; setKey14 writes it.
     */
    private static int logLevel = 1;

    /**
     * Starts as an empty map so getBase1 and getKey14 still work when the constructor's permission
     * check fails and initBaseParams is skipped.
     */
    private Map<String, String> baseParams = new HashMap<>();
    private final Context context;
    /**
     * Filled by setProperty; a duplicate key overwrites the earlier value.
     */
    private Map<String, String> extraParams;
    private String appKey;
    private String secretKey;
    private String userKey;
    public String key_4;
    public String key_5;
    public String key_6;
    private String simName;
    private long sendInterval;
    private long retryInterval;
    private boolean enabled;
    private int priority;
    private String pushToken;
    private String platform;
    public static final String[] NEED_PERMISSIONS = {
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET
    };
    private long startTime;
    /**
     * Default of 5000 ms, returned by getKey_12 until setKey_12 replaces it.
     */
    private long timeoutMillis = 5000L;
    private String referrer;

    /**
     * True only when the referrer set through setKey_7 is non-null and non-empty.
     */
    public boolean hasKey7() {
        return !TextUtils.isEmpty(referrer);
    }

    public void setKey14(int logLevel) {
        Config.logLevel = logLevel;
    }

    public boolean hasKey4() {
        return !TextUtils.isEmpty(key_4);
    }

    public void setKey_4(String key_4) {
        this.key_4 = key_4;
    }

    /**
     * Returns false for any checkLevel.
     */
    public static boolean check(int checkLevel) {
        return false;
    }

    public boolean check1() {
        return false;
    }

    public boolean check2() {
        return true;
    }

    /**
     * The base map is built only when AppUtil.check accepts NEED_PERMISSIONS; otherwise baseParams
     * stays the empty map from its initializer and platform stays null. appKey is assigned before
     * initBaseParams runs, which that method needs.
     */
    public Config(final Context context, String appKey, String secretKey, String userKey) {
        this.context = context;
        this.appKey = appKey;
        this.secretKey = secretKey;
        this.userKey = userKey;
        extraParams = new HashMap<>();
        enabled = true;
        if (AppUtil.check(context, NEED_PERMISSIONS)) {
            initBaseParams(context);
        }
    }

    /**
     * Replaces baseParams with a new map, so a reference taken earlier from getBase1 no longer
     * sees later changes.
     */
    private void initBaseParams(final Context context) {
        baseParams = new HashMap<>();
        // client params
        baseParams.put(KEY_KEY1, appKey);
        baseParams.put(KEY_KEY3, AppUtil.getKey3(context));
        baseParams.put(KEY_KEY4, AppUtil.getKey4(context));
        baseParams.put(KEY_KEY6, AppUtil.getKey6(context));
        // The boolean is stored as "v1" for true and "v2" for false.
        baseParams.put(KEY_KEY7, (AppUtil.getKey7(context) ? "v1" : "v2"));
        baseParams.put(KEY_KEY11, AppUtil.getKey11(context));
        baseParams.put(KEY_KEY12, SystemUtil.getKey12());
        baseParams.put(KEY_PLATFORM, SystemUtil.getKey13());
        baseParams.put(KEY_KEY16, NetworkUtil.getKey14(context));
        baseParams.put(KEY_KEY17, NetworkUtil.getKey15(context));
        // platform comes from AppUtil.getKey13, not from the KEY_PLATFORM entry above, which holds
        // SystemUtil.getKey13.
        platform = AppUtil.getKey13(context);
    }

    /**
     * Returns the internal map itself, so callers see, and can cause, later changes such as the
     * one getKey14 makes.
     */
    public Map<String, String> getBase1() {
        return baseParams;
    }

    public String getKey13() {
        return platform;
    }

    /**
     * Returns nothing; it refreshes the KEY_KEY14 entry of baseParams with the current
     * NetworkUtil.getKey14 string and overwrites any earlier value.
     */
    public void getKey14() {
        String val = NetworkUtil.getKey14(context);
        baseParams.put(KEY_KEY14, val);
    }

    /**
     * A new map is built on each call. Priority is added only when above zero, and the push token
     * only when non-empty, so with the defaults (0, null) the map is empty. For example, priority
     * 3 and token "t" give {key_9=3, key_10=t}.
     */
    public Map<String, String> getBase2() {
        Map<String, String> result = new HashMap<>();
        if (priority > 0) {
            result.put(KEY_PRIORITY, String.valueOf(priority));
        }
        if (!TextUtils.isEmpty(pushToken)) {
            result.put(KEY_PUSH_TOKEN, pushToken);
        }
        return result;
    }

    public void setProperty(String key, String value) {
        extraParams.put(key, value);
    }

    public String getKey_4() {
        return key_4;
    }

    public String getKey_5() {
        return key_5;
    }

    public void setKey_5(String value) {
        this.key_5 = value;
    }

    public String getKey_6() {
        return key_6;
    }

    public void setKey_6(String userId) {
        this.key_6 = userId;
    }

    public boolean has1() {
        return true;
    }

    public boolean has2() {
        return true;
    }

    public boolean check3() {
        return true;
    }

    /**
     * A null simName is replaced by AppUtil.getKey15(context); an empty string is kept as it is.
     */
    public void setParams(String simName, long sendInterval, long retryInterval) {
        if (simName == null) {
            simName = AppUtil.getKey15(context);
        }
        this.simName = simName;
        this.sendInterval = sendInterval;
        this.retryInterval = retryInterval;
    }

    public String getKey15() {
        return simName;
    }

    public long getKey_16() {
        return sendInterval;
    }

    public long getKey_17() {
        return retryInterval;
    }

    public int getKey_9() {
        return priority;
    }

    public void setKey_9(int priority) {
        this.priority = priority;
    }

    public void setKey_8(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isKey_8() {
        return enabled;
    }

    public void setKey_10(String token) {
        this.pushToken = token;
    }

    public String getKey_10() {
        return pushToken;
    }

    public String getKey_1() {
        return appKey;
    }

    public String getKey_2() {
        return secretKey;
    }

    public String getKey_3() {
        return userKey;
    }

    public void setKey_7(String referrer) {
        this.referrer = referrer;
    }

    public String getKey_7() {
        return referrer;
    }

    public void setKey_11(long startTime) {
        this.startTime = startTime;
    }

    public long getKey_11() {
        return startTime;
    }

    public long getKey_12() {
        return timeoutMillis;
    }

    public void setKey_12(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }
}
