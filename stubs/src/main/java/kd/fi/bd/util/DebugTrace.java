// Stand-in for the finance base-data module's debug switch: on when the system property
// kd.debugtrace is true.
package kd.fi.bd.util;

public class DebugTrace {

    public static boolean enable() {
        return Boolean.getBoolean("kd.debugtrace");
    }
}
