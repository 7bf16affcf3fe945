/*
 * Describes an expiring node whose deadline is lastAccess plus ttl, with lastAccess read as
 * milliseconds since the epoch. Changing either time through setTime marks the node updated and
 * signals an optional Condition under its Lock, so a thread waiting on that condition can
 * recompute the delay. timeCompare orders nodes by remaining delay, shortest first.
 */
package com.ly.enhance.threadpool.delay;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public interface TtlNode {

    default void setTime(final Duration ttl) {
        setTime(null, ttl);
    }

    /**
     * A null argument leaves that field unchanged; when both are null nothing is set and no signal
     * is sent.
     */
    default void setTime(final Duration access, final Duration ttl) {
        boolean update = false;
        if (access != null) {
            setLastAccess(access);
            update = true;
        }
        if (ttl != null) {
            setTtl(ttl);
            update = true;
        }
        if (update) {
            trigger();
        }
    }

    default void trigger() {
        setUpdate(true);
        // The signal is skipped when the lock or the condition has not been attached, but the
        // update flag is still set.
        if (getLock() != null && getAvailable() != null) {
            getLock().lock();
            try {
                getAvailable().signal();
            } finally {
                getLock().unlock();
            }
        }
    }

    Lock getLock();

    void setLock(Lock lock);

    Condition getAvailable();

    void setAvailable(Condition available);

    boolean isUpdate();

    void setUpdate(boolean flag);

    default int timeCompare(final TtlNode o) {
        return Long.compare(this.getDelay(TimeUnit.MILLISECONDS), o.getDelay(TimeUnit.MILLISECONDS));
    }

    default long getDelay(final TimeUnit unit) {
        // Example: lastAccess 1000 ms and ttl 500 ms at clock 1200 give 300 ms; a negative result
        // means the deadline has passed.
        return unit.convert(getLastAccess().toMillis() + getTtl().toMillis() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    Duration getLastAccess();

    void setLastAccess(Duration lastAccess);

    Duration getTtl();

    void setTtl(Duration ttl);
}
