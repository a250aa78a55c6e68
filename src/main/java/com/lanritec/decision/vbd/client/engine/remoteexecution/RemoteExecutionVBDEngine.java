/*
 * Implements VBDEngine by turning each call into a client request built by ClientRequestFactory.
 * It runs the matching request Job through a ClientClusterExecutor, then unwraps the value from
 * the returned ClientRequestJobResult. Insert and query calls are timed with MetricRegistry
 * timers, and inserts also mark a meter with the record count. Exceptions from the executor are
 * passed to ExceptionUtil.rethrow. Node statistics, partition keys and collection initialisation
 * throw UnsupportedOperationException. getCollectionConfiguration answers locally with a default
 * configuration. Instances come only from the nested builder, which hands its four fields to the
 * private constructor.
 */
package com.lanritec.decision.vbd.client.engine.remoteexecution;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.collect.ImmutableSet;
import com.lanritec.decision.vbd.browse.BrowseResult;
import com.lanritec.decision.vbd.browse.BrowseToken;
import com.lanritec.decision.vbd.client.PossibleValues;
import com.lanritec.decision.vbd.client.TimeRange;
import com.lanritec.decision.vbd.client.VBDRecord;
import com.lanritec.decision.vbd.client.engine.remoteexecution.job.ClientRequestJobResult;
import com.lanritec.decision.vbd.client.engine.remoteexecution.job.ClientRequestJobs.AggregateCollectionsClientRequestJob;
import com.lanritec.decision.vbd.client.engine.remoteexecution.job.ClientRequestJobs.BrowseCollectionClientRequestJob;
import com.lanritec.decision.vbd.client.engine.remoteexecution.job.ClientRequestJobs.ClearCollectionsClientRequestJob;
import com.lanritec.decision.vbd.client.engine.remoteexecution.job.ClientRequestJobs.DeleteCollectionsClientRequestJob;
import com.lanritec.decision.vbd.client.engine.remoteexecution.job.ClientRequestJobs.GetAvailableCollectionsClientRequestJob;
import com.lanritec.decision.vbd.client.engine.remoteexecution.job.ClientRequestJobs.GetCollectionTimeRangeClientRequestJob;
import com.lanritec.decision.vbd.client.engine.remoteexecution.job.ClientRequestJobs.GetEventsSinceClientRequestJob;
import com.lanritec.decision.vbd.client.engine.remoteexecution.job.ClientRequestJobs.GetPossibleValuesClientRequestJob;
import com.lanritec.decision.vbd.client.engine.remoteexecution.job.ClientRequestJobs.GetServerStatisticsClientRequestJob;
import com.lanritec.decision.vbd.client.engine.remoteexecution.job.ClientRequestJobs.GetSynchronizationProgressClientRequestJob;
import com.lanritec.decision.vbd.client.engine.remoteexecution.job.ClientRequestJobs.InsertClientRequestJob;
import com.lanritec.decision.vbd.client.engine.remoteexecution.job.ClientRequestJobs.InsertWithResultsClientRequestJob;
import com.lanritec.decision.vbd.client.engine.remoteexecution.job.ClientRequestJobs.LoadCollectionsClientRequestJob;
import com.lanritec.decision.vbd.client.engine.remoteexecution.job.ClientRequestJobs.PingClientRequestJob;
import com.lanritec.decision.vbd.client.engine.remoteexecution.job.ClientRequestJobs.QueryClientRequestJob;
import com.lanritec.decision.vbd.client.engine.remoteexecution.job.ClientRequestJobs.StopSynchronizationClientRequestJob;
import com.lanritec.decision.vbd.client.engine.remoteexecution.job.ClientRequestJobs.SynchronizeCollectionClientRequestJob;
import com.lanritec.decision.vbd.client.engine.remoteexecution.job.ClientRequestJobs.UpdateCollectionConfigurationClientRequestJob;
import com.lanritec.decision.vbd.client.request.ClientRequestFactory;
import com.lanritec.decision.vbd.configuration.CollectionConfiguration;
import com.lanritec.decision.vbd.event.Event;
import com.lanritec.decision.vbd.insert.InsertResults;
import com.lanritec.decision.vbd.prpcconfig.PRPCConfig;
import com.lanritec.decision.vbd.prpcconfig.impl.PRPCConfigImpl;
import com.lanritec.decision.vbd.query.Query;
import com.lanritec.decision.vbd.query.QueryResult;
import com.lanritec.decision.vbd.query.impl.GroupByLevels;
import com.lanritec.decision.vbd.service.collection.partition.PartitionKey;
import com.lanritec.decision.vbd.service.engine.VBDEngine;
import com.lanritec.decision.vbd.service.statistics.NodeStatistics;
import com.lanritec.decision.vbd.service.statistics.ServerStatistics;
import com.lanritec.decision.vbd.sync.SynchronizationProgress;
import com.lanritec.decision.vbd.util.ExceptionUtil;

