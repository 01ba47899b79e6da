// Stand-in for the platform's size estimate of a value: the bytes of its text in UTF-8.
package kd.bos.isc.util.db;

import java.nio.charset.StandardCharsets;

public class DbUtil {

    public static long getObjectSize(Object value) {
        return String.valueOf(value).getBytes(StandardCharsets.UTF_8).length;
    }
}
