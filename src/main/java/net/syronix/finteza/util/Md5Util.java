/*
 * Computes the MD5 of a string's UTF-8 bytes as 32 lowercase hex characters, or null when the
 * digest or encoding is unavailable.
 */
package net.syronix.finteza.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Md5Util {

    /**
     * A null input throws NullPointerException, which neither catch block handles.
     */
    public static String md5(final String input) {
        String result = null;

        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(input.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();

            final StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest)
                hexString.append(String.format("%02x", 0xFF & aMessageDigest));

            String md5 = hexString.toString();

            if (md5.length() != 32) {
                hexString.setLength(32);
            }

            result = hexString.toString();
            result = result.toLowerCase();

        } catch (NoSuchAlgorithmException e) {
            LogUtil.error("Get MD5 error. " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            LogUtil.error("Get MD5 error. " + e.getMessage());
        }

        return result;
    }
}
