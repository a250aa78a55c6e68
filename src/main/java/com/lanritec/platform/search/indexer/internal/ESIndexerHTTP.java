/*
 * Sends single-document writes, deletions and delete-by-query requests to the cluster's REST API
 * through ESRestCalls. Every document request goes to the path docPath builds from the qualified
 * index name, the type and the document id. failure turns every IOException into one of two
 * runtime exceptions, chosen by the error type the cluster reported. No request state is kept
 * between calls.
 */
package com.lanritec.platform.search.indexer.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSIndexRequestFailedException;
import com.lanritec.belvarex.priv.search.nextgen.FTSMasterNotAvailableException;
import com.lanritec.platform.search.SearchProvider;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexResponse;
import com.lanritec.platform.search.internal.ESIndexNameProvider;
import com.lanritec.platform.search.internal.ESRestCalls;

import java.io.IOException;
import java.util.Collections;

import org.elasticsearch.index.query.BoolQueryBuilder;

/**
 * Single-document indexing, deletion and delete-by-query against a search cluster reached over
 * HTTP. Index names are qualified by the index name provider (a name that already has the prefix
 * stays as it is).
 */
public class ESIndexerHTTP extends AbstractESIndexer {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.ESIndexerHTTP");

	private final SearchProvider searchProvider;
	private final ESIndexNameProvider indexNameProvider;

	public ESIndexerHTTP(SearchProvider searchProvider, ESIndexNameProvider indexNameProvider) {
		this.searchProvider = searchProvider;
		this.indexNameProvider = indexNameProvider;
	}

	private String docPath(IndexContent indexContent) {
		// Example: for a qualified index name idx, type def and id 42 the path is /idx/def/42.
		return "/" + indexNameProvider.generateIndexName(indexContent.getIndexName()) + "/" + getDefaultType(indexContent)
				+ "/" + indexContent.getDocId();
	}

	/**
	 * Returns the number of documents the query deleted across the given indices.
	 */
	@Override
	protected long executeDeleteQuery(BoolQueryBuilder queryBuilder, String... indices) {
		StringBuilder names = new StringBuilder();
		for (String index : indices) {
			// Joins the qualified names with commas, e.g. a and b become qa,qb when qualified to
			// those, so one request covers every given index.
			names.append(names.length() == 0 ? "" : ",").append(indexNameProvider.generateIndexName(index));
		}
		// The given query is placed in the filter context of a bool query, so it only selects
		// documents and no scoring is computed.
		String body = "{\"query\":{\"bool\":{\"filter\":" + queryBuilder.toString() + "}}}";
		try {
			JsonNode answer = ESRestCalls.call(searchProvider, "POST", "/" + names + "/_delete_by_query", null, body);
			// The deleted field of the answer is the count returned; a missing field reads as 0.
			return answer.path("deleted").asLong();
		} catch (IOException e) {
			throw failure(e);
		}
	}

	@Override
	public IndexResponse index(IndexContent indexContent) {
		final IndexResponse indexResponse = new IndexResponse();
		try {
			// A PUT to the document's id path writes the whole document and replaces any stored
			// one with that id; the answer is not read, and the returned response takes nothing
			// from it.
			ESRestCalls.call(searchProvider, "PUT", docPath(indexContent), null, indexContent.getContent().toJSONString());
		} catch (IOException e) {
			throw failure(e);
		}
		return indexResponse;
	}

	@Override
	public void deleteDocumentById(IndexContent indexContent) {
		try {
			ESRestCalls.call(searchProvider, "DELETE", docPath(indexContent), Collections.<String, String>emptyMap(), null);
		} catch (IOException e) {
			// A document that is not there is deleted already; a missing index is not.
			if (ESRestCalls.statusOf(e) == 404 && !"index_not_found_exception".equals(ESRestCalls.errorType(e))) {
				return;
			}
			// Any other failure, a missing index included, is mapped the same way as in the other
			// calls.
			throw failure(e);
		}
	}

	/**
	 * A missing index or a blocked cluster reads as an unreachable master, as in the embedded
	 * indexer.
	 */
	private RuntimeException failure(IOException e) {
		// Example: error type index_not_found_exception becomes FTSMasterNotAvailableException,
		// while any other type, or none, becomes FTSIndexRequestFailedException.
		String type = ESRestCalls.errorType(e);
		if ("index_not_found_exception".equals(type) || "cluster_block_exception".equals(type)) {
			return new FTSMasterNotAvailableException(
					"Indexing request failed. Possible cause: Master node is not reachable.", e);
		}
		return new FTSIndexRequestFailedException(
				"Indexing request failed. Please contact your system administrator.", e);
	}
}
