/*
 * Holds a current state in an AtomicReference and a table of allowed transitions, mapping origin
 * to target to a pair of callbacks. A transition succeeds only when it is registered and the state
 * still equals the origin. The compare-and-set and the first callback run while the table's write
 * lock is held, so transitions are serialized and that callback sees the new state. The second
 * callback runs afterwards outside the lock, so other transitions may already have happened by
 * then. apply and applyException take the current state as origin; the Exception variants turn a
 * false result into InvalidStateTransformException.
 */
package com.ly.enhance.threadpool.statemachine;

import com.ly.enhance.threadpool.lock.ReadWriteLockObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public class StateMachine<S> {

    private final AtomicReference<S> state;
    private final ReadWriteLockObject<Map<S, Map<S, Consumer<Object[]>[]>>> behavior;

    public StateMachine(final S state) {
        this.state = new AtomicReference<>(state);
        this.behavior = new ReadWriteLockObject<>(new HashMap<>());
    }

    /**
     * Starts at null, so the first transition must be registered from a null origin. HashMap
     * accepts that key.
     */
    public StateMachine() {
        this.state = new AtomicReference<>(null);
        this.behavior = new ReadWriteLockObject<>(new HashMap<>());
    }

    public boolean apply(final S target, final Object... args) {
        // Another thread may move the state between reading it and the compare-and-set, in which
        // case this returns false.
        return travel(getState(), target, args);
    }

    public void applyException(final S target, final Object... args) throws InvalidStateTransformException {
        travelException(getState(), target, args);
    }

    public boolean travel(final S origin, final S target, final Object... args) {
        // If bind throws, the state has already changed, the exception propagates and runnable is
        // skipped.
        boolean success = travelState(origin, target, args);
        if (success) {
            travelAfter(origin, target, args);
        }
        return success;
    }

    public void travelException(final S origin, final S target, final Object... args) throws InvalidStateTransformException {
        if (!travel(origin, target, args)) {
            throw new InvalidStateTransformException("错误的状态转移: " + origin + " -> " + target);
        }
    }

    /**
     * bind runs under the write lock right after the state changes; runnable runs after the lock
     * is released. Either may be null.
     */
    public void putState(final S origin, final S target,
                         final Consumer<Object[]> bind, final Consumer<Object[]> runnable) {
        this.behavior.write((map) -> {
            map.putIfAbsent(origin, new HashMap<>());
            // putIfAbsent keeps the first registration, so registering the same origin and target
            // again is ignored.
            map.get(origin).putIfAbsent(target, new Consumer[]{bind, runnable});
        });
    }

    public S getState() {
        return this.state.get();
    }

    private void travelAfter(final S origin, final S target, final Object... args) {
        Consumer<Object[]> consumer = this.behavior.read(map -> {
            Consumer<Object[]>[] consumers = map.getOrDefault(origin, new HashMap<>()).get(target);
            // The pair was found during travelState and entries are never removed, so the array is
            // present here.
            return consumers[1];
        });
        if (consumer != null) {
            consumer.accept(args);
        }
    }

    private boolean travelState(final S origin, final S target, final Object... args) {
        // Takes the write lock although it only reads the map, so each transition excludes other
        // transitions and putState.
        return this.behavior.write(map -> {
            if (map.getOrDefault(origin, new HashMap<>()).containsKey(target)) {
                // compareAndSet compares by identity, not equals, so a state equal to but not the
                // same object as the current one fails; enums behave as expected.
                if (this.state.compareAndSet(origin, target)) {
                    Consumer<Object[]> consumer = map.getOrDefault(origin, new HashMap<>()).get(target)[0];
                    if (consumer != null) {
                        consumer.accept(args);
                    }
                    return true;
                }
            }
            return false;
        });
    }
}
