/*
 * Static helpers that identify the device and install for a session: a MediaDrm device id or
 * hashed Android ID, a tablet check, a permission gate, and a utm referrer string built from the
 * installer package. SessionInfo and InstallReferrerListener call these while building session
 * data.
 */
package net.syronix.finteza.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaDrm;
import android.os.Build;
import android.provider.Settings.Secure;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public abstract class DeviceUtil {

    /**
     * On API 18 and above returns the Base64 of the MediaDrm device unique id, or null if any step
     * throws, with no fallback to the hash; older releases use getAndroidIdHash instead.
     */
    public static String getDeviceId(final Context context) {
        String result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            UUID WIDEVINE_UUID = new UUID(0xedef8ba979d64aceL, 0xa3c827dcd51d21edL);

            try {
                MediaDrm wvDrm = new MediaDrm(WIDEVINE_UUID);

                byte[] widevineId = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
                wvDrm.release();

                result = Base64.encodeToString(widevineId, Base64.NO_WRAP);
            } catch (Exception ex) {
                LogUtil.error(ex.getMessage());
            }

        } else {
            result = getAndroidIdHash(context);
        }

        return result;
    }

    /**
     * Large and extra-large screen layouts count as tablets; a null context counts as not a
     * tablet.
     */
    public static boolean isTablet(final Context context) {
        if (context == null) {
            return false;
        }
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returns the MD5 of the ANDROID_ID bytes as uppercase hex, two digits a byte, so a byte 0x0A
     * adds 0A; a null context or a missing ANDROID_ID gives null.
     */
    public static synchronized String getAndroidIdHash(final Context context) {

        if (context == null) {
            return null;
        }

        String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        if (androidId == null) {
            return null;
        }
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(androidId.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                hexString.append(String.format("%02x", aMessageDigest));
            }
            return hexString.toString().toUpperCase();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Stops at the first permission not granted and returns false, logging a warning for it when
     * logMissing is set; below API 23, and for an empty array, it returns true.
     */
    public static boolean checkPermissions(final Context context,
                                           final String[] permissions, boolean logMissing) {
        boolean result = true;

        for (String permission : permissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                result = false;
                if (logMissing) {
                    LogUtil.warning("Finteza SDK stopped. Need permission: " + permission);
                }
                break;
            }
        }
        return result;
    }

    public static String getUtmSource(final Context context) {
        String source;
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            source = "external-apk";
        } else {
            String installer = packageManager.getInstallerPackageName(context.getPackageName());
            if (installer == null) {
                source = "external-apk";
            } else {
                source = "com.android.vending".equals(installer) ? "google-play" : installer;
            }
        }
        // Example: installed by com.android.vending gives
        // utm_source=google-play&utm_campaign=external&utm_medium=organic.
        return String.format("utm_source=%1$s&utm_campaign=external&utm_medium=organic", source);
    }
}
