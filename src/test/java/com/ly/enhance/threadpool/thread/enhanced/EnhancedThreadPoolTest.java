/*
 * Tests EnhancedThreadPool, which keeps a list of EnhancedThread workers that take tasks from a
 * shared queue. Submits make workers through the thread supplier, never more than the number given
 * to addWorker. Once the work is done, the list shrinks back to one worker marked forever.
 * removeWorker retires busy workers after their current task, and a priority queue orders the
 * waiting tasks. Shutdown empties the list and makes submit return null, while a supplier that
 * returns null leaves the task in the queue.
 */
package com.ly.enhance.threadpool.thread.enhanced;

import com.ly.enhance.threadpool.util.RetryUtil;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

class EnhancedThreadPoolTest {

    /**
     * Reads the worker list under the pool's own lock, because workers change it from their own
     * threads.
     */
    private static int size(EnhancedThreadPool pool) {
        return pool.lock.lockReturn(pool.pool::size);
    }

    private static void awaitSize(EnhancedThreadPool pool, int size) {
        RetryUtil.retry(1000, 10, () -> size(pool) == size);
        assertEquals(size, size(pool));
    }

    @Test
    void poolRunsTasksOnWorkersItMakes() throws InterruptedException {
        BlockingQueue<EnhancedTask> queue = new LinkedBlockingQueue<>();
        AtomicInteger made = new AtomicInteger();
        // Each worker the supplier makes is counted and is given the same queue the pool feeds.
        EnhancedThreadPool pool = new EnhancedThreadPool(queue, 100, MILLISECONDS).addWorker(2)
                .setThreadSupplier(() -> {
                    made.incrementAndGet();
                    return new EnhancedThread(queue, 100, MILLISECONDS, false);
                });
        pool.start();
        CountDownLatch done = new CountDownLatch(3);
        assertNotNull(pool.submit(new ConcurrentHashMap<>(), p -> done.countDown(), null));
        // Three submit overloads: params, run and cancel; priority first plus every handler; and
        // params with run, cancel, exception and stop.
        assertNotNull(pool.submit(1, new ConcurrentHashMap<>(), p -> done.countDown(), null, null, null));
        assertNotNull(pool.submit(new ConcurrentHashMap<>(), p -> done.countDown(), null, null, null));
        assertTrue(done.await(10, SECONDS));
        // Three tasks but only two workers made, the count given to addWorker.
        assertEquals(2, made.get());
        awaitSize(pool, 1);
        assertTrue(pool.pool.getFirst().getForever());

        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        EnhancedTask loop = pool.submit(new ConcurrentHashMap<>(), p -> {
            running.countDown();
            while (true) {
                EnhancedThread.setBreak();
            }
        }, p -> cancelled.countDown());
        assertTrue(running.await(10, SECONDS));
        // Stopping by task cancels it at its break point, which runs its cancel handler.
        pool.stop(loop);
        assertTrue(cancelled.await(10, SECONDS));

        pool.shutdown();
        assertEquals(0, size(pool));
        // After shutdown, submit returns null instead of a task.
        assertNull(pool.submit(new ConcurrentHashMap<>(), p -> { }, null));
    }

    @Test
    void supplierWithoutThreadLeavesTheTaskQueued() {
        BlockingQueue<EnhancedTask> queue = new LinkedBlockingQueue<>();
        EnhancedThreadPool pool = new EnhancedThreadPool(queue, 100, MILLISECONDS).addWorker(1).setThreadSupplier(() -> null);
        // The timeout proves that submit returns even though no worker could be made, and the task
        // is left at the head of the queue.
        EnhancedTask task = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> pool.submit(new ConcurrentHashMap<>(), p -> { }, null));
        assertSame(task, queue.peek());
        assertEquals(0, size(pool));
    }

    @Test
    void removeWorkerRetiresSurplusWorkersAfterTheirTask() throws InterruptedException {
        // A one-minute keep-alive keeps idle workers from leaving on their own, so only
        // removeWorker can bring the count down here.
        EnhancedThreadPool pool = new EnhancedThreadPool(new LinkedBlockingQueue<>(), 1, TimeUnit.MINUTES).addWorker(3);
        CountDownLatch started = new CountDownLatch(3);
        CountDownLatch gate = new CountDownLatch(1);
        for (int i = 0; i < 3; i++) {
            pool.submit(new ConcurrentHashMap<>(), p -> {
                started.countDown();
                try {
                    gate.await(10, SECONDS);
                } catch (InterruptedException ignored) {
                }
            }, null);
        }
        assertTrue(started.await(10, SECONDS));
        // All three workers are busy when two are removed, so they can leave only after their task
        // ends.
        pool.removeWorker(2);
        gate.countDown();
        awaitSize(pool, 1);
        assertTrue(pool.pool.getFirst().getForever());
        // Unlike the polled shrink above, shutdownNow empties the list by the time it returns.
        pool.shutdownNow();
        assertEquals(0, size(pool));
    }

    @Test
    void priorityQueueRunsLowerPrioritiesFirst() throws InterruptedException {
        EnhancedThreadPool pool = new EnhancedThreadPool(new PriorityBlockingQueue<>(), 100, MILLISECONDS).addWorker(1);
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch gate = new CountDownLatch(1);
        // This task holds the only worker, so the three below all wait in the queue and are taken
        // by priority, not by submit order.
        pool.submit(0, new ConcurrentHashMap<>(), p -> {
            running.countDown();
            try {
                gate.await(10, SECONDS);
            } catch (InterruptedException ignored) {
            }
        }, null, null, null);
        assertTrue(running.await(10, SECONDS));
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(3);
        for (int priority : new int[]{3, 1, 2}) {
            pool.submit(priority, new ConcurrentHashMap<>(), p -> order.add(priority), null, null, p -> done.countDown());
        }
        gate.countDown();
        assertTrue(done.await(10, SECONDS));
        // Submitted as 3, 1, 2 but run as 1, 2, 3.
        assertEquals(Arrays.asList(1, 2, 3), order);
        pool.shutdown();
    }
}
