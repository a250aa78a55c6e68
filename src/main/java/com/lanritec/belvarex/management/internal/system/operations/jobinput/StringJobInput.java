/*
 * Generic job input wrapping one string value, for system operations jobs whose only argument is a
 * single string. The value is fixed at construction.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.ModuleVersion;

public class StringJobInput extends SystemOperationsJobInput
{

  private static final long serialVersionUID = 1L;

  private static final String VERSION = ModuleVersion.register("$Id:$");


  private String mValue;

  /**
   * @param aValue the value to set
   */
  public StringJobInput(String aValue)
  {
    mValue = aValue;
  }

  /**
   * @return the value
   */
  public String getValue()
  {
    return mValue;
  }
}
