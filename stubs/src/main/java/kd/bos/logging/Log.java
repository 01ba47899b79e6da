// Stand-in for the platform's log: warnings and errors go to standard error; info only when the
// system property kd.log is set. {} in a message takes the next argument.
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

    public void info(String format, Object... args) {
        info(format(format, args));
    }

    public void warn(String message) {
        System.err.println("WARN " + prefix + message);
    }

    public void warn(String format, Object... args) {
        warn(format(format, args));
    }

    public boolean isInfoEnabled() {
        return INFO;
    }

    public void error(Throwable throwable) {
        error("", throwable);
    }

    public void error(String message, Throwable throwable) {
        // Prints only the throwable's toString, without the stack trace a real logger writes.
        System.err.println("ERROR " + prefix + message + " " + throwable);
    }

    private static String format(String format, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(format, from, at).append(arg);
            from = at + 2;
        }
        return text.append(format.substring(from)).toString();
    }
}
