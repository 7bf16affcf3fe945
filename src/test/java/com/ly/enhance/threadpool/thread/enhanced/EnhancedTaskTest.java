/*
 * Tests EnhancedTask with no worker. execute moves a task from NEW to NORMAL, or to EXCEPTIONAL
 * with the exception passed to the exception handler, and stop runs the stop handler. deathFix on
 * a task that never ran gives CANCELLED and calls no handler. deathFix called from inside the run
 * step gives INTERRUPTED and calls the cancel handler. Tasks sort by priority, lowest first, with
 * tasks that have no priority last.
 */
package com.ly.enhance.threadpool.thread.enhanced;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import static com.ly.enhance.threadpool.thread.taskstate.TaskState.*;
import static org.junit.jupiter.api.Assertions.*;

class EnhancedTaskTest {

    @Test
    void transitionsCallTheirHandlers() {
        List<String> calls = new ArrayList<>();
        EnhancedTask normal = new EnhancedTask(new ConcurrentHashMap<>(), p -> calls.add("run"), p -> calls.add("cancel"),
                (p, e) -> calls.add("exception"), p -> calls.add("stop"));
        assertEquals(NEW, normal.getState());
        normal.execute();
        // execute did not call the stop handler itself: calls holds one "stop", and it comes from
        // this call.
        normal.stop();
        assertEquals(NORMAL, normal.getState());
        assertEquals(Arrays.asList("run", "stop"), calls);

        AtomicReference<Throwable> seen = new AtomicReference<>();
        // Null params and null handlers are accepted when the path taken does not use them.
        EnhancedTask failing = new EnhancedTask(null, p -> {
            throw new IllegalStateException();
        }, null, (p, e) -> seen.set(e), null);
        failing.execute();
        assertEquals(EXCEPTIONAL, failing.getState());
        assertTrue(seen.get() instanceof IllegalStateException);

        calls.clear();
        EnhancedTask queued = new EnhancedTask(null, p -> calls.add("run"), p -> calls.add("cancel"), null, null);
        queued.deathFix();
        assertEquals(CANCELLED, queued.getState());
        assertTrue(calls.isEmpty());

        EnhancedTask[] self = new EnhancedTask[1];
        // The one-element array lets the run lambda refer to the task it belongs to.
        self[0] = new EnhancedTask(null, p -> self[0].deathFix(), p -> calls.add("cancel"), null, null);
        self[0].execute();
        assertEquals(INTERRUPTED, self[0].getState());
        assertEquals(Collections.singletonList("cancel"), calls);
    }

    @Test
    void tasksSortByPriorityWithNoPriorityLast() {
        EnhancedTask none = new EnhancedTask(null, null, null, null, null, null);
        EnhancedTask five = new EnhancedTask(5, null, null, null, null, null);
        EnhancedTask one = new EnhancedTask(1, null, null, null, null, null);
        List<EnhancedTask> tasks = new ArrayList<>(Arrays.asList(none, five, one));
        Collections.sort(tasks);
        // Priorities 1 and 5 come first, and the task with null priority sorts last.
        assertEquals(Arrays.asList(one, five, none), tasks);
    }
}
