package com.adobe.dps.viewer.utils.concurrent;

/**
 * Backing store for tasks and used to determine the order of processing tasks
 */
public interface TaskQueue<T extends Runnable> {
  
  /**
   * Add a pending task. TaskQueue implementations may choose to implement thread constraints
   * for this call if necessary
   */
  public boolean add(T task);
  
  
  /**
   * Poll for next pending task. TaskQueue implementations may choose to implement thread
   * constratins for this call if necessary
   */
  public T poll();
  
}
