/*
 * Registers search as a kind of physical data store. It accepts the PreferenceEntry connect method
 * with type Search, and it turns SearchConfigurationDescriptor objects into configurations through
 * the builder and the injected index name provider. Connections come from the injected
 * SearchConnectionManager. SearchDataSourceIdentityImpl is the only supported identity, and the
 * store reports no read-only, admin or maintenance settings for any descriptor.
 */
package com.lanritec.platform.datastore.connection.internal.config.search;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.DataSourcePurpose;
import com.lanritec.platform.datastore.connection.ConnectionManager;
import com.lanritec.platform.datastore.connection.config.AccessConfiguration;
import com.lanritec.platform.datastore.connection.config.DataSourceConfiguration;
import com.lanritec.platform.datastore.connection.config.DataSourceConfigurationDescriptor;
import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;
import com.lanritec.platform.datastore.connection.config.PhysicalDataStore;
import com.lanritec.platform.datastore.connection.internal.search.SearchConnectionManager;
import com.lanritec.platform.search.internal.ESIndexNameProvider;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

public class SearchStore implements PhysicalDataStore {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final SearchConnectionManager manager;
  private final ESIndexNameProvider indexNameProvider;
  /**
   * Stateless, so this one instance serves every build call.
   */
  private final SearchConfigurationBuilder configurationBuilder = new SearchConfigurationBuilder();

  @Inject
  public SearchStore(SearchConnectionManager manager, ESIndexNameProvider indexNameProvider) {
    this.manager = manager;
    this.indexNameProvider = indexNameProvider;
  }

  /** @see com.lanritec.platform.datastore.connection.config.PhysicalDataStore#name() */
  @Override
  public String name() {
    return "Search";
  }

  /** @see com.lanritec.platform.datastore.connection.config.PhysicalDataStore#accept(String, String) */
  @Override
  public boolean accept(String connectMethod, String type) {
    // Both checks ignore case and both must hold: ("preferenceentry", "SEARCH") is accepted, while
    // ("PreferenceEntry", "jdbc") is not. A null argument gives false, since equalsIgnoreCase
    // returns false for null.
    return "PreferenceEntry".equalsIgnoreCase(connectMethod) && name().equalsIgnoreCase(type);
  }

  /** @see com.lanritec.platform.datastore.connection.config.PhysicalDataStore#buildConnectionConfiguration(
   *  com.lanritec.platform.datastore.connection.config.DataSourceConfigurationDescriptor,
   *  com.lanritec.platform.datastore.DataSourcePurpose) */
  @Override
  public DataSourceConfiguration buildConnectionConfiguration(DataSourceConfigurationDescriptor configurationObject,
      DataSourcePurpose dsPurpose) {
    // The cast accepts only a SearchConfigurationDescriptor, the class named by
    // getConfigurationDescriptorClass; any other descriptor type throws ClassCastException here.
    // The purpose argument plays no part in the result.
    return configurationBuilder.build((SearchConfigurationDescriptor) configurationObject, indexNameProvider);
  }

  /** @see com.lanritec.platform.datastore.connection.config.PhysicalDataStore#buildAccessConfiguration(
   *  com.lanritec.platform.datastore.connection.config.DataSourceConfigurationDescriptor) */
  @Override
  public AccessConfiguration buildAccessConfiguration(DataSourceConfigurationDescriptor configurationObject) {
    // Same cast rule as buildConnectionConfiguration: a descriptor of another class throws
    // ClassCastException.
    return new SearchAccessConfigurationImpl((SearchConfigurationDescriptor) configurationObject);
  }

  /** @see com.lanritec.platform.datastore.connection.config.PhysicalDataStore#connectionManager() */
  @Override
  public ConnectionManager connectionManager() {
    return this.manager;
  }

  /** @see com.lanritec.platform.datastore.connection.config.PhysicalDataStore#getConfigurationDescriptorClass() */
  @Override
  public Class<? extends DataSourceConfigurationDescriptor> getConfigurationDescriptorClass() {
    // Names the one descriptor class that the two build methods can cast to.
    return SearchConfigurationDescriptor.class;
  }

  /** @see com.lanritec.platform.datastore.connection.config.PhysicalDataStore#getSupportedIdentities() */
  @Override
  public Set<Class<? extends DataSourceIdentity>> getSupportedIdentities() {
    // A new mutable set is built on each call, so a caller changing the returned set does not
    // affect later results.
    Set<Class<? extends DataSourceIdentity>> set = new HashSet<Class<? extends DataSourceIdentity>>();
    set.add(SearchDataSourceIdentityImpl.class);
    return set;
  }

  /** @see com.lanritec.platform.datastore.connection.config.PhysicalDataStore#doesDescriptorHaveReadOnlyDefined(
   *  com.lanritec.platform.datastore.connection.config.DataSourceConfigurationDescriptor) */
  @Override
  public boolean doesDescriptorHaveReadOnlyDefined(DataSourceConfigurationDescriptor descriptor) {
    // Each of these three checks returns false whatever the descriptor holds.
    return false;
  }

  /** @see com.lanritec.platform.datastore.connection.config.PhysicalDataStore#doesDescriptorHaveAdminDefined(
   *  com.lanritec.platform.datastore.connection.config.DataSourceConfigurationDescriptor) */
  @Override
  public boolean doesDescriptorHaveAdminDefined(DataSourceConfigurationDescriptor descriptor) {
    return false;
  }

  /** @see com.lanritec.platform.datastore.connection.config.PhysicalDataStore#doesDescriptorHaveMaintenanceDefined(
   *  com.lanritec.platform.datastore.connection.config.DataSourceConfigurationDescriptor) */
  @Override
  public boolean doesDescriptorHaveMaintenanceDefined(DataSourceConfigurationDescriptor descriptor) {
    return false;
  }
}
