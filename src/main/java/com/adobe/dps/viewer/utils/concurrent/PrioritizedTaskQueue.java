/*
 * Serves as a TaskQueue by inheriting add and poll from PriorityBlockingQueue, so polled tasks
 * come out smallest first in the order the supplied comparator gives.
 */
package com.adobe.dps.viewer.utils.concurrent;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

/*
 * TaskQueue backed by a PriorityBlockingQueue
 */
public class PrioritizedTaskQueue<T extends Runnable> extends PriorityBlockingQueue<T> implements TaskQueue<T> {
  
  private static final long serialVersionUID = 6380105380615106434L;

  public PrioritizedTaskQueue(int initialCapacity, Comparator<Runnable> comparator) {
    super(initialCapacity, comparator);
  }

}
