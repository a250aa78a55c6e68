/*
 * Queues index, update and delete actions for an embedded Elasticsearch node in one bulk request
 * builder. It sends them as a single bulk call once the queue reaches maxThreshold, or when
 * processBulkRequest is called directly. addToBulkRequest binds the client and builder on first
 * use, appends one action through addToCustomBulkRequestBuilder, and flushes when the count is
 * high enough. processBulkRequest runs the call through getBulkResponse, tallies successes and
 * failures into an IndexResponse, and swaps in a fresh builder. When useLocking is set, a
 * one-permit semaphore serialises adding to the builder with sending and replacing it, so no
 * action lands in a builder that is being executed.
 */
package com.lanritec.platform.search.indexer.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSIndexRequestFailedException;
import com.lanritec.belvarex.priv.search.nextgen.FTSMasterNotAvailableException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.search.SearchProvider;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexResponse;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.ElasticsearchTimeoutException;
import org.elasticsearch.action.bulk.CustomBulkAction;
import org.elasticsearch.action.bulk.CustomBulkItemResponse;
import org.elasticsearch.action.bulk.CustomBulkRequestBuilder;
import org.elasticsearch.action.bulk.CustomBulkResponse;
import org.elasticsearch.action.index.CustomIndexAction;
import org.elasticsearch.action.index.CustomIndexRequestBuilder;
import org.elasticsearch.action.index.CustomIndexResponse;
import org.elasticsearch.action.update.CustomUpdateRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.node.Node;

public class ESBulkIndexerEmbedded extends AbstractESBulkIndexer {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.ESBulkIndexer");

	/**
	 * Holds the actions queued since the last flush; it is replaced by a new empty builder after
	 * each bulk call and on every initialize.
	 */
	private CustomBulkRequestBuilder customBulkRequestBuilder;

	private Client client;

	/**
	 * One permit, so at most one thread at a time adds to or flushes the builder; it is only
	 * touched when useLocking is true.
	 */
	private Semaphore bulkRequestAvailable = new Semaphore(1);

	/**
	 * Zero means the bulk call waits without a limit; any other value is the wait in seconds.
	 */
	private final int timeoutInSeconds;

	public ESBulkIndexerEmbedded(SearchProvider searchProvider, int maxThreshold, boolean useLocking) {
		this(searchProvider, maxThreshold, useLocking, 0);
	}

	public ESBulkIndexerEmbedded(SearchProvider searchProvider, int maxThreshold, boolean useLocking,
			int timeoutInSeconds) {
		super(searchProvider, maxThreshold, useLocking);
		this.timeoutInSeconds = timeoutInSeconds;
		oLog.debug("%s: ESBulkIndexerEmbedded created with thread timeout of %d seconds",
				this.toString(),
				this.timeoutInSeconds);
	}

	/**
	 * The client must be set before the builder is created, since getCustomRequestBuilder binds
	 * the new builder to the current client.
	 */
	void initialize() {
		this.client = getClient();
		this.customBulkRequestBuilder = getCustomRequestBuilder();
		this.initialized = true;
	}

	private Client getClient() {
		return ((Node) searchProvider.getSearchNode()).client();
	}

	CustomBulkRequestBuilder getCustomRequestBuilder() {
		return new CustomBulkRequestBuilder(client, CustomBulkAction.INSTANCE);
	}

	/**
	 * Adds the doc to the bulk indexing request builder and processes the bulk
	 * request once the threshold is reached.
	 */
	@Override
	public IndexResponse addToBulkRequest(IndexContent contentHolder) {
		if (!isInitialized()) {
			initialize();
		}

		if (contentHolder == null) {
			throw new FTSIndexRequestFailedException("Input to addToBulkRequest is null.");
		}

		final IndexResponse indexResponse = new IndexResponse();

		addToCustomBulkRequestBuilder(contentHolder);

		// Example: with maxThreshold 500, calls 1 to 499 return an empty response, and call 500
		// flushes all 500 actions and returns their counts.
		if (customBulkRequestBuilder.numberOfActions() >= maxThreshold) {
			return processBulkRequest();
		}
		return indexResponse;
	}

