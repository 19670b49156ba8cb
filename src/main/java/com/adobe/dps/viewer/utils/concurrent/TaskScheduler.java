package com.adobe.dps.viewer.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Manage the execution order 
 *
 * @param <T>
 */
public class TaskScheduler<T extends Runnable> {
  
  private final Executor _executor;
  private final TaskQueue<T> _queue;
  private final int _maxSimultaneousTasks;
  /**
   * Tasks currently on the executor; its size is bounded by _maxSimultaneousTasks.
   */
  private final Set<T> _runningTasks = new LinkedHashSet<T>();
  private boolean _isPaused = false;
  /**
   * Lets cancel find the future that wraps a running task.
   */
  private Map<T, ListenableFuture<Void>> _taskToWrapper = new LinkedHashMap<T, ListenableFuture<Void>>();
  
  public TaskScheduler(Executor executor, TaskQueue<T> queue, int maxSimultaneousTasks) {
    // A limit below one would queue every task forever.
    if (maxSimultaneousTasks < 1) {
      throw new IllegalArgumentException("Must be able to run at least 1 task!");
    }
    _executor = executor;
    _queue = queue;
    _maxSimultaneousTasks = maxSimultaneousTasks;
  }
  
  public synchronized void schedule(final T task) {
    // Runs at once only when below the limit and not paused; otherwise the task waits in the
    // queue.
    if (hasCapacityToRun() && !_isPaused) {
      ListenableFutureTask<Void> wrapper = wrap(task);
      // Registered before execute, so that if the executor runs the wrapper inline, completion
      // removes entries that already exist.
      _taskToWrapper.put(task, wrapper);
      _runningTasks.add(task);
      _executor.execute(wrapper);
    } else {
      _queue.add(task);
    }
  }
  
  /**
   * Resume executing from the task queue. If tasks completed while paused, will
   * attempt to run additional tasks until _maxSimultaneousTasks limit is reached.
   */
  public synchronized void resume() {
    if (_isPaused) {
      _isPaused = false;
      // Starts queued tasks until every free slot is used.
      runQueuedTasksToCapacity();
    }
  }
  
  /**
   * Pause task execution after currently running tasks complete.
   */
  public synchronized void pause() {
    _isPaused = true;
  }
  
  public synchronized boolean isPaused() {
    return _isPaused;
  }
  
  /**
   * Cancel a running task. It may be allowed to complete if its work is finished.
   * Tasks that are only queued are not affected.
   */
  public synchronized void cancel(Runnable task) {
    ListenableFuture<Void> wrapper = _taskToWrapper.get(task);
    if (wrapper != null) {
      // true interrupts the worker thread. Cancelling marks the future done, so its listener frees
      // the slot at once.
      wrapper.cancel(true);
    }
  }
  
  /**
   * Forgets running tasks without cancelling them. Their later completion only repeats removals
   * already done.
   */
  public synchronized void clearRunningTasks() {
    for (T t : _runningTasks) {
      _taskToWrapper.remove(t);
    }
    _runningTasks.clear();
    runQueuedTasksToCapacity();
  }
  
  /**
   * Return a set of currently running tasks
   */
  public synchronized Set<T> getRunningTasks() {
    // get copy of set
    return new LinkedHashSet<T>(_runningTasks);
  }
  
  /**
   * Indicates whether new tasks scheduled will run immediately based on the
   * concurrent task constraints.
   */
  synchronized boolean hasCapacityToRun() {
    return _runningTasks.size() < _maxSimultaneousTasks;
  }
  
  /**
   * Called on the completing thread, whether the task finished, threw or was cancelled.
   */
  private synchronized void onTaskComplete(Runnable task) {
    _taskToWrapper.remove(task);
    _runningTasks.remove(task);
    runNextTask();
  }
  
  private synchronized ListenableFutureTask<Void> wrap(final Runnable task) {
    ListenableFutureTask<Void> wrapper = ListenableFutureTask.create(task, null);
    wrapper.addListener(new Runnable() {
      @Override
      public void run() {
        onTaskComplete(task);
      }
    }, MoreExecutors.directExecutor());
    return wrapper;
  }
  
  /**
   * Does nothing while paused or when the queue is empty. schedule re-checks capacity before
   * running the polled task.
   */
  private synchronized void runQueuedTasksToCapacity() {
    while (!_isPaused && hasCapacityToRun()) {
      T task = _queue.poll();
      if (task == null) {
        break;
      }
      schedule(task);
    }
  }
  
  private synchronized void runNextTask() {
    if (!_isPaused) {
      T task = _queue.poll();
      if (task != null) {
        schedule(task);
      }
    }
  }
}
