package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;

/**
 * Interface for the goal of persisting and sharing the state of a Pega system
 *
 */
public interface ISystemStateManagementAPI 
{
  /**
   * If you want to share a pega system state (for example, a poorly written rule), you can
   * use this to collect all the information together and return the information as a zip file.
   * 
   * @param nodeId
   * @param requestorId
   * @param safeRuleOverwriteMode
   * @return zip file byte array prepared by the nodeId,requestorId
   */
  public PegaManagementBytesResult prepareSystemState(String nodeId, String requestorId, boolean safeRuleOverwriteMode);
}
