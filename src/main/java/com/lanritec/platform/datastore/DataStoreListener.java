package com.lanritec.platform.datastore;

/**
 * This interface is used to declare that you are interested in receiving
 * messages from the Pega-Data Store.
 */
public interface DataStoreListener
{
  /**
   * Implementations receive data store events.
   */
  static final String VERSION = "$Id:$";

  /**
   * Engine calls this method when it has an event it think you are interested
   * in.
   *
   * @param event
   *          The event recieved.
   */
  void processMessage(Event event);

}
