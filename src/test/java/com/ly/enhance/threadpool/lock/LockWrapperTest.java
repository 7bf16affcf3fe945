/*
 * Tests LockWrapper, which runs a callback while holding its lock. The plain and interruptible
 * forms each run the callback once, and the returning forms hand back its result. A thread
 * interrupted while waiting for the lock gets InterruptedException, and the lock stays usable
 * afterwards.
 */
package com.ly.enhance.threadpool.lock;

import com.ly.enhance.threadpool.util.RetryUtil;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

class LockWrapperTest {

    private final LockWrapper lock = new LockWrapper();

    @Test
    void runsEachCallUnderTheLock() throws InterruptedException {
        AtomicInteger calls = new AtomicInteger();
        lock.lock(calls::incrementAndGet);
        lock.lockInterrupted(calls::incrementAndGet);
        // The two calls above have already taken the counter to 2, so this call returns 3.
        assertEquals(3, (int) lock.lockReturn(calls::incrementAndGet));
        assertEquals(4, (int) lock.lockReturnInterrupted(calls::incrementAndGet));
    }

    @Test
    void interruptedWhileWaitingThrowsAndLeavesTheLockUsable() {
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        lock.lock(() -> {
            Thread waiter = new Thread(() -> {
                try {
                    lock.lockReturnInterrupted(() -> 0);
                } catch (InterruptedException e) {
                    thrown.set(e);
                }
            });
            waiter.start();
            // The outer callback still holds the lock, so the waiter blocks. Polling for WAITING
            // before interrupting makes the interrupt land while it waits rather than before it
            // starts.
            RetryUtil.retry(1000, 10, () -> waiter.getState() == Thread.State.WAITING);
            waiter.interrupt();
            RetryUtil.retry(1000, 10, () -> !waiter.isAlive());
        });
        assertTrue(thrown.get() instanceof InterruptedException);
        // Taking the lock again succeeds, showing that the failed waiter left nothing held.
        assertEquals(1, (int) lock.lockReturn(() -> 1));
    }
}
