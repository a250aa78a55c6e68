/*
 * Plugs one kind of store into data source setup. accept picks the store for a database's connect
 * method and type. The build methods turn a descriptor into connection and access configurations,
 * and connectionManager opens connections from those configurations.
 */
package com.lanritec.platform.datastore.connection.config;

import com.lanritec.platform.datastore.DataSourcePurpose;
import com.lanritec.platform.datastore.connection.ConnectionManager;

import java.util.Set;

/**
 * One kind of physical data store (JDBC, Cassandra, search): it says which configured databases
 * it serves, builds their configurations from the stored descriptors, and holds the connection
 * manager that opens connections to them.
 */
public interface PhysicalDataStore {
  String VERSION = "$Id:$";

  /**
   * The name of the store, as used for the type of a database.
   */
  String name();

  /**
   * Whether this store serves a database with the given connect method and type.
   */
  boolean accept(String connectMethod, String type);

  DataSourceConfiguration buildConnectionConfiguration(DataSourceConfigurationDescriptor configurationObject,
      DataSourcePurpose dsPurpose);

  AccessConfiguration buildAccessConfiguration(DataSourceConfigurationDescriptor configurationObject);

  ConnectionManager connectionManager();

  /**
   * The descriptor class this store reads its databases from.
   */
  Class<? extends DataSourceConfigurationDescriptor> getConfigurationDescriptorClass();

  /**
   * The identity classes of the data sources this store connects to.
   */
  Set<Class<? extends DataSourceIdentity>> getSupportedIdentities();

  /**
   * These three checks each report whether the given descriptor defines one extra data source
   * role: read-only, admin or maintenance.
   */
  boolean doesDescriptorHaveReadOnlyDefined(DataSourceConfigurationDescriptor descriptor);

  boolean doesDescriptorHaveAdminDefined(DataSourceConfigurationDescriptor descriptor);

  boolean doesDescriptorHaveMaintenanceDefined(DataSourceConfigurationDescriptor descriptor);
}
