// Stand-in for the platform's log: warnings and errors go to standard error; info only when the
// system property kd.log is set.
package kd.bos.logging;

public class Log {

    private static final boolean INFO = System.getProperty("kd.log") != null;

    private final String prefix;

    public Log(String prefix) {
        this.prefix = prefix;
    }

    public void info(String message) {
        if (INFO) {
            System.err.println("INFO " + prefix + message);
        }
    }

    public void warn(String message) {
        System.err.println("WARN " + prefix + message);
    }

    public void error(String message, Throwable throwable) {
        System.err.println("ERROR " + prefix + message + " " + throwable);
    }
}