	private boolean isInitialized() {
		// Also compares against the provider's current node client, so if the search node is
		// replaced the indexer initializes again with a new client and a new empty builder.
		return initialized && client == getClient();
	}

	private void addToCustomBulkRequestBuilder(IndexContent contentHolder) {
		boolean locked = false;
		try {
			if (useLocking) {
				acquireSemaphore();
				locked = true;
			}

			if (contentHolder.isDelete()) {
				customBulkRequestBuilder.add(client.prepareDelete(
								contentHolder.getIndexName(),
								contentHolder.getDefaultIndexType(),
								contentHolder.getDocId()
				));
			} else if (contentHolder.isUpdate()) {
				// An update sends the content as a partial document that is merged into the
				// existing document with this id.
				CustomUpdateRequest updateRequest = new CustomUpdateRequest(contentHolder.getIndexName(), contentHolder.getDefaultIndexType(), contentHolder.getDocId());
				updateRequest.doc(contentHolder.getContent());
				customBulkRequestBuilder.add(updateRequest);
			} else {
				final CustomIndexRequestBuilder indexRequest = new CustomIndexRequestBuilder(client,
						CustomIndexAction.INSTANCE);
				// A blank id leaves the id unset, so Elasticsearch generates one.
				if (!StringUtils.isBlank(contentHolder.getDocId())) {
					indexRequest.setId(contentHolder.getDocId());
				}
				indexRequest.setSource(contentHolder.getContent())
						.setIndex(contentHolder.getIndexName())
						.setType(contentHolder.getDefaultIndexType());

				indexRequest.setRetryOnMapperParsingException(contentHolder.isRetryOnMapperParsingException());
				customBulkRequestBuilder.add(indexRequest);
			}
		} catch (InterruptedException e) {
			// On interrupt the action is dropped after logging; no permit was taken, so none is
			// released.
			oLog.error("Error while acquring the semaphore", e);
		} finally {
			if (locked) {
				releaseSemaphore();
			}
		}
	}

	@VisibleForTesting
	void acquireSemaphore() throws InterruptedException {
		bulkRequestAvailable.acquire();
	}

	@VisibleForTesting
	void releaseSemaphore() {
		bulkRequestAvailable.release();
	}

