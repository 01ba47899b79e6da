// Stand-in for the finance thread pool: runs tasks on a shared pool, each under the request
// context it was submitted with.
package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadService {

    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, task -> {
        Thread thread = new Thread(task, "fi-thread");
        thread.setDaemon(true);
        return thread;
    });

    public static <T> Future<T> submit(Callable<T> task, TaskType taskType, RequestContext context) {
        return POOL.submit(() -> {
            RequestContext.set(context);
            return task.call();
        });
    }
}
