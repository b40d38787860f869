/*
 * Wraps JDK digests, hex conversion and AES-CBC with PKCS5 padding. A key from defineAESKey and a
 * 16-byte IV are passed to encrypt and decrypt, and the same pair must be used for both.
 */
package com.teldedex.desktop.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

/**
 * Hashing, hex and AES helpers of the wallet file.
 */
public final class Hash {
    private static final String AES_CBC = "AES/CBC/PKCS5Padding";

    private Hash() {
    }

    public static String getSHA256(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return toHexString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static byte[] hexToByteArray(String hex) {
        // Odd-length or non-hex input throws IllegalArgumentException.
        return DatatypeConverter.parseHexBinary(hex);
    }

    public static String toHexString(byte[] bytes) {
        // Output is uppercase hex, two characters per byte, so a SHA-256 digest gives 64
        // characters.
        return DatatypeConverter.printHexBinary(bytes);
    }

    public static SecretKey defineAESKey(byte[] key) {
        return new SecretKeySpec(key, "AES");
    }

    public static byte[] cbcAESEncrypt(SecretKey key, byte[] iv, byte[] plain) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(AES_CBC);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        // Padding makes the output the next multiple of 16 bytes above the input, so 20 bytes
        // encrypt to 32 and 16 bytes also to 32.
        return cipher.doFinal(plain);
    }

    public static byte[] cbcAESDecrypt(SecretKey key, byte[] iv, byte[] encrypted) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(AES_CBC);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return cipher.doFinal(encrypted);
    }
}
