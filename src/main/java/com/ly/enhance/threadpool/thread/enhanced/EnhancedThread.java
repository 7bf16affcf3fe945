/*
 * Runs queued tasks on one owned thread and lets other threads stop it, or cancel its running
 * task, with Thread.stop at points the task marks as breakable. The worker loop in task registers
 * a ThreadEventCenter for its thread in a static map, publishes CAN_BROKE while polling, and runs
 * each task between WORKING and CAN_BROKE events. stop and cancel go through broke, which suspends
 * the worker only at a published break point, and then take dLock and the kernel semaphore before
 * calling Thread.stop. The worker catches the ThreadDeath, settles the task under the kernel, and
 * either goes on or, when death is marked, ends and runs postStop.
 */
package com.ly.enhance.threadpool.thread.enhanced;

import com.ly.enhance.threadpool.callback.CancelHandler;
import com.ly.enhance.threadpool.callback.ExceptHandler;
import com.ly.enhance.threadpool.callback.RunHandler;
import com.ly.enhance.threadpool.callback.StopHandler;
import com.ly.enhance.threadpool.lock.ThreadEventCenter;
import com.ly.enhance.threadpool.util.RetryUtil;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import sun.reflect.CallerSensitive;

/**
 * enhanced thread
 */
public class EnhancedThread {

    /**
     * Keyed by worker thread. The static set and clear helpers look up the calling thread, so
     * setBreak, clearBreak and the WORKING calls do nothing on a thread that is not a registered
     * worker.
     */
    private static final ConcurrentMap<Thread, ThreadEventCenter> cache = new ConcurrentHashMap<>();
    private static final String CAN_BROKE = "@CAN_BROKE";
    private static final String WORKING = "@WORKING";
    private final BlockingQueue<EnhancedTask> tasks;
    /**
     * The single slot is read by other threads in cancel(task) and isIdle. It is written by the
     * worker, and it is cleared inside the kernel once a task ends.
     */
    private final EnhancedTask[] currentTask = new EnhancedTask[1];
    private final Thread thread;
    private final Semaphore kernel = new Semaphore(1);
    /**
     * One permit. A stop or cancel takes it before calling Thread.stop, and the worker gives it
     * back while handling the ThreadDeath. The worker also drains it during task cleanup, so broke
     * sees no permit and will not suspend the worker then.
     */
    private final Semaphore dLock = new Semaphore(1);
    private final long ttl;
    /**
     * When a poll times out empty, the loop continues only if this is true.
     */
    private boolean forever;
    private volatile boolean death;
    /**
     * Once set, the worker stops polling, so its slot stays null and each pass takes the idle
     * branch. A non-forever worker then leaves the loop without taking more tasks.
     */
    private volatile boolean blockTask = false;
    private Runnable postStop;

    /**
     * This form makes a non-forever worker that exits after ttl of idleness. The no-argument form
     * makes a forever worker that polls in one-minute rounds.
     */
    public EnhancedThread(long ttl, TimeUnit unit) {
        this(new LinkedBlockingQueue<>(), ttl, unit, false);
    }

    public EnhancedThread() {
        this(new LinkedBlockingQueue<>(), 1, TimeUnit.MINUTES, true);
    }

    public EnhancedThread(BlockingQueue<EnhancedTask> tasks, long ttl, TimeUnit unit, boolean forever) {
        this.tasks = tasks;
        this.forever = forever;
        this.ttl = unit.toMillis(ttl);
        // The thread is only created here. Nothing runs until start.
        this.thread = new Thread(this::task);
    }

    public static boolean interrupted() {
        return Thread.interrupted();
    }

    public static void dumpStack() {
        Thread.dumpStack();
    }

    public static Map<Thread, StackTraceElement[]> getAllStackTraces() {
        return Thread.getAllStackTraces();
    }

    public static Thread.UncaughtExceptionHandler getDefaultUncaughtExceptionHandler() {
        return Thread.getDefaultUncaughtExceptionHandler();
    }

    public static void setDefaultUncaughtExceptionHandler(Thread.UncaughtExceptionHandler eh) {
        Thread.setDefaultUncaughtExceptionHandler(eh);
    }

    public static int activeCount() {
        return Thread.activeCount();
    }

    public static int enumerate(Thread[] tarray) {
        return Thread.enumerate(tarray);
    }

    public static boolean holdsLock(Object obj) {
        return Thread.holdsLock(obj);
    }

    public static Thread currentThread() {
        return Thread.currentThread();
    }

