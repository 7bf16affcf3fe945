/*
 * Callback taking a task's concurrent parameter map and a Throwable, passed to EnhancedTask as its
 * exception handler.
 */
package com.ly.enhance.threadpool.callback;

import java.util.concurrent.ConcurrentMap;
import java.util.function.BiConsumer;

public interface ExceptHandler extends BiConsumer<ConcurrentMap<Object,Object>, Throwable> {

}
