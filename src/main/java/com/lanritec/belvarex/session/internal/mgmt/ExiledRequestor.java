/*
 * Keeps a per-requestor tally of request strings in a concurrent map, so several threads can count
 * arrivals without outside locking. The threshold itself is compared elsewhere, against what
 * getRequestCountFor returns.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.session.external.mgmt.IQuiesceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A requestor exiled from a quiescing node: its requests are redirected to another node, and
 * each distinct request is counted so that the quiesce manager stops redirecting one that keeps
 * coming back (the identical request threshold).
 */
class ExiledRequestor
{
  private final IQuiesceManager mManager;
  private final String mRequestorID;
  /**
   * Keyed by request string. A null request is stored under the empty string, so null and "" share
   * one count.
   */
  private final Map<String, Integer> mRequestCounts = new ConcurrentHashMap<String, Integer>();

  ExiledRequestor(IQuiesceManager aManager, String aRequestorID)
  {
    mManager = aManager;
    mRequestorID = aRequestorID;
  }

  /**
   * Counts one more arrival of the request.
   */
  void noteRequest(String aRequestString)
  {
    // merge is atomic on ConcurrentHashMap: the first arrival stores 1 and each later one adds 1,
    // so two concurrent arrivals give 2, never 1.
    mRequestCounts.merge(aRequestString == null ? "" : aRequestString, 1, Integer::sum);
  }

  /**
   * How often the request has arrived since the requestor was exiled.
   */
  int getRequestCountFor(String aRequestString)
  {
    Integer count = mRequestCounts.get(aRequestString == null ? "" : aRequestString);
    // A request never seen counts as zero rather than null.
    return (count == null) ? 0 : count;
  }

  String getRequestorID()
  {
    return mRequestorID;
  }
}
