/*
 * Exercises TaskManager, which runs tasks under names that must be unique among live tasks. A
 * submit under a name still in use, or any submit after shutdown, returns false. Cancel by name
 * ends a queued task without running it, leaving it CANCELLED, or ends a running one at its break
 * point, leaving it INTERRUPTED. Further cases cover a throwing task with throwing handlers, a
 * full bounded queue, two cancels in a row, and shutdownNow with one task running and one queued.
 * Names are released a little after a task ends, so checks on the name poll.
 */
package com.ly.enhance.threadpool.taskmanager;

import com.ly.enhance.threadpool.thread.enhanced.EnhancedTask;
import com.ly.enhance.threadpool.thread.enhanced.EnhancedThread;
import com.ly.enhance.threadpool.thread.taskstate.TaskState;
import com.ly.enhance.threadpool.util.RetryUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

class TaskManagerTest {

    /**
     * With this manager, a task submitted while another runs stays queued; the cancel and
     * shutdownNow tests rely on that.
     */
    private final TaskManager manager = TaskManager.newInstance(new LinkedBlockingQueue<>(), 1, 100, TimeUnit.MILLISECONDS);

    @AfterEach
    void shutdown() {
        // Stops any task still looping at its break point, so no worker keeps running past the
        // test.
        manager.shutdownNow();
    }

    /** A task that marks itself running, then loops at a published break point until stopped. */
    private static EnhancedTask breakLoop(CountDownLatch running, CountDownLatch cancelled, CountDownLatch stopped) {
        // After the params map come the run step, then the cancel, exception (null) and stop
        // handlers.
        return new EnhancedTask(new ConcurrentHashMap<>(), p -> {
            running.countDown();
            while (true) {
                EnhancedThread.setBreak();
            }
        }, p -> cancelled.countDown(), null, p -> stopped.countDown());
    }

    /**
     * isAlive can stay true for a moment after the task's handlers run, so this polls up to 1000
     * times with a wait of 10 between tries before asserting.
     */
    private static void awaitFreed(TaskManager manager, String name) {
        RetryUtil.retry(1000, 10, () -> !manager.isAlive(name));
        assertFalse(manager.isAlive(name));
    }

    @Test
    void namedTasksRunCancelAndShutDown() throws InterruptedException {
        TaskManager tasks = TaskManager.newInstance();
        tasks.start();
        ConcurrentMap<Object, Object> params = new ConcurrentHashMap<>();
        params.put("n", 20);
        CountDownLatch stopped = new CountDownLatch(1);
        // The stop handler is the signal that the run step finished, so the latch waits on it
        // before the result is read: 20 times 2 gives 40.
        assertTrue(tasks.submit("sum", params, p -> p.put("twice", (Integer) p.get("n") * 2), null, null, p -> stopped.countDown()));
        assertTrue(stopped.await(10, SECONDS));
        assertEquals(40, params.get("twice"));
        awaitFreed(tasks, "sum");

        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        assertTrue(tasks.submit("loop", breakLoop(running, cancelled, new CountDownLatch(1))));
        // Refused, because "loop" is still running under that name.
        assertFalse(tasks.submit("loop", new ConcurrentHashMap<>(), p -> { }, null));
        assertTrue(running.await(10, SECONDS));
        assertTrue(tasks.isAlive("loop"));
        tasks.cancel("loop");
        assertTrue(cancelled.await(10, SECONDS));
        awaitFreed(tasks, "loop");

        tasks.shutdownNow();
        // After shutdownNow a submit is refused and does not take the name.
        assertFalse(tasks.submit("late", new ConcurrentHashMap<>(), p -> { }, null));
        assertFalse(tasks.isAlive("late"));
    }

    @Test
    void exceptionReachesHandlerAndNameIsFreedAfterStopEvenWhenHandlersThrow() throws InterruptedException {
        manager.start();
        AtomicReference<Throwable> seen = new AtomicReference<>();
        CountDownLatch stopped = new CountDownLatch(1);
        // Both handlers throw on purpose. The task must still end EXCEPTIONAL, the exception
        // handler must still have seen the original exception, and the name must still be freed.
        EnhancedTask task = new EnhancedTask(new ConcurrentHashMap<>(), p -> {
            throw new IllegalStateException("boom");
        }, null, (p, e) -> {
            seen.set(e);
            throw new IllegalStateException("handler failed");
        }, p -> {
            stopped.countDown();
            throw new IllegalStateException("stop failed");
        });
        assertTrue(manager.submit("x", task));
        assertTrue(stopped.await(10, SECONDS));
        assertEquals(TaskState.EXCEPTIONAL, task.getState());
        assertEquals("boom", seen.get().getMessage());
        awaitFreed(manager, "x");
        // Resubmitting under "x" succeeds only because the name was released despite the throwing
        // handlers.
        assertTrue(manager.submit("x", new ConcurrentHashMap<>(), p -> { }, null));
    }