    public static void yield() {
        Thread.yield();
    }

    public static void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    public static void sleep(long millis, int nanos) throws InterruptedException {
        Thread.sleep(millis, nanos);
    }

    static void setWorking() {
        set(WORKING);
    }

    static void clearWorking() {
        clear(WORKING);
    }

    /**
     * Task bodies call this to mark a point where stop or cancel may suspend and stop the worker.
     * clearBreak withdraws the mark.
     */
    public static void setBreak() {
        set(CAN_BROKE);
    }

    public static void clearBreak() {
        clear(CAN_BROKE);
    }

    /**
     * An event already published is not published again, so a task that calls setBreak in a loop
     * does not hold its center's lock when a stop lands.
     */
    private static void set(String key) {
        Optional.ofNullable(cache.get(Thread.currentThread())).filter(center -> !center.test(key)).ifPresent(center -> center.publish(key));
    }

    private static void clear(String key) {
        Optional.ofNullable(cache.get(Thread.currentThread())).ifPresent(center -> center.kill(key));
    }

    public void addTask(ConcurrentMap<Object, Object> param, RunHandler run, CancelHandler cancel) {
        addTask(param, run, cancel, null, null);
    }

    public void addTask(ConcurrentMap<Object, Object> param, RunHandler run, CancelHandler cancel, ExceptHandler exception, StopHandler stop) {
        addTask(new EnhancedTask(param, run, cancel, exception, stop));
    }

