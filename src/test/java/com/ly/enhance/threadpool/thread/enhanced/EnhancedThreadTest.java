/*
 * Tests a single EnhancedThread worker. It runs the tasks added to it one after another. It is not
 * idle while a task runs, and becomes idle once its tasks end. Cancelling a task it is not running
 * leaves the current one alone. A cancel with no argument interrupts the running task at its break
 * point, and the worker then goes on to new tasks. interrupt on a busy worker shows in
 * isInterrupted.
 */
package com.ly.enhance.threadpool.thread.enhanced;

import com.ly.enhance.threadpool.thread.taskstate.TaskState;
import com.ly.enhance.threadpool.util.RetryUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

class EnhancedThreadTest {

    /**
     * Each test gets a fresh worker, and the after-each stop and join end its thread even when a
     * test fails midway.
     */
    private final EnhancedThread worker = new EnhancedThread();

    @AfterEach
    void stopWorker() throws InterruptedException {
        worker.stop();
        // The 10 s join limit keeps a worker that ignores stop from hanging the suite.
        worker.getThread().join(10_000);
    }

    @Test
    void workerRunsItsTasksUntilStopped() throws InterruptedException {
        worker.start();
        ConcurrentMap<Object, Object> params = new ConcurrentHashMap<>();
        CountDownLatch running = new CountDownLatch(1);
        AtomicBoolean release = new AtomicBoolean();
        worker.addTask(params, p -> {
            running.countDown();
            while (!release.get()) {
                EnhancedThread.setBreak();
            }
        }, null);
        worker.joinWork();
        assertTrue(running.await(10, SECONDS));
        assertFalse(worker.isIdle());
        CountDownLatch stopped = new CountDownLatch(2);
        // This task and the next one queue behind the loop, which holds the worker until release
        // is set.
        worker.addTask(params, p -> p.put("second", true), null, null, p -> stopped.countDown());
        // A task with no run step still gets its stop handler run.
        worker.addTask(new EnhancedTask(params, null, null, null, p -> stopped.countDown()));
        release.set(true);
        assertTrue(stopped.await(10, SECONDS));
        assertEquals(true, params.get("second"));
        // isIdle turns true a little after the last stop handler runs, so it is polled.
        RetryUtil.retry(1000, 10, worker::isIdle);
        assertTrue(worker.isIdle());

        worker.stop();
        worker.getThread().join(10_000);
        assertFalse(worker.isAlive());
    }

    @Test
    void cancelOfAnotherTaskLeavesTheRunningOneWhileCancelStopsIt() throws InterruptedException {
        worker.start();
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        EnhancedTask loop = new EnhancedTask(new ConcurrentHashMap<>(), p -> {
            running.countDown();
            while (true) {
                EnhancedThread.setBreak();
            }
        }, p -> cancelled.countDown(), null, null);
        worker.addTask(loop);
        assertTrue(running.await(10, SECONDS));

        // The worker was never given this task, so the cancel finds no match and loop stays RUN.
        worker.cancel(new EnhancedTask(null, null, null, null, null));
        assertEquals(TaskState.RUN, loop.getState());
        // With no argument, the cancel targets whatever task is running; loop ends INTERRUPTED at
        // its next setBreak.
        worker.cancel();
        assertTrue(cancelled.await(10, SECONDS));
        assertEquals(TaskState.INTERRUPTED, loop.getState());

        CountDownLatch next = new CountDownLatch(1);
        worker.addTask(new ConcurrentHashMap<>(), p -> next.countDown(), null);
        assertTrue(next.await(10, SECONDS));
        // The worker survived the cancel and took new work.
        assertTrue(worker.isAlive());
    }

    @Test
    void interruptedRunningWorkerReportsInterrupted() throws InterruptedException {
        worker.start();
        CountDownLatch running = new CountDownLatch(1);
        AtomicBoolean release = new AtomicBoolean();
        worker.addTask(new ConcurrentHashMap<>(), p -> {
            running.countDown();
            while (!release.get()) {
                EnhancedThread.setBreak();
            }
        }, null);
        assertTrue(running.await(10, SECONDS));
        worker.interrupt();
        // The flag is read before release, so the task is still running when it is checked.
        // Releasing afterwards lets the task end, so the after-each stop can finish.
        boolean interrupted = worker.isInterrupted();
        release.set(true);
        assertTrue(interrupted);
    }
}
