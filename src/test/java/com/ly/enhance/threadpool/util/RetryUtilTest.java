/*
 * Tests RetryUtil. retry calls a condition until it returns true or the count runs out, and a
 * count of zero never calls it. loop starts its count again after a true result and stops when its
 * stop check returns true.
 */
package com.ly.enhance.threadpool.util;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class RetryUtilTest {

    @Test
    void retryCallsUntilTrueAndZeroTimesNever() {
        AtomicInteger calls = new AtomicInteger();
        // The third call returns true, so retry ends there with seven of its ten tries unused.
        RetryUtil.retry(10, 1, () -> calls.incrementAndGet() == 3);
        assertEquals(3, calls.get());
        RetryUtil.retry(0, 1, () -> calls.incrementAndGet() > 0);
        assertEquals(3, calls.get());
    }

    @Test
    void loopStartsCountAgainAfterTrueAndEndsOnStop() {
        Iterator<Boolean> results = Arrays.asList(false, true, false, false).iterator();
        List<Long> waits = new ArrayList<>();
        // The limit is 2, so all four results are read only because the true resets the count;
        // each false is followed by a wait of 7.
        RetryUtil.loop(2, 7, results::next, null, waits::add);
        assertFalse(results.hasNext());
        assertEquals(Arrays.asList(7L, 7L, 7L), waits);

        AtomicInteger stops = new AtomicInteger();
        // The stop check ends the loop on its third call.
        RetryUtil.loop(1, () -> false, () -> stops.incrementAndGet() == 3);
        assertEquals(3, stops.get());
    }
}
