/*
 * Holds the requestor id and tenant name a job uses to fetch one requestor's details. Both are set
 * once by the constructor.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * 
 * Job input class to get the details of a requestor thread.
 * 
 *
 */
public class RequestorDetailsJobInput extends SystemOperationsJobInput {

  private static final String VERSION = ModuleVersion.register("$Id$");
  private static final long serialVersionUID = 1L;
  private String mRequestorId;
  private String mTenantName;

  /**
   * The parameters reuse the field names, so the this. prefix is what assigns the fields; without
   * it both fields would stay null.
   */
  public RequestorDetailsJobInput(String mRequestorId,String mTenantName) {
    this.mRequestorId = mRequestorId;
    this.mTenantName = mTenantName;
  }

  public String getRequestorId() {
    return mRequestorId;
  }

  public String getTenantName() {
    return mTenantName;
  }

}
