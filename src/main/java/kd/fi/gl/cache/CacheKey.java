/*
 * Value-style key for map lookups: two keys are equal when their prefixes match and every part
 * matches in order.
 */
package kd.fi.gl.cache;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * 缓存键：前缀及其各部分
 */
public class CacheKey {

    private final CacheKeyPrefix prefix;

    private final List<Object> parts;

    private CacheKey(CacheKeyPrefix prefix, List<Object> parts) {
        this.prefix = prefix;
        this.parts = parts;
    }

    public static CacheKey getCacheKey(CacheKeyPrefix prefix, Object... parts) {
        // Arrays.asList is backed by the caller's array, so changing that array after creating the
        // key changes the key's equality and hash.
        return new CacheKey(prefix, Arrays.asList(parts));
    }

    @Override
    public boolean equals(Object other) {
        // Prefix is compared by identity, which works for enum constants; parts use List.equals,
        // so Integer 1 and Long 1 do not match.
        return other instanceof CacheKey && prefix == ((CacheKey) other).prefix && parts.equals(((CacheKey) other).parts);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prefix, parts);
    }
}
