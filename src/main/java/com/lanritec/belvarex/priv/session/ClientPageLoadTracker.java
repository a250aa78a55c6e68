package com.lanritec.belvarex.priv.session;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.pal.PAL;

/**
 * This interface defines data structures and methods to track browser page load and report it to
 * PAL.
 */
public interface ClientPageLoadTracker {
  /**
   * Interface constants are implicitly static and final.
   */
  public static final String COPYRIGHT = "Copyright (c) 2016  Example Corp.";
  /**
   * Registered when the interface is first initialized.
   */
  public static final String VERSION = ModuleVersion.register("$Id: ClientPageLoadTracker.java 0 2019-10-10 14:59:50Z - $");

  /**
   * @return clientPageLoadId associated with current tracker.
   */
  public String getClientPageLoadId();

  /**
   * @return page description that browser reported it loads.
   */
  public String getPageDescription();

  /**
   * @return number of server interactions (i.e. sections loading, action invocations, etc) done so
   *         far during page load.
   */
  public int getNumOfServerInteractions();

  /**
   * @return time it took to service all server interactions (i.e. section loading, action
   *         invocation, etc) so far during page load. This does not include time it took to load
   *         (paint) sections/parts themselves on the client but only the time it took to load
   *         them from server.
   */
  public long getTotalServerInteractionDuration();

  /**
   * Checks if current tracker tracks a page load identified by specified clientPageLoadId.
   * 
   * @param clientPageLoadId
   *          - id of page load to check
   * @return - true if current tracker tracks such page load, false otherwise.
   */
  public boolean inFlight(String clientPageLoadId);

  /**
   * Increments certain tracking counters by data in palDelta (i.e. usually data related to a single
   * section load). The increments correspond to the difference in counter value between palDelta
   * and current tracked page load.
   * 
   * @param palDelta
   *          - pal data object that contains useful data (like counter values for this client page
   *          load) used to update client page load.
   */
  public void incrementData(PAL palDelta);

  /**
   * Methods that ends tracking of client page load.
   * 
   * @param requestor
   *          - requestor to whom tracker is associated.
   * @param endEventPal
   *          - pal data object that contains useful data (like counter values for this client page
   *          load) used to update client page load.
   * @param endEventTimestamp
   *          - time when client page load event is considered to be ended.
   * @return - true if ended client page load event can be reported, false otherwise.
   */
  public boolean endPageLoad(Object requestor, PAL endEventPal, Object endEventTimestamp, int type);

}
