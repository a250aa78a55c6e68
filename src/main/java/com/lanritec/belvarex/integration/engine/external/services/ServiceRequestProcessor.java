package com.lanritec.belvarex.integration.engine.external.services;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * Interface is used to process any incoming service requests.
 */
public interface ServiceRequestProcessor
{
  /**
   * Registers this file's revision string with ModuleVersion when the interface is first
   * initialized.
   */
  public static final String VERSION 
    = ModuleVersion.register("$Id: ServiceRequestProcessor.java 134829 2015-05-04 05:04:43Z AlexMorgan $");

  /**
   * This method is used to create service request object and also will be used to decide whether queue the service or
   * not
   */
  public String queueServiceRequest(ServiceRequestObject serviceRequest, boolean replyRequired) throws PRException;

  /**
   * This method is used to add the service item to ServiceQueue class
   */
  public void addServiceItem(ServiceRequestObject serviceRequest, ClipboardPage servicePage) throws PRException;

  /**
   * This method is used to create Service request to execute service.
   */
  public ClipboardPage createServiceRequest(ServiceRequestObject serviceRequest) throws PRException;

  /**
   * This method is used to set Common properties and Service specific properties on Service Page.
   */
  public void setServiceSpecificProperties(ClipboardPage servicePage, ClipboardPage request) throws
      PRException;

  /**
   * Places the prepared service page on the queue; replyRequired says whether the caller waits for
   * a result, and the returned string reports the outcome.
   */
  public String enqueue(ServiceRequestObject serviceRequest, ClipboardPage servicePage, boolean replyRequired)
          throws PRException;
  /**
   * Called with the thread that is ending; the boolean reports whether the last queued item was
   * processed.
   */
  public boolean processLastItem(PRThread endingThread, ClipboardPage servicePage) throws PRException;

}
