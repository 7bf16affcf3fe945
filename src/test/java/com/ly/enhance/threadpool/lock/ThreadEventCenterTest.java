/*
 * Tests ThreadEventCenter, where threads wait on named events. A published event wakes its waiters
 * and stays recorded, so later waits return at once, until kill removes it. Publishing with true
 * wakes the waiter but leaves the event unrecorded. killAndPublish removes one event and records
 * another, and clearEvent removes all recorded events.
 */
package com.ly.enhance.threadpool.lock;

import com.ly.enhance.threadpool.util.RetryUtil;
import org.junit.jupiter.api.Test;

import java.util.function.Consumer;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.jupiter.api.Assertions.*;

class ThreadEventCenterTest {

    private final ThreadEventCenter center = new ThreadEventCenter();

    /** Parks a thread on the event, runs the wake-up and checks that the thread is woken. */
    private void wakeWaiter(Consumer<ThreadEventCenter> wakeUp) throws InterruptedException {
        Thread waiter = new Thread(() -> center.wait("e"));
        waiter.start();
        // Polling for WAITING ensures the thread is parked before the wake-up runs, so the join
        // shows that the wake-up released it.
        RetryUtil.retry(1000, 10, () -> waiter.getState() == Thread.State.WAITING);
        wakeUp.accept(center);
        waiter.join(10_000);
        assertFalse(waiter.isAlive());
    }

    @Test
    void publishedEventsWakeWaitersUntilKilled() throws InterruptedException {
        wakeWaiter(c -> c.publish("e"));
        assertTrue(center.test("e"));
        // This returns at once because "e" is still recorded; otherwise the test would block here.
        center.wait("e");
        center.kill("e");
        assertFalse(center.test("e"));
        // After kill, the timed wait runs out its 10 ms instead of returning early.
        center.wait("e", 10, MILLISECONDS);
        assertFalse(center.test("e"));
    }

    @Test
    void onlyWaitPublishAndKillsChangeTheRecordedEvents() throws InterruptedException {
        wakeWaiter(c -> c.publish("e", true));
        assertFalse(center.test("e"));

        center.publish("a");
        center.killAndPublish("a", "b");
        assertFalse(center.test("a"));
        assertTrue(center.test("b"));
        center.publish("c");
        center.clearEvent();
        assertFalse(center.test("b"));
        assertFalse(center.test("c"));
    }
}
