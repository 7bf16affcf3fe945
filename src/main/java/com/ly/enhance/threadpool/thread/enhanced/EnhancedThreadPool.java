/*
 * Keeps a target worker count and a deque of EnhancedThread workers that share one task queue.
 * Workers are created lazily: each submit first brings the deque up to the target under the pool
 * lock and then queues the task. Every worker's postStop removes it from the deque under the same
 * lock. stop(task) takes a queued task back or asks the workers to cancel it, and the shutdown
 * methods mark the workers to exit, wait for the deque to empty and settle whatever is left in the
 * queue.
 */
package com.ly.enhance.threadpool.thread.enhanced;

import com.ly.enhance.threadpool.callback.CancelHandler;
import com.ly.enhance.threadpool.callback.ExceptHandler;
import com.ly.enhance.threadpool.callback.RunHandler;
import com.ly.enhance.threadpool.callback.StopHandler;
import com.ly.enhance.threadpool.lock.LockWrapper;
import com.ly.enhance.threadpool.util.RetryUtil;

import java.time.Duration;
import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * EnhancedThreadPool
 */
public class EnhancedThreadPool {
    /**
     * A LinkedList is not thread-safe, so changes are made only inside lock.lock. submit's size
     * check outside the lock is only a quick test, and the loop inside the lock checks again.
     */
    protected final Deque<EnhancedThread> pool = new LinkedList<>();
    private final BlockingQueue<EnhancedTask> queue;
    private final long ttl;
    private final TimeUnit unit;
    /**
     * This is the target worker count, not the number of live threads.
     */
    private final AtomicInteger count = new AtomicInteger(0);
    protected LockWrapper lock = new LockWrapper();
    private volatile boolean stop = false;
    /**
     * A thread from the supplier is used as given, so the queue it takes tasks from is the one it
     * was built with.
     */
    private Supplier<EnhancedThread> threadSupplier;

    public EnhancedThreadPool(BlockingQueue<EnhancedTask> queue, long ttl, TimeUnit unit) {
        this.queue = queue;
        this.ttl = ttl;
        this.unit = unit;
    }

    /**
     * This only clears the stop flag, so submit accepts tasks again. It starts no threads.
     */
    public void start() {
        stop = false;
    }

    public EnhancedThreadPool setThreadSupplier(Supplier<EnhancedThread> threadSupplier) {
        this.threadSupplier = threadSupplier;
        return this;
    }

    public EnhancedThreadPool addWorker(int n) {
        // This only raises the target. The new threads are made on the next submit.
        count.addAndGet(n);
        return this;
    }

    public EnhancedThreadPool removeWorker(int n) {
        // The target never goes below 0. Each thread marked below raises i until i reaches
        // pool.size(), so pool.size() minus the target threads are marked. Example: with 4 threads
        // and removeWorker(1), the target is 3, and one non-forever thread is marked. Forever
        // threads are marked only when the target is 0.
        count.updateAndGet(i -> Math.max(i - n, 0));
        lock.lock(() -> {
            int i = count.get();
            boolean killAll = i <= 0;
            for (EnhancedThread thread : pool) {
                if (i >= pool.size()) {
                    break;
                }
                if (!thread.getForever() || killAll) {
                    i++;
                    thread.setForever(false);
                    thread.setBlockTask();
                }
            }
        });
        return this;
    }

    public EnhancedTask submit(ConcurrentMap<Object, Object> params, RunHandler runnable, CancelHandler cancelHandler) {
        return submit(null, params, runnable, cancelHandler, null, null);
    }

    public EnhancedTask submit(Integer priority, ConcurrentMap<Object, Object> param, RunHandler run, CancelHandler cancel, ExceptHandler exception, StopHandler stop) {
        return submit(priority, null, null, param, run, cancel, exception, stop);
    }

    public EnhancedTask submit(Integer priority, Duration lastAccess, Duration ttl, ConcurrentMap<Object, Object> param, RunHandler run, CancelHandler cancel, ExceptHandler exception, StopHandler stop) {
        return submit(new EnhancedTask(priority, lastAccess, ttl, param, run, cancel, exception, stop));
    }

    public EnhancedTask submit(EnhancedTask task) {
        if (!stop) {
            if (pool.size() < count.get()) {
                // 补足工作线程
                lock.lock(() -> {
                    // If no thread in the deque is forever, the first new thread becomes forever
                    // and the rest do not. Example: with an empty deque and a target of 3, the
                    // threads get forever true, false, false. This overrides any forever value a
                    // supplied thread had.
                    boolean isForever = pool.stream().anyMatch(EnhancedThread::getForever);
                    while (pool.size() < count.get()) {
                        EnhancedThread thread;
                        if (threadSupplier != null) {
                            thread = threadSupplier.get();
                        } else {
                            thread = new EnhancedThread(queue, ttl, unit, false);
                        }
                        if (thread != null) {
                            thread.setForever(!isForever);
                            // This runs on the worker thread when it ends, so dead workers leave
                            // the deque and the next submit can replace them.
                            thread.setPostStop(() -> lock.lock(() -> pool.remove(thread)));
                            pool.add(thread);
                            thread.start();
                        } else {
                            // Without a thread the pool stays short until the next submit.
                            break;
                        }
                        if (!isForever) {
                            isForever = true;
                        }
                    }
                });
            }
            try {
                // Blocks while a bounded queue is full. An interrupt returns null, leaves the task
                // unqueued and stays set on the caller.
                queue.put(task);
                return task;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        // After shutdown, or before start is called again, the task is not queued and null is
        // returned.
        return null;
    }

    public EnhancedTask submit(ConcurrentMap<Object, Object> params, RunHandler runnable, CancelHandler cancelHandler, ExceptHandler exceptHandler, StopHandler stopHandler) {
        return submit(null, params, runnable, cancelHandler, exceptHandler, stopHandler);
    }

    public void stop(EnhancedTask task) {
        // A task still in the queue never started, so deathFix moves it to CANCELLED and its stop
        // handler runs. Otherwise every worker gets the cancel, and only the one whose slot holds
        // this task acts. Each call waits for that worker's break point while the pool lock is
        // held.
        if (queue.remove(task)) {
            task.deathFix();
            task.stop();
        } else {
            lock.lock(() -> {
                for (EnhancedThread t : pool) {
                    t.cancel(task);
                }
            });
        }
    }

    public void shutdown() {
        shutdownHelper(false);
    }

    public void shutdownNow() {
        shutdownHelper(true);
    }

    private void shutdownHelper(boolean mayInterruptIfRunning) {
        // The flag is set first, so submits made during shutdown queue nothing.
        stop = true;
        lock.lock(() -> {
            for (EnhancedThread thread : pool) {
                // With forever cleared, idle workers leave after their next empty poll.
                // shutdownNow also blocks their polling and stops them.
                thread.setForever(false);
                if (mayInterruptIfRunning) {
                    thread.setBlockTask();
                    thread.stop();
                }
            }
        });
        // The emptiness check reads the deque under the same lock the postStop callbacks use to
        // remove workers.
        RetryUtil.loop(1, () -> false, () -> lock.lockReturn(pool::isEmpty));
        EnhancedTask task;
        // Each task left in the queue goes from NEW to CANCELLED, and then its stop handler runs.
        while ((task = queue.poll()) != null) {
            task.deathFix();
            task.stop();
        }
    }
}
