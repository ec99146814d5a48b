/*
 * Provides one process-wide pair of thread pools: a background pool and a foreground pool whose
 * threads run one priority step higher. Both are created lazily by getInstance with double-checked
 * locking on a volatile field. execute sends a task to either pool. setQueueSize can resize the
 * background pool, within a ceiling of four threads per core.
 */
package com.meltemex;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadManager {
    private static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    /**
     * On a 4-core device the pools start with 8 core threads and a maximum of 16.
     */
    private static int iMax = NUMBER_OF_CORES*4;
    private static final int KEEP_ALIVE_TIME = 60;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private static volatile ThreadManager sInstance;
    private final BlockingQueue<Runnable> workerQueue;
    public ThreadPoolExecutor mThreadPool;
    public ThreadPoolExecutor forgroundPool;

    private ThreadManager() {
        workerQueue = new LinkedBlockingDeque<Runnable>();
        // The queue is an unbounded LinkedBlockingDeque, so extra tasks wait in the queue instead
        // of adding threads above the core size.
        mThreadPool = new ThreadPoolExecutor(
                NUMBER_OF_CORES * 2,        // Initial pool size
                iMax,         // Max pool size
                KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,  // Time idle thread waits before terminating
                workerQueue, new PriorityThreadFactory(android.os.Process.THREAD_PRIORITY_BACKGROUND));

        forgroundPool = new ThreadPoolExecutor(
                NUMBER_OF_CORES * 2,
                iMax,
                KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,  // Time idle thread waits before terminating
                new LinkedBlockingDeque<Runnable>(), new PriorityThreadFactory(9)); // one step above background priority
    }

    public static ThreadManager getInstance() {
        if (sInstance == null) {
            synchronized (ThreadManager.class) {
                if (sInstance == null) sInstance = new ThreadManager();
            }
        }
        return sInstance;
    }

    /**
     * The value is first clamped to iMax. For example, with 4 cores, setQueueSize(20, false) sets
     * the core size to 16 and returns the current thread count. With both true, it sets the
     * maximum and returns it; ThreadPoolExecutor throws IllegalArgumentException if that maximum
     * is below the core size.
     */
    static int setQueueSize(int defValue, boolean both) {
        ThreadPoolExecutor mt = ThreadManager.getInstance().mThreadPool;
        if (defValue > iMax) defValue = iMax;
        if (both)
        {
            mt.setMaximumPoolSize(defValue);
            return mt.getMaximumPoolSize();
        }
        else
        {
            mt.setCorePoolSize(defValue);
            return mt.getPoolSize();
        }
    }

    class PriorityThreadFactory implements  ThreadFactory {
        private int mThreadPriority;

        public PriorityThreadFactory(int threadPriority) {
            mThreadPriority = threadPriority;
        }

        @Override
        public Thread newThread(final Runnable r) {
            // The wrapper sets the priority from inside the new thread, because
            // Process.setThreadPriority without a thread id affects the calling thread. A failure
            // is swallowed and the task still runs.
            Runnable r2 = new Runnable() {
                @Override
                public void run() {
                    try {
                        android.os.Process.setThreadPriority(mThreadPriority);
                    } catch (Throwable ignored) {
                    }
                    r.run();
                }
            };
            return new Thread(r2);
        }
    }

    public void execute(Runnable task) {
        execute(task, false);
    }

    /**
     * Foreground tasks go to forgroundPool; all other tasks go to mThreadPool.
     */
    public void execute(Runnable task, boolean foreground) {
        if (foreground)
            forgroundPool.execute(task);
        else
            mThreadPool.execute(task);
    }
}
