/*
 * Holds one tracking session's identity and the device description sent with it. Either
 * constructor stores the context and keys, then sets started and fills params through
 * collectDeviceParams, but only when every permission in requiredPermissions is granted. That
 * gathers OS, app, screen, CPU, memory, locale, network, carrier and root facts, plus the device
 * id. Until the check passes, params stays empty and deviceId stays null. The referrer, timing and
 * user fields are public and written by other classes, such as InstallReferrerListener, so
 * nothing here controls their order or concurrent access.
 */
package net.syronix.finteza.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.syronix.Gender;
import net.syronix.finteza.util.CpuCoreFilter;
import net.syronix.finteza.util.DeviceUtil;
import net.syronix.finteza.util.LogUtil.LogLevel;
import net.syronix.finteza.util.NetworkUtils;

public final class SessionInfo {

    /**
     * Global bit mask read by LogUtil, where each set LogLevel flag enables that category; with
     * the default EVENTS value (2), LogUtil.error prints nothing because bit 4 is clear.
     */
    public static int logLevel = LogLevel.EVENTS;
    public final Context context;
    public final String trackingId;

    public String appKey;
    public String userAgent;
    public String deviceId;
    /**
     * Replaced wholesale by each collectDeviceParams call, so earlier entries never survive a
     * re-collect; HashMap also accepts the null values some lookups can produce.
     */
    public HashMap params = new HashMap();
    public final HashMap customData = new HashMap();
    public Gender gender = Gender.NONE;
    public int age;
    public String referrer;
    public long referrerClickTime;
    public long installBeginTime;
    public long sendingPeriod = 5000L;
    public String eventPrefix;
    public boolean trackingEnabled;
    public boolean started;

    /**
     * Both must be granted before any device data is collected; below API 23 the check always
     * passes.
     */
    public static final String[] requiredPermissions = {
            android.Manifest.permission.ACCESS_NETWORK_STATE,
            android.Manifest.permission.INTERNET
    };

    /**
     * Starts from a fresh map and reads resources from the context argument rather than the stored
     * field, so a caller may pass a different context.
     */
    public final void collectDeviceParams(final Context context) {
        params = new HashMap();

        params.put("os", "Android");
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("bundle_id", context.getPackageName());
        params.put("app_version", getApplicationVersion(context));
        params.put("sdk_version", "1.7.14");
        params.put("vendor_id", DeviceUtil.getAndroidIdHash(context));
        params.put("model", DeviceUtil.isTablet(context) ? "tablet" : "mobile");
        params.put("model_device", android.os.Build.DEVICE);
        params.put("model_vendor", android.os.Build.BRAND);

        float devicePixelRatio = context.getResources().getDisplayMetrics().density;
        // Density is recorded only at 1.5 or above, so a density of 1.0 leaves hdpi absent instead
        // of writing 1.0.
        if (devicePixelRatio >= 1.5f) {
            params.put("hdpi", String.valueOf(devicePixelRatio));
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // Locale.ENGLISH keeps the digits ASCII; a 1080 by 1920 pixel screen is written as
        // 1080x1920.
        params.put("scr_res", String.format(Locale.ENGLISH,"%1$dx%2$d", displayMetrics.widthPixels, displayMetrics.heightPixels));
        params.put("cpu", String.valueOf(getNumCores()));
        params.put("memory", String.valueOf(calculateTotalMemory()));
        params.put("lc", Locale.getDefault().toString());
        params.put("l", Locale.getDefault().getLanguage());
        params.put("network", NetworkUtils.getNetworkType(context));
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager stores a null carrier value rather than skipping the key.
        params.put("carrier", telephonyManager == null ? null : telephonyManager.getSimOperatorName());
        params.put("root", checkRooted() ? "1" : "0");

        // On API 18 and above this comes from the MediaDrm lookup and is null if that lookup
        // throws.
        deviceId = DeviceUtil.getDeviceId(context);
    }

    /**
     * Counts entries under the CPU sysfs folder that CpuCoreFilter accepts; any failure, including
     * a null listing from an unreadable folder, falls back to 1.
     */
    private static int getNumCores() {
        try {
            return new File("/sys/devices/system/cpu/").listFiles(new CpuCoreFilter()).length;
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Reads only the first line of /proc/meminfo, takes its number as kilobytes, converts it to
     * megabytes and rounds up to a multiple of 256; read or parse failures give 0.
     */
    private int calculateTotalMemory() {
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String line = reader.readLine();
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(line);
            String value = "";
            // Keeps the last digit group found, so with a single number on the line it is that
            // number; no digits leaves an empty string that fails parsing.
            while (m.find()) {
                value = m.group(1);
            }
            reader.close();

            // Example: 3,900,000 kB divided by 1024 is 3808.59, below the 256000 modulus, and the
            // int cast truncates it to 3808.
            int totalRam = (int) (Double.parseDouble(value) / 1024.0 % 256000);

            // Round up to a multiple of 256 MB
            int rounded = totalRam / 256 * 256;
            // Continuing the example, 3808 / 256 * 256 is 3584, which is less than 3808, so 256 is
            // added to give 3840; an exact multiple such as 4096 stays unchanged.
            if (totalRam > rounded) {
                rounded += 256;
            }

            return rounded;
        } catch (IOException | NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Reports root when any of three checks hits: an su file on PATH, a build tag containing
     * test-keys, or a Superuser.apk in the system app folder; later checks can only add to the
     * result.
     */
    private boolean checkRooted() {
        boolean result;

        result = findBinary("su");

        if (android.os.Build.TAGS != null && android.os.Build.TAGS.contains("test-keys")) {
            result |= true;
        }

        File fileSu = new File("/system/app/Superuser.apk");
        if (fileSu.exists()) {
            result |= true;
        }

        return result;
    }

    /**
     * Walks each PATH directory in order and stops at the first one holding a file with the given
     * name.
     */
    private boolean findBinary(String binaryName) {
        boolean found = false;
        final String path = System.getenv("PATH");
        final String tokenizedPath[] = path.split(":");

        for (String pathDir : Arrays.asList(tokenizedPath)) {
            // A slash is added only when the directory lacks one, so /system/bin tests
            // /system/bin/su and /sbin/ tests /sbin/su.
            String filename = (pathDir.endsWith("/")) ? pathDir + binaryName : pathDir + "/" + binaryName;
            if (new File(filename).exists()) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Returns "0" only when the package lookup throws; a null versionName from a found package is
     * returned as null.
     */
    private static String getApplicationVersion(final Context context) {
        String versionName;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "0";
        }

        return versionName;
    }

    /**
     * Without the permissions, started stays false and nothing is collected; appKey and eventPrefix
     * stay null and trackingEnabled stays false.
     */
    public SessionInfo(final Context context, final String trackingId) {
        this.context = context;
        this.trackingId = trackingId;
        if (DeviceUtil.checkPermissions(context, requiredPermissions, true)) {
            started = true;
            collectDeviceParams(context);
        }
    }

    /**
     * Unlike the two-argument form, this constructor also keeps the app key and event prefix and
     * turns tracking on.
     */
    public SessionInfo(final Context context,
                       final String appKey,
                       final String trackingId,
                       final String eventPrefix) {
        this.context = context;
        this.appKey = appKey;
        this.trackingId = trackingId;
        this.eventPrefix = eventPrefix;
        this.trackingEnabled = true;

        if (DeviceUtil.checkPermissions(context, requiredPermissions, true)) {
            started = true;
            collectDeviceParams(context);
        }
    }
}
