// Stand-in for the open API's select-tree helper: a path becomes nested maps, its leaf 1.
package kd.bos.open.v3.core.util;

import java.util.Map;
import java.util.TreeMap;

public class SQLUtil {

    @SuppressWarnings("unchecked")
    public static void addEntryProperty(Map<String, Object> requires, String[] path) {
        Map<String, Object> node = requires;
        for (int i = 0; i < path.length - 1; i++) {
            Object child = node.get(path[i]);
            if (!(child instanceof Map)) {
                child = new TreeMap<String, Object>();
                node.put(path[i], child);
            }
            node = (Map<String, Object>) child;
        }
        node.putIfAbsent(path[path.length - 1], 1);
    }
}
