/*
 * Declares the set of physical data stores that the node can reach.
 */
package com.lanritec.platform.datastore.connection.config;

import java.util.Set;

/**
 * The physical data stores available to the node.
 */
public interface PhysicalDataStores {
  String VERSION = "$Id:$";

  Set<PhysicalDataStore> stores();
}
