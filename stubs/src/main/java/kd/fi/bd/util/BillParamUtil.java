// Stand-in for the finance base-data module's bill parameters: a parameter is the system property
// of its key, else the caller's default.
package kd.fi.bd.util;

public class BillParamUtil {

    public static boolean getBooleanValue(String appId, String key, boolean defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static int getIntegerValue(String appId, String key, int defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
