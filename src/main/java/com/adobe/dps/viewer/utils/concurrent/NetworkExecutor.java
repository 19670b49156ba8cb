/*
 * Runs commands on at most five named threads and holds the rest in an unbounded first-in,
 * first-out queue.
 */
package com.adobe.dps.viewer.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

/*
 * Generic bounded executor designed for network tasks
 */
@Singleton
public class NetworkExecutor implements Executor {
  
  // magic number constants
  private static final int MAX_THREADS = 5;
  
  /**
   * Equal core and maximum sizes with an unbounded queue keep the pool at five threads at most.
   */
  private ThreadPoolExecutor _instance = new ThreadPoolExecutor(MAX_THREADS, MAX_THREADS,
                        1, TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>(),
                        ThreadUtils.getNamedThreadFactory("NetworkExecutor")
                        ); 
  
  
  @Inject
  public NetworkExecutor() {
    // Idle threads, core ones included, exit after one second.
    _instance.allowCoreThreadTimeOut(true);
  }

  
  @Override
  public void execute(Runnable command) {
    _instance.execute(command);
  }

}
