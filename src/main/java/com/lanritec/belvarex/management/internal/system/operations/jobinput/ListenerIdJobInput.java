package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * 
 * Job input which consists of single listener to be used
 * 
 * 
 */
public class ListenerIdJobInput extends ListenerJobInput {
  /**
   * Extends ListenerJobInput so it fits wherever listener inputs are accepted, and adds one
   * listener id.
   */
  private static final long serialVersionUID = 1L;
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(ListenerIdJobInput.class);

  private String listenerId;

  /**
   * Constructor
   * 
   * @param aListenerId the listener Id
   */
  public ListenerIdJobInput(String aListenerId) {
    super();
    listenerId = aListenerId;
  }

  /**
   * Get the listener Id
   * 
   * @return the listener Id
   */
  public String getListenerId() {
    return listenerId;
  }

}
