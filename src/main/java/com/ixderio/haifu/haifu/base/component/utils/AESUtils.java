/*
 * Encrypts and decrypts strings with AES in CBC mode: encrypt puts its random 16-byte IV before
 * the ciphertext and Base64-encodes both, and decrypt splits that same layout apart. Both derive
 * the key the same way, so only text from encrypt with an equal key string decrypts.
 */
package com.ixderio.haifu.haifu.base.component.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加解密：密钥为 key 的 SHA-256，密文为 Base64(随机 IV + 密文)
 */
public class AESUtils {

    private static final String MODE = "AES/CBC/PKCS5Padding";

    public static String encrypt(String text, String key) throws Exception {
        byte[] iv = new byte[16];
        // A fresh IV per call makes the same text and key give different output each time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(MODE);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, 16 + data.length);
        System.arraycopy(data, 0, out, 16, data.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String text, String key) throws Exception {
        byte[] in = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(MODE);
        // The first 16 decoded bytes are the IV and the rest is ciphertext; input shorter than 16
        // bytes throws here.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec secretKey(String key) throws Exception {
        // SHA-256 always yields 32 bytes, so the key is AES-256 whatever the length of the key
        // string.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }
}
