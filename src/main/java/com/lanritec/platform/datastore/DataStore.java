/*
 * A single accessor that returns the PhysicalDataStores configuration.
 */
package com.lanritec.platform.datastore;

import com.lanritec.platform.datastore.connection.config.PhysicalDataStores;

public interface DataStore
{
  static final String VERSION = "$Id:$";

  public PhysicalDataStores getStores();

}
