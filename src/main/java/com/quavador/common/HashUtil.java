package com.quavador.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件名安全的哈希：MD5(key + salt) 的十六进制串
 */
public final class HashUtil {
    private HashUtil() {
    }

    public static String hash(String key, String salt) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((key + salt).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
