package com.lanritec.belvarex.priv.processengine;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Provides utility functions for the Service Level Framework.
 * In particular updating the Service Level Assessment Grid with timers or alarms which should
 * be evaluated.
 * Functions like enqueueSLAItem and dequeueSLAItem will switch to the root requester to perform the operation 
 * on the database.
 * Functions like dequeueSLAItemForUpdate and updateSLAItem will start a root requester and leave it for the caller to release
 * which causes the outer most wrapped requestor to release and with it, transactions will close.
 */
public interface ServiceLevelUtils
{
  //----------------------------------------------------------------------------
  // interface version

  String VERSION = "$Id:$";

  //----------------------------------------------------------------------------
  // API

  /**
   * Adds an SLA item (in the form of a page) to the assessment queue and 
   * starts a pegaSRVDTimerTask timer if the first time it will be processed is
   * in the future.
   * 
   * @param pgItem a prepared assessment row
   * @return key to the queue row
   */
  public String enqueueSLAItem(ClipboardPage pgItem);

  /**
   * Dequeue an SLA item which for various reasons should be processed right 
   * away.
   * 
   * @param sQueueKey key to the queue row
   */
  public void dequeueSLAItem(String sQueueKey);

  /**
   * Dequeue and at the same time lock an SLA item which is being processed and
   * possibly will be put back or re-enqueued and hence a pegaSRVDTimerTask
   * timer started.
   * 
   * @param sQueueKey key to the queue row
   */
  public ClipboardPage dequeueSLAItemForUpdate(String sQueueKey);

  /**
   * Update an SLA item which until a couple of milliseconds ago was
   * processed and should be put back. Will set the next evaluation time and if
   * necessary start a pegaSRVDTimerTask timer.
   * 
   * @param sQueueKey key to the queue row
   * @param pgItem updated assessment row page (may not be same as dequeued!)
   * @return boolean indicating if the update was successful
   */
  public boolean updateSLAItem(String sQueueKey, ClipboardPage pgItem);

  /**
   * Signal a successful processing of a SLA request.
   * Will release the new shadow requestor. 
   * 
   * @param sQueueKey key to the queue row
   */
  public boolean repairSLAItem(String sQueueKey);

};
