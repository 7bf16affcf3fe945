/*
 * Task lifecycle states form a tree in which each constant names its parent. The match methods
 * answer whether one state lies at or under another. Parent-to-children and descendant maps are
 * filled lazily on first use, then reused under the class lock.
 */
package com.ly.enhance.threadpool.thread.taskstate;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * 任务状态
 * 
 */
public enum TaskState {
  /**
   * NEW is the only root, so its null parent becomes a null key in the hierarchy map.
   */
  NEW(null),
  RUN(NEW),
  COMPLETING(RUN),
  NORMAL(COMPLETING),
  EXCEPTIONAL(COMPLETING),
  CANCELLED(NEW),
  INTERRUPTING(RUN),
  INTERRUPTED(INTERRUPTING);

  TaskState(TaskState taskState) {
    this.parentTaskState = taskState;
  }
  private static Map<TaskState, Set<TaskState>> hierarchyCache = new HashMap<>();
  private static Map<TaskState, Set<TaskState>> subResult = new HashMap<>();

  private final TaskState parentTaskState;
  /**
   * 获取状态继承图
   * @return 状态继承图
   */
  public static synchronized Map<TaskState, Set<TaskState>> getHierarchy() {
    if (hierarchyCache.isEmpty()) {
      for (TaskState taskState : TaskState.values()) {
        hierarchyCache.putIfAbsent(taskState.getParentTaskState(), new HashSet<>());
        hierarchyCache.get(taskState.getParentTaskState()).add(taskState);
      }

    }

    return hierarchyCache;
  }

  /**
   * 获取对应状态下的子状态
   * @param state 任务状态
   * @return 子任务状态
   */
  public static synchronized Set<TaskState> getSubState(TaskState state) {
    if (subResult.containsKey(state)) {
      return subResult.get(state);
    }
    Queue<TaskState> queue = new LinkedList<>();
    Set<TaskState> rtn = new HashSet<>();
    queue.offer(state);

    while (!queue.isEmpty()) {
      // Each pass swaps the polled state for its children and adds the whole queue to the result,
      // so the start state is excluded; for RUN the result is COMPLETING, NORMAL, EXCEPTIONAL,
      // INTERRUPTING and INTERRUPTED.
      queue.addAll(TaskState.getHierarchy().getOrDefault(queue.poll(), new HashSet<>()));
      rtn.addAll(queue);
    }

    subResult.put(state, rtn);
    return rtn;
  }

  /**
   * 判定目标状态是否为比较状态或其子状态
   * @param state 目标状态
   * @param with 比较状态
   * @return 当前任务是否属于 match 状态
   */
  public static boolean match(TaskState state, TaskState with) {
    // match(NORMAL, RUN) and match(RUN, RUN) hold, while matchExcludeRoot(RUN, RUN) does not.
    return matchExcludeRoot(state, with) || state == with;
  }

  public static boolean matchExcludeRoot(TaskState state, TaskState with) {
    return getSubState(with).contains(state);
  }

  public static boolean match(TaskState state, TaskState with, TaskState ... exclude) {
    Set<TaskState> search = new HashSet<>(Arrays.asList(exclude));

    // An excluded state fails even when it lies under with.
    return !search.contains(state) && match(state, with);
  }

  public TaskState getParentTaskState() {
    return parentTaskState;
  }
}
