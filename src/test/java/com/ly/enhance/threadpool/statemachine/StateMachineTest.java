/*
 * Tests StateMachine edges registered with putState. apply moves from the current state to a
 * target only along a registered edge. It first calls the bind callback with the arguments, when
 * getState already gives the target, and then calls the runnable, which may itself apply the next
 * move. A missing edge makes apply return false and applyException throw, and a second
 * registration of the same edge is ignored.
 */
package com.ly.enhance.threadpool.statemachine;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class StateMachineTest {

    @Test
    void registeredTransitionsRunBindThenRunnable() {
        StateMachine<String> machine = new StateMachine<>("a");
        List<String> calls = new ArrayList<>();
        machine.putState("a", "b", args -> calls.add("bind " + machine.getState() + args[0]), args -> {
            calls.add("run");
            // the runnable runs after the lock, so it may move the machine on
            machine.apply("c");
        });
        machine.putState("b", "c", null, null);
        assertTrue(machine.apply("b", 1));
        // bind saw state "b" and argument 1, and the runnable then moved the machine on to "c".
        assertEquals(Arrays.asList("bind b1", "run"), calls);
        assertEquals("c", machine.getState());
        // No edge from c back to a was registered, so this returns false and the state stays c.
        assertFalse(machine.apply("a"));
        assertThrows(InvalidStateTransformException.class, () -> machine.applyException("a"));

        StateMachine<String> empty = new StateMachine<>();
        // A machine built without a state starts at null, and an edge may start from that null
        // state.
        empty.putState(null, "a", null, null);
        assertTrue(empty.travel(null, "a"));
        assertEquals("a", empty.getState());
    }

    @Test
    void firstRegistrationWinsAndStaleOriginFails() {
        StateMachine<String> machine = new StateMachine<>("a");
        List<String> calls = new ArrayList<>();
        machine.putState("a", "b", args -> calls.add("first"), null);
        machine.putState("a", "b", args -> calls.add("second"), null);
        machine.putState("b", "a", null, null);
        // travelException names b as the origin while the machine is at a, so it throws even
        // though a b-to-a edge exists.
        assertThrows(InvalidStateTransformException.class, () -> machine.travelException("b", "a"));
        assertEquals("a", machine.getState());
        assertTrue(machine.apply("b"));
        // Only the first bind callback ran, so the first registration is the one kept.
        assertEquals(Arrays.asList("first"), calls);
    }
}
