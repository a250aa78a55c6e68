/*
 * Strategy that aborts the run only when no system succeeded. reportStatus then throws an Ant
 * BuildException naming every failed system, and otherwise returns quietly.
 */
package com.lanritec.belvarex.serviceclient;

import com.lanritec.belvarex.serviceclient.requestmanager.IServiceResponse;
import com.lanritec.belvarex.serviceclient.response.IResponse;

import org.apache.tools.ant.BuildException;

/**
 * Fail process only when all systems fail.
 *
 */

public class FailProcessOnAllSystemsFailure extends AbstractProcessFailStrategy {

  private static final String VERSION = "$Id: FailProcessOnAllSystemsFailure.java 203464 2016-07-14 11:29:28Z $";

  /**
   * 
   * @param serviceResponse
   * @param prpcOp
   */
  FailProcessOnAllSystemsFailure(IServiceResponse serviceResponse, PRPCOperation prpcOp) {
    super(serviceResponse, prpcOp);
  }

  /**
   * reports failure.
   */
  @Override
  public void reportStatus() {

    // Both tests are needed. With no recorded failures nothing is thrown even if the success list
    // is empty, and a single success among many failures also passes.
    if (serviceResponse.successList().isEmpty() && serviceResponse.hasJobFailures()) {
      StringBuilder sb = new StringBuilder("Operation " + prpcOp.name() + " failed on ");

      for (IResponse response : serviceResponse.failedList()) {
        sb.append(response.getSystemName());
        sb.append(",");
      }
      throw new BuildException(sb.toString());
    }
  }

}
