/*
 * Input to PhysicalDataStore.buildConnectionConfiguration and buildAccessConfiguration;
 * getDatabase names the database described.
 */
package com.lanritec.platform.datastore.connection.config;

/**
 * The stored description of a data source (a database rule and its settings), from which a
 * {@link PhysicalDataStore} builds the connection and access configurations.
 */
public interface DataSourceConfigurationDescriptor {
  String VERSION = "$Id:$";

  /**
   * The name of the database the descriptor describes.
   */
  String getDatabase();
}
