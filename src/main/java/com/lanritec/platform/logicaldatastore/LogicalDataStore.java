package com.lanritec.platform.logicaldatastore;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.logicaldatastore.connection.ConnectionBroker;
import com.lanritec.platform.logicaldatastore.connection.config.ConfigurationMap;
import com.lanritec.platform.logicaldatastore.databroker.internal.DataBroker;
import com.lanritec.platform.logicaldatastore.metadata.DatastoreMetadataService;

/**
 * Facade to the varied tasks necessary to connect to the significant data stores
 * that constitute the BPM Platform: Database, such as the Rule Repository, and
 * the BLOB Data Store.
 */
public interface LogicalDataStore
{
    /**
     * Registered with ModuleVersion when the interface is first initialised.
     */
    static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * This is the base object needed to do all operations against all data
     * stores, independent of database or cloud requirements.
     *
     * @return a connection broker
     * @deprecated - Please transition away from this API in favor of
     *             {@link com.lanritec.platform.connection.ConnectionPoolManager.getConnection}
     */
    @Deprecated
    ConnectionBroker getConnectionBroker();

    /**
     * This is a convenience method to access the internal database
     * configurations for operations against the data stores.
     *
     * @return a configuration map
     * @deprecated - Please transition away from this API in favor of
     *             {@link com.lanritec.platform.connection.ConnectionPoolManager}
     *             {@link com.lanritec.platform.datastore.connection.config.DataSourceMap}
     */
    @Deprecated
    ConfigurationMap getConfigMap();

    /*
     * There is only one way to interrogate the archive. Thus, we do not
     * accept externally chosen criteria (i.e., a DB Name or pzPVStream) when
     * asking for an archive broker.
     */
    DataBroker getArchiveBroker();

    /**
     * Service for data store metadata, reached through this facade alongside the brokers above.
     */
    DatastoreMetadataService getMetadataService();
}
