// Stand-in for the platform's data-set cache hint.
package kd.bos.algo;

public class CacheHint {

    private static final CacheHint DEFAULT = new CacheHint();

    public static CacheHint getDefault() {
        return DEFAULT;
    }
}
