package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Job input to terminate session (requestor)
 */
public class TerminateRequestorJobInput extends SystemOperationsJobInput
{

  private static final long serialVersionUID = 1L;


  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  /**
   * The id is set once in the constructor, and no setter exists.
   */
  private String mRequestorId;

  /**
   * @param aRequestorId id of the requestor to terminate
   */
  public TerminateRequestorJobInput(String aRequestorId)
  {
    // Calls the protected base constructor, which does no work of its own.
    super();
    mRequestorId = aRequestorId;
  }

  /**
   * @return the requestor id
   */
  public String getRequestorId()
  {
    return mRequestorId;
  }
  
}
