/*
 * Job input for a listener job that holds one pzInsKey string. The field is final, so the key
 * cannot change after construction.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

public class TerminateTraceJobInput extends ListenerJobInput
{

  private static final long serialVersionUID = 1L;

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final String pzInsKey;
  /**
   * Constructor
   *
   * @param aPzInsKey
   *            the pzInsKey
   */
  public TerminateTraceJobInput(String aPzInsKey)
  {
    pzInsKey = aPzInsKey;
  }

  public String getPzInsKey()
  {
    return pzInsKey;
  }

}
