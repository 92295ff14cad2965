/*
 * Turns the device's Android ID into a 32-character lowercase hex MD5 digest. It returns null when
 * no ID is available or MD5 cannot be obtained.
 */
package net.syronix.finteza.util;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DeviceIdHasher {

    ///////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////

    public static synchronized String getDeviceIdHash(Context context) {
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // With no Android ID there is nothing to hash, so callers must handle a null result.
        if (android_id == null) return null;

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(android_id.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuilder hexString = new StringBuilder();
            // Each of the 16 digest bytes becomes two hex digits; %02x treats a byte as unsigned,
            // so -1 prints as ff and 10 as 0a.
            for (byte aMessageDigest : messageDigest) hexString.append(String.format("%02x", aMessageDigest));
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
