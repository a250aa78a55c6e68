package com.lanritec.platform.datastore.metadata;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.datastore.connection.config.AccessConfiguration;

import java.util.List;

/**
 *
 * API defining interface for retrieving the datastore metadata.
 *
 */
public interface DatastoreMetadataAPI {

    static final String COPYRIGHT = "Copyright (c) 2019  Sample Vendor Ltd.";

    static final String VERSION = ModuleVersion.register("$Id:$");


    /**
     * Get the metadata associated with the database behind the given connection.
     * @param schema owning schema
     * @return node metadata
     * @throws DatabaseException
     */
    DatastoreNodeMetadata getDatabaseMetadata(String schema, Connection connection) throws DatabaseException;

    /**
     *
     * @return true if this instance can retrieve datastore metadata associated with the given access configuration.
     */
    boolean isServiceable(AccessConfiguration access);

    /**
     *
     * @return true if this instance can retrieve datastore metadata associated with the given connection.
     */
    boolean isMetadataServiceable(Connection connection) throws DatabaseException;

    /**
     *
     * @return true if this instance can retrieve datastore index metadata associated with the given connection.
     */
    boolean isIndicesMetadataServiceable(Connection connection) throws DatabaseException;

    /**
     * Lists index metadata for every table in the schema, one entry per indexed column; dbName is
     * copied onto each entry as given, not read from the database.
     */
    List<DatastoreIndexDefinition> getDatabaseIndices(String schema, String dbName, Connection connection)
      throws DatabaseException;

    /**
     *
     * @param access jdbc access configuration
     * @return schema associated with the access configuration
     */
    String getSchema(AccessConfiguration access);

}
