/*
 * Checks the TaskState hierarchy. getHierarchy gives each state's direct children, and getSubState
 * gives all its descendants, or every state for null. match tests whether a state is a given root
 * or lies below it, and matchExcludeRoot does not count the root itself.
 */
package com.ly.enhance.threadpool.thread.taskstate;

import org.junit.jupiter.api.Test;

import java.util.EnumSet;

import static com.ly.enhance.threadpool.thread.taskstate.TaskState.*;
import static org.junit.jupiter.api.Assertions.*;

class TaskStateTest {

    @Test
    void hierarchyGivesDescendantsForMatching() {
        assertEquals(EnumSet.of(COMPLETING, INTERRUPTING), getHierarchy().get(RUN));
        assertEquals(EnumSet.of(COMPLETING, NORMAL, EXCEPTIONAL, INTERRUPTING, INTERRUPTED), getSubState(RUN));
        assertEquals(EnumSet.allOf(TaskState.class), getSubState(null));
        assertTrue(getSubState(NORMAL).isEmpty());
        assertTrue(match(NORMAL, RUN));
        assertTrue(match(RUN, RUN));
        assertFalse(matchExcludeRoot(RUN, RUN));
        assertFalse(match(CANCELLED, RUN));
        // Adding INTERRUPTED after RUN makes INTERRUPTED fail below, while NORMAL still matches.
        assertTrue(match(NORMAL, RUN, INTERRUPTED));
        assertFalse(match(INTERRUPTED, RUN, INTERRUPTED));
    }
}
