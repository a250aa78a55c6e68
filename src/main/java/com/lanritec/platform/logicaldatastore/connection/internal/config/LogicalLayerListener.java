/*
 * Wraps a DataStoreListener and passes each event on unchanged. ConnectionBrokerImpl wraps the
 * caller's listener once and registers that single wrapper with the connection manager of each
 * distinct data store.
 */
package com.lanritec.platform.logicaldatastore.connection.internal.config;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.DataStoreListener;
import com.lanritec.platform.datastore.Event;

public class LogicalLayerListener implements DataStoreListener {
  // 1. Static & Constants
  // ------------------------------------------------------------------------------------------------------------------

  private static final String VERSION = ModuleVersion.register("$Id:$");

  // 3. Instance variables & Properties
  // ---------------------------------------------------------------------------------------------------------

  private DataStoreListener listener;

  // 4. Public API Methods (incl Getters/Setters)
  // ------------------------------------------------------------------------------------------------

  public LogicalLayerListener(DataStoreListener listener) {
    // There is no null check, so a null listener fails with NullPointerException on the first
    // event.
    this.listener = listener;
  }

  /**
   * Events are forwarded on the caller's thread, and anything the wrapped listener throws reaches
   * the caller.
   */
  @Override
  public void processMessage(Event aEvent) {
    // just pass it on to the wrapped listener
    listener.processMessage(aEvent);
  }

}
