package com.syrerel.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MessageEncrypt {

    /**
     * Digest of the UTF-8 bytes of src with the given algorithm (e.g. "SHA-1"), as lowercase hex.
     */
    public static String Encrypt(String src, String algorithm) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(src.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
