/*
 * Base for the process-fail strategies. It holds the collected service response and the operation
 * so that each subclass's reportStatus can decide whether to abort the run.
 */
package com.lanritec.belvarex.serviceclient;

import com.lanritec.belvarex.serviceclient.requestmanager.IServiceResponse;

public abstract class AbstractProcessFailStrategy implements ProcessFailStrategy {

  private static final String VERSION = "$Id: AbstractProcessFailStrategy.java 203464 2016-07-14 11:29:28Z $";

  protected final IServiceResponse serviceResponse;

  protected final PRPCOperation prpcOp;

  public AbstractProcessFailStrategy(IServiceResponse serviceResponse, PRPCOperation prpcOp) {

    this.serviceResponse = serviceResponse;
    this.prpcOp = prpcOp;
  }
}
