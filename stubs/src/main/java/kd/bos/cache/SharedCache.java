// Stand-in for the platform's distributed cache: one in-memory map of string values per region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SharedCache {

    private static final Map<String, Map<String, String>> REGIONS = new ConcurrentHashMap<>();

    public static Map<String, String> getRegion(String region) {
        return REGIONS.computeIfAbsent(region, name -> new ConcurrentHashMap<>());
    }
}
