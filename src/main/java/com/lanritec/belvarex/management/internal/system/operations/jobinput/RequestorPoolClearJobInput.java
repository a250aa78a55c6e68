package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import java.util.List;

/**
 *
 * Job input to clear the requestor pools of the given service packages.
 *
 */
public class RequestorPoolClearJobInput extends SystemOperationsJobInput {

  /**
   * The list is kept by reference, not copied, so later changes by the caller show through the
   * getter.
   */
  private static final long serialVersionUID = 1L;
  private List<String> mServicePackageNameList;

  public RequestorPoolClearJobInput(List<String> aServicePackageNameList) {
    mServicePackageNameList = aServicePackageNameList;
  }

  public List<String> getServicePackageNameList() {
    return mServicePackageNameList;
  }
}