    /**
     * On a bounded queue this blocks while the queue is full. An interrupt drops the task and sets
     * the interrupt flag again on the caller.
     */
    public void addTask(EnhancedTask task) {
        try {
            tasks.put(task);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    public void start() {
        // A second call on a thread that is running or finished throws IllegalThreadStateException
        // from Thread.start.
        if (!death) {
            thread.start();
        }
    }

    /**
     * death is set before Thread.stop, so the worker's ThreadDeath handler takes the stopHelper
     * branch and the thread ends.
     */
    public void stop() {
        broke(() -> {
            if (!death && thread.isAlive()) {
                // The state is checked again inside the kernel, since the worker may have finished
                // between the first check and getting the kernel.
                dLock.acquireUninterruptibly();
                enterKernel(() -> {
                    if (!death && thread.isAlive()) {
                        setDeath();
                        thread.stop();
                    }
                });
            }
        });
    }

    /**
     * Runs the action only while the worker is suspended at a point where it has published
     * CAN_BROKE, and no stop or cancel issued before is still landing (its caller took dLock, which
     * the worker gives back once it has handled the ThreadDeath). If the worker dies first, the
     * action is skipped.
     */
    private void broke(Runnable runnable) {
        try {
            // CAN_BROKE is waited for in 1 ms rounds, so the loop sees death or the thread's end
            // within about one round.
            while (!death && thread.isAlive()) {
                Optional.ofNullable(cache.get(thread)).ifPresent(center -> center.wait(CAN_BROKE, 1, TimeUnit.MILLISECONDS));
                // A free dLock permit means no earlier stop or cancel is still landing.
                if (dLock.availablePermits() > 0 && Optional.ofNullable(cache.get(thread)).map(center -> center.test(CAN_BROKE)).orElse(false)) {
                    thread.suspend();
                    // The flag may have been cleared, or another stop or cancel issued, between
                    // the test and the suspend. In that case the worker is resumed and the wait
                    // starts again.
                    if (dLock.availablePermits() <= 0 || !Optional.ofNullable(cache.get(thread)).map(center -> center.test(CAN_BROKE)).orElse(false)) {
                        thread.resume();
                        continue;
                    }
                    break;
                }
            }
            if (!death && thread.isAlive()) {
                runnable.run();
            }
        } finally {
            // This also runs when the action is skipped or throws, so the worker is never left
            // suspended by this method.
            thread.resume();
        }
    }

    /**
     * 临界区
     * <p>
     * method must be atomicity
     *
     * @param runnable 临界区代码
     */
    void enterKernel(Runnable runnable) {
        // The semaphore is not reentrant, so code run here must not call enterKernel again on the
        // same thread or it blocks forever. Draining after the acquire throws away any surplus
        // permits, so the release puts the count back to exactly one.
        kernel.acquireUninterruptibly();
        kernel.drainPermits();
        try {
            runnable.run();
        } finally {
            kernel.release();
        }
    }

    /**
     * mark this death
     */
    void setDeath() {
        death = true;
    }

    /**
     * avoid use
     */
    @Deprecated
    public void suspend() {
        if (!death) {
            thread.suspend();
        }
    }

    /**
     * 取消当前正在执行的指定任务
     *
     * @param task 需要取消的任务
     */
    public void cancel(EnhancedTask task) {
        broke(() -> {
            // Identity is checked outside and again inside the kernel, so the stop is skipped if
            // the slot now holds another task or null. death is left unset, so the worker goes on
            // with the next task.
            if (!death && thread.isAlive() && currentTask[0] == task) {
                dLock.acquireUninterruptibly();
                enterKernel(() -> {
                    if (!death && thread.isAlive() && currentTask[0] == task) {
                        thread.stop();
                    }
                });
            }
        });
    }

    public void interrupt() {
        if (!death) {
            // An interrupt that reaches the worker while it polls is swallowed by the loop.
            thread.interrupt();
        }
    }

    public void cancel() {
        broke(() -> {
            if (!death && thread.isAlive()) {
                dLock.acquireUninterruptibly();
                enterKernel(() -> {
                    // With no task running, the break point set before the poll lets this stop the
                    // idle poll. The slot is then null and the loop just goes on.
                    if (!death && thread.isAlive()) {
                        thread.stop();
                    }
                });
            }
        });
    }

    public boolean isIdle() {
        // The queue, the slot and death are read one at a time with no lock, so the result can
        // already be out of date on return.
        return tasks.isEmpty() && currentTask[0] == null && !death;
    }

    public boolean isInterrupted() {
        return thread.isInterrupted() && !death;
    }

    public boolean isAlive() {
        return !death && thread.isAlive();
    }

    public StackTraceElement[] getStackTrace() {
        return thread.getStackTrace();
    }

    public long getId() {
        return thread.getId();
    }

    public Thread.State getState() {
        return thread.getState();
    }

    public void resume() {
        if (!death) {
            thread.resume();
        }
    }

    public void join(long millis) throws InterruptedException {
        if (!death) {
            thread.join(millis);
        }
    }

    public void join(long millis, int nanos) throws InterruptedException {
        if (!death) {
            thread.join(millis, nanos);
        }
    }

    public int getPriority() {
        return thread.getPriority();
    }

    public void setPriority(int newPriority) {
        if (!death) {
            thread.setPriority(newPriority);
        }
    }

    public void join() throws InterruptedException {
        if (!death) {
            thread.join();
        }
    }

    public Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() {
        return thread.getUncaughtExceptionHandler();
    }

    public void setUncaughtExceptionHandler(Thread.UncaughtExceptionHandler eh) {
        thread.setUncaughtExceptionHandler(eh);
    }

    public String getName() {
        return thread.getName();
    }

    public void setName(String name) {
        thread.setName(name);
    }

    public ThreadGroup getThreadGroup() {
        return thread.getThreadGroup();
    }

    public boolean isDaemon() {
        return thread.isDaemon();
    }

    public void setDaemon(boolean on) {
        thread.setDaemon(on);
    }

    @Deprecated
    public int countStackFrames() {
        return thread.countStackFrames();
    }

    public void checkAccess() {
        thread.checkAccess();
    }

    @CallerSensitive
    public ClassLoader getContextClassLoader() {
        return thread.getContextClassLoader();
    }

    public void setContextClassLoader(ClassLoader cl) {
        thread.setContextClassLoader(cl);
    }

    /**
     * 阻塞当前线程，直到当前内部线程 WORKING 结束
     *
     * @param time 阻塞时间
     * @param unit 阻塞时间单位
     */
    public void joinWork(long time, TimeUnit unit) {
        // Returns at once if the worker has no center, either because it has not registered one
        // yet or because it has already ended.
        Optional.ofNullable(cache.get(thread)).ifPresent(center -> center.wait(WORKING, time, unit));
    }

    public void joinWork() {
        if (!death) {
            RetryUtil.loop(1, () -> false, () -> cache.containsKey(thread));
            Optional.ofNullable(cache.get(thread)).ifPresent(center -> center.wait(WORKING));
        }
    }

    /**
     * Runs on the worker thread as its last step, after its center is removed.
     */
    void setPostStop(Runnable postStop) {
        this.postStop = postStop;
    }

    /**
     * Once set, the flag is never cleared.
     */
    void setBlockTask() {
        blockTask = true;
    }

    @Override
    public int hashCode() {
        // Equality and hashing follow the wrapped Thread, so two wrappers are equal only when they
        // share one thread.
        return Objects.hash(getThread());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof EnhancedThread)) return false;

        EnhancedThread thread = (EnhancedThread) o;
        return Objects.equals(getThread(), thread.getThread());
    }

