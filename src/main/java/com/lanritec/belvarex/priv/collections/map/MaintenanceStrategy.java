package com.lanritec.belvarex.priv.collections.map;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The maintenance strategy is used to implement the type of maintenance
 * operations required by a model.
 *
 * For example, a time- or age-based model might implement the maintenance to run
 * on the basis of when its items are likely to expire (the nearest item-expiration ascent run).
 *
 * An operations or analysis model, as another example, might implement a maintenance
 * strategy that runs periodically, as a timer-based approach.
 *
 */
public interface MaintenanceStrategy {

  /**
   * CVS ID used to track the file changes into the repository.
   */
  public static final String VERSION = ModuleVersion
    .register("$Id: MaintenanceStrategy.java 187852 2016-04-15 10:18:06Z devuser1 $");

  /**
   * The kind of maintenance run: MAX trims a map that grew past its maximum back to the size
   * limit; LIMIT trims to the size target the entries older than the configured age; DRAIN
   * removes, on the same terms, a fifth of what LIMIT would.
   */
  public enum MaintenanceType {
    MAX,
    LIMIT,
    DRAIN
  }

  /**
   * An interface that models the rules for exiting the maintenance routines for
   * a particular implementation.
   */
  public interface ExitCondition {

    /**
     * @return boolean True of a code path should return
     */
    public boolean exitNow(MaintenanceEvent aLastEvent);

    /**
     * Creates an abstract condition and returns that as the essential
     * exit-condition factory pattern that is used to modularized the conditions
     * for exiting a run.
     * @param aCondition2
     * @return ExitCondition The results of the condition
     */
    public ExitCondition and(ExitCondition aCondition2);

    /**
     * Combines this condition with another; meant to pair with and().
     */
    public ExitCondition or(ExitCondition aCondition2);

    /**
     * Resets the exitnow status on an exit-condition class.
     */
    public void reset();
  }


  /**
   * Main entry-point for executing a leasing maintenance trigger. The parameters
   * for the call help to drive the core algorithm.
   *
   * There are three modes in which the core maintenance process can run:
   *
   * 1) Too-old maintenance routine.
   * 2) Soft-ref cleaning maintenance run.
   * 3) Hard marker cleaning for a linear hard reference maintenance routine.
   *
   * The pattern of this call reflects the essential "don't do more than X, and/or
   * get the hell out of dodge when done to maintain your core job".
   *
   * AKA "Finish the job well, but without creating resource exhaustion issues."
   *
   * @param aMap - The map to maintain.
   *
   * @param aMaintenanceType - Set to determine what kind of maintenance run to
   * execute. This tells the run method where to start.
   *
   * @param aExitConditions - The conditions that decide when the maintenance
   * run should stop.
   *
   * @return MaintenanceEvent The resulting maintenance event.
   */
  public <K,V> MaintenanceEvent execute(ConcurrentMostRecentlyUsedMapWithHardReference<K, V> aMap,
      MaintenanceType aMaintenanceType,
      ExitCondition aExitConditions);

}
