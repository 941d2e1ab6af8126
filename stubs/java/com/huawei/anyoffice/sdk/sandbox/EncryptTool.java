/*
 * Stand-in for the SDK's sandbox encryption: AES-GCM with a random key made once per
 * installation and kept in KeySpace. Output is Base64 of the nonce followed by the cipher text.
 */
package com.huawei.anyoffice.sdk.sandbox;

import android.util.Base64;
import android.util.Log;

import com.huawei.anyoffice.sdk.keyspace.KeySpace;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptTool {

    private static final String GROUP = "sandbox";

    private static final String KEY_ITEM = "encryptKey";

    private static final int NONCE_LENGTH = 12;

    private static final SecureRandom RANDOM = new SecureRandom();

    private static synchronized SecretKeySpec key() {
        String stored = KeySpace.getGroupItem(GROUP, KEY_ITEM);
        byte[] raw;
        if (stored.isEmpty()) {
            raw = new byte[32];
            RANDOM.nextBytes(raw);
            KeySpace.setGroupItem(GROUP, KEY_ITEM, Base64.encodeToString(raw, Base64.NO_WRAP));
        } else {
            raw = Base64.decode(stored, Base64.NO_WRAP);
        }
        return new SecretKeySpec(raw, "AES");
    }

    /**
     * @return the cipher text of plain; null and "" are returned as they are
     */
    public static String encryption(String plain) {
        if (plain == null || plain.isEmpty()) {
            return plain;
        }
        try {
            byte[] nonce = new byte[NONCE_LENGTH];
            RANDOM.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, nonce));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[nonce.length + sealed.length];
            System.arraycopy(nonce, 0, out, 0, nonce.length);
            System.arraycopy(sealed, 0, out, nonce.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES-GCM unavailable", e);
        }
    }

    /**
     * @return the plain text of cipher; null and "" are returned as they are, and a text that
     *         this tool did not make gives ""
     */
    public static String decryption(String cipherText) {
        if (cipherText == null || cipherText.isEmpty()) {
            return cipherText;
        }
        try {
            byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
            if (in.length <= NONCE_LENGTH) {
                throw new GeneralSecurityException("too short");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, in, 0, NONCE_LENGTH));
            byte[] plain = cipher.doFinal(in, NONCE_LENGTH, in.length - NONCE_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w("EncryptTool", "decryption failed: " + e.getMessage());
            return "";
        }
    }
}
