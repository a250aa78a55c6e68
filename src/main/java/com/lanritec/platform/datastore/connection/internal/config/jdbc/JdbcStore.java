/*
 * Plugs JDBC into the data-store layer as the store named "jdbc": it decides which connect methods
 * it handles, turns descriptors into connection and access configurations, and reports which
 * role-specific settings a descriptor carries. The constructor may attach a threshold listener to
 * the injected connection manager. setListener installs one listener that is told about every
 * connection configuration built after it is set. Each descriptor argument is cast to
 * JdbcConfigurationDescriptor, so passing any other descriptor type throws ClassCastException.
 */
package com.lanritec.platform.datastore.connection.internal.config.jdbc;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.DataSourcePurpose;
import com.lanritec.platform.datastore.connection.ConnectionManager;
import com.lanritec.platform.datastore.connection.config.AccessConfiguration;
import com.lanritec.platform.datastore.connection.config.DataSourceConfiguration;
import com.lanritec.platform.datastore.connection.config.DataSourceConfigurationDescriptor;
import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;
import com.lanritec.platform.datastore.connection.config.PhysicalDataStore;
import com.lanritec.platform.datastore.connection.config.jdbc.JdbcAccessConfigurationImpl;
import com.lanritec.platform.datastore.connection.config.jdbc.JdbcConfigurationDescriptor;
import com.lanritec.platform.datastore.connection.config.jdbc.JndiDataSourceIdentity;
import com.lanritec.platform.datastore.connection.config.jdbc.UrlDataSourceIdentityImpl;
import com.lanritec.platform.datastore.connection.internal.DataStoreSettings;
import com.lanritec.platform.datastore.connection.internal.config.DataSourceConfigurationListener;
import com.lanritec.platform.datastore.connection.internal.jdbc.JdbcConnectionManager;
import com.lanritec.platform.datastore.connection.internal.jdbc.ThresholdListener;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

public final class JdbcStore implements com.lanritec.platform.datastore.connection.config.PhysicalDataStore {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private final JdbcConnectionManager manager;
    private final JdbcConfigurationFactory configurationFactory;

    private DataSourceConfigurationListener configChangeListener;

    @Inject
    public JdbcStore(JdbcConnectionManager manager,
                     DataStoreSettings dsSettings,
                     JdbcConfigurationFactory configurationFactory) {
        this.manager = manager;
        this.configurationFactory = configurationFactory;

        // A listener is registered only for a positive threshold, so a setting of 0 or below turns
        // outstanding-connection tracking off entirely.
        if (dsSettings.getOutstandingConnectionThreshold() > 0) {
            final ThresholdListener listener = new ThresholdListener(dsSettings.getOutstandingConnectionThreshold());
            manager.registerListener(listener);
        }
    }

    /**
     * Package-private and meant to be called once; the assert catches a second call only when
     * assertions are enabled. Configurations built before this call are never reported to the
     * listener.
     */
    void setListener(DataSourceConfigurationListener listener) {
        assert this.configChangeListener == null;
        this.configChangeListener = listener;
    }

    @Override
    public String name() {
        return "jdbc";
    }

    @Override
    public boolean accept(String connectMethod, String type) {
        // "DataSource" and "URL" are accepted whatever the type, while "PreferenceEntry" needs a
        // matching type: accept("PreferenceEntry", null) and accept("PreferenceEntry", "jdbc") are
        // true, but accept("PreferenceEntry", "other") is false.
        return isDataSource(connectMethod) || isUrl(connectMethod) || isSupportedPreferenceEntry(connectMethod, type);
    }

    @Override public DataSourceConfiguration buildConnectionConfiguration(DataSourceConfigurationDescriptor configurationObject, DataSourcePurpose dsPurpose) {
        // The factory builds the configuration first and the listener is notified afterwards, so
        // the listener always sees a finished object; with no listener set, the configuration is
        // simply returned.
        final DataSourceConfiguration configuration = configurationFactory.getDataSourceConfiguration((JdbcConfigurationDescriptor)configurationObject, dsPurpose);
        if (configChangeListener != null) {
            configChangeListener.onNew(configuration);
        }
        return configuration;
    }

    @Override
    public AccessConfiguration buildAccessConfiguration(DataSourceConfigurationDescriptor configurationObject) {
        // A new access configuration is created on every call; nothing is cached.
        return new JdbcAccessConfigurationImpl((JdbcConfigurationDescriptor)configurationObject);
    }