import java.util.Collection;
import java.util.List;

public class RemoteExecutionVBDEngine implements VBDEngine {

	/**
	 * Supplies the app attribute mapping sent with insert, query, possible-values, synchronize and
	 * browse requests.
	 */
	protected final PRPCConfig config;
	private final ClientClusterExecutor clientClusterExecutor;
	private final ClientRequestFactory clientRequestFactory;
	private final Timer insertTimer;
	private final Meter insertMeter;
	private final Timer queryTimer;

	/**
	 * Private, so instances come only from the builder; metricRegistry must be non-null, because
	 * three metrics are fetched from it here.
	 */
	private RemoteExecutionVBDEngine(ClientClusterExecutor clientClusterExecutor,
									 ClientRequestFactory clientRequestFactory,
									 PRPCConfig config,
									 MetricRegistry metricRegistry) {
		this.config = config;
		this.clientClusterExecutor = clientClusterExecutor;
		this.clientRequestFactory = clientRequestFactory;
		// The metric names are fixed, so every engine built on the same registry shares these two
		// timers and this meter.
		this.insertTimer = metricRegistry.timer("com.lanritec.decision.vbd.client.insertTimer");
		this.insertMeter = metricRegistry.meter("com.lanritec.decision.vbd.client.insertMeter");
		this.queryTimer = metricRegistry.timer("com.lanritec.decision.vbd.client.queryTimer");
	}

	@Override
	@Deprecated
	public void insert(VBDRecord... records) {
		// The timer starts before the request is built, so building the request counts toward
		// insertTimer.
		final Timer.Context timerContext = insertTimer.time();
		try {
			clientClusterExecutor.execute(InsertClientRequestJob.class, clientRequestFactory.newInsertClientRequest(config.getAppAttributeMapping(), records));
			// Marked only after execute returns, so a failed insert adds nothing; the count is
			// records.length, e.g. 3 for three records passed.
			insertMeter.mark(records.length);
		} catch (Exception e) { // NOSONAR important to close timer context in any case
			ExceptionUtil.rethrow(e);
		} finally {
			// Stopping in finally records the elapsed time for failed calls too.
			timerContext.stop();
		}
	}

	@Override
	public InsertResults insertWithResults(VBDRecord... records) {
		final Timer.Context timerContext = insertTimer.time();
		try {
			ClientRequestJobResult<InsertResults> results = clientClusterExecutor.execute(InsertWithResultsClientRequestJob.class,
					clientRequestFactory.newInsertWithResultsClientRequest(config.getAppAttributeMapping(), records));
			insertMeter.mark(records.length);
			return results.getResult();
		} catch (Exception e) {
			throw ExceptionUtil.rethrow(e);
		} finally {
			timerContext.stop();
		}
	}

	@Override
	public QueryResult query(Query query) {
		// Timed by queryTimer; the executor's result wrapper is unwrapped to the QueryResult.
		final Timer.Context timerContext = queryTimer.time();
		try {

			final ClientRequestJobResult<QueryResult> result = clientClusterExecutor.execute(QueryClientRequestJob.class,
					clientRequestFactory.newQueryClientRequest(config.getAppAttributeMapping(), query));

			return result.getResult();

		} catch (Exception e) {
			throw ExceptionUtil.rethrow(e);
		} finally {
			timerContext.stop();
		}
	}

	@Override
	public void clearCollections(String... collectionNames)  {
		try {
			clientClusterExecutor.execute(ClearCollectionsClientRequestJob.class, clientRequestFactory.newClearCollectionsClientRequest(collectionNames));
		} catch (Exception e) {
			throw ExceptionUtil.rethrow(e);
		}
	}

	@Override
	public void clearCollections(String[] collectionNames, TimeRange timeRange) {
		try {
			clientClusterExecutor.execute(ClearCollectionsClientRequestJob.class, clientRequestFactory.newClearCollectionsClientRequest(collectionNames, timeRange));
		} catch (Exception e) {
			throw ExceptionUtil.rethrow(e);
		}
	}

