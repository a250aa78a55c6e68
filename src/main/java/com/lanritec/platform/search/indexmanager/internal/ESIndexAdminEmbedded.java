/*
 * Implements the index administration steps of AbstractIndexAdmin against the embedded search
 * node, through the node's own transport client. Every call fetches the client anew from the
 * search provider and blocks on get() until the cluster answers. Index statuses are gathered under
 * a timeout handler, which yields an empty map when the time runs out. Node counting is left to
 * the search manager.
 */
package com.lanritec.platform.search.indexmanager.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSCreateIndexRequestException;
import com.lanritec.belvarex.priv.search.nextgen.IndexRequestContent;
import com.lanritec.belvarex.priv.search.nextgen.IndexStatus;
import com.lanritec.platform.search.ConnectorOptionProvider;
import com.lanritec.platform.search.SearchProvider;
import com.lanritec.platform.search.infrastructure.es.ESTimeouts;
import com.lanritec.platform.search.infrastructure.es.TimeoutHandler;
import com.lanritec.platform.search.searchmanager.SearchManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.ResourceAlreadyExistsException;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.admin.indices.stats.IndexStats;
import org.elasticsearch.action.admin.indices.stats.IndicesStatsResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.health.ClusterIndexHealth;
import org.elasticsearch.cluster.health.ClusterShardHealth;
import org.elasticsearch.cluster.metadata.IndexMetaData;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.cluster.metadata.RepositoryMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.index.reindex.DeleteByQueryAction;
import org.elasticsearch.node.Node;
import org.elasticsearch.snapshots.SnapshotState;

/**
 * Index administration on the embedded search node, through the node's own client.
 */
public class ESIndexAdminEmbedded extends AbstractIndexAdmin {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	/**
	 * Mapping type under which index mappings are read.
	 */
	private static final String DEFAULT_TYPE = "def";
	private static final String INDICES_STATUSES_OPERATION = "Fetching indices statuses";

	private final SearchManager searchManager;
	/**
	 * Gives the time limit for fetchIndexStatuses and applies it to both the health and stats
	 * calls.
	 */
	private final TimeoutHandler statusesTimeoutHandler;

	public ESIndexAdminEmbedded(SearchProvider searchProvider, SearchManager searchManager,
			ConnectorOptionProvider connectorOptionProvider) {
		super(searchProvider);
		this.searchManager = searchManager;
		this.statusesTimeoutHandler = new TimeoutHandler(connectorOptionProvider, oLog,
				ESTimeouts.ES_INDEX_ADMIN_INDICES_STATUSES_TIMEOUT);
	}

	private Client getClient() {
		// The search node must be an embedded Node. Any other object fails this cast with
		// ClassCastException.
		return ((Node) searchProvider.getSearchNode()).client();
	}

	@Override
	public boolean createIndex(String indexName, IndexRequestContent indexContent) {
		validateIndexName(indexName);
		validateIndexRequestContent(indexContent);
		Map<String, Object> request = computeCreateIndexRequestJSON(indexContent);
		// A null request means the settings and mappings could not be built, and the index is not
		// created.
		if (request == null) {
			throw new FTSCreateIndexRequestException("Unable to build the settings and mappings of index " + indexName);
		}
		try {
			return getClient().admin().indices().prepareCreate(indexName).setSource(request).get().isAcknowledged();
		} catch (ResourceAlreadyExistsException e) {
			oLog.infoForced("Index [%s] exists already", indexName);
			return true;
		}
	}

	@Override
	protected void executeUpdateSettings(String indexName, Map<String, Object> settings) {
		getClient().admin().indices().prepareUpdateSettings(indexName).setSettings(settings).get();
	}

	@Override
	protected void executeRefreshRequest(String indexName) {
		getClient().admin().indices().prepareRefresh(indexName).get();
	}

	@Override
	protected void executeOptimizeIndex(String indexName) {
		// Force merge down to a single segment per shard.
		getClient().admin().indices().prepareForceMerge(indexName).setMaxNumSegments(1).get();
	}

	@Override
	protected void executeOpenRequest(String indexName) {
		getClient().admin().indices().prepareOpen(indexName).get();
	}

	@Override
	protected void executeCloseRequest(String indexName) {
		getClient().admin().indices().prepareClose(indexName).get();
	}

	@Override
	protected void executeDeleteRequest(String indexName) {
		getClient().admin().indices().prepareDelete(indexName).get();
	}

	@Override
	protected boolean executeIndexExists(String indexName) {
		return getClient().admin().indices().prepareExists(indexName).get().isExists();
	}

	/**
	 * Deletes every document except the meta info and key property documents.
	 */
	@Override
	protected boolean executeTruncateIndex(String indexName) {
		// The delete-by-query blocks until done. Its response is not inspected, so the method
		// returns true whenever no exception is thrown.
		DeleteByQueryAction.INSTANCE.newRequestBuilder(getClient()).filter(getTruncateIndexBoolQueryBuilder())
				.source(indexName).get();
		return true;
	}

	@Override
	protected String executeGetSetting(String indexName, String setting) {
		return getClient().admin().indices().prepareGetSettings(indexName).get().getSetting(indexName, setting);
	}

