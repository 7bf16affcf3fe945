/*
 * Guards one object with a ReentrantReadWriteLock so callers reach it only through functions run
 * under the read or the write lock. Read functions may run together; a write function runs alone.
 * Each public method forwards to a private executor that locks, applies the function to the held
 * object and unlocks in finally, so an exception from the function still releases the lock. The
 * Interrupted variants acquire with lockInterruptibly and throw InterruptedException if
 * interrupted while waiting. Which lock is used is the only difference; the function itself
 * decides whether it changes the object.
 */
package com.ly.enhance.threadpool.lock;

import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Function;

public class ReadWriteLockObject<T> {

    private final ReentrantReadWriteLock lock;

    private final ReentrantReadWriteLock.WriteLock writeLock;

    private final ReentrantReadWriteLock.ReadLock readLock;

    /**
     * The guarded object; the reference is never replaced, only handed to each function.
     */
    private final T t;

    public ReadWriteLockObject(final T t) {
        lock = new ReentrantReadWriteLock();
        writeLock = lock.writeLock();
        readLock = lock.readLock();
        this.t = t;
    }

    /**
     * Calling write from inside a read function on the same thread blocks forever, since a read
     * lock cannot be upgraded; reading from inside a write function is allowed.
     */
    public <K> K read(final Function<T, K> read) {
        return executeRead(read);
    }

    public <K> K write(final Function<T, K> write) {
        return executeWrite(write);
    }

    /**
     * The Consumer overload wraps the action in a function that returns null.
     */
    public void write(final Consumer<T> write) {
        executeWrite((t) -> {
            write.accept(t);
            return null;
        });
    }

    public <K> K readInterrupted(final Function<T, K> read) throws InterruptedException {
        return executeReadInterrupted(read);
    }

    public <K> K writeInterrupted(final Function<T, K> write) throws InterruptedException {
        return executeWriteInterrupted(write);
    }

    public void writeInterrupted(final Consumer<T> write) throws InterruptedException {
        executeWriteInterrupted((t) -> {
            write.accept(t);
            return null;
        });
    }

    private <K> K executeRead(Function<T, K> read) {
        readLock.lock();
        try {
            return read.apply(t);
        } finally {
            readLock.unlock();
        }
    }

    private <K> K executeWrite(Function<T, K> write) {
        writeLock.lock();
        try {
            return write.apply(t);
        } finally {
            writeLock.unlock();
        }
    }

    private <K> K executeReadInterrupted(Function<T, K> function) throws InterruptedException {
        readLock.lockInterruptibly();
        try {
            return function.apply(t);
        } finally {
            readLock.unlock();
        }
    }

    private <K> K executeWriteInterrupted(Function<T, K> function) throws InterruptedException {
        writeLock.lockInterruptibly();
        try {
            return function.apply(t);
        } finally {
            writeLock.unlock();
        }
    }
}
