package com.lanritec.decision.vbd.service.engine;

import com.lanritec.decision.vbd.browse.BrowseResult;
import com.lanritec.decision.vbd.browse.BrowseToken;
import com.lanritec.decision.vbd.client.PossibleValues;
import com.lanritec.decision.vbd.client.TimeRange;
import com.lanritec.decision.vbd.client.VBDRecord;
import com.lanritec.decision.vbd.configuration.CollectionConfiguration;
import com.lanritec.decision.vbd.event.Event;
import com.lanritec.decision.vbd.insert.InsertResults;
import com.lanritec.decision.vbd.query.Query;
import com.lanritec.decision.vbd.query.QueryResult;
import com.lanritec.decision.vbd.query.impl.GroupByLevels;
import com.lanritec.decision.vbd.service.collection.partition.PartitionKey;
import com.lanritec.decision.vbd.service.statistics.NodeStatistics;
import com.lanritec.decision.vbd.service.statistics.ServerStatistics;
import com.lanritec.decision.vbd.sync.SynchronizationProgress;

import java.util.Collection;
import java.util.List;

public interface VBDEngine {

	void insert(VBDRecord... records);

	/**
	 * Same as insert, but returns the per-record insert results.
	 */
	InsertResults insertWithResults(VBDRecord... records);

	/** Evaluates the provided query and returns a QueryResult. It is important to close the resource later.
	 *
	 * @param query to be analyzed
	 * @return queryResult
	 */
	QueryResult query(Query query);

	void clearCollections(String... collectionNames);

	void clearAllCollections();

	void clearCollections(String[] collectionNames, TimeRange timeRange);

	void deleteCollections(String... collectionNames);

	void deleteAllCollections();

	void aggregateCollections(String... collectionNames);

	void updateCollectionConfiguration(CollectionConfiguration configuration);

	Collection<CollectionConfiguration> getAvailableCollections();

	CollectionConfiguration getCollectionConfiguration(String collectionName);

	TimeRange getCollectionTimeRange(String collectionName);

	NodeStatistics getNodeStatistics();

	ServerStatistics getServerStatistics();

	PossibleValues getPossibleValues(String[] collectionNames, GroupByLevels... atomicDefinitions);

	PossibleValues getPossibleValues(GroupByLevels... atomicDefinitions);

	List<Event> getEventsSince(long sequenceNumber);

	/**
	 * Gives the partition key used for the named collection.
	 */
	PartitionKey getPartitionKeyFor(String collectionName);

	/**
	 * Sets up the engine's collections before they are used.
	 */
	void initializeCollections();

    /**
     * initiates synchronization of a collection with database contents, clearing the local contents in the process
     * @param collectionName the name of the collection to be synchronized
     */
    void synchronizeCollection(String collectionName);

	/**
	 * retrieves details of the current status of a synchronization initiated for a collection
	 * @param collectionName the name of the collection being synchronized
	 * @return details of the current status of the synchronization
	 */
	SynchronizationProgress getSynchronizationProgress(String collectionName);

    void stopSynchronization(String collectionName);

	void ping();

	BrowseResult browseCollection(BrowseToken browseToken, String collectionName);

	/**
	 * Loads the named collections or fails with an exception.
	 */
	void loadCollections(String... collectionNames);
}
