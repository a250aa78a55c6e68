/*
 * Builds the Hazelcast-side client request objects. Each factory method passes its arguments
 * straight into the constructor of the matching Impl request type and returns the new object, so
 * the class holds no state and its methods can be called in any order. The methods that take
 * collection names as varargs turn them into an ImmutableSet, which drops duplicates, keeps
 * first-seen order and rejects null names with a NullPointerException. Whether an empty name list
 * gets its own constructor differs from method to method.
 */
package com.lanritec.decision.vbd.hazelcast.client.request;

import com.google.common.collect.ImmutableSet;
import com.lanritec.decision.vbd.browse.BrowseToken;
import com.lanritec.decision.vbd.client.TimeRange;
import com.lanritec.decision.vbd.client.VBDRecord;
import com.lanritec.decision.vbd.client.request.AggregateCollectionsClientRequest;
import com.lanritec.decision.vbd.client.request.BrowseCollectionClientRequest;
import com.lanritec.decision.vbd.client.request.ClearCollectionsClientRequest;
import com.lanritec.decision.vbd.client.request.ClientRequestFactory;
import com.lanritec.decision.vbd.client.request.DeleteCollectionsClientRequest;
import com.lanritec.decision.vbd.client.request.GetAvailableCollectionsClientRequest;
import com.lanritec.decision.vbd.client.request.GetCollectionTimeRangeClientRequest;
import com.lanritec.decision.vbd.client.request.GetEventsSinceClientRequest;
import com.lanritec.decision.vbd.client.request.GetPossibleValuesClientRequest;
import com.lanritec.decision.vbd.client.request.GetServerStatisticsByAddressClientRequest;
import com.lanritec.decision.vbd.client.request.GetServerStatisticsClientRequest;
import com.lanritec.decision.vbd.client.request.GetSynchronizationProgressClientRequest;
import com.lanritec.decision.vbd.client.request.InsertClientRequest;
import com.lanritec.decision.vbd.client.request.InsertWithResultsClientRequest;
import com.lanritec.decision.vbd.client.request.LoadCollectionsClientRequest;
import com.lanritec.decision.vbd.client.request.PingClientRequest;
import com.lanritec.decision.vbd.client.request.QueryClientRequest;
import com.lanritec.decision.vbd.client.request.StopSynchronizationClientRequest;
import com.lanritec.decision.vbd.client.request.SynchronizeCollectionClientRequest;
import com.lanritec.decision.vbd.client.request.UpdateCollectionConfigurationClientRequest;
import com.lanritec.decision.vbd.configuration.CollectionConfiguration;
import com.lanritec.decision.vbd.prpcconfig.AppAttributeMapping;
import com.lanritec.decision.vbd.query.Query;
import com.lanritec.decision.vbd.query.impl.GroupByLevels;

/**
 * Client request factory implementation for Hazelcast
 */
public class HazelcastClientRequestFactory implements ClientRequestFactory {

  @Override
  public ClearCollectionsClientRequest newClearCollectionsClientRequest(final String... collections) {
    // A call with no names, such as newClearCollectionsClientRequest(), takes this branch and uses
    // the no-argument constructor instead of passing an empty set; a null array fails here on
    // length.
    if (collections.length == 0) return new ClearCollectionsClientRequestImpl();
    // Duplicates collapse before the request sees them: for ("A", "B", "A") the request receives
    // the set [A, B].
    return new ClearCollectionsClientRequestImpl(ImmutableSet.copyOf(collections));
  }

  
  @Override
  public ClearCollectionsClientRequest newClearCollectionsClientRequest(final String[] collections, TimeRange timeRange){
    // There is no empty check here, so a zero-length array yields an empty set paired with the
    // time range, and a null array or a null name fails inside copyOf.
    return new ClearCollectionsClientRequestImpl(ImmutableSet.copyOf(collections), timeRange);
  }

  @Override
  public DeleteCollectionsClientRequest newDeleteCollectionsClientRequest(final String... collections) {
    // Delete follows the same empty-list rule as clear: zero names select the no-argument
    // constructor.
    if (collections.length == 0) return new DeleteCollectionsClientRequestImpl();
    return new DeleteCollectionsClientRequestImpl(ImmutableSet.copyOf(collections));
  }

