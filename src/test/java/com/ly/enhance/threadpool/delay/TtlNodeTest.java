/*
 * Checks the timing rules of TtlNode through an EnhancedTask built with a last-access time and a
 * time to live. The delay is last access plus ttl minus now, and nodes compare by that due time.
 * setTime leaves a null argument's value unchanged and sets the update flag. A time change also
 * signals the condition attached to the node.
 */
package com.ly.enhance.threadpool.delay;

import com.ly.enhance.threadpool.thread.enhanced.EnhancedTask;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

class TtlNodeTest {

    /**
     * lastAccess is a wall-clock millisecond count wrapped as a Duration; every other constructor
     * argument is null.
     */
    private static TtlNode node(long lastAccess, Duration ttl) {
        return new EnhancedTask(null, Duration.ofMillis(lastAccess), ttl, null, null, null, null, null);
    }

    @Test
    void dueTimeIsLastAccessPlusTtlAndChangesSignalWaiters() throws InterruptedException {
        long now = System.currentTimeMillis();
        TtlNode later = node(now, Duration.ofSeconds(60));
        TtlNode past = node(now - 5_000, Duration.ofSeconds(1));
        long delay = later.getDelay(SECONDS);
        // The due time is now plus 60 s. The lower bound of 50 leaves room for time spent between
        // reading now and calling getDelay.
        assertTrue(delay > 50 && delay <= 60, "delay " + delay);
        assertTrue(past.getDelay(TimeUnit.MILLISECONDS) < 0);
        // past fell due 4 s ago (now minus 5000 plus 1000), so it orders before later.
        assertTrue(past.timeCompare(later) < 0);

        // Clearing the flag first proves that the setTime call below sets it again.
        later.setUpdate(false);
        later.setTime(null, Duration.ofSeconds(120));
        assertEquals(Duration.ofMillis(now), later.getLastAccess());
        assertEquals(Duration.ofSeconds(120), later.getTtl());
        assertTrue(later.isUpdate());

        ReentrantLock lock = new ReentrantLock();
        Condition available = lock.newCondition();
        later.setLock(lock);
        later.setAvailable(available);
        CountDownLatch waiting = new CountDownLatch(1);
        AtomicBoolean signalled = new AtomicBoolean();
        Thread waiter = new Thread(() -> {
            lock.lock();
            try {
                waiting.countDown();
                signalled.set(available.await(10, SECONDS));
            } catch (InterruptedException ignored) {
            } finally {
                lock.unlock();
            }
        });
        waiter.start();
        // The latch guarantees the waiter is inside its locked section before the time changes.
        assertTrue(waiting.await(10, SECONDS));
        later.setTime(Duration.ofSeconds(30));
        waiter.join(10_000);
        // A timed await returns true only when signalled before its 10 s limit, so this shows that
        // setTime signalled the condition.
        assertTrue(signalled.get());
    }
}