    @Override
    public String toString() {
        return thread.toString();
    }

    public Thread getThread() {
        return thread;
    }

    protected void run() {
        clearBreak();
        // WORKING is published before the body runs, so joinWork callers wait for the whole task.
        setWorking();
        // A ThreadDeath from stop or cancel leaves here and skips the cleanup below; the catch in
        // task then does the cleanup through fix.
        currentTask[0].execute();
        // A break point the body published must not let #cancel / #stop suspend the worker while
        // it holds dLock or the kernel below.
        clearBreak();
        // 排空 dLock, 使 #cancel / #stop 在任务收尾期间阻塞
        dLock.drainPermits();
        enterKernel(() -> {
            // 恢复排它锁
            dLock.release();
            // 清除已完成的任务
            currentTask[0].stop();
            // The slot is cleared inside the kernel, so a cancel(task) that checks again under the
            // kernel sees null and does not stop the worker.
            currentTask[0] = null;
        });
        clearWorking();
        setBreak();
    }

    boolean getForever() {
        return forever;
    }

    void setForever(boolean forever) {
        this.forever = forever;
    }

    /**
     * Called inside the kernel after a ThreadDeath, with a non-null slot. The task is settled and
     * its stop handler run before the slot is cleared. The break point is published again by the
     * worker loop, outside the kernel.
     */
    protected void fix() {
        // 修复被中断任务的状态
        currentTask[0].deathFix();
        // The stop handler runs after deathFix, so it sees the task in its final state.
        currentTask[0].stop();
        currentTask[0] = null;
        // 修复工作中状态未结束
        clearWorking();
    }

    protected void postStop() {
        if (postStop != null) {
            postStop.run();
        }
    }

    // 阻塞等待任务到达
    private void task() {
        try {
            // 注册当前线程的事件中心
            cache.put(thread, new ThreadEventCenter());
            // 空闲超时后, 非 forever 线程退出循环
            boolean keepPolling = true;
            while (keepPolling && !death) {
                try {
                    // 标记当前线程可被中断
                    setBreak();
                    try {
                        if (!blockTask) {
                            // On a timeout the poll returns null, and the slot becomes null.
                            currentTask[0] = tasks.poll(ttl, TimeUnit.MILLISECONDS);
                        }
                    } catch (InterruptedException | IllegalMonitorStateException ignore) {
                        // task poll interrupt
                    }
                    if (currentTask[0] != null) {
                        run();
                    } else {
                        // Example: with ttl at 60000 ms and forever false, an empty poll returns
                        // after 60 s, keepPolling becomes false, and the worker ends.
                        keepPolling = forever;
                    }
                } catch (ThreadDeath ignored) {
                    // The break point is withdrawn and dLock drained, so no second stop can land
                    // while the task is being repaired.
                    clearBreak();
                    dLock.drainPermits();
                    enterKernel(() -> {
                        // 恢复排它锁
                        dLock.release();
                        // 修复被中断的任务
                        if (currentTask[0] != null) {
                            fix();
                        }
                        // Only stop sets death before calling Thread.stop. stopHelper's
                        // ThreadDeath goes through the kernel's finally, which releases the
                        // kernel, and is then caught by the outer catch.
                        if (death) {
                            stopHelper();
                        } else {
                            cancelHelper();
                        }
                    });
                }
            }
            // Thread.stop resumes the worker before its ThreadDeath lands. With the break point
            // withdrawn, a stop either lands before death is marked under the kernel or is not
            // issued, so none lands in the cleanup below.
            clearBreak();
            enterKernel(this::setDeath);
        } catch (ThreadDeath ignored) {
        } finally {
            // 标记线程死亡
            setDeath();
            // 移除关联的线程事件中心
            cache.remove(thread);
            // postStop runs last, once the center is gone.
            postStop();
        }
    }

    private void cancelHelper() {
        // This runs on the worker, so interrupted() clears the worker's own flag and the next poll
        // is not cut short by a leftover interrupt.
        if (isInterrupted()) {
            interrupted();
        }
    }

    /**
     * 在临界区内重新抛出 ThreadDeath, 结束线程
     */
    private void stopHelper() {
        throw new ThreadDeath();
    }
}
