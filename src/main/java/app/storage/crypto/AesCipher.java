/*
 * Turns a string's UTF-8 bytes into AES ciphertext. Each call builds its own Cipher, so an
 * instance keeps only the key and no per-call state.
 */
package app.storage.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.log.AppLog;

/**
 * AES/CBC/PKCS5Padding with the fixed IV that FileCipher uses, under a key given per instance.
 */
public class AesCipher {

    private final byte[] key;

    public AesCipher(byte[] key) {
        this.key = key;
    }

    public byte[] encrypt(String content) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec("abcdefghijk1mnop".getBytes()));
            return cipher.doFinal(content.getBytes("UTF-8"));
        } catch (Exception e) {
            AppLog.LOG.e("AES: " + e);
            // Any failure, such as a key that isn't 16, 24 or 32 bytes long, is logged and gives
            // an empty array instead of throwing.
            return new byte[0];
        }
    }
}
