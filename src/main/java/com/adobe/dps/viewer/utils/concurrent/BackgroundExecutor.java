/*
 * Runs each submitted command on one shared cached thread pool with named threads, which reuses
 * idle threads and adds new ones as demand grows, with no task limit.
 */
package com.adobe.dps.viewer.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

/*
 * Generic unbounded executor
 */
@Singleton
public class BackgroundExecutor implements Executor {

  private Executor _instance = 
      Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));

  
  @Inject
  public BackgroundExecutor() {}
  
  
  @Override
  public void execute(Runnable command) {
    _instance.execute(command);
  }

}
