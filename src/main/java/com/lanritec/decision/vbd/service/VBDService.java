package com.lanritec.decision.vbd.service;

import com.lanritec.decision.vbd.browse.BrowseResult;
import com.lanritec.decision.vbd.browse.BrowseToken;
import com.lanritec.decision.vbd.client.DimensionDefinitions;
import com.lanritec.decision.vbd.client.PossibleValues;
import com.lanritec.decision.vbd.client.TimeRange;
import com.lanritec.decision.vbd.client.VBDRecord;
import com.lanritec.decision.vbd.configuration.CollectionConfiguration;
import com.lanritec.decision.vbd.event.Event;
import com.lanritec.decision.vbd.insert.InsertResults;
import com.lanritec.decision.vbd.query.Query;
import com.lanritec.decision.vbd.query.QueryResult;
import com.lanritec.decision.vbd.query.impl.GroupByLevels;
import com.lanritec.decision.vbd.service.statistics.ServerStatistics;
import com.lanritec.decision.vbd.sync.SynchronizationProgress;

import java.util.Collection;
import java.util.List;

/** VBD services for querying and seeding data.
 */
public interface VBDService
{
	/**
	 * @return Read only time range describing the system limits (of the current over all collections).
	 */
	TimeRange getPlanningTimeRange(String... collectionNames);

	/** Executes the query and returns the query to provide cursor access to the results. When finished, the cursor needs to be closed.
	 *
	 * @param queryString query to execute
	 * @return QueryResult
	 */
	QueryResult query(Query queryString);

	/** Queries the availability of the underlying engine.
	 *
	 * @return if the engine is available and ready.
	 */
	boolean isAvailable(String collectionName);

	/** get the service version.
	 *
	 * @return service version.
	 */
	String getVersion();

	/** Short round trip to check if service is available.
	 *
	 */
	void ping();

	/**
	 * Inserts import facts into the VBD seeding
	 * @param records container for all records to be imported.
	 */
	@Deprecated
	void insertFactRecords(VBDRecord... records);

	/**
	 * Inserts the records and returns the insert results.
	 * @param records to be imported
	 * @return insert results
	 */
	InsertResults insert(VBDRecord... records);

	/** Expire all records out of one or more collections. Default collection is used if not present.
	 */
	void deleteCollections(String... collectionNames);

	/** Clear all records out of one or more collections. Default collection is used if not present.
	 */
	void clearCollections(String... collectionNames);

	/** Clear all records out of one or more collections. Default collection is used if not present.
	 *
	 * @param collectionNames Collection names to be used
	 * @param timeRange TimeRange to be deleted
	 */
	void clearCollections(String[] collectionNames, TimeRange timeRange);

	/** Aggregates the records in one or more collections
	 *
	 * @param collectionNames Collection(s) to aggregate
	 */
	void aggregateCollections(String... collectionNames);

	/**
	 * Returns the available data sources (collection configurations) as a collection.
	 *
	 * @return a collection of data source configurations
	 */
	Collection<CollectionConfiguration> getAvailableDataSources();

	/**
	 * Sets the collection configuration for a data source.
	 *
	 */
	void updateCollectionConfiguration(final CollectionConfiguration collectionConfiguration);

	/**
	 * Gets events since the given sequence number
	 */
	List<Event> getEventsSince(long sequenceNumber);

	/**
	 * Returns the server and node statistics for the VBD cluster.
	 */
	ServerStatistics getServerStatistics();

	/**
	 * Returns group by data made of groups from the requested atomic definitions present in the collection.
	 */
	PossibleValues getPossibleValues(String[] collectionNames, GroupByLevels... atomicFields);

	/**
	 * Returns group by data made of groups from the requested atomic definitions present in the collection.
	 */
	PossibleValues getPossibleValues(GroupByLevels... atomicFields);

	/**
	 * initiates synchronization of a collection with database contents, clearing the local contents in the process
	 * @param collectionName the name of the collection to be synchronized
	 */
	void synchronizeCollection(String collectionName);

	/**
	 * stops an ongoing synchronization for the collection referenced by the given collection name
	 * and reverts to the previous state of the model as known by the parent/originator server node
	 * @param collection the name of the collection on which to stop the synchronization
	 */
	void stopSynchronization(String collection);

	/**
	 * retrieves details of the current status of a synchronization initiated for a collection
	 * @param collection the name of the collection being synchronized
	 * @return details of the current status of the synchronization
	 */
	SynchronizationProgress getSynchronizationProgress(String collection);

	/**
	 * get the VBD Dimension definitions as list
	 * @param collectionNames names of the collections to get the dimensions for
	 * @return the list of dimensions of specified collection or all dimensions of all collections if no collection name is specified
	 */
	DimensionDefinitions getVBDDimensions(String[] collectionNames);

	/**
	 * Browse a collection
	 * @param browseToken token which drives the search or the effort to do a search
	 * @param collectionName name of the collection to browse
	 * @return datapages of the browse with a continuation token
	 */
	BrowseResult browseCollection(BrowseToken browseToken, String collectionName);

	/** Makes sure to load a collection or fails with an exception.
	 */
	void loadCollections(String... collectionNames);

}
