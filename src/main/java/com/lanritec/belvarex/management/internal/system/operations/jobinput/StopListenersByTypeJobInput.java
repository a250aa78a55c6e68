/*
 * Job input for a listener job that stops every listener matching one type string, which is stored
 * at construction and exposed by its getter.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class StopListenersByTypeJobInput extends ListenerJobInput
{
  private static final long serialVersionUID = 1L;
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(StopListenersByTypeJobInput.class);

  private String mListenerType;

  /**
   * Constructor
   *
   * @param aListenerType
   *            listener type
   */
  public StopListenersByTypeJobInput(String aListenerType)
  {
    // No check is made here, so a null or empty type reaches the job unchanged.
    mListenerType = aListenerType;
  }

  /**
   * @return listener type to stop
   */
  public String getListenerType()
  {
    return mListenerType;
  }

}
