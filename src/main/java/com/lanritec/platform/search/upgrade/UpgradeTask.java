package com.lanritec.platform.search.upgrade;

import com.lanritec.belvarex.priv.search.nextgen.ExecutionResult;
import com.lanritec.platform.search.TrackingIdHolder;

/**
 * A unit of upgrade work that should run only once isReady returns true.
 */
public interface UpgradeTask {
	
  /**
   * Check if a predicate is valid(true).
   * 
   * @return true if the task is ready to be executed
   */
  public boolean isReady();
  
  /**
   * Execute an action.
   * 
   * @param trackingIdHolder
   * @return the result of the execution
   */
  public ExecutionResult execute(TrackingIdHolder trackingIdHolder);
  
  /**
   * Name used to identify this task.
   */
  public String getName();

}
