package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Job input to clear the requestor pool of a service package.
 *
 */
public class RequestorPoolClearJSONJobInput extends SystemOperationsJobInput {

  /**
   * Pairs a clear operation with one service package name.
   */
  private static final long serialVersionUID = 1L;
  private static final String VERSION = ModuleVersion.register("$Id$");
  private ClearOperation mClearOperation;
  private String mServicePackageName;

  public RequestorPoolClearJSONJobInput(ClearOperation aOperation, String aServicePackageName) {
    mClearOperation = aOperation;
    mServicePackageName = aServicePackageName;
  }

  public String getServicePackageName() {
    return mServicePackageName;
  }

  public ClearOperation getClearOperation() {
    return mClearOperation;
  }

  /** Names the requestor pool clear the job runs: one service package's pool or every pool. */
  public enum ClearOperation
  {
    CLEAR_REQUESTORPOOL,
    CLEAR_ALL_REQUESTORPOOLS
  }
}
