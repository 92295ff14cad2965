/*
 * Manages one RSA key pair held in the Android Keystore under the alias fzKeyMaster, and decrypts
 * Base64 RSA ciphertext with its private key. getOrCreateKeyPair returns the stored pair when the
 * alias exists and otherwise generates and persists a new one, choosing the key spec by API level.
 * decrypt calls it on every use and returns null on any failure, so a caller cannot tell a missing
 * key from bad input.
 */
package net.syronix.finteza.util;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public final class RsaKeyStore {
    public final Context context;

    public RsaKeyStore(Context context) {
        this.context = context;
     }

    /**
     * Uses Base64 DEFAULT decoding, which accepts line breaks, and PKCS1 padding to match the only
     * padding the generated key allows on API 23 and above.
     */
    public final String decrypt(String encrypted) {

        if (TextUtils.isEmpty(encrypted)) return null;

         try {
            KeyPair keyPair = getOrCreateKeyPair();

            if (keyPair != null) {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());

                return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)));
             }
        } catch (Exception e) {
            LogUtil.error(e.getMessage());
        }

        return null;
    }

    /**
     * Keystore and IO errors propagate to the caller; the result is null only when the alias
     * exists but its private or public key comes back null.
     */
    public final KeyPair getOrCreateKeyPair() throws GeneralSecurityException, IOException {
        KeyPair result = null;
        String keyAlias = "fzKeyMaster";

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        if (keyStore.containsAlias(keyAlias)) {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyAlias, null);
            PublicKey publicKey = keyStore.getCertificate(keyAlias).getPublicKey();
            if (privateKey != null && publicKey != null) {
                result = new KeyPair(publicKey, privateKey);
            }
        } else {
            // Generating through the AndroidKeyStore provider saves the pair under the alias, so
            // later calls take the lookup branch.
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

            // API 23 and above declares encrypt and decrypt purposes with ECB and PKCS1; older
            // releases use the legacy spec, which needs a self-signed certificate subject, serial
            // number and validity window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                keyPairGenerator.initialize(
                        new KeyGenParameterSpec.Builder(
                                keyAlias,
                                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                                .build());
            } else {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The certificate is valid from now until twenty years ahead.
                end.add(Calendar.YEAR, 20);

                keyPairGenerator.initialize(new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(keyAlias)
                        .setSerialNumber(BigInteger.ONE)
                        .setSubject(new X500Principal("CN=" + keyAlias + " CA Certificate"))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build());
            }

            result = keyPairGenerator.generateKeyPair();
        }

        return result;
    }
}
