/*
 * Implements the index administration steps of AbstractIndexAdmin as REST calls to a search
 * cluster. Each index name is qualified through the name provider before it goes into a URL, and
 * names read back from responses are looked up under that qualified form. REST failures become
 * IndexNotFoundException when the cluster reports a missing index, and a cluster-request exception
 * otherwise. Index creation handles the already-exists error itself and treats it as success.
 */
package com.lanritec.platform.search.indexmanager.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSClusterRequestFailedException;
import com.lanritec.belvarex.priv.search.nextgen.FTSCreateIndexRequestException;
import com.lanritec.belvarex.priv.search.nextgen.IndexRequestContent;
import com.lanritec.belvarex.priv.search.nextgen.IndexStatus;
import com.lanritec.platform.search.SearchProvider;
import com.lanritec.platform.search.internal.ESIndexNameProvider;
import com.lanritec.platform.search.internal.ESRestCalls;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elasticsearch.index.IndexNotFoundException;

/**
 * Index administration of a search cluster reached over HTTP. The names callers give are qualified
 * by the index name provider, and the names listed back lose that prefix, so that several
 * installations can share one cluster.
 */
public class ESIndexAdminHTTP extends AbstractIndexAdmin {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static final String DEFAULT_TYPE = "def";

	private final ESIndexNameProvider indexNameProvider;

	public ESIndexAdminHTTP(SearchProvider searchProvider, ESIndexNameProvider indexNameProvider) {
		super(searchProvider);
		this.indexNameProvider = indexNameProvider;
	}

	private String path(String indexName) {
		// Every index path is built from the qualified name, never from the name the caller gave.
		return "/" + indexNameProvider.generateIndexName(indexName);
	}

	/**
	 * indexName is used only to build IndexNotFoundException, with the unqualified name. Callers
	 * without an index pass null.
	 */
	private JsonNode call(String method, String endpoint, Map<String, String> params, Object body, String indexName) {
		try {
			return ESRestCalls.call(searchProvider, method, endpoint, params, body);
		} catch (IOException e) {
			// The error type string the cluster returns decides the exception. Only a missing
			// index maps to IndexNotFoundException.
			if ("index_not_found_exception".equals(ESRestCalls.errorType(e))) {
				throw new IndexNotFoundException(indexName);
			}
			throw new FTSClusterRequestFailedException("Full text search cluster request failed: " + method + " " + endpoint, e);
		}
	}

	@Override
	public boolean createIndex(String indexName, IndexRequestContent indexContent) {
		validateIndexName(indexName);
		validateIndexRequestContent(indexContent);
		Map<String, Object> request = computeCreateIndexRequestJSON(indexContent);
		if (request == null) {
			throw new FTSCreateIndexRequestException("Unable to build the settings and mappings of index " + indexName);
		}
		try {
			// The call goes to ESRestCalls directly rather than through call, so the
			// already-exists error can be caught here. A missing "acknowledged" field reads as
			// false.
			return ESRestCalls.call(searchProvider, "PUT", path(indexName), null, request).path("acknowledged").asBoolean();
		} catch (IOException e) {
			if ("index_already_exists_exception".equals(ESRestCalls.errorType(e))) {
				oLog.infoForced("Index [%s] exists already", indexName);
				return true;
			}
			throw new FTSCreateIndexRequestException("Failed to create index " + indexName, e);
		}
	}

	@Override
	protected void executeUpdateSettings(String indexName, Map<String, Object> settings) {
		call("PUT", path(indexName) + "/_settings", null, settings, indexName);
	}

	@Override
	protected void executeRefreshRequest(String indexName) {
		call("POST", path(indexName) + "/_refresh", null, null, indexName);
	}

	@Override
	protected void executeOptimizeIndex(String indexName) {
		// max_num_segments=1 merges each shard down to one segment.
		call("POST", path(indexName) + "/_forcemerge", Collections.singletonMap("max_num_segments", "1"), null, indexName);
	}

