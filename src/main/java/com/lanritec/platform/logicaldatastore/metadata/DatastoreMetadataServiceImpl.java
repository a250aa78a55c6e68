/*
 * Answers metadata questions about a logical datastore by resolving its access configuration from
 * the ConfigurationMap, opening a connection through the ConnectionBroker and handing the database
 * work to DatastoreMetadataAPI. The two serviceability checks first consult only the configuration
 * and open a connection only when the datastore is configured and supported. Each connection is
 * opened in try-with-resources and closed before the method returns, and a DatabaseException is
 * logged and rethrown as a wrapped data store exception built from the Transaction-QueryFailure
 * message. Whether enhanced reports are collected comes from a dynamic system setting, not from
 * any datastore.
 */
package com.lanritec.platform.logicaldatastore.metadata;

import com.google.inject.Inject;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.datastore.DataSourcePurpose;
import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.datastore.connection.config.AccessConfiguration;
import com.lanritec.platform.datastore.metadata.DatastoreIndexDefinition;
import com.lanritec.platform.datastore.metadata.DatastoreMetadataAPI;
import com.lanritec.platform.datastore.metadata.DatastoreNodeMetadata;
import com.lanritec.platform.logicaldatastore.connection.ConnectionBroker;
import com.lanritec.platform.logicaldatastore.connection.config.ConfigurationMap;
import com.lanritec.platform.logicaldatastore.exception.LogicalDataStoreExceptionWrapper;
import com.lanritec.platform.logicaldatastore.internal.LogicalDataStoreImpl;
import com.lanritec.platform.message.MessageKey;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the datastore metadata service in Pega Platform.
 *
 */
public class DatastoreMetadataServiceImpl implements DatastoreMetadataService {
    /** Constant/utility class version **/
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final Logger logger = LoggerFactory.getLogger(DatastoreMetadataServiceImpl.class);

    /**
     * Passed as the single message parameter of the Transaction-QueryFailure message in every
     * wrapped exception thrown by this class.
     */
    private static final String CLASSNAME = "DatastoreMetadataServiceImpl";

    /** The connection broker to get connections */
    public final ConnectionBroker connectionBroker;

    /**  Configuration map for all the datastores */
    public final ConfigurationMap configurationMap;

    /** The interface to the metadata directly accessing the database */
    public final DatastoreMetadataAPI metadataAPI;

    /**
     * Immutable instance constructor with injected dependencies.
     *
     * @param configurationMap {@link ConfigurationMap}
     * @param broker {@link ConnectionBroker} providing {@link Connection}s
     * @param metadataAPI {@link DatastoreMetadataAPI}
     */
    @Inject
    public DatastoreMetadataServiceImpl(final ConfigurationMap configurationMap, final ConnectionBroker broker, final DatastoreMetadataAPI metadataAPI) {
        this.configurationMap = configurationMap;
        this.connectionBroker = broker;
        this.metadataAPI = metadataAPI;
    }

    @Override
    public List<DatastoreIndexDefinition> getDatastoreIndices(final String dbname) {
        // The schema is derived from the access configuration before any connection is opened, so
        // the metadata query is scoped to the schema of the named datastore.
        final AccessConfiguration access = this.configurationMap.getAccessConfigurationForDbName(dbname);
        final String schema = this.metadataAPI.getSchema(access);
        // Requests a connection for the ADMIN and STANDARD purposes, the same pair
        // isServiceableDatastore checks for; the connection is closed when the block exits,
        // whether by return or by exception.
        try (Connection conn = this.connectionBroker.getConnection(dbname, DataSourcePurpose.ADMIN, DataSourcePurpose.STANDARD)) {
            return this.metadataAPI.getDatabaseIndices(schema, dbname, conn);
        } catch (DatabaseException e) {
            logger.error("Error querying indices metadata from db", e);
            // Converts the low-level DatabaseException into a data store exception that keeps the
            // original as its cause, so callers only need to handle the data store exception type.
            throw (new LogicalDataStoreExceptionWrapper.Builder(
                    LogicalDataStoreImpl.messageFinder().get(new MessageKey("@baseclass", "Transaction-QueryFailure")),
                    new Serializable[]{CLASSNAME}
            )).databaseException(e).build().wrapLegacyToDataStoreException();
        }
    }

