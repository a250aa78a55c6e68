package com.lanritec.platform.clipboard.feature.changetracking;

/**
 * Common lifecycle for change tracking: register a tracker, query for changes, reset it and
 * deregister it.
 */
public interface ChangeTracker
{

  /**
   * API to register a tracker for changetracking
   */
   public boolean registerTracker();

   public boolean hasChanges();

   public boolean deRegisterTracker();
   
   public boolean resetTracker();

   public boolean matches(ChangeTracker pGivenTracer);

}
