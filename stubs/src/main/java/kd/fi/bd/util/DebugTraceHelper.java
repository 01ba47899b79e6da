// Stand-in for the finance base-data module's debug text of a value.
package kd.fi.bd.util;

public class DebugTraceHelper {

    public static String toString(Object value) {
        return String.valueOf(value);
    }
}
