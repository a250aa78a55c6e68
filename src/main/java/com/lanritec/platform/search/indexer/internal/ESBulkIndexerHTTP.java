/*
 * Batches document actions for a search cluster's _bulk endpoint. addToBulkRequest turns each
 * IndexContent into newline-terminated action and source lines; once the batch reaches
 * maxThreshold it calls processBulkRequest. processBulkRequest joins the lines into one body,
 * posts it, tallies the result of each item and then empties the batch. When useLocking is set, a
 * single-permit semaphore guards the batch list in both methods; without it, thread safety is up
 * to the caller.
 */
package com.lanritec.platform.search.indexer.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.FTSIndexRequestFailedException;
import com.lanritec.belvarex.priv.search.nextgen.FTSMasterNotAvailableException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.search.SearchProvider;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexResponse;
import com.lanritec.platform.search.internal.ESIndexNameProvider;
import com.lanritec.platform.search.internal.ESRestCalls;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Collects index, update and delete actions and sends them as one _bulk request once the batch is
 * full, as {@link ESBulkIndexerEmbedded} does on the embedded node. Index 0 of the count holds the
 * items that succeeded, index 1 those that failed.
 */
public class ESBulkIndexerHTTP extends AbstractESBulkIndexer {
	private static final String VERSION = ModuleVersion.register("$Id:$");

	static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.ESBulkIndexerHTTP");

	private final ESIndexNameProvider indexNameProvider;

	/** Action and source lines of the _bulk body, one entry per action. */
	private List<String> actions = new ArrayList<>();

	/**
	 * Has one permit, so at most one thread adds to the batch or sends it at a time; it is taken
	 * only when useLocking is true.
	 */
	private final Semaphore bulkRequestAvailable = new Semaphore(1);

	public ESBulkIndexerHTTP(SearchProvider searchProvider, ESIndexNameProvider indexNameProvider, int maxThreshold,
			boolean useLocking) {
		super(searchProvider, maxThreshold, useLocking);
		this.indexNameProvider = indexNameProvider;
	}

	@Override
	public IndexResponse addToBulkRequest(IndexContent contentHolder) {
		// Rejected before any locking, so a null never enters the batch.
		if (contentHolder == null) {
			throw new FTSIndexRequestFailedException("Input to addToBulkRequest is null.");
		}
		boolean locked = false;
		try {
			if (useLocking) {
				bulkRequestAvailable.acquire();
				locked = true;
			}
			// Each entry already ends in a newline, so processBulkRequest can join entries without
			// separators.
			actions.add(toAction(contentHolder));
		} catch (InterruptedException e) {
			oLog.error("Error while acquring the semaphore", e);
			// Restores the interrupt flag after the wait was cut short; the content is not added,
			// and an empty response is returned.
			Thread.currentThread().interrupt();
			return new IndexResponse();
		} finally {
			if (locked) {
				bulkRequestAvailable.release();
			}
		}
		// Checked after the permit is released. Example with threshold 3: the first two adds
		// return empty responses, and the third brings the size to 3 and sends the batch.
		if (actions.size() >= maxThreshold) {
			return processBulkRequest();
		}
		return new IndexResponse();
	}

	/**
	 * Delete wins over update, update over a full index, as in the embedded indexer.
	 */
	private String toAction(IndexContent contentHolder) {
		ObjectNode meta = ESRestCalls.MAPPER.createObjectNode();
		// Example: content flagged both delete and update yields a delete action, which has no
		// source line.
		String type = contentHolder.isDelete() ? "delete" : contentHolder.isUpdate() ? "update" : "index";
		ObjectNode target = meta.putObject(type);
		// The logical index name is qualified by the name provider before it goes into the action.
		target.put("_index", indexNameProvider.generateIndexName(contentHolder.getIndexName()));
		// A missing default type falls back to def.
		target.put("_type", contentHolder.getDefaultIndexType() == null ? "def" : contentHolder.getDefaultIndexType());
		// A blank id is left out, so the cluster assigns one to an indexed document.
		if (!StringUtils.isBlank(contentHolder.getDocId())) {
			target.put("_id", contentHolder.getDocId());
		}
		StringBuilder lines = new StringBuilder(meta.toString()).append('\n');
		if (contentHolder.isDelete()) {
			return lines.toString();
		}
		String source = contentHolder.getContent().toJSONString();
		if (contentHolder.isUpdate()) {
			// An update source is wrapped as a partial document, e.g. {"a":1} becomes
			// {"doc":{"a":1}}, so it merges into the stored document instead of replacing it.
			source = "{\"doc\":" + source + "}";
		}
		return lines.append(source).append('\n').toString();
	}

	@Override
	public IndexResponse processBulkRequest() {
		int[] count = new int[2];
		final IndexResponse indexResponse = new IndexResponse();
		// An empty batch returns at once, with no request and no count set.
		if (actions.isEmpty()) {
			return indexResponse;
		}
		// Without locking the batch counts as held from the start, so the finally block still
		// clears it; with locking it is cleared only after the permit was actually taken.
		boolean locked = !useLocking;
		try {
			if (useLocking) {
				bulkRequestAvailable.acquire();
				locked = true;
			}
			StringBuilder body = new StringBuilder();
			for (String action : actions) {
				body.append(action);
			}
			// One POST carries the whole batch; an IOException from the call is mapped below by
			// its error type.
			JsonNode answer = ESRestCalls.call(searchProvider, "POST", "/_bulk", null, body.toString());
			// Each element of items is an object with one key, the action name, whose value holds
			// the outcome; if items is missing there are no iterations and both counts stay zero.
			for (JsonNode item : answer.path("items")) {
				// Takes that single value, whichever action it was.
				JsonNode result = item.elements().next();
				// Example: an answer with three items, one of them with an error field, gives the
				// count {2, 1}.
				if (result.has("error")) {
					oLog.warnForced("Failed to index document: " + result.path("_id").asText() + " in index: "
							+ result.path("_index").asText() + " Error Message: \n" + result.path("error"));
					count[1]++;
				} else {
					if (oLog.isTraceEnabled()) {
						oLog.trace("Indexed: " + result.path("_id").asText());
					}
					count[0]++;
				}
			}
			indexResponse.setCount(count);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new FTSIndexRequestFailedException("Indexing request failed. Please contact your system administrator.", e);
		} catch (IOException e) {
			// A blocked cluster gets its own exception type, so callers can tell an unreachable
			// master from other failures.
			if ("cluster_block_exception".equals(ESRestCalls.errorType(e))) {
				throw new FTSMasterNotAvailableException(
						"Indexing request failed. Possible cause: Master node is not reachable.", e);
			}
			throw new FTSIndexRequestFailedException(
					"Indexing request failed. Please contact your system administrator.", e);
		} finally {
			if (locked) {
				// A failed batch is discarded and not resent, as in the embedded indexer.
				actions = new ArrayList<>();
				if (useLocking) {
					bulkRequestAvailable.release();
				}
			}
		}
		return indexResponse;
	}

	@Override
	int getCurrentBulkSize() {
		// Reports the number of queued actions, not lines or bytes.
		return actions.size();
	}
}
