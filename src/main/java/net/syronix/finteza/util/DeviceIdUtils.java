/*
 * Derives an identifier for the device by MD5-hashing the ANDROID_ID secure setting and returning
 * the digest as lowercase hex. The result is null when the context, the setting or the MD5
 * algorithm is unavailable.
 */
package net.syronix.finteza.util;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class DeviceIdUtils {

    /*
     * Create hashed device id (MD5)
     *
     * Returns: device id MD5 hash, or null if failed
    */
    public static synchronized String getDeviceIdHash(Context context) {

        if (context == null) {
            return null;
        }

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (androidId == null) {
            return null;
        }

        try {
            MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(androidId.getBytes());
            byte[] md5Bytes = mDigest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte md5Byte : md5Bytes) {
                // Each byte is written as two digits, so 0x05 becomes "05" and the result always
                // has 32 characters.
                hexString.append(String.format("%02x", md5Byte));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return null;
    }
}
