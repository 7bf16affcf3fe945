/*
 * Gives mutual exclusion with a one-permit Semaphore, running a Runnable or Supplier while the
 * permit is held and releasing it in finally, so an exception from the body still frees it. It is
 * not reentrant: a nested call from the same thread waits on a permit it already holds and blocks
 * forever.
 */
package com.ly.enhance.threadpool.lock;

import java.util.concurrent.Semaphore;
import java.util.function.Supplier;

public class LockWrapper {

    private final Semaphore lock;

    public LockWrapper() {
        lock = new Semaphore(1);
    }

    public void lock(final Runnable runnable) {
        lockReturn(() -> {
            runnable.run();
            return 0;
        });
    }

    public void lockInterrupted(final Runnable runnable) throws InterruptedException {
        lockReturnInterrupted(() -> {
            runnable.run();
            return 0;
        });
    }

    public <T> T lockReturn(final Supplier<T> supplier) {
        this.lock.acquireUninterruptibly();
        // Takes any extra permits so that the count stays at zero while the body runs.
        this.lock.drainPermits();
        try {
            return supplier.get();
        } finally {
            // Releases only when no permit is free, so the count never rises above one.
            if (lock.availablePermits() <= 0) {
                this.lock.release();
            }
        }
    }

    public <T> T lockReturnInterrupted(final Supplier<T> supplier) throws InterruptedException {
        // Unlike lockReturn, an interrupt while waiting throws InterruptedException before the
        // supplier runs.
        this.lock.acquire();
        this.lock.drainPermits();
        try {
            return supplier.get();
        } finally {
            if (lock.availablePermits() <= 0) {
                this.lock.release();
            }
        }
    }
}
