/*
 * A visitor applied to declarative cache managers that accepts every manager and appends each
 * one's cache summaries to a single list supplied by its creator.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheSummary;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.DeclarativeCacheManager;

import java.util.ArrayList;

/**
 * The operation by which DescribeUtilsImpl.listCaches gathers the cache summaries of every
 * tenant's declarative cache manager into one list.
 */
class DescribeUtilsImplClosure implements DeclarativeCacheManager.ConditionalOperation
{
  private final DescribeUtilsImpl mOwner;
  /**
   * The caller's own list, not a copy made here, so summaries build up in it as each manager is
   * visited.
   */
  private final ArrayList<CacheSummary> mResults;

  DescribeUtilsImplClosure(DescribeUtilsImpl aOwner, ArrayList<CacheSummary> aResults)
  {
    mOwner = aOwner;
    mResults = aResults;
  }

  public boolean qualifies(DeclarativeCacheManager aTarget)
  {
    return true;
  }

  /**
   * The cast throws ClassCastException for any manager that is not a DeclarativeCacheManagerImpl.
   */
  public void action(DeclarativeCacheManager aTarget)
  {
    ((DeclarativeCacheManagerImpl) aTarget).listCaches(mResults);
  }
}