	@Override
	protected Map<String, Object> executeGetMappingRequest(String indexName) {
		ImmutableOpenMap<String, MappingMetaData> mappings = getClient().admin().indices().prepareGetMappings(indexName)
				.get().mappings().get(indexName);
		// A null result means either no mappings for that index or none under the "def" type.
		MappingMetaData mapping = mappings == null ? null : mappings.get(DEFAULT_TYPE);
		return mapping == null ? null : mapping.getSourceAsMap();
	}

	@Override
	public int getReplicaCount(String indexName) {
		// The replica count is read as a string setting and parsed to an int.
		return Integer.parseInt(getSetting(indexName, IndexMetaData.SETTING_NUMBER_OF_REPLICAS));
	}

	/**
	 * A write quorum is there when each shard of the index has a majority of its copies active (one
	 * active copy when there is at most one replica).
	 */
	@Override
	public boolean isQuorumAvailable(String indexName) {
		validateIndexName(indexName);
		ClusterIndexHealth health = getClient().admin().cluster().prepareHealth(indexName).get().getIndices().get(indexName);
		// An index missing from the health response counts as having no quorum.
		if (health == null) {
			return false;
		}
		int replicas = health.getNumberOfReplicas();
		// With 2 replicas there are 3 copies, so the quorum is 3/2+1 = 2. With 4 replicas, 5/2+1 =
		// 3. With 0 or 1 replicas, 1 active copy suffices.
		int quorum = replicas > 1 ? (replicas + 1) / 2 + 1 : 1;
		for (ClusterShardHealth shard : health.getShards().values()) {
			if (shard.getActiveShards() < quorum) {
				return false;
			}
		}
		return true;
	}

	@Override
	public IndexStatus getIndexStatus(String indexName) {
		// The result is null when the status fetch timed out, since the map is then empty.
		return fetchIndexStatuses(Collections.singleton(indexName)).get(indexName);
	}

	/**
	 * Indices the node does not have are reported as not existing; the others through
	 * {@link IndexStatusConverter}. A timeout gives an empty map.
	 */
	@Override
	public Map<String, IndexStatus> fetchIndexStatuses(Set<String> indexNames) {
		return statusesTimeoutHandler.withTimeoutHandling(INDICES_STATUSES_OPERATION, Collections.<String, IndexStatus>emptyMap(),
				timeValue -> {
					Map<String, IndexStatus> statuses = new HashMap<>();
					// These maps grow over the loop and are handed to IndexStatusConverter, which
					// looks each index up by name.
					Map<String, IndexStatus.State> states = new HashMap<>();
					Map<String, IndexStats> stats = new HashMap<>();
					Map<String, Long> creationDates = new HashMap<>();
					for (String indexName : indexNames) {
						// Uses the inherited indexExists. A missing index gets a status built with
						// false and no further calls.
						if (!indexExists(indexName)) {
							statuses.put(indexName, new IndexStatus(false));
							continue;
						}
						ClusterHealthResponse health = getClient().admin().cluster().prepareHealth(indexName)
								.setTimeout(timeValue).get(timeValue);
						ClusterIndexHealth indexHealth = health.getIndices().get(indexName);
						// The state is recorded only when the health response contains the index.
						if (indexHealth != null) {
							states.put(indexName, IndexHealthConverter.toIndexState(indexHealth.getStatus()));
						}
						IndicesStatsResponse indexStats = getClient().admin().indices().prepareStats(indexName).setDocs(true)
								.setStore(true).get(timeValue);
						if (indexStats.getIndex(indexName) != null) {
							stats.put(indexName, indexStats.getIndex(indexName));
						}
						// Reads the creation date setting and parses it through the inherited
						// parseIndexCreationDate.
						creationDates.put(indexName, parseIndexCreationDate(executeGetSetting(indexName, INDEX_CREATION_DATE)));
						statuses.put(indexName, IndexStatusConverter.from(indexName, states, stats, creationDates));
					}
					return statuses;
				});
	}

	@Override
	public String[] getIndicesInfo() {
		// Lists every concrete index in the cluster state metadata, with no prefix filtering.
		return getClient().admin().cluster().prepareState().setMetaData(true).get().getState().getMetaData()
				.getConcreteAllIndices();
	}

	/**
	 * Snapshots the indices into the first snapshot repository the cluster has; false when it has
	 * none or the snapshot did not succeed.
	 */
	@Override
	public boolean createSnapshot(String... indexNames) {
		List<RepositoryMetaData> repositories = getClient().admin().cluster().prepareGetRepositories().get().repositories();
		if (repositories.isEmpty()) {
			oLog.warnForced("No snapshot repository is registered on the search cluster; no snapshot taken");
			return false;
		}
		// The snapshot name carries the current time in milliseconds, e.g. "snapshot-" followed by
		// the epoch millis.
		String snapshot = "snapshot-" + System.currentTimeMillis();
		// Only the first repository returned is used. With waitForCompletion the response carries
		// the final state, and only SUCCESS returns true.
		return getClient().admin().cluster().prepareCreateSnapshot(repositories.get(0).name(), snapshot).setIndices(indexNames)
				.setWaitForCompletion(true).get().getSnapshotInfo().state() == SnapshotState.SUCCESS;
	}

	/**
	 * The number of nodes the search manager finds in the cluster.
	 */
	@Override
	public int getNumOfNodesInCluster() {
		return searchManager.getNodeIdsFromSearchCluster().size();
	}
}
