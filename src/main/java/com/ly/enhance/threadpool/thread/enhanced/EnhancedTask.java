/*
 * Wraps one unit of work and its callbacks in a state machine that starts at NEW and moves through
 * RUN and COMPLETING to NORMAL or EXCEPTIONAL, or ends in CANCELLED or INTERRUPTED. Applying RUN
 * through execute runs the body on the calling thread, and runHandler then drives the completion
 * transitions itself. deathFix settles a task whose run was cut short, and stop runs the stop
 * handler afterwards. The same param map is handed to every handler.
 */
package com.ly.enhance.threadpool.thread.enhanced;

import com.ly.enhance.threadpool.callback.CancelHandler;
import com.ly.enhance.threadpool.callback.ExceptHandler;
import com.ly.enhance.threadpool.callback.RunHandler;
import com.ly.enhance.threadpool.callback.StopHandler;
import com.ly.enhance.threadpool.delay.TtlNode;
import com.ly.enhance.threadpool.statemachine.StateMachine;
import com.ly.enhance.threadpool.thread.taskstate.TaskState;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import static com.ly.enhance.threadpool.thread.taskstate.TaskState.*;

public class EnhancedTask implements TtlNode, Comparable<EnhancedTask> {
    final StateMachine<TaskState> stateMachine = new StateMachine<>(TaskState.NEW);
    final ConcurrentMap<Object, Object> param;
    private final RunHandler run;
    private final CancelHandler cancel;
    private final ExceptHandler exception;
    /**
     * Smaller values sort first in compareTo; a null priority becomes Integer.MAX_VALUE, so such a
     * task sorts after every task given a lower value.
     */
    private final int priority;
    private StopHandler stop;
    /**
     * lock and available start null and change only through their setters.
     */
    private Lock lock;
    private Condition available;
    private Duration lastAccess;
    private Duration ttl;
    private volatile boolean update;

    public EnhancedTask(ConcurrentMap<Object, Object> param, RunHandler run, CancelHandler cancel, ExceptHandler exception, StopHandler stop) {
        this(null, param, run, cancel, exception, stop);
    }

    public EnhancedTask(Integer priority, ConcurrentMap<Object, Object> param, RunHandler run, CancelHandler cancel, ExceptHandler exception, StopHandler stop) {
        this(priority, null, null, param, run, cancel, exception, stop);
    }

