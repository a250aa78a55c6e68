package com.lanritec.belvarex.priv;

import com.lanritec.belvarex.pub.context.PRThread;

public interface IPassivationCleanerUtils
{
  /**
   * The registered id names PassivationCleanerUtils, not this interface.
   */
  static final String VERSION = ModuleVersion.register("$Id: PassivationCleanerUtils.java 143960 2015-07-13 14:58:03Z JordanBlake $");

  /**
   * Delete threads that have a "LastTouch" timestamp older than the cleaner interval,
   * a "LastTouch" of 0, or a null LastTouch.
   * @param prThread PRThread
   */
  @Deprecated
  public void deleteExpiredThreads(PRThread prThread);
  
  /**
   * This is used to discard requestor objects that have a "Last Touch" older than the cleaner interval.
   * @param aPRThread
   */
  public void deleteExpiredRequestors(PRThread aPRThread);

  /**
   * Is cluster-level passivation enabled, or is local-level passivation enabled?
   * @return True if this is a cluster-level passivator
   */
  public boolean isClusterLevelPassivation();
}
