package com.lanritec.platform.logicaldatastore.metadata;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.metadata.DatastoreIndexDefinition;
import com.lanritec.platform.datastore.metadata.DatastoreNodeMetadata;

import java.util.List;

/**
 * Interface describing the datastore metadata service functionality.
 */
public interface DatastoreMetadataService {
    /**
     * Version
     */
    String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Returns a list of indices of the given datastore
     * @param dbname the logical datastore name
     * @return indices
     */
    List<DatastoreIndexDefinition> getDatastoreIndices(String dbname);

    /**
     * Returns the datastore node metadata bean filled from the datastore account specified by dbname
     * @param dbname is the name of the logical datastore/data source
     * @return a filled out {@link DatastoreNodeMetadata} instance.
     */
    DatastoreNodeMetadata getDatastoreNodeMetadata(String dbname);

    /**
     * Returns true if the metadata can be collected from the given datastore
     * @param dbname is the name of the logical datastore/data source
     * @return return true if the metadata can be collected from the given datastore
     */
    boolean isMetadataServiceable(String dbname);

    /**
     * Returns true if the indices metadata can be collected from the given datastore
     * @param dbname is the name of the logical datastore/data source
     * @return true if the indices metadata can be collected from the given datastore
     */
    boolean isIndicesMetadataServiceable(String dbname);

    /**
     * Returns true if enhanced metadata collection is enabled.  False otherwise.
     * @return if enhanced metadata collection is enabled
     */
    boolean doCollectEnhancedReports();
}
