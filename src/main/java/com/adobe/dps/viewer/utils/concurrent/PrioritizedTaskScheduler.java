package com.adobe.dps.viewer.utils.concurrent;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Wraps a TaskScheduler, accepting a priority with scheduled tasks, sorting
 * task priority dynamically as tasks change or are added.
 * 
 * Optionally allows cancellation of low priority tasks in favor of high
 * priority, additional tasks.
 */

public class PrioritizedTaskScheduler<T extends Comparable<T>, S extends ListenableFutureTask<?>> {
  
  public static enum PreemptionOptions {
    NOT_ALLOWED,
    ALLOWED }
  
  private final TaskScheduler<S> _scheduler;
  private final Map<Runnable, T> _priorities = new HashMap<Runnable, T>();
  private final PrioritizedTaskQueue<S> _queue;
  /**
   * Lower priorities poll first. Tasks with no recorded priority sort after all others, and two
   * such tasks compare equal.
   */
  private final Comparator<Runnable> _priorityComparator = new Comparator<Runnable>() {
    @Override
    public int compare(Runnable first, Runnable second) {
      T t0 = null;
      T t1 = null;
      synchronized (_priorities) {
        t0 = _priorities.get(first);
        t1 = _priorities.get(second);
      }
      if (t0 == null && t1 == null) {
        return 0;
      }
      if (t0 == null) {
        return 1;
      }
      if (t1 == null) {
        return -1;
      }
      return t0.compareTo(t1);
    }
  };
  private final boolean _allowPreemption;
  
  public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, PreemptionOptions preemption) {
    // 11 is only the starting capacity; the queue grows as needed.
    _queue = new PrioritizedTaskQueue<S>(11, _priorityComparator);
    _scheduler = new TaskScheduler<S>(executor, _queue, maxSimultaneousTasks);
    _allowPreemption = (preemption == PreemptionOptions.ALLOWED);
  }
  
  public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks) {
    this(executor, maxSimultaneousTasks, PreemptionOptions.NOT_ALLOWED);
  }
  
  /**
   * Lower priority values run first. Scheduling a task that is already known replaces its priority
   * and re-sorts it in the queue.
   */
  public synchronized void schedule(final S task, final T priority) {
    boolean present = false;
    // add / update object, priority entry
    synchronized(_priorities) {
      present = _priorities.containsKey(task);
      _priorities.put(task, priority);
    }
    // present is true only while an earlier call's task has not completed, because completion
    // removes the entry.
    if (present) {
      // if task is already present, it must remain valid.
      // Remove the task from the queue to re-insort as priority may have changed
      _queue.remove(task);
    } else {
      // listen for task completion, so that priorities can be cleared.
      task.addListener(new Runnable() {
        @Override
        public void run() {
          // Runs on the completing thread because of directExecutor.
          synchronized (_priorities) {
            _priorities.remove(task);
          }
        }
      }, MoreExecutors.directExecutor());
    }
    
    // if scheduler is currently paused, and we are canceling jobs, wait until
    // capacity has been freed to resume scheduler.
    boolean isPaused = _scheduler.isPaused();
    if (_allowPreemption) {
      // temporarily pause scheduler
      if (!isPaused) {
        // Pausing keeps a cancellation's completion listener from pulling a queued task into the
        // freed slot. While paused, schedule queues the new task, so it competes with queued tasks
        // by priority.
        _scheduler.pause();
      }
      
      if (!_scheduler.hasCapacityToRun()) {
        // get lowest priority running task and kill it if new task is priority
        Runnable candidate = getLowestPriorityRunningTask();
        T candidatePriority = null;
        synchronized (_priorities) {
          candidatePriority = _priorities.get(candidate);
        }
        if (priority != null && candidatePriority != null) {
          // Cancel only if the new task ranks strictly ahead of the candidate; equal priorities
          // never preempt.
          if (priority.compareTo(candidatePriority) < 0) {
            _scheduler.cancel(candidate);
          }
        }
      }
    }

    _scheduler.schedule(task);
    // unpause if ncessary
    if (!isPaused) {
      // Resume only if this call did the pausing; a scheduler paused elsewhere stays paused and
      // the task waits in the queue.
      _scheduler.resume();
    }
  }

  /**
   * Picks the running task whose priority compares greatest. Returns null when nothing is running.
   */
  private synchronized Runnable getLowestPriorityRunningTask() {
    Runnable candidate = null;
    T candidatePriority = null;
    for (Runnable task : _scheduler.getRunningTasks()) {
      T taskPriority = null;
      synchronized (_priorities) {
        taskPriority = _priorities.get(task);
      }
      if (candidatePriority == null || (taskPriority != null &&
          candidatePriority.compareTo(taskPriority) < 0)) {
        candidate = task;
        candidatePriority = taskPriority;
      }
    }
    return candidate;
  }
}