	@Override
	public void clearAllCollections() {
		try {
			clientClusterExecutor.execute(ClearCollectionsClientRequestJob.class, clientRequestFactory.newClearCollectionsClientRequest());
		} catch (Exception e) {
			throw ExceptionUtil.rethrow(e);
		}
	}

	@Override
	@SuppressWarnings("squid:S3776")
	public void deleteCollections(String... collectionNames) {
		try {
			clientClusterExecutor.execute(DeleteCollectionsClientRequestJob.class, clientRequestFactory.newDeleteCollectionsClientRequest(collectionNames));
		} catch (Exception e) {
			throw ExceptionUtil.rethrow(e);
		}
	}

	@Override
	public void aggregateCollections(String... collectionNames) {
		try {
			clientClusterExecutor.execute(AggregateCollectionsClientRequestJob.class, clientRequestFactory.newAggregateCollectionsClientRequest(collectionNames));
		} catch (Exception e) {
			throw ExceptionUtil.rethrow(e);
		}
	}

	@Override
	public void deleteAllCollections() {
		try {
			clientClusterExecutor.execute(DeleteCollectionsClientRequestJob.class, clientRequestFactory.newDeleteCollectionsClientRequest());
		} catch (Exception e) {
			throw ExceptionUtil.rethrow(e);
		}
	}

	@Override
	public void updateCollectionConfiguration(CollectionConfiguration configuration) {
		try {
			clientClusterExecutor.execute(UpdateCollectionConfigurationClientRequestJob.class, clientRequestFactory.newUpdateCollectionConfigurationClientRequest(configuration));
		} catch (Exception e) {
			throw ExceptionUtil.rethrow(e);
		}
	}

	@Override
	public Collection<CollectionConfiguration> getAvailableCollections() {
		try {
			ClientRequestJobResult<Collection<CollectionConfiguration>> result = clientClusterExecutor.execute(GetAvailableCollectionsClientRequestJob.class, clientRequestFactory.newGetAvailableCollectionsRequest());
			Collection<CollectionConfiguration> collections = result.getResult();
			// A new local PRPCConfigImpl, which shadows the injected config field, is used here.
			PRPCConfigImpl config = new PRPCConfigImpl();
			config.getDataSetProperties(new RemoteExecutionVBDEngineClosure(this, collections));
			return collections;
		} catch (Exception e) {
			throw ExceptionUtil.rethrow(e);
		}
	}

	@Override
	public CollectionConfiguration getCollectionConfiguration(String collectionName) {
		return CollectionConfiguration.getDefaultCollectionConfiguration(collectionName);
	}

	@Override
	public TimeRange getCollectionTimeRange(String collectionName) {
		try {
			ClientRequestJobResult<TimeRange> result = clientClusterExecutor.execute(GetCollectionTimeRangeClientRequestJob.class, clientRequestFactory.newGetCollectionTimeRangeClientRequest(collectionName));
			return result.getResult();
		} catch (Exception e) {
			throw ExceptionUtil.rethrow(e);
		}
	}

	@Override
	public NodeStatistics getNodeStatistics() {
		throw new UnsupportedOperationException("Operation not supported");
	}

	@Override
	public ServerStatistics getServerStatistics()  {
		try {
			ClientRequestJobResult<ServerStatistics> result = clientClusterExecutor.execute(GetServerStatisticsClientRequestJob.class, clientRequestFactory.newGetServerStatisticsClientRequest());
			return result.getResult();
		} catch (Exception e) {
			throw ExceptionUtil.rethrow(e);
		}
	}

	@Override
	public PossibleValues getPossibleValues(String[] collectionNames, GroupByLevels... levels) {
		try {
			ClientRequestJobResult<PossibleValues> result = clientClusterExecutor.execute(GetPossibleValuesClientRequestJob.class,
					clientRequestFactory.newGetPossibleValuesClientRequest(config.getAppAttributeMapping(),
							ImmutableSet.copyOf(collectionNames), levels));
			return result.getResult();
		} catch (Exception e) {
			throw ExceptionUtil.rethrow(e);
		}
	}

	@Override
	public PossibleValues getPossibleValues(GroupByLevels... levels) {
		try {
			ClientRequestJobResult<PossibleValues> result = clientClusterExecutor.execute(GetPossibleValuesClientRequestJob.class,
					clientRequestFactory.newGetPossibleValuesClientRequest(config.getAppAttributeMapping(),
							ImmutableSet.of(), levels));
			return result.getResult();
		} catch (Exception e) {
			throw ExceptionUtil.rethrow(e);
		}
	}

