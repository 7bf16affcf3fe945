/*
 * Runs named tasks through a TaskManager over an unbounded queue. A first task adds two parameters
 * in the shared map and prints the sum from its stop handler. A second task loops at a break
 * point, and a second submit under its name prints whether it was accepted. Latches make the main
 * thread wait until the sum is printed and the loop is running before it checks isAlive and
 * cancels the loop by name. A bounded poll then waits for the name to be freed before printing
 * isAlive again.
 */
import com.ly.enhance.threadpool.taskmanager.TaskManager;
import com.ly.enhance.threadpool.thread.enhanced.EnhancedThread;
import com.ly.enhance.threadpool.util.RetryUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Named tasks with a TaskManager: a task that sums its parameters, a refused duplicate name, and
 * a long task cancelled by name at its break point.
 */
public class Example {
    public static void main(String[] args) throws InterruptedException {
        TaskManager manager = TaskManager.newInstance(new LinkedBlockingQueue<>(), 2, 1, TimeUnit.SECONDS);
        manager.start();

        CountDownLatch summed = new CountDownLatch(1);
        ConcurrentMap<Object, Object> params = new ConcurrentHashMap<>();
        params.put("a", 20);
        params.put("b", 22);
        // After the params map come the run step, the cancel and exception handlers (both null),
        // and the stop handler. The stop handler reads "sum" from the same map the run step wrote
        // to, so 20 and 22 print as 42.
        manager.submit("sum", params,
                p -> p.put("sum", (Integer) p.get("a") + (Integer) p.get("b")),
                null, null,
                p -> {
                    System.out.println("sum = " + p.get("sum"));
                    summed.countDown();
                });

        CountDownLatch running = new CountDownLatch(1);
        manager.submit("long", new ConcurrentHashMap<>(), p -> {
            running.countDown();
            while (true) {
                // The loop has no exit of its own; it ends only when a cancel reaches this break
                // point.
                EnhancedThread.setBreak();
            }
        }, p -> System.out.println("long task cancelled"));
        System.out.println("second submit under \"long\" accepted: "
                + manager.submit("long", new ConcurrentHashMap<>(), p -> { }, null));

        // Waiting on both latches guarantees that the sum is printed and the loop has started, so
        // the first isAlive print shows a live task.
        summed.await(10, TimeUnit.SECONDS);
        running.await(10, TimeUnit.SECONDS);
        System.out.println("long alive before cancel: " + manager.isAlive("long"));
        manager.cancel("long");
        // The worker runs the cancel handler, then frees the name.
        RetryUtil.retry(1000, 10, () -> !manager.isAlive("long"));
        System.out.println("long alive after cancel: " + manager.isAlive("long"));

        manager.shutdown();
    }
}
