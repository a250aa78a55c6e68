package com.lanritec.belvarex.management.internal.system.operations.jobinput;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * 
 * Job input to restart listener of a specific type
 * 
 * 
 */
public class RestartListenersByTypeJobInput extends ListenerJobInput {

  /**
   * Restarts the listeners matching both a type and a class, stored as given.
   */
  private static final long serialVersionUID = 1L;
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(RestartListenersByTypeJobInput.class);

  private String listenerType;
  private String listenerClass;

  /**
   * Constructor
   * 
   * @param aListenerType the listener type
   * @param aListenerClass the listener class
   */
  public RestartListenersByTypeJobInput(String aListenerType, String aListenerClass) {
    super();
    listenerType = aListenerType;
    listenerClass = aListenerClass;
  }

  /**
   * Get the listener type
   * 
   * @return the listener type
   */
  public String getListenerType() {
    return listenerType;
  }

  /**
   * Get the listener class
   * 
   * @return the listener class
   */
  public String getListenerClass() {
    return listenerClass;
  }
}
