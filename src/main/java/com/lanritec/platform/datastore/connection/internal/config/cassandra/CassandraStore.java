/*
 * Acts as the Cassandra kind of physical data store. It claims descriptors whose connect method is
 * CassandraNoSQL, or a preference entry typed CASSANDRA. It builds Cassandra configurations from
 * descriptors and hands out the injected connection manager. Each configuration it builds is
 * reported to a change listener, which is set once through setListener; configurations built
 * before that call are not reported. For any descriptor it reports read-only, admin and
 * maintenance settings as not defined.
 */
package com.lanritec.platform.datastore.connection.internal.config.cassandra;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.DataSourcePurpose;
import com.lanritec.platform.datastore.connection.ConnectionManager;
import com.lanritec.platform.datastore.connection.config.AccessConfiguration;
import com.lanritec.platform.datastore.connection.config.DataSourceConfiguration;
import com.lanritec.platform.datastore.connection.config.DataSourceConfigurationDescriptor;
import com.lanritec.platform.datastore.connection.config.DataSourceIdentity;
import com.lanritec.platform.datastore.connection.config.PhysicalDataStore;
import com.lanritec.platform.datastore.connection.internal.cassandra.CassandraConnectionManager;
import com.lanritec.platform.datastore.connection.internal.config.DataSourceConfigurationListener;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

/**
 * Manages configuration for Cassandra data-sources and provides access to existing connections to a data-source.
 */
public final class CassandraStore implements PhysicalDataStore {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final CassandraConfigurationBuilder cassandraConfigurationBuilder = new CassandraConfigurationBuilder();
    /**
     * Stays null until setListener runs. buildConnectionConfiguration checks for null, so a store
     * without a listener still builds configurations.
     */
    private DataSourceConfigurationListener configChangeListener;

    private final CassandraConnectionManager manager;

    @Inject
    public CassandraStore(CassandraConnectionManager manager) {
        this.manager = manager;
    }

    void setListener(DataSourceConfigurationListener listener) {
        // The assert catches a second registration only when assertions are enabled. Without them,
        // a later call silently replaces the listener.
        assert configChangeListener == null;
        this.configChangeListener = listener;
    }

    @Override
    public String name() {
        return "CASSANDRA";
    }

    @Override
    public boolean accept(String connectMethod, String type) {
        // For example, connect method "cassandranosql" is accepted with any type.
        // "PreferenceEntry" is accepted only with a type such as "Cassandra" that matches name()
        // ignoring case.
        return isCassandra(connectMethod) || isSupportedPreferenceEntry(connectMethod, type);
    }

    @Override
    public DataSourceConfiguration buildConnectionConfiguration(DataSourceConfigurationDescriptor configurationObject, DataSourcePurpose dsPurpose) {
        // The cast throws ClassCastException if the descriptor is not a
        // CassandraConfigurationDescriptor. The dsPurpose argument takes no part in the result.
        CassandraConfigurationImpl configuration = cassandraConfigurationBuilder.build((CassandraConfigurationDescriptor) configurationObject);
        if (configChangeListener != null) {
            configChangeListener.onNew(configuration);
        }
        return configuration;
    }

    @Override
    public AccessConfiguration buildAccessConfiguration(DataSourceConfigurationDescriptor configurationObject) {
        // The descriptor is ignored, and every access configuration simply wraps this store.
        return new CassandraStoreClosure(this);
    }

    @Override
    public ConnectionManager connectionManager() {
        return this.manager;
    }

    @Override
    public Class<CassandraConfigurationDescriptor> getConfigurationDescriptorClass() {
        return CassandraConfigurationDescriptor.class;
    }

    @Override
    public Set<Class<? extends DataSourceIdentity>> getSupportedIdentities() {
        // A new mutable set is built on each call, so callers can change it without affecting
        // later results.
        Set<Class<? extends DataSourceIdentity>> identities = new HashSet<>();
        identities.add(CassandraDataSourceIdentityImpl.class);
        return identities;
    }

    @Override
    public boolean doesDescriptorHaveReadOnlyDefined(DataSourceConfigurationDescriptor descriptor) {
        return false;
    }

    @Override
    public boolean doesDescriptorHaveAdminDefined(DataSourceConfigurationDescriptor descriptor) {
        return false;
    }

    @Override
    public boolean doesDescriptorHaveMaintenanceDefined(DataSourceConfigurationDescriptor descriptor) {
        return false;
    }

    private boolean isCassandra(String connectMethod) {
        return "CassandraNoSQL".equalsIgnoreCase(connectMethod);
    }

    private boolean isSupportedPreferenceEntry(String connectMethod, String type) {
        // The connect method must match exactly, including case, while the type comparison ignores
        // case.
        return "PreferenceEntry".equals(connectMethod) && name().equalsIgnoreCase(type);
    }
}
