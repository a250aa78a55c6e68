/*
 * Job input for a listener job that names several listeners in a list.
 */
package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public class StopAndRestartListenerJobInput extends ListenerJobInput
{
  private static final long serialVersionUID = 1L;
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(StopAndRestartListenerJobInput.class);

  private List<String> mListOfListeners;

  public StopAndRestartListenerJobInput(List<String> aListOfListeners)
  {
    // The caller's list reference is kept as is, and the getter returns that same list, so a later
    // change by either side shows through this object.
    mListOfListeners = aListOfListeners;
  }

  /**
   * @return the list of listeners
   */
  public List<String> getListOfListeners()
  {
    return mListOfListeners;
  }

}
