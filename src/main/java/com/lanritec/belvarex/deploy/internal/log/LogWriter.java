package com.lanritec.belvarex.deploy.internal.log;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Each log will pass its messages to a listener
 * 
 */
public interface LogWriter
{

  @SuppressWarnings("hiding")
  String VERSION = ModuleVersion.register("$Id: LogWriter.java 122400 2015-01-29 20:54:43Z devuser $");

  /**
   * Adds a listener that wants to be told of status messages
   * 
   * @param aListener
   *            the listener to be notified
   * 
   * @param stepName
   *            - Forsplitting a given push into parts, the push class will
   *            create n threads. This key allow the move log to know which part
   *            to update.
   */
  void setListener(LogListener aListener, String stepName);
}
