/*
 * Declares the contract for turning RequestObject values into service requests, on top of
 * PRRequestProcessor, and adds commit, rollback and clear. Both queueServiceRequest and enqueue
 * take a persist flag and return a String. addServiceItem and createServiceRequest take the same
 * RequestObject and return nothing. setServiceSpecificProperties works on a ClipboardPage.
 */
package com.lanritec.belvarex.session.external.engineinterface.service;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestProcessor;

public interface IRequestProcessor extends PRRequestProcessor
{
  /**
   * The value comes from a method call, so it is not a compile-time constant, and
   * ModuleVersion.register runs when the interface is initialized.
   */
  static final String VERSION = ModuleVersion.register("$Id: IRequestProcessor.java 127729 2015-03-11 16:41:10Z AlexMorgan $");
  /**
   * Fields of an interface are implicitly public, static and final, so every implementer shares
   * these property-name strings.
   */
  static final String QUEUE_ITEM_ID = "pxQueueItemID";

  static final String EXECUTION_STATUS = "pxExecutionStatus";
  static final String EXECUTION_ERROR_MESSAGE = "pxExecutionErrorMessage";
  static final String EXECUTION_REQUEST_TYPE = "pxExecutionRequestType";

  static final String LOCKED_BY_REQUEST_PROCESSOR = "pzLockedByRequestProcessor";

  public abstract void commit();

  public abstract void rollback();

  public abstract void clear();

  public abstract String queueServiceRequest(RequestObject requestObject, boolean persist)
    throws PRException;

  public abstract void addServiceItem(RequestObject requestObject) throws PRException;

  public abstract void createServiceRequest(RequestObject requestObject) throws PRException;

  public abstract void setServiceSpecificProperties(ClipboardPage clipboardPage)
    throws PRException;

  public abstract String enqueue(RequestObject requestObject, boolean persist)
    throws PRException;
}