  @Override
  public AggregateCollectionsClientRequest newAggregateCollectionsClientRequest(final String... collections) {
    // Aggregate uses the same split, so an empty call and a call with names reach different
    // constructors.
    if (collections.length == 0) return new AggregateCollectionsClientRequestImpl();
    // Names copied here ignore their order of arrival beyond first occurrence, so ("X", "Y", "X")
    // becomes [X, Y].
    return new AggregateCollectionsClientRequestImpl(ImmutableSet.copyOf(collections));
  }

  @Override
  public GetAvailableCollectionsClientRequest newGetAvailableCollectionsRequest() {
    return new GetAvailableCollectionsClientRequestImpl();
  }

  @Override
  public GetServerStatisticsClientRequest newGetServerStatisticsClientRequest() {
    return new GetServerStatisticsClientRequestImpl();
  }

  @Override
  public GetServerStatisticsByAddressClientRequest newGetServerStatisticsByAddressClientRequest(
    final ImmutableSet<String> collectionNames,
    final String address
  ) {
    // The caller already supplies an ImmutableSet, so no copy or empty check happens here, and an
    // empty set reaches the request as is.
    return new GetServerStatisticsByAddressClientRequestImpl(collectionNames, address);
  }

  @Override
  public GetCollectionTimeRangeClientRequest newGetCollectionTimeRangeClientRequest(final String collectionName) {
    return new GetCollectionTimeRangeClientRequestImpl(collectionName);
  }

  @Override
  public GetEventsSinceClientRequest newGetEventsSinceClientRequest(final long timestamp) {
    // The timestamp is forwarded unchecked, so zero or negative values reach the request
    // unchanged.
    return new GetEventsSinceClientRequestImpl(timestamp);
  }

  @Override
  public GetPossibleValuesClientRequest newGetPossibleValuesClientRequest(
    final AppAttributeMapping mapping,
    final ImmutableSet<String> collectionNames,
    final GroupByLevels[] levels
  ) {
    return new GetPossibleValuesClientRequestImpl(mapping, collectionNames, levels);
  }

  @Override
  @Deprecated
  public InsertClientRequest newInsertClientRequest(final AppAttributeMapping mapping, final VBDRecord[] records) {
    // This deprecated method takes the same arguments as newInsertWithResultsClientRequest but
    // builds the plain insert request type.
    return new InsertClientRequestImpl(mapping, records);
  }

  @Override
  public InsertWithResultsClientRequest newInsertWithResultsClientRequest(
    final AppAttributeMapping mapping,
    final VBDRecord[] records
  ) {
    return new InsertWithResultsClientRequestImpl(mapping, records);
  }

  @Override
  public QueryClientRequest newQueryClientRequest(final AppAttributeMapping mapping, final Query query) {
    return new QueryClientRequestImpl(mapping, query);
  }

  @Override
  public UpdateCollectionConfigurationClientRequest newUpdateCollectionConfigurationClientRequest(final CollectionConfiguration configuration) {
    // The configuration object itself is handed over, with no copy made by this factory.
    return new UpdateCollectionConfigurationClientRequestImpl(configuration);
  }

  @Override
  public SynchronizeCollectionClientRequest newSynchronizeCollectionClientRequest(final AppAttributeMapping mapping, final String collectionName) {
    // The mapping and the collection name go to the request without a null or empty check here.
    return new SynchronizeCollectionClientRequestImpl(mapping, collectionName);
  }

  @Override
  public StopSynchronizationClientRequest newStopSynchronizationClientRequest(final String collectionName) {
    return new StopSynchronizationClientRequestImpl(collectionName);
  }

  @Override
  public GetSynchronizationProgressClientRequest newGetSynchronizationProgressClientRequest(final String collectionName) {
    return new GetSynchronizationProgressClientRequestImpl(collectionName);
  }

  @Override
  public PingClientRequest newPingClientRequest() {
    return new PingClientRequestImpl();
  }

  @Override
  public BrowseCollectionClientRequest newBrowseCollectionClientRequest(final AppAttributeMapping mapping, final String collectionName, final BrowseToken token) {
    return new BrowseCollectionClientRequestImpl(mapping, collectionName, token);
  }

  @Override
  public LoadCollectionsClientRequest newLoadCollectionsClientRequest(final String... collections) {
    // Unlike clear, delete and aggregate, this method has no branch for an empty list, so zero
    // names give an empty ImmutableSet, and a null name throws before any request exists.
    return new LoadCollectionsClientRequestImpl(ImmutableSet.copyOf(collections));
  }
}
