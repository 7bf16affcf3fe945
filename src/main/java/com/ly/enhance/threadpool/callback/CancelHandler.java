/*
 * Consumer of a task's concurrent parameter map, passed to EnhancedTask as its cancel handler.
 */
package com.ly.enhance.threadpool.callback;

import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

public interface CancelHandler extends Consumer<ConcurrentMap<Object,Object>> {

}
