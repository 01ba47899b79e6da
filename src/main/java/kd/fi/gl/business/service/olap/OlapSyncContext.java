/*
 * Keeps one attribute map per thread in a ThreadLocal. Calls to copyAndSet and close work as a
 * stack, with each copy remembering the context it displaced.
 */
package kd.fi.gl.business.service.olap;

import java.util.HashMap;
import java.util.Map;

/**
 * 多维同步上下文：线程内共享的同步状态。任务线程上安装调用线程上下文的副本，关闭时恢复该线程原有的上下文
 */
public class OlapSyncContext implements AutoCloseable {

    private static final ThreadLocal<OlapSyncContext> CURRENT = new ThreadLocal<>();

    private final Map<String, Object> attributes;

    /**
     * The context that was current when this one was installed; close puts it back, or clears the
     * thread when there was none.
     */
    private final OlapSyncContext previous;

    private OlapSyncContext(Map<String, Object> attributes, OlapSyncContext previous) {
        this.attributes = attributes;
        this.previous = previous;
    }

    /**
     * @return 当前线程的上下文，没有时新建
     */
    public static OlapSyncContext getOrCreate() {
        if (CURRENT.get() == null) {
            // Created with no previous context, so closing it removes the ThreadLocal entry
            // instead of restoring another context.
            CURRENT.set(new OlapSyncContext(new HashMap<>(), null));
        }
        return CURRENT.get();
    }

    /**
     * 在当前线程安装给定上下文的副本
     */
    public static OlapSyncContext copyAndSet(OlapSyncContext source) {
        // The new HashMap keeps the two contexts' entries apart, but the values themselves are
        // shared, not copied.
        OlapSyncContext copy = new OlapSyncContext(new HashMap<>(source.attributes), CURRENT.get());
        CURRENT.set(copy);
        return copy;
    }

    @Override
    public void close() {
        // The stored reference is restored without checking what is current now, so contexts must
        // be closed in reverse order of installation, e.g. with try-with-resources.
        if (previous == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(previous);
        }
    }
}
