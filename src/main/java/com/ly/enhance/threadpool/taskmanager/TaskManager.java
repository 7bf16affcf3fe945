/*
 * Wraps an EnhancedThreadPool so that tasks are submitted under names and can later be cancelled
 * by name. Every submit overload builds or passes an EnhancedTask to submit(name, task), which
 * wraps the task's stop handler, registers the name, then queues the task, undoing the
 * registration if the pool refuses it. cancel looks the name up and asks the pool to stop that
 * task. A volatile stop flag, set by shutdown and shutdownNow and cleared by start, makes submit
 * return false, cancel return true without acting and isAlive report false.
 */
package com.ly.enhance.threadpool.taskmanager;

import com.ly.enhance.threadpool.callback.CancelHandler;
import com.ly.enhance.threadpool.callback.ExceptHandler;
import com.ly.enhance.threadpool.callback.RunHandler;
import com.ly.enhance.threadpool.callback.StopHandler;
import com.ly.enhance.threadpool.lock.LockWrapper;
import com.ly.enhance.threadpool.thread.enhanced.EnhancedTask;
import com.ly.enhance.threadpool.thread.enhanced.EnhancedThreadPool;

import java.io.Serializable;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

/**
 * Registers tasks by unique name until their stop handler runs. The name map is synchronized, and a
 * name is checked and registered under the non-reentrant lock.
 */
public class TaskManager {

    /**
     * Shared with subclasses; this class starts it, feeds it tasks and shuts it down.
     */
    protected final EnhancedThreadPool threadPool;

    private final Map<Serializable, EnhancedTask> taskNames;
    private final LockWrapper lock;

    /**
     * Volatile so that a flag set by shutdown is seen by threads that check it without taking the
     * lock.
     */
    private volatile boolean stop;

    public TaskManager(final EnhancedThreadPool threadPool) {
        this.taskNames = Collections.synchronizedMap(new HashMap<>());
        this.threadPool = threadPool;
        this.lock = new LockWrapper();
        this.stop = false;
    }

    public static TaskManager newInstance() {
        // Default pool: an unbounded LinkedBlockingQueue, one worker per available processor, and
        // 2 seconds passed as its time argument.
        return new TaskManager(new EnhancedThreadPool(new LinkedBlockingQueue<>(), 2L, TimeUnit.SECONDS).addWorker(Runtime.getRuntime().availableProcessors()));
    }

    public static TaskManager newInstance(final BlockingQueue<EnhancedTask> queue, final int n,
                                          final int ttl, final TimeUnit unit) {
        return new TaskManager(new EnhancedThreadPool(queue, ttl, unit).addWorker(n));
    }

    /**
     * Clears the stop flag so that submit accepts tasks again, then starts the pool.
     */
    public void start() {
        this.stop = false;
        this.threadPool.start();
    }

    public boolean submit(final Serializable name, final ConcurrentMap<Object, Object> params, final RunHandler runnable, final CancelHandler cancelHandler) {
        return submit(name, params, runnable, cancelHandler, null, null);
    }

    public boolean submit(final Serializable name, final ConcurrentMap<Object, Object> params, final RunHandler runnable,
                          final CancelHandler cancelHandler, final ExceptHandler exceptHandler, final StopHandler stopHandler) {
        return submit(name, null, params, runnable, cancelHandler, exceptHandler, stopHandler);
    }

    public boolean submit(final Serializable name, final Integer priority, final ConcurrentMap<Object, Object> params,
                          final RunHandler runnable,
                          final CancelHandler cancelHandler, final ExceptHandler exceptHandler, final StopHandler stopHandler) {
        // A null priority, lastAccess and ttl are handed to EnhancedTask unchanged.
        return submit(name, priority, null, null, params, runnable, cancelHandler, exceptHandler, stopHandler);
    }

    public boolean submit(final Serializable name, final Integer priority,
                          final Duration lastAccess, final Duration ttl,
                          final ConcurrentMap<Object, Object> params,
                          final RunHandler runnable,
                          final CancelHandler cancelHandler, final ExceptHandler exceptHandler, final StopHandler stopHandler) {
        return submit(name, new EnhancedTask(priority, lastAccess, ttl, params, runnable, cancelHandler, exceptHandler, stopHandler));
    }

    public boolean submit(final Serializable name, final EnhancedTask task) {
        // A stopped manager or a null task is rejected before the lock is taken; a null name is
        // accepted as a map key.
        if (stop || task == null) {
            return false;
        }
        return this.lock.lockReturn(() -> {
            // A duplicate name is rejected, and the task is neither wrapped nor queued.
            if (this.taskNames.containsKey(name)) {
                return false;
            }
            // Captured before replacement so that the wrapper calls the caller's handler, not
            // itself.
            StopHandler stopHandler = task.getStop();
            // The user's stop handler runs first. The name is then unregistered, even if that
            // handler throws, freeing it for reuse.
            task.setStop((params) -> {
                try {
                    if (stopHandler != null) {
                        stopHandler.accept(params);
                    }
                } finally {
                    this.taskNames.remove(name);
                }
            });
            // Registered before it is queued, so the stop handler always finds the name and need not
            // wait for this lock, which is held while a bounded queue is full. cancel later passes
            // the task to threadPool.stop.
            this.taskNames.put(name, task);
            // A null result means the pool did not take the task, and the name is unregistered.
            if (this.threadPool.submit(task) == null) {
                this.taskNames.remove(name);
                return false;
            }
            return true;
        });
    }

    /**
     * Always returns true, whether or not the name is registered; the name stays registered until
     * the wrapped stop handler runs.
     */
    public boolean cancel(final Serializable name) {
        if (stop) {
            return true;
        }
        // A single get on the synchronized map, taken without the lock, so a task registered at
        // the same moment may be missed.
        EnhancedTask task = this.taskNames.get(name);
        if (task != null) {
            this.threadPool.stop(task);
        }
        return true;
    }

    /**
     * Takes a String while names are registered as Serializable; it matches when the registered
     * name is an equal String.
     */
    public boolean isAlive(final String name) {
        return !stop && this.taskNames.containsKey(name);
    }

    /**
     * Sets the flag first so that new submits are refused while the pool shuts down.
     */
    public void shutdown() {
        this.stop = true;
        this.threadPool.shutdown();
    }

    @PreDestroy
    public void shutdownNow() {
        this.stop = true;
        this.threadPool.shutdownNow();
    }
}
