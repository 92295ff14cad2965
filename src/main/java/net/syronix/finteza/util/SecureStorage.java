/*
 * Stores small values in the default shared preferences, encrypted with AES-CBC under a key that
 * is itself kept there in Base64 as PrefCryptoStorageKey. generateStorageKey creates that key on
 * first use and putEncrypted and decrypt reuse it afterwards. Replacing the key leaves earlier
 * values unreadable, and decrypt then returns null. getOrCreateUid builds a numeric user id once
 * and keeps it encrypted under uniq. getConfigValue reads one field from an encrypted JSON object
 * under pijsn.
 */
package net.syronix.finteza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Random;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class SecureStorage {
    public final Context context;
    /**
     * The same 16 bytes serve as the CBC IV for every encryption and decryption, so no IV has to
     * be stored beside a value.
     */
    public static final byte[] ivBytes = "FACDEERUDFADDUUN".getBytes();
    public final RsaKeyStore rsaHelper;

    public SecureStorage(Context context) {
        this.context = context;
        rsaHelper = new RsaKeyStore(context);
    }

    /**
     * Null or empty data writes nothing, leaving any earlier value under the key in place; cipher
     * failures are rethrown unchecked instead of being skipped.
     */
    @SuppressWarnings("SameParameterValue")
    public final void putEncrypted(Context context, String key, String data) {
        String encrypted = data;

        if (!TextUtils.isEmpty(data)) {
            try {
                IvParameterSpec iv = new IvParameterSpec(ivBytes);
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);

                String secretKey = sharedPreferences.getString("PrefCryptoStorageKey", null);

                // Generating here also persists the key, so a later decrypt finds the same one.
                if (TextUtils.isEmpty(secretKey)) {
                    secretKey = generateStorageKey();
                }

                // The stored key decodes to a 32-byte SHA-256 digest, so this is an AES-256 key.
                SecretKeySpec secretKeySpec = new SecretKeySpec(Base64.decode(secretKey, Base64.NO_WRAP), "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv);
                encrypted = Base64.encodeToString(cipher.doFinal(data.getBytes()), Base64.NO_WRAP);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // Encryption output is never empty, so this returns only when data itself was empty.
        if (TextUtils.isEmpty(encrypted)) return;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, encrypted);
        editor.apply();
    }

    @SuppressWarnings("SameParameterValue")
    public final String decrypt(String data) {
        if (TextUtils.isEmpty(data)) return null;

        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            String secretKey = sharedPreferences.getString("PrefCryptoStorageKey", null);

            if (TextUtils.isEmpty(secretKey)) {
                secretKey = generateStorageKey();
            }

            SecretKeySpec secretKeySpec = new SecretKeySpec(Base64.decode(secretKey, Base64.NO_WRAP), "AES");
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            Cipher cipher;
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, iv);
            // Uses the platform default charset, matching data.getBytes() in putEncrypted.
            return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)));
        } catch (Exception e) {
            LogUtil.error(e.getMessage());
        }

        return null;
    }

    /**
     * Hashes a locale-formatted time, the raw millisecond value and a SecureRandom long with
     * SHA-256, then stores the Base64 digest as the storage key; each call overwrites any earlier
     * key.
     */
    public final String generateStorageKey() {
        String result;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            Random random = new SecureRandom();
            long randomValue = random.nextLong();
            long currentTimeInMillis = System.currentTimeMillis();
            result = DateFormat.getInstance().format(currentTimeInMillis);
            result = result + currentTimeInMillis + randomValue;

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(result.getBytes());
            result = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("PrefCryptoStorageKey", result);
        edit.apply();

        return result;
    }

    /**
     * Returns the decrypted stored id unless it is empty or the literal text null; otherwise it
     * builds a new id and stores it encrypted.
     */
    public final String getOrCreateUid() {
        String uid = decrypt(PreferenceManager.getDefaultSharedPreferences(context).getString("uniq", null));
        if (!TextUtils.isEmpty(uid) && !uid.equals("null")) return uid;

        synchronized (DeviceIdUtils.class) {
            if (context == null) {
                uid = null;
            } else {
                String deviceKey = DeviceIdUtils.getDeviceIdHash(context);
                // Seconds since 2015-01-01 UTC
                long seconds = System.currentTimeMillis() / 1000L - 1420070400L;
                long hash;
                // With a device key the CRC32 is repeatable, so the same device always gets the
                // same upper bits; without one a time-seeded random value is used.
                if (deviceKey != null) {
                    CRC32 crc = new CRC32();
                    crc.update(41);
                    crc.update(deviceKey.getBytes());
                    hash = crc.getValue();
                } else {
                    hash = new Random(System.currentTimeMillis()).nextLong();
                }
                // Timestamp in the low bits, 25 bits of the hash above it and a fixed prefix on top
                uid = Long.toString(seconds | (hash & 0x1ffffffL) << 32 | 0x5200000000000000L);
            }
        }
        // When uid is null, putEncrypted writes nothing and null is returned.
        putEncrypted(context, "uniq", uid);

        return uid;
    }

    /**
     * Returns null when pijsn is absent, decrypts to empty or fails to parse; decrypt runs twice,
     * once for the check and once for parsing, and a key missing from valid JSON yields an empty
     * string from optString.
     */
    public final String getConfigValue(String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String result = sharedPreferences.getString("pijsn", null);

        if (result != null) {
            try {
                if (TextUtils.isEmpty(decrypt(result)))
                    return null;
                JSONObject config = new JSONObject(decrypt(result));
                return config.optString(key);
            } catch (Exception e) {
                LogUtil.error(e.getMessage());
            }
        }

        return null;
    }
}
