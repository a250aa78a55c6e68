/*
 * Holds whether a requestors list job should estimate data size, plus an optional main requestor
 * id. Both are set only through the two constructors.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * 
 * Job input class to get requestors list.
 * 
 *
 */
public class RequestorsListJobInput extends SystemOperationsJobInput {

  private static final long serialVersionUID = 1L;
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private boolean mEstimateDataSize;
  private String mMainRequestorId;

  /**
   * Leaves the main requestor id null, so getMainRequestorId returns null unless the two-argument
   * constructor built the input.
   */
  public RequestorsListJobInput(boolean aEstimateDataSize) {
    this.mEstimateDataSize = aEstimateDataSize;
  }

  public RequestorsListJobInput(String aMainRequestorId, boolean aEstimateDataSize) {
    this.mMainRequestorId = aMainRequestorId;
    this.mEstimateDataSize = aEstimateDataSize;
  }

  public boolean isEstimateDataSize() {
    return mEstimateDataSize;
  }
  public String getMainRequestorId() {
	return mMainRequestorId;
  }
  

}