	@Override
	protected void executeOpenRequest(String indexName) {
		call("POST", path(indexName) + "/_open", null, null, indexName);
	}

	@Override
	protected void executeCloseRequest(String indexName) {
		call("POST", path(indexName) + "/_close", null, null, indexName);
	}

	@Override
	protected void executeDeleteRequest(String indexName) {
		call("DELETE", path(indexName), null, null, indexName);
	}

	@Override
	protected boolean executeIndexExists(String indexName) {
		try {
			// Only status 200 counts as existing. Any other status, such as 404, gives false.
			return ESRestCalls.status(searchProvider, path(indexName)) == 200;
		} catch (IOException e) {
			throw new FTSClusterRequestFailedException("Full text search cluster request failed: HEAD " + path(indexName), e);
		}
	}

	/**
	 * Deletes every document except the meta info and key property documents.
	 */
	@Override
	protected boolean executeTruncateIndex(String indexName) {
		// The bool query's toString yields its JSON, wrapped here as the "query" field of the
		// request body.
		String body = "{\"query\":" + getTruncateIndexBoolQueryBuilder().toString() + "}";
		call("POST", path(indexName) + "/_delete_by_query", null, body, indexName);
		return true;
	}

	@Override
	protected String executeGetSetting(String indexName, String setting) {
		// flat_settings=true returns keys such as "index.number_of_replicas" as single fields, so
		// the one-step path below finds them.
		JsonNode settings = call("GET", path(indexName) + "/_settings", Collections.singletonMap("flat_settings", "true"), null, indexName);
		JsonNode value = settings.path(indexNameProvider.generateIndexName(indexName)).path("settings").path(setting);
		// An absent or JSON-null setting gives null. Other values are returned as text.
		return value.isMissingNode() || value.isNull() ? null : value.asText();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Map<String, Object> executeGetMappingRequest(String indexName) {
		JsonNode mappings = call("GET", path(indexName) + "/_mapping/" + DEFAULT_TYPE, null, null, indexName);
		// The response is keyed by the qualified index name, then "mappings", then the type.
		JsonNode mapping = mappings.path(indexNameProvider.generateIndexName(indexName)).path("mappings").path(DEFAULT_TYPE);
		return mapping.isMissingNode() ? null : ESRestCalls.MAPPER.convertValue(mapping, Map.class);
	}

	@Override
	public int getReplicaCount(String indexName) {
		// Parses the replica setting read through the inherited getSetting.
		return Integer.parseInt(getSetting(indexName, "index.number_of_replicas"));
	}

	/**
	 * A write quorum is there when each shard of the index has a majority of its copies active (one
	 * active copy when there is at most one replica).
	 */
	@Override
	public boolean isQuorumAvailable(String indexName) {
		validateIndexName(indexName);
		// level=shards makes the health response include a "shards" object for the index, keyed by
		// shard number.
		JsonNode health = call("GET", "/_cluster/health" + path(indexName), Collections.singletonMap("level", "shards"), null, indexName)
				.path("indices").path(indexNameProvider.generateIndexName(indexName));
		if (health.isMissingNode()) {
			return false;
		}
		int replicas = health.path("number_of_replicas").asInt();
		// Majority of copies. For example, 2 replicas give (3)/2+1 = 2, and 4 replicas give 3. At
		// most 1 replica needs 1 active copy.
		int quorum = replicas > 1 ? (replicas + 1) / 2 + 1 : 1;
		// Iterating an object node goes over its values, one per shard.
		for (JsonNode shard : health.path("shards")) {
			if (shard.path("active_shards").asInt() < quorum) {
				return false;
			}
		}
		return true;
	}

	@Override
	public IndexStatus getIndexStatus(String indexName) {
		return fetchIndexStatuses(Collections.singleton(indexName)).get(indexName);
	}

	/**
	 * An index the cluster does not have is reported as not existing; for one in RED state the
	 * counts and sizes are -1, as the embedded admin reports them.
	 */
	@Override
	public Map<String, IndexStatus> fetchIndexStatuses(Set<String> indexNames) {
		Map<String, IndexStatus> statuses = new HashMap<>();
		for (String indexName : indexNames) {
			validateIndexName(indexName);
			String qualified = indexNameProvider.generateIndexName(indexName);
			if (!indexExists(indexName)) {
				statuses.put(indexName, new IndexStatus(false));
				continue;
			}
			JsonNode health = call("GET", "/_cluster/health/" + qualified, null, null, indexName);
			// A missing status field reads as "red".
			IndexStatus.State state = IndexStatus.stateFromString(health.path("status").asText("red"));
			// These stay -1 when the index is RED, since the stats call is then skipped.
			long docs = -1;
			double primarySize = -1;
			double totalSize = -1;
			if (state != IndexStatus.State.RED) {
				JsonNode stats = call("GET", "/" + qualified + "/_stats/docs,store", null, null, indexName).path("indices").path(qualified);
				// A missing document count gives -1.
				docs = stats.path("total").path("docs").path("count").asLong(-1);
				// Sizes are converted from bytes to kilobytes. For example, 2048 bytes becomes
				// 2.0.
				primarySize = stats.path("primaries").path("store").path("size_in_bytes").asDouble() / 1024.0;
				totalSize = stats.path("total").path("store").path("size_in_bytes").asDouble() / 1024.0;
			}
			// Read for every existing index, whatever its state.
			String creationDate = executeGetSetting(indexName, INDEX_CREATION_DATE);
			statuses.put(indexName, new IndexStatus(true, state, docs, primarySize, totalSize, parseIndexCreationDate(creationDate)));
		}
		return statuses;
	}

	/**
	 * The indices of this installation (those with its prefix), named without the prefix.
	 */
	@Override
	public String[] getIndicesInfo() {
		JsonNode indices = call("GET", "/_cat/indices", Collections.singletonMap("format", "json"), null, null);
		List<String> names = new ArrayList<>();
		// Matching is case-insensitive on the prefix followed by a colon.
		String prefix = indexNameProvider.getPrefix() + ":";
		for (JsonNode index : indices) {
			String name = index.path("index").asText();
			if (name.regionMatches(true, 0, prefix, 0, prefix.length())) {
				names.add(indexNameProvider.getIndexNameNameWithoutPrefix(name));
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Snapshots the indices into the first snapshot repository the cluster has; false when it has
	 * none or the snapshot was not accepted.
	 */
	@Override
	public boolean createSnapshot(String... indexNames) {
		// The top-level field names of the /_snapshot response are the repository names.
		Iterator<String> repositories = call("GET", "/_snapshot", null, null, null).fieldNames();
		if (!repositories.hasNext()) {
			oLog.warnForced("No snapshot repository is registered on the search cluster; no snapshot taken");
			return false;
		}
		StringBuilder indices = new StringBuilder();
		for (String indexName : indexNames) {
			// Qualified names joined by commas, e.g. "a,b", with no comma before the first.
			indices.append(indices.length() == 0 ? "" : ",").append(indexNameProvider.generateIndexName(indexName));
		}
		String snapshot = "snapshot-" + System.currentTimeMillis();
		// The indices go in the request body. wait_for_completion makes the response carry the
		// final snapshot state.
		JsonNode answer = call("PUT", "/_snapshot/" + repositories.next() + "/" + snapshot,
				Collections.singletonMap("wait_for_completion", "true"),
				Collections.singletonMap("indices", indices.toString()), null);
		return "SUCCESS".equals(answer.path("snapshot").path("state").asText());
	}

	@Override
	public int getNumOfNodesInCluster() {
		// A missing "number_of_nodes" field gives 0.
		return call("GET", "/_cluster/health", null, null, null).path("number_of_nodes").asInt();
	}
}