    public EnhancedTask(Integer priority, Duration lastAccess, Duration ttl, ConcurrentMap<Object, Object> param, RunHandler run, CancelHandler cancel, ExceptHandler exception, StopHandler stop) {
        // A task built with null lastAccess and ttl gets the current epoch milliseconds as its
        // last access and a one-second ttl.
        setLastAccess(Optional.ofNullable(lastAccess).orElse(Duration.ofMillis(System.currentTimeMillis())));
        setTtl(Optional.ofNullable(ttl).orElse(Duration.ofSeconds(1)));
        setUpdate(true);
        this.priority = Optional.ofNullable(priority).orElse(Integer.MAX_VALUE);
        // A null param becomes an empty map, so handlers are never passed null.
        if (param == null) {
            this.param = new ConcurrentHashMap<>();
        } else {
            this.param = param;
        }
        this.run = run;
        this.cancel = cancel;
        this.exception = exception;
        this.stop = stop;
        // Each lambda is the action for one transition. NEW to RUN calls runHandler, so applying
        // RUN executes the body inside apply.
        stateMachine.putState(NEW, RUN, null, args -> runHandler());
        stateMachine.putState(RUN, COMPLETING, null, args -> {
        });
        stateMachine.putState(COMPLETING, NORMAL, null, args -> {
        });
        // args[0] is the Throwable passed to apply(EXCEPTIONAL, ...). When deathFix forces this
        // state, it is a ThreadDeath. Like the cancel handler's, an exception from the handler is
        // printed and swallowed, so the worker goes on to the task's stop handler.
        stateMachine.putState(COMPLETING, EXCEPTIONAL, null, args -> {
            if (this.exception != null) {
                try {
                    this.exception.accept(this.param, (Throwable) args[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // NEW goes to CANCELLED with no action, so a task that never started has no cancel handler
        // called for it.
        stateMachine.putState(NEW, CANCELLED, null, args -> {
        });
        // Cancelling a running task takes two steps, and only the second one calls the cancel
        // handler.
        stateMachine.putState(RUN, INTERRUPTING, null, args -> {
        });
        stateMachine.putState(INTERRUPTING, INTERRUPTED, null, args -> {
            if (this.cancel != null) {
                try {
                    this.cancel.accept(this.param);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only Exception is caught, so an Error such as the ThreadDeath from a stop or cancel leaves
     * the state where it was when it landed: RUN during the body, COMPLETING between the two
     * applies. deathFix then settles it.
     */
    private void runHandler() {
        try {
            if (run != null) {
                run.accept(param);
            }
            // NORMAL is attempted only if COMPLETING was accepted.
            if (stateMachine.apply(COMPLETING)) {
                stateMachine.apply(NORMAL);
            }
        } catch (Exception e) {
            // A failing body goes through COMPLETING and then EXCEPTIONAL, with e passed as
            // args[0] to the exception handler.
            if (stateMachine.apply(COMPLETING)) {
                stateMachine.apply(EXCEPTIONAL, e);
            }
        }
    }

    public TaskState getState() {
        return stateMachine.getState();
    }

    @Override
    public Lock getLock() {
        return lock;
    }

    @Override
    public void setLock(Lock lock) {
        this.lock = lock;
    }

    @Override
    public Condition getAvailable() {
        return available;
    }

    @Override
    public void setAvailable(Condition available) {
        this.available = available;
    }

    @Override
    public boolean isUpdate() {
        return update;
    }

    @Override
    public void setUpdate(boolean update) {
        this.update = update;
    }

    @Override
    public Duration getLastAccess() {
        return lastAccess;
    }

    @Override
    public void setLastAccess(Duration access) {
        lastAccess = access;
    }

    @Override
    public Duration getTtl() {
        return ttl;
    }

    @Override
    public void setTtl(Duration ttl) {
        this.ttl = ttl;
    }

    @Override
    public int compareTo(EnhancedTask o) {
        // Example: priorities 1 and 5 give a negative result, so the task with 1 orders first.
        return Integer.compare(priority, o.priority);
    }

    public StopHandler getStop() {
        return stop;
    }

    public void setStop(StopHandler stop) {
        this.stop = stop;
    }

    /**
     * 内部调用 run
     */
    void execute() {
        stateMachine.apply(RUN);
    }

    /**
     * 外部调用
     */
    void stop() {
        // An exception from the handler is printed and swallowed. The worker calls this after each
        // task, and the pool calls it for tasks it takes back from its queue.
        if (stop != null) {
            try {
                stop.accept(param);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 修复服务接口, 用于修复 task 异常情况下的状态, 并非修复业务逻辑上的异常, 业务异常修复则需要配置 {@link EnhancedTask#exception} 来定制业务异常处理
     */
    void deathFix() {
        // An unstarted task becomes CANCELLED. A task in its body goes through INTERRUPTING to
        // INTERRUPTED, which calls the cancel handler. A task in COMPLETING becomes EXCEPTIONAL
        // with a ThreadDeath. Any other state is left as it is.
        switch (stateMachine.getState()) {
            case NEW:
                stateMachine.apply(CANCELLED);
                break;
            case RUN:
                // Both applies are needed because INTERRUPTED is registered only from
                // INTERRUPTING.
                stateMachine.apply(INTERRUPTING);
                stateMachine.apply(INTERRUPTED);
                break;
            case COMPLETING:
                stateMachine.apply(EXCEPTIONAL, new ThreadDeath());
                break;
            case INTERRUPTING:
                stateMachine.apply(INTERRUPTED);
                break;
            default:
                break;
        }
    }

    boolean isException() {
        return TaskState.match(stateMachine.getState(), EXCEPTIONAL);
    }

    boolean isDone() {
        return isComplete() || isCancelled();
    }

    boolean isComplete() {
        return TaskState.match(stateMachine.getState(), COMPLETING);
    }

    boolean isCancelled() {
        return TaskState.match(stateMachine.getState(), INTERRUPTING) || TaskState.match(stateMachine.getState(), CANCELLED);
    }
}
