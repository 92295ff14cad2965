/*
 * Hash and random helpers: MD5 as 32 lowercase hex characters, plain hex encoding, and random
 * digit strings. Two signature builders MD5 their inputs together with SALT, then append whatever
 * part of the signature lies beyond its first 32 characters.
 */
package net.syronix.finteza.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtil {
    public static final String SALT = "<SALT>";

    /**
     * Получение MD5 строки
     *
     * @return MD5 строка
     */
    public static String getMd5(String string) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(string.getBytes("UTF-8"));
            final byte[] md5bytes = messageDigest.digest();
            StringBuilder hexString = new StringBuilder();
            // Masking with 0xFF turns a signed byte into 0..255, so each one prints as exactly two
            // hex digits; for example, byte -1 becomes "ff".
            for (byte aMd5bytes : md5bytes) {
                hexString.append(String.format("%02x", 0xFF & aMd5bytes));
            }
            // An MD5 digest is 16 bytes, so the builder holds 32 characters and this guard leaves
            // it unchanged.
            if (hexString.length() != 32) {
                hexString.setLength(32);
            }
            return hexString.toString().toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            LogUtil.error("Get MD5 error. " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            LogUtil.error("Get MD5 error. " + e.getMessage());
        }
        // Reached when MD5 or UTF-8 is unavailable; callers then get null.
        return null;
    }

    /**
     * Returns all bytes encoded as hex lower case string
     * @return hex string, as lower case
     */
    public static String getHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte aMd5bytes : bytes) {
            result.append(String.format("%02x", 0xFF & aMd5bytes));
        }
        return result.toString();
    }

    /**
     * @return случайное целое число с равномерным распределением от 1 до 8 включительно
                     преобразованное к символьному типу
     */

    public static char rand(){
        // Math.random is in [0,1), so the value lies in [1,9) and truncates to 1..8; forDigit maps
        // it to '1'..'8'.
        int randomDigit = (int) (1.0 + Math.random() * 8.0);
        return Character.forDigit(randomDigit, 10);
    }


    /**
     * @return Возвращает пятизначное число из цифр от 1 до 8
     */
    public static String getRandomString(int len) {
        // The result is always 5 characters, such as "38152", whatever len is passed.
        return new String(getRandomArray(5));
    }

    private static char[] getRandomArray(int len) {
        char[] randArray = new char[len];
        for (int i = 0; i < randArray.length; i++) {
            randArray[i] = rand();
        }
        return randArray;
    }

    public static String getHash(byte[] data, String signature) {
        // substring(32) throws StringIndexOutOfBoundsException for a signature shorter than 32
        // characters. A null signature makes signSub null, and string concatenation then inserts
        // the text "null" both in the hashed input and at the end.
        String signSub = signature != null ? signature.substring(32) : null;
        // new String(data) decodes with the platform default charset; the digest stays lowercase
        // in this overload.
        return getMd5(new String(data) + signature + SALT) + signSub;
    }

    public static String getHash(String token, String userKey, String clientId, String platform,
                                 String signature, String requestTime) {
        String signSub = signature != null ? signature.substring(32) : null;
        // platform must be non-null because of toLowerCase. The hash covers token, userKey,
        // clientId, platform, signature, requestTime and SALT in that order, so reordering them
        // changes every hash.
        String tmp = token + userKey + clientId + platform.toLowerCase() + signature + requestTime + SALT;
        tmp = getMd5(tmp);
        // Unlike the byte-array overload, this one upper-cases the digest before appending
        // signSub.
        return tmp.toUpperCase() + signSub;
    }
}
