/*
 * Polling helpers call a condition repeatedly with a pause between calls, ending on success,
 * used-up attempts, a stop signal or thread interruption.
 */
package com.ly.enhance.threadpool.util;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class RetryUtil {
  public static void retry(int times, long timeout, Supplier<Boolean> supplier) {
    int retry = times;
    if ( supplier == null ) {
      supplier = () -> false;
    }

    // Each false result costs one attempt and one sleep, so times 3 gives at most three calls. A
    // caught interrupt re-sets the flag so the next check ends the loop.
    while (retry-- != 0 && !supplier.get() && !Thread.currentThread().isInterrupted()) {
      try {
        Thread.sleep(timeout);
      } catch (InterruptedException e) {
        e.printStackTrace();
        Thread.currentThread().interrupt();
      }
    }
  }
  public static void loop(int times, long timeout, Supplier<Boolean> supplier,
                          Supplier<Boolean> stop, Consumer<Long> consumer) {
    long retry = times;
    if (stop == null) {
      stop = () -> false;
    }

    if ( supplier == null ) {
      supplier = () -> false;
    }

    while (retry-- != 0 && !Thread.currentThread().isInterrupted() && !stop.get() ) {
      if (supplier.get()) {
        // A true result restores the full count and skips the wait, so only times consecutive
        // false results end the loop.
        retry = times;
        continue;
      }
      consumer.accept(timeout);
    }
  }

  public static void loop(int times, long timeout, Supplier<Boolean> supplier,
                          Supplier<Boolean> stop) {
    loop(times, timeout, supplier, stop, (t) -> {
      try {
        Thread.sleep(t);
      } catch (InterruptedException e) {
        e.printStackTrace();
        Thread.currentThread().interrupt();
      }
    });
  }

  public static void loop(int times, long timeout, Supplier<Boolean> supplier) {
    loop(times, timeout, supplier, null);
  }

  public static void loop(long timeout, Supplier<Boolean> supplier) {
    // Decrementing from -1 moves away from zero, so this runs until stop or interruption.
    loop(-1, timeout, supplier, null);
  }

  public static void loop(long timeout, Supplier<Boolean> supplier, Supplier<Boolean> stop) {
    loop(-1, timeout, supplier, stop);
  }
}
