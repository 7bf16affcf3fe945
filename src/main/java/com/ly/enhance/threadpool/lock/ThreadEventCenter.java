/*
 * Lets threads park until an event object is published, using a set of published events and a map
 * from event to parked threads. Registration in wait and waking in publish both run under one
 * LockWrapper, so a publish cannot slip between a waiter's check and its registration. A publish
 * after registration unparks the thread, and because LockSupport keeps that permit, a park that
 * begins later returns at once. A published event stays in the set, so later waits return
 * immediately, until kill or clearEvent removes it.
 */
package com.ly.enhance.threadpool.lock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class ThreadEventCenter {

    private final Set<Object> events;

    /**
     * A plain HashMap, read and changed only from helpers that run under the lock.
     */
    private final Map<Object, Set<Thread>> waiters;

    private final LockWrapper lock;

    public ThreadEventCenter() {
        events = ConcurrentHashMap.newKeySet();
        waiters = new HashMap<>();
        lock = new LockWrapper();
    }

    /**
     * Waits with no time limit, since a zero timeout means an untimed park.
     */
    public void wait(final Object event) {
        wait(event, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns after publish, timeout, interrupt or a spurious wakeup without saying which.
     */
    public void wait(final Object event, final long timeout, final TimeUnit unit) {
        wait(event, timeout, unit, this::waitHelper);
    }

    /**
     * Reads the concurrent set without the lock. Since park may also return on interrupt, timeout
     * or spuriously, callers re-check here.
     */
    public boolean test(final Object event) {
        return events.contains(event);
    }

    public void publish(final Object event) {
        publish(event, false);
    }

    public void publish(final Object event, final boolean onlyWait) {
        publish(event, onlyWait, this::publishHelper);
    }

    public void kill(final Object event) {
        lock.lock(() -> killHelper(event));
    }

    /**
     * Kill and publish happen under one lock hold, so no wait can register between the two steps.
     */
    public void killAndPublish(final Object kill, final Object publish, final boolean onlyWait) {
        publish(publish, onlyWait, (event, w) -> {
            killHelper(kill);
            publishHelper(event, w);
        });
    }

    public void killAndPublish(final Object kill, final Object publish) {
        killAndPublish(kill, publish, false);
    }

    public void clearEvent() {
        // The set is copied under the lock, then each event is killed with its own lock
        // acquisition, so an event published during the loop may remain.
        List<Object> e = lock.lockReturn(() -> new ArrayList<>(events));
        for (Object event : e) {
            this.kill(event);
        }
    }

    private void wait(final Object event, final long timeout, final TimeUnit unit, final Consumer<Object> consumer) {
        // waitHelper registers the thread only when the event is absent, and the same check under
        // the same lock decides whether to park.
        boolean published = lock.lockReturn(() -> {
            consumer.accept(event);
            return events.contains(event);
        });
        // an event that is already published needs no waiting
        if (published) {
            return;
        }
        // A zero timeout parks without a limit, so such a wait ends only on unpark, interrupt or a
        // spurious return.
        if(timeout == 0){
            LockSupport.park();
        } else {
            LockSupport.parkNanos(unit.toNanos(timeout));
        }
    }

    private void publish(final Object event, final boolean onlyWait, final BiConsumer<Object, Boolean> consumer) {
        lock.lock(() -> consumer.accept(event, onlyWait));
    }

    private void waitHelper(final Object event) {
        if (events.contains(event)) {
            return;
        }
        // A thread stays registered after a timed-out or interrupted park until the next publish
        // of that event removes the whole set.
        waiters.putIfAbsent(event, new HashSet<>());
        Set<Thread> threads = waiters.get(event);
        threads.add(Thread.currentThread());
    }

    private void publishHelper(final Object event, final boolean onlyWait) {
        // With onlyWait the event is not recorded, so present waiters wake but later waits still
        // park.
        if(!onlyWait){
            events.add(event);
        }
        if (waiters.containsKey(event)) {
            // The waiter set is removed, so each registration is woken by one publish only.
            Set<Thread> threads = waiters.remove(event);
            for (Thread thread : threads) {
                LockSupport.unpark(thread);
            }
        }
    }

    private void killHelper(final Object event) {
        events.remove(event);
    }
}
