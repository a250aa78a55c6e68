/*
 * Declares one creation method per request kind, each returning a ClientRequest subtype whose type
 * argument fixes what execute() yields, such as QueryResult for queries and Void for clear,
 * delete, aggregate, load, ping and synchronization control. The requests for possible values,
 * inserts, queries, synchronization and browsing also take an AppAttributeMapping with their other
 * arguments.
 */
package com.lanritec.decision.vbd.client.request;

import com.google.common.collect.ImmutableSet;
import com.lanritec.decision.vbd.browse.BrowseToken;
import com.lanritec.decision.vbd.client.TimeRange;
import com.lanritec.decision.vbd.client.VBDRecord;
import com.lanritec.decision.vbd.configuration.CollectionConfiguration;
import com.lanritec.decision.vbd.prpcconfig.AppAttributeMapping;
import com.lanritec.decision.vbd.query.Query;
import com.lanritec.decision.vbd.query.impl.GroupByLevels;

/**
 * Builds {@link ClientRequest} instances
 */
public interface ClientRequestFactory {

	/**
	 * Varargs form: a call with no names passes an empty array, and a lone String[] argument binds
	 * here rather than to the time-ranged overload, which needs a second argument.
	 */
	public ClearCollectionsClientRequest newClearCollectionsClientRequest(String... collections);

	/**
	 * Same request kind narrowed by a TimeRange; the names come as a plain array because a varargs
	 * parameter must be the last one.
	 */
	public ClearCollectionsClientRequest newClearCollectionsClientRequest(String[] strings, TimeRange timeRange);

	public DeleteCollectionsClientRequest newDeleteCollectionsClientRequest(String... collections);

	public AggregateCollectionsClientRequest newAggregateCollectionsClientRequest(String... collections);

	public GetAvailableCollectionsClientRequest newGetAvailableCollectionsRequest();

	public GetServerStatisticsByAddressClientRequest newGetServerStatisticsByAddressClientRequest(
			ImmutableSet<String> names, String address);

	public GetServerStatisticsClientRequest newGetServerStatisticsClientRequest();

	public GetCollectionTimeRangeClientRequest newGetCollectionTimeRangeClientRequest(String collectionName);

	public GetEventsSinceClientRequest newGetEventsSinceClientRequest(long since);

	public GetPossibleValuesClientRequest newGetPossibleValuesClientRequest(AppAttributeMapping attributeMapping,
			ImmutableSet<String> names, GroupByLevels[] groupByLevels);

	/**
	 * Deprecated; this request yields Void, whereas newInsertWithResultsClientRequest takes the
	 * same arguments and yields InsertResults.
	 */
	@Deprecated
	public InsertClientRequest newInsertClientRequest(AppAttributeMapping attributeMapping, VBDRecord[] v);

	public InsertWithResultsClientRequest newInsertWithResultsClientRequest(AppAttributeMapping attributeMapping,
			VBDRecord[] v);

	public QueryClientRequest newQueryClientRequest(AppAttributeMapping attributeMapping, Query query);

	public UpdateCollectionConfigurationClientRequest newUpdateCollectionConfigurationClientRequest(
			CollectionConfiguration collectionConfiguration);

	public SynchronizeCollectionClientRequest newSynchronizeCollectionClientRequest(AppAttributeMapping attributeMapping,
			String name);

	public StopSynchronizationClientRequest newStopSynchronizationClientRequest(String collectionName);

	public GetSynchronizationProgressClientRequest newGetSynchronizationProgressClientRequest(String collectionName);

	public BrowseCollectionClientRequest newBrowseCollectionClientRequest(AppAttributeMapping attributeMapping,
			String collectionName, BrowseToken browseToken);

	public PingClientRequest newPingClientRequest();

	public LoadCollectionsClientRequest newLoadCollectionsClientRequest(String... collections);
}
