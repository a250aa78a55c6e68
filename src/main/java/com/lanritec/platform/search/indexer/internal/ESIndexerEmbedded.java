/*
 * Indexes and deletes single documents, and runs delete-by-query, directly against the embedded
 * Elasticsearch node without batching. Each call fetches a client from the search provider's
 * current node, builds one request and blocks on its result. A missing index or a cluster block
 * becomes FTSMasterNotAvailableException, and any other error becomes
 * FTSIndexRequestFailedException.
 */
package com.lanritec.platform.search.indexer.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSIndexRequestFailedException;
import com.lanritec.belvarex.priv.search.nextgen.FTSMasterNotAvailableException;
import com.lanritec.platform.search.SearchProvider;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexResponse;
import com.lanritec.platform.search.searchmanager.SearchManager;

import javax.inject.Inject;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.action.index.IndexAction;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.index.IndexNotFoundException;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryAction;
import org.elasticsearch.index.reindex.DeleteByQueryRequestBuilder;
import org.elasticsearch.node.Node;

public class ESIndexerEmbedded extends AbstractESIndexer {

	private static final String VERSION = ModuleVersion.register("$Id:$");

	static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.ESIndexer");

	/**
	 * Source of the embedded node; the client is looked up from it on every call rather than
	 * cached.
	 */
	private SearchProvider searchProvider;
	private SearchManager searchManager;

	@Inject
	public ESIndexerEmbedded(SearchProvider searchProvider, SearchManager searchManager) {
		this.searchProvider = searchProvider;
		this.searchManager = searchManager;
	}

	private Client getClient() {
		return getNode().client();
	}

	private Node getNode() {
		return (Node)searchProvider.getSearchNode();
	}

	@Override
	public long executeDeleteQuery(BoolQueryBuilder finalQueryBuilder, String... indices) {
		try {
			// The query is applied as a filter across all the given indices, and the call blocks
			// until the deletion finishes.
			BulkByScrollResponse response = getDeleteByQueryRequestBuilder()
					.filter(finalQueryBuilder)
					.source(indices)
					.execute().actionGet();
			// Returns the number of documents the operation removed, for example 12 if twelve
			// documents matched.
			return response.getDeleted();
		} catch (IndexNotFoundException | ClusterBlockException e) {
			throw new FTSMasterNotAvailableException(
					"Indexing request failed. Possible cause: Master node is not reachable.");
		} catch (ElasticsearchException ee) {
			throw new FTSIndexRequestFailedException(
					"Indexing request failed. Please contact your system administrator.");
		} catch (Exception e) {
			throw new FTSIndexRequestFailedException(
					"Indexing request failed. Please contact your system administrator.", e);
		}
	}

	/**
	 * Package-private, so a subclass in this package can override it to supply a different request
	 * builder.
	 */
	DeleteByQueryRequestBuilder getDeleteByQueryRequestBuilder() {
		return DeleteByQueryAction.INSTANCE.newRequestBuilder(getClient());
	}

	/**
	 * Indexes a doc with index name, doc id and doc contents.
	 *
	 * @param indexContent has following fields <br>
	 *                     indexName, name of the index where this doc is to be indexed
	 *                     <br>
	 *                     docid, unique doc id for a doc in an index <br>
	 *                     contents, contents for this doc
	 */
	@Override
	public IndexResponse index(IndexContent indexContent) {
		final IndexResponse indexResponse = new IndexResponse();
		try {
			IndexRequestBuilder indexRequest = getCustomIndexRequestBuilder(indexContent.getIndexName());
			// The type comes from getDefaultType, which is passed the whole content holder rather
			// than only the index name.
			indexRequest.setType(getDefaultType(indexContent)).setId(indexContent.getDocId()).setSource(indexContent.getContent());
			// get() blocks until the node answers; the returned IndexResponse carries no counts,
			// so only the absence of an exception signals success.
			indexRequest.get();
		} catch (IndexNotFoundException | ClusterBlockException e) {
			throw new FTSMasterNotAvailableException(
					"Indexing request failed. Possible cause: Master node is not reachable.");
		} catch (ElasticsearchException ee) {
			throw new FTSIndexRequestFailedException(
					"Indexing request failed. Please contact your system administrator.", ee);
		} catch (Exception e) {
			throw new FTSIndexRequestFailedException(
					"Indexing request failed. Please contact your system administrator.", e);
		}
		return indexResponse;
	}

	IndexRequestBuilder getCustomIndexRequestBuilder(String indexName) {
        return new IndexRequestBuilder(getClient(), IndexAction.INSTANCE).setIndex(indexName);
	}

	@Override
	public void deleteDocumentById(IndexContent indexContent) {
		try {
			// Deletes one document by index, type and id and waits for the result, which is not
			// inspected.
			getClient()
			        .prepareDelete(indexContent.getIndexName(), getDefaultType(indexContent), indexContent.getDocId())
			        .execute().actionGet();
		} catch (IndexNotFoundException | ClusterBlockException e) {
			// Unlike the other two operations, this path keeps the original exception as the cause
			// when the master is unreachable.
			throw new FTSMasterNotAvailableException(
					"Indexing request failed. Possible cause: Master node is not reachable.", e);
		} catch (ElasticsearchException ee) {
			throw new FTSIndexRequestFailedException(
					"Indexing request failed. Please contact your system administrator.", ee);
		} catch (Exception e) {
			throw new FTSIndexRequestFailedException(
					"Indexing request failed. Please contact your system administrator.", e);
		}
	}
}
