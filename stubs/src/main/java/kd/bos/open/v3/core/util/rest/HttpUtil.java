// Stand-in for the open API's HTTP settings: the payload cap is the system property
// open_rest_max_payload_size (bytes, default 10 MiB).
package kd.bos.open.v3.core.util.rest;

public class HttpUtil {

    public static long getMaxPayloadSize() {
        return Long.parseLong(System.getProperty("open_rest_max_payload_size", String.valueOf(10L * 1024 * 1024)));
    }
}