	@Override
	public List<Event> getEventsSince(long timestamp) {
		try {
			ClientRequestJobResult<List<Event>> result = clientClusterExecutor.execute(GetEventsSinceClientRequestJob.class,
					clientRequestFactory.newGetEventsSinceClientRequest(timestamp));
			return result.getResult();
		} catch (Exception e) {
			throw ExceptionUtil.rethrow(e);
		}
	}

	@Override
	public PartitionKey getPartitionKeyFor(String collectionName) {
		throw new UnsupportedOperationException("Operation not supported");
	}

	@Override
	public void initializeCollections() {
		throw new UnsupportedOperationException("Operation not supported");
	}

	@Override
	public void synchronizeCollection(String collectionName) {
		try {
			clientClusterExecutor.execute(SynchronizeCollectionClientRequestJob.class,
					clientRequestFactory.newSynchronizeCollectionClientRequest(config.getAppAttributeMapping(), collectionName));
		} catch (Exception e) {
			throw ExceptionUtil.rethrow(e);
		}
	}

	@Override
	public SynchronizationProgress getSynchronizationProgress(String collectionName) {
		// Assigned only on success; any failure leaves through the catch, so the final return
		// hands back the unwrapped result.
		SynchronizationProgress progress = null;
		try {
			ClientRequestJobResult<SynchronizationProgress> result = clientClusterExecutor.execute(GetSynchronizationProgressClientRequestJob.class,
					clientRequestFactory.newGetSynchronizationProgressClientRequest(collectionName));
			progress = result.getResult();
		} catch (Exception e) {
			throw ExceptionUtil.rethrow(e);
		}

		return progress;
	}

	@Override
	public void stopSynchronization(String collectionName) {
		try {
			clientClusterExecutor.execute(StopSynchronizationClientRequestJob.class,
					clientRequestFactory.newStopSynchronizationClientRequest(collectionName));
		} catch (Exception e) {
			throw ExceptionUtil.rethrow(e);
		}
	}

	@Override
	public void ping() {
		try {
			clientClusterExecutor.execute(PingClientRequestJob.class, clientRequestFactory.newPingClientRequest());
		} catch (Exception e) {
			throw ExceptionUtil.rethrow(e);
		}
	}

	@Override
	public BrowseResult browseCollection(BrowseToken token, String collectionName) {
		try {
			ClientRequestJobResult<BrowseResult> result = clientClusterExecutor.execute(BrowseCollectionClientRequestJob.class,
					clientRequestFactory.newBrowseCollectionClientRequest(config.getAppAttributeMapping(), collectionName, token));
			return result.getResult();
		} catch (Exception e) {
			throw ExceptionUtil.rethrow(e);
		}
	}

	@Override
	public void loadCollections(String... collectionNames) {
		try {
			clientClusterExecutor.execute(LoadCollectionsClientRequestJob.class, clientRequestFactory.newLoadCollectionsClientRequest(collectionNames));
		} catch (Exception e) {
			throw ExceptionUtil.rethrow(e);
		}
	}

	/**
	 * Mutable builder with no validation: unset fields reach the constructor as null, and a null
	 * metric registry fails there.
	 */
	public static final class RemoteExecutionClientEngineBuilder {
		PRPCConfig config;
		ClientClusterExecutor clientClusterExecutor;
		ClientRequestFactory clientRequestFactory;
		MetricRegistry metricRegistry;

		private RemoteExecutionClientEngineBuilder() {
		}

		public static RemoteExecutionClientEngineBuilder newBuilder() {
			return new RemoteExecutionClientEngineBuilder();
		}

		public RemoteExecutionClientEngineBuilder withConfig(PRPCConfig config) {
			this.config = config;
			return this;
		}

		public RemoteExecutionClientEngineBuilder withClientClusterExecutor(ClientClusterExecutor clientClusterExecutor) {
			this.clientClusterExecutor = clientClusterExecutor;
			return this;
		}

		public RemoteExecutionClientEngineBuilder withClientRequestFactory(ClientRequestFactory clientRequestFactory) {
			this.clientRequestFactory = clientRequestFactory;
			return this;
		}

		public RemoteExecutionClientEngineBuilder withMetricRegistry(MetricRegistry metricRegistry) {
			this.metricRegistry = metricRegistry;
			return this;
		}

		/**
		 * Each call creates a new engine from the current fields, so one builder can produce
		 * several engines.
		 */
		public RemoteExecutionVBDEngine build() {
			return new RemoteExecutionVBDEngine(clientClusterExecutor, clientRequestFactory, config, metricRegistry);
		}
	}
}
