// Stand-in for the host platform: thread pools over java.util.concurrent.
package kd.bos.threads;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import kd.bos.context.RequestContext;

public class ThreadPools {
    private static final ThreadPool ONCE_POOL = newCachedThreadPool("executeOnce", 0, 4);

    /** Up to max threads (at least 1), idle ones end after 60 s; extra tasks wait in a queue. */
    public static ThreadPool newCachedThreadPool(String name, int core, int max) {
        int size = Math.max(1, Math.max(core, max));
        AtomicInteger seq = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), factory);
        executor.allowCoreThreadTimeOut(true);
        return new ThreadPool(executor);
    }

    /** Runs the task once on a worker thread bound to the caller's request context. */
    public static Future<?> executeOnceIncludeRequestContext(String name, Runnable task) {
        return ONCE_POOL.execute(task, RequestContext.get());
    }
}
