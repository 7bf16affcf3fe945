/*
 * Consumer of a task's parameter map; TaskManager wraps it so that the task's name is unregistered
 * after it runs.
 */
package com.ly.enhance.threadpool.callback;

import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;

public interface StopHandler extends Consumer<ConcurrentMap<Object,Object>> {

}
