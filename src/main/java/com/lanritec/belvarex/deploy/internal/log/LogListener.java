package com.lanritec.belvarex.deploy.internal.log;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.LogMessage;

/**
 * This class is used to notify the log that a part has been completed
 * 
 */
public interface LogListener
{

  @SuppressWarnings("hiding")
  String VERSION = ModuleVersion
      .register("$Id: LogListener.java 122400 2015-01-29 20:54:43Z devuser $");

  /**
   * Notifies a class that it has been updated.
   * 
   * @param aMessage
   *            most recent log message
   * 
   * @param stepName
   *            - Forsplitting a given push into parts, the push class will
   *            create n threads. This key allow the move log to know which part
   *            to update.
   */
  void notify(LogMessage aMessage, String stepName);
}
