/*
 * Hashes UTF-8 text with a named MessageDigest algorithm and returns the digest as lowercase hex.
 */
package kd.fi.gl.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * 摘要工具
 */
public class HashUtils {

    /**
     * @param input 文本（按UTF-8取字节）
     * @param algorithm 摘要算法，如 SHA-256
     * @return 摘要的小写十六进制文本
     */
    public static String computeStringHashAsHex(String input, String algorithm) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(input.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name is rethrown as IllegalArgumentException with the original
            // as its cause, so callers need not catch the checked exception.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