    @Override
    public ConnectionManager connectionManager() {
        return manager;
    }

    @Override
    public Class<JdbcConfigurationDescriptor> getConfigurationDescriptorClass() {
        return JdbcConfigurationDescriptor.class;
    }

    @Override
    public Set<Class<? extends DataSourceIdentity>> getSupportedIdentities() {
        // A new mutable set is returned on each call, so a caller that changes it does not affect
        // later results.
        final Set<Class<? extends DataSourceIdentity>> set = new HashSet<>();
        set.add(UrlDataSourceIdentityImpl.class);
        set.add(JndiDataSourceIdentity.class);
        return set;
    }

    @Override
    public boolean doesDescriptorHaveReadOnlyDefined(DataSourceConfigurationDescriptor descriptor) {
        final JdbcConfigurationDescriptor jdbcDescriptor = (JdbcConfigurationDescriptor)descriptor;
        // Read-only counts as defined if either a data source name or a user name is present,
        // checking both the current and the "Classic" getter of each.
        return descriptorHasReadOnlyDataSourceDefined(jdbcDescriptor) || descriptorHasReadOnlyUrlConfigurationDefined(jdbcDescriptor);
    }

    @Override
    public boolean doesDescriptorHaveMaintenanceDefined(DataSourceConfigurationDescriptor configurationDescriptor) {
        final JdbcConfigurationDescriptor jdbcDescriptor = (JdbcConfigurationDescriptor)configurationDescriptor;
        // Unlike the read-only and admin checks, maintenance looks only at the user name and data
        // source getters, with no "Classic" variants.
        return stringIsNotNullOrEmpty(jdbcDescriptor.getMaintenanceUserName()) || stringIsNotNullOrEmpty(jdbcDescriptor.getMaintenanceDataSource());
    }

    @Override
    public boolean doesDescriptorHaveAdminDefined(DataSourceConfigurationDescriptor descriptor) {
        final JdbcConfigurationDescriptor jdbcDescriptor = (JdbcConfigurationDescriptor)descriptor;
        return descriptorHasAdminDataSourceDefined(jdbcDescriptor) || descriptorHasAdminUrlConfigurationDefined(jdbcDescriptor);
    }

    private boolean descriptorHasReadOnlyUrlConfigurationDefined(JdbcConfigurationDescriptor jdbcDescriptor) {
        return stringIsNotNullOrEmpty(jdbcDescriptor.getReadOnlyUserName()) || stringIsNotNullOrEmpty(jdbcDescriptor.getReadOnlyUserNameClassic());
    }

    private boolean descriptorHasReadOnlyDataSourceDefined(JdbcConfigurationDescriptor jdbcDescriptor) {
        return stringIsNotNullOrEmpty(jdbcDescriptor.getReadOnlyDataSource()) || stringIsNotNullOrEmpty(jdbcDescriptor.getReadOnlyDataSourceClassic());
    }

    private boolean descriptorHasAdminUrlConfigurationDefined(JdbcConfigurationDescriptor jdbcDescriptor) {
        return stringIsNotNullOrEmpty(jdbcDescriptor.getAdminUserName()) || stringIsNotNullOrEmpty(jdbcDescriptor.getAdminUserNameClassic());
    }

    private boolean descriptorHasAdminDataSourceDefined(JdbcConfigurationDescriptor jdbcDescriptor) {
        return stringIsNotNullOrEmpty(jdbcDescriptor.getAdminDataSource()) || stringIsNotNullOrEmpty(jdbcDescriptor.getAdminDataSourceClassic());
    }

    /**
     * Null and "" both count as not defined, but a whitespace-only value such as " " counts as
     * defined.
     */
    private boolean stringIsNotNullOrEmpty(String value) {
        return null != value && !value.isEmpty();
    }

    private boolean isSupportedPreferenceEntry(String connectMethod, String type) {
        // The type is compared with name(), so a preference entry is claimed when its type is
        // blank or names this store.
        return "PreferenceEntry".equals(connectMethod) && (type == null || type.isEmpty() || name().equals(type));
    }

    private boolean isUrl(String connectMethod) {
        return "URL".equals(connectMethod);
    }

    private boolean isDataSource(String connectMethod) {
        return "DataSource".equals(connectMethod);
    }
}
