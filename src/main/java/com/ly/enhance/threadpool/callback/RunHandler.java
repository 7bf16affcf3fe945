/*
 * Consumer of a task's concurrent parameter map, passed to EnhancedTask as the work the task runs.
 */
package com.ly.enhance.threadpool.callback;

import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

public interface RunHandler extends Consumer<ConcurrentMap<Object,Object>> {

}