    @Override
    public DatastoreNodeMetadata getDatastoreNodeMetadata(final String dbname) {
        final AccessConfiguration access = this.configurationMap.getAccessConfigurationForDbName(dbname);
        final String schema = this.metadataAPI.getSchema(access);
        try (Connection conn = this.connectionBroker.getConnection(dbname, DataSourcePurpose.ADMIN, DataSourcePurpose.STANDARD)) {
            // The metadata is read under the schema resolved from the access configuration, and
            // the name it carries is then replaced by the caller's dbname.
            final DatastoreNodeMetadata nodeMeta = this.metadataAPI.getDatabaseMetadata(schema, conn);
            //overwriting the name with the one provided
            nodeMeta.setDbName(dbname);
            return nodeMeta;
        } catch (DatabaseException e) {
            logger.error("Error querying indices metadata from db", e);
            throw (new LogicalDataStoreExceptionWrapper.Builder(
                    LogicalDataStoreImpl.messageFinder().get(new MessageKey("@baseclass", "Transaction-QueryFailure")),
                    new Serializable[]{CLASSNAME}
            )).databaseException(e).build().wrapLegacyToDataStoreException();
        }
    }

    @Override
    public boolean isMetadataServiceable(final String dbname) {
        // Returns false without opening a connection when the datastore is unconfigured or
        // unsupported, so only configured datastores can reach the exception path below.
        if (!this.isServiceableDatastore(dbname)) {
            logger.info("Datastore metadata request is not serviceable for {}", dbname);
            return false;
        }

        try (Connection conn = this.connectionBroker.getConnection(dbname, DataSourcePurpose.ADMIN, DataSourcePurpose.STANDARD)) {
            return this.metadataAPI.isMetadataServiceable(conn);
        } catch (DatabaseException e) {
            logger.error("Error querying indices metadata from db", e);
            throw (new LogicalDataStoreExceptionWrapper.Builder(
                    LogicalDataStoreImpl.messageFinder().get(new MessageKey("@baseclass", "Transaction-QueryFailure")),
                    new Serializable[]{CLASSNAME}
            )).databaseException(e).build().wrapLegacyToDataStoreException();
        }
    }


    /**
     * Requires a non-null dbname because of toLowerCase. Returns true only when the lowercased
     * name is known under ADMIN or STANDARD, has a non-null access configuration, and that
     * configuration is accepted by the metadata API; for example "SalesDB" is looked up as
     * "salesdb".
     */
    private boolean isServiceableDatastore(final String dbname) {

        //This is an un-configured datastore
        if (!this.configurationMap.knowsDbNameAndPurpose(dbname.toLowerCase(), DataSourcePurpose.ADMIN) && !this.configurationMap.knowsDbNameAndPurpose(dbname.toLowerCase(), DataSourcePurpose.STANDARD)) {
           return false;
        }

        // Uses the same lowercased name as the purpose checks above, so the lookup matches the
        // configuration entry those checks found.
        final AccessConfiguration access = this.configurationMap.getAccessConfigurationForDbName(dbname.toLowerCase());

        //supported
        return (null != access && this.metadataAPI.isServiceable(access));
    }

    @Override
    public boolean isIndicesMetadataServiceable(final String dbname) {
        if (!this.isServiceableDatastore(dbname)) {
            logger.info("Datastore indices metadata request is not serviceable for {}", dbname);
            return false;
        }

        try (Connection conn = this.connectionBroker.getConnection(dbname, DataSourcePurpose.ADMIN, DataSourcePurpose.STANDARD)) {
            // Reaching this line means the configuration check passed; the final answer still
            // depends on what the live connection reports.
            return this.metadataAPI.isIndicesMetadataServiceable(conn);
        } catch (DatabaseException e) {
            logger.error("Error querying indices metadata from db", e);
            throw (new LogicalDataStoreExceptionWrapper.Builder(
                    LogicalDataStoreImpl.messageFinder().get(new MessageKey("@baseclass", "Transaction-QueryFailure")),
                    new Serializable[]{CLASSNAME}
            )).databaseException(e).build().wrapLegacyToDataStoreException();
        }
    }

    @Override
    public boolean doCollectEnhancedReports() {
        // Reads the setting on every call, so a change to the dynamic setting takes effect without
        // restarting. Traced: a missing setting (null) or "true" yields true, while "false" or
        // "FALSE" yields false.
        String collectReports = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine", "enhancedsysteminfo/collectreports");
        // collect by default - unless specifically set to false
        return !("false".equalsIgnoreCase(collectReports));
    }
}
