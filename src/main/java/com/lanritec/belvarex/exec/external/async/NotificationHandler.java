package com.lanritec.belvarex.exec.external.async;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Provides a contract to be implemented by the services & requestors who are needs to be informed as soon as an
 * asynchronous request has been made and the results are ready on their subscription.
 * 
 */
public interface NotificationHandler
{
  public static final String VERSION =ModuleVersion.register("$Id: NotificationHandler.java 69724 2013-09-24 19:19:02Z MarkStone $");

  /**
   * Can be used by the service to notify any requestor about the completion of the execution
   * @param aServiceData - The input data of the service. Can be null
   * @param aData - The execution state data of the service
   */
  public void onNotify(AsyncServiceInputData aServiceData, ExecutionStateData aData);
}