	@Override
	public IndexResponse processBulkRequest() {

		// count[0] collects successful items and count[1] collects failed items.
		int[] count = new int[2];
		List<String> parseExceptionProperties = new ArrayList<>();
		final IndexResponse indexResponse = new IndexResponse();
		if (oLog.isDebugEnabled()) {
			if (customBulkRequestBuilder == null) {
				oLog.debug("Request map is null");
			} else {
				oLog.debug("Request map size is: " + customBulkRequestBuilder.numberOfActions());
			}
		}
		if (customBulkRequestBuilder != null && customBulkRequestBuilder.numberOfActions() != 0) {
			if (indexMetadataMap == null) {
				// no metadata yet: use a placeholder entry with an empty property list
				Map<String, List<String>> emptyPropList = null;
				Map<String, Object> indexMappingsMap = new HashMap<>();
				emptyPropList = new HashMap<>();
				indexMappingsMap.put("sample", emptyPropList);
				indexMetadataMap = indexMappingsMap;
			}
			// The builder always receives a non-null map here, either the stored index metadata or
			// the placeholder built above.
			customBulkRequestBuilder.setTypeToPropList(indexMetadataMap);
			// Starts true when locking is off, so the finally block always resets the builder.
			// With locking on it only turns true once the permit is held, so if acquiring fails
			// the queued actions stay in place and no permit is released.
			boolean locked = !useLocking;
			try {
				if (useLocking) {
					acquireSemaphore();
					locked = true;
				}
				CustomBulkResponse bulkResponse = getBulkResponse();
				// A failed item is logged and counted, but it neither stops the loop nor raises an
				// exception.
				for (CustomBulkItemResponse response : bulkResponse.getItems()) {
					if (response.isFailed()) {
						oLog.warnForced("Failed to index document: " + response.getId() + " in index: "
								+ response.getIndex() + " Error Message: \n" + response.getFailureMessage());
						count[1]++;
					} else {
						if (oLog.isTraceEnabled()) {
							oLog.trace("Indexed: " + response.getId());
						}
						if (!"delete".equals(response.getOpType().getLowercase())
								&& !"update".equals(response.getOpType().getLowercase())) {
							// Only plain index items carry a CustomIndexResponse; the list kept is
							// the one from the most recent such item.
							parseExceptionProperties = ((CustomIndexResponse)response.getResponse())
									.getParseExceptionProperties();
						}
						count[0]++;
					}
					// The same array is set on every pass, so after the loop the response holds
					// the final totals; for example, 8 successes and 2 failures give {8, 2}.
					indexResponse.setCount(count);
					if (null != parseExceptionProperties) {
						for (String property : parseExceptionProperties) {
							indexResponse.getParseExceptionProperties().add(property);
						}
					}
				}
			} catch (ClusterBlockException e) {
				// These subclasses of ElasticsearchException are caught before the general
				// handler, so a blocked cluster and a timeout each get their own message.
				throw new FTSMasterNotAvailableException(
						"Indexing request failed. Possible cause: Master node is not reachable.");
			} catch (ElasticsearchTimeoutException ete) {
				throw new FTSIndexRequestFailedException(
						"Indexing request failed, as a timeout exception was encountered", ete);
			}
			catch (ElasticsearchException ee) {
				throw new FTSIndexRequestFailedException(
						"Indexing request failed. Please contact your system administrator.");
			} catch (Exception e) {
				// Anything else, including an interrupt while waiting for the permit, is wrapped
				// with its cause.
				throw new FTSIndexRequestFailedException(
						"Indexing request failed. Please contact your system administrator.", e);
			} finally {
				if (locked) {
					// Replacing the builder drops the sent actions even when the call threw, so a
					// failed batch is not resent on the next flush.
					customBulkRequestBuilder = getCustomRequestBuilder();
					if (useLocking) {
						releaseSemaphore();
					}
				}
			}
		}
		return indexResponse;
	}

	@Override
	public int getCurrentBulkSize() {
		// Returns 0 before the first initialize, when no builder exists yet.
		return null != customBulkRequestBuilder ? customBulkRequestBuilder.numberOfActions() : 0;
	}

	private CustomBulkResponse getBulkResponse() {
		if (oLog.isDebugEnabled()) {
			oLog.debug("%s: Bulk Response Thread Timeout is %d seconds", this.toString(), this.timeoutInSeconds);
			oLog.debug("%s: Bulk Response action started at %s", this.toString(),
					new Timestamp(System.currentTimeMillis()).toString());
		}
		try {
			CustomBulkResponse response;
			try {
				if (this.timeoutInSeconds == 0) {
					response = customBulkRequestBuilder.execute().actionGet();
				} else {
					// actionGet takes milliseconds, so a timeout of 30 seconds becomes 30000.
					response = customBulkRequestBuilder.execute().actionGet(this.timeoutInSeconds * 1000);
				}
				return response;
			} catch (ElasticsearchTimeoutException ex) {
				oLog.error("Indexing request failed, as a timeout exception was encountered", ex);
				// Rethrown after logging so processBulkRequest can map it to its own failure
				// exception.
				throw ex;
			}
		}
		finally {
			// Runs on both success and failure, so the debug log always pairs a start time with a
			// finish time.
			if (oLog.isDebugEnabled()) {
				oLog.debug("%s: Bulk Response action finished at %s", this.toString(),
						new Timestamp(System.currentTimeMillis()).toString());
			}
		}
	}
}
