// Stand-in for the finance base-data module's stopwatch: the time of each labelled step.
package kd.fi.bd.util;

import kd.bos.logging.Log;

public class PerformanceWatch {

    private final String name;

    private final boolean enabled;

    private final StringBuilder steps = new StringBuilder();

    private String label;

    private long startNanos;

    public PerformanceWatch(Class<?> type, String name, boolean enabled) {
        this.name = type.getSimpleName() + "." + name;
        this.enabled = enabled;
    }

    public PerformanceWatch(Log log, String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public void start(String label) {
        this.label = label;
        this.startNanos = System.nanoTime();
    }

    public void stop() {
        if (enabled && label != null) {
            steps.append(label).append(": ").append((System.nanoTime() - startNanos) / 1_000_000).append(" ms; ");
        }
        label = null;
    }

    public String show() {
        return name + " " + steps;
    }
}
