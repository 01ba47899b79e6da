// Stand-in for the finance base-data module's log factory: a log whose lines start with a prefix.
package kd.fi.bd.logger;

import kd.bos.logging.Log;

public class ExtLogFactory {

    public static Log getLog(Class<?> type, String prefix) {
        return new Log(prefix);
    }
}
