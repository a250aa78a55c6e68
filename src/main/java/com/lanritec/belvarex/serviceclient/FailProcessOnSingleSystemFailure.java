/*
 * Strategy that aborts the run as soon as any system failed, even when others succeeded, by
 * throwing an Ant BuildException from reportStatus.
 */
package com.lanritec.belvarex.serviceclient;

import com.lanritec.belvarex.serviceclient.requestmanager.IServiceResponse;
import com.lanritec.belvarex.serviceclient.response.IResponse;

import org.apache.tools.ant.BuildException;

/**
 * Fail process on single system failure.
 * 
 * 
 */

public class FailProcessOnSingleSystemFailure extends AbstractProcessFailStrategy {

  private static final String VERSION = "$Id: FailProcessOnSingleSystemFailure.java 203464 2016-07-14 11:29:28Z $";

  /**
   * 
   * @param serviceResponse
   * @param prpcOp
   */
  FailProcessOnSingleSystemFailure(IServiceResponse serviceResponse, PRPCOperation prpcOp) {
    super(serviceResponse, prpcOp);

  }

  /**
   * Reports failure
   */
  @Override
  public void reportStatus() {

    if (serviceResponse.hasJobFailures()) {
      StringBuilder sb = new StringBuilder("Operation " + prpcOp.name() + " failed on ");

      // Each failed system's name is followed by a comma, so two failures give a message like
      // Operation IMPORT failed on dev,qa, with a trailing comma.
      for (IResponse response : serviceResponse.failedList()) {
        sb.append(response.getSystemName());
        sb.append(",");
      }
      throw new BuildException(sb.toString());
    }
  }

}
