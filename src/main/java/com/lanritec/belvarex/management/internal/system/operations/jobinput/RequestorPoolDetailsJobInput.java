package com.lanritec.belvarex.management.internal.system.operations.jobinput;

/**
 * 
 * Job input class to get the details of requestors in the requestor pool.
 * 
 *
 */
public class RequestorPoolDetailsJobInput extends SystemOperationsJobInput {

  /**
   * Takes only a tenant name, which may be null.
   */
  private static final long serialVersionUID = 1L;
  private String mTenantName;

  public RequestorPoolDetailsJobInput(String aTenantName) {
    this.mTenantName = aTenantName;
  }

  public String getTenantName() {
    return mTenantName;
  }

}
