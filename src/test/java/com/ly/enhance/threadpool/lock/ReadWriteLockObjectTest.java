/*
 * Checks that every read and write form of ReadWriteLockObject passes the guarded list to its
 * callback, and that the returning forms give back the callback's result.
 */
package com.ly.enhance.threadpool.lock;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ReadWriteLockObjectTest {

    @Test
    void everyAccessReachesTheGuardedObject() throws InterruptedException {
        ReadWriteLockObject<List<Integer>> guarded = new ReadWriteLockObject<>(new ArrayList<>());
        guarded.write(list -> {
            list.add(1);
        });
        assertEquals(2, (int) guarded.write(list -> {
            list.add(2);
            return list.size();
        }));
        guarded.writeInterrupted(list -> {
            list.add(3);
        });
        assertEquals(4, (int) guarded.writeInterrupted(list -> {
            list.add(4);
            return list.size();
        }));
        // The copy is made inside read, so the comparison runs on that copy and not on the guarded
        // list outside the lock.
        assertEquals(Arrays.asList(1, 2, 3, 4), guarded.read(ArrayList::new));
        assertEquals(4, (int) guarded.readInterrupted(List::size));
    }
}