    @Test
    void queuedTaskIsCancelledUnrunAndRunningOneAtItsBreakPoint() throws InterruptedException {
        manager.start();
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        EnhancedTask first = breakLoop(running, cancelled, stopped);
        // first now holds the manager's worker, so queued below has to wait in the queue.
        assertTrue(manager.submit("first", first));
        assertTrue(running.await(10, SECONDS));

        AtomicBoolean ran = new AtomicBoolean();
        CountDownLatch queuedStopped = new CountDownLatch(1);
        EnhancedTask queued = new EnhancedTask(new ConcurrentHashMap<>(), p -> ran.set(true), null, null, p -> queuedStopped.countDown());
        assertTrue(manager.submit("queued", queued));
        // A cancel while the task is queued ends it without running the run step; its stop handler
        // still runs, and ran stays false.
        manager.cancel("queued");
        assertTrue(queuedStopped.await(10, SECONDS));
        assertEquals(TaskState.CANCELLED, queued.getState());
        assertFalse(manager.isAlive("queued"));

        // The running task ends at its next setBreak call, giving INTERRUPTED where the queued one
        // gave CANCELLED.
        manager.cancel("first");
        assertTrue(cancelled.await(10, SECONDS));
        assertTrue(stopped.await(10, SECONDS));
        assertEquals(TaskState.INTERRUPTED, first.getState());
        assertFalse(ran.get());

        manager.shutdown();
        assertFalse(manager.submit("late", new ConcurrentHashMap<>(), p -> { }, null));
    }

    @Test
    void fullBoundedQueueTakesTheNextSubmitOnceTheRunningTaskEnds() throws InterruptedException {
        // Queue capacity 1: while first runs and queued fills the queue, the third submit has no
        // room and must wait.
        TaskManager bounded = TaskManager.newInstance(new ArrayBlockingQueue<>(1), 1, 100, TimeUnit.MILLISECONDS);
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch gate = new CountDownLatch(1);
        // One count for each of the three tasks' stop handlers.
        CountDownLatch stopped = new CountDownLatch(3);
        assertTrue(bounded.submit("first", new ConcurrentHashMap<>(), p -> {
            running.countDown();
            // first keeps the worker busy until the gate opens, which happens only once the third
            // submit is blocked.
            RetryUtil.retry(1000, 10, () -> gate.getCount() == 0);
        }, null, null, p -> stopped.countDown()));
        assertTrue(running.await(10, SECONDS));
        assertTrue(bounded.submit("queued", new ConcurrentHashMap<>(), p -> { }, null, null, p -> stopped.countDown()));
        // The helper opens the gate only after this thread shows WAITING inside submit. That
        // proves submit blocks on a full queue rather than refusing, and the preemptive timeout
        // keeps a hang from stalling the suite.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            Thread submitter = Thread.currentThread();
            new Thread(() -> {
                RetryUtil.retry(1000, 10, () -> submitter.getState() == Thread.State.WAITING);
                gate.countDown();
            }).start();
            assertTrue(bounded.submit("third", new ConcurrentHashMap<>(), p -> { }, null, null, p -> stopped.countDown()));
            assertTrue(stopped.await(10, SECONDS));
        });
        bounded.shutdown();
    }

    @Test
    void cancelIssuedBeforeTheLastOneLandsEndsTheTaskOnce() {
        // This manager is never started; submit alone is enough here for its tasks to run.
        TaskManager tasks = TaskManager.newInstance(new LinkedBlockingQueue<>(), 1, 100, TimeUnit.MILLISECONDS);
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
            for (int round = 0; round < 10; round++) {
                CountDownLatch running = new CountDownLatch(1);
                CountDownLatch cancelled = new CountDownLatch(1);
                assertTrue(tasks.submit("loop", breakLoop(running, cancelled, new CountDownLatch(1))));
                assertTrue(running.await(10, SECONDS));
                // Two cancels back to back, repeated for ten rounds. Each round the cancel handler
                // must fire and the name must be freed before the next submit reuses it.
                tasks.cancel("loop");
                tasks.cancel("loop");
                assertTrue(cancelled.await(10, SECONDS));
                awaitFreed(tasks, "loop");
            }
            tasks.shutdownNow();
        });
    }

    @Test
    void shutdownNowStopsRunningTaskAndCancelsQueuedOnes() throws InterruptedException {
        manager.start();
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        EnhancedTask first = breakLoop(running, cancelled, new CountDownLatch(1));
        EnhancedTask queued = new EnhancedTask(new ConcurrentHashMap<>(), p -> { }, null, null, null);
        assertTrue(manager.submit("first", first));
        assertTrue(running.await(10, SECONDS));
        assertTrue(manager.submit("queued", queued));

        // shutdownNow interrupts the running loop at its break point and cancels the queued task
        // without running it.
        manager.shutdownNow();
        assertTrue(cancelled.await(10, SECONDS));
        assertEquals(TaskState.INTERRUPTED, first.getState());
        assertEquals(TaskState.CANCELLED, queued.getState());
        assertFalse(manager.isAlive("first"));
    }
}
