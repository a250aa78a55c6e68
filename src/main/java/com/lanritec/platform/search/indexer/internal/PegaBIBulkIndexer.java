/*
 * Groups documents by group name, index and action in insertion order, and sends each group to the
 * BI service once enough documents are pending or when the caller asks. addToBulkRequest fills the
 * shared pending map and triggers processBulkRequest when the threshold is reached.
 * processBulkRequest detaches the whole batch before sending, so a failure in one group neither
 * blocks the others nor leaves documents to be sent again. Results come back as a two-slot count
 * of succeeded and failed documents.
 */
package com.lanritec.platform.search.indexer.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.search.external.bi.BIHttpConnector;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexResponse;
import com.lanritec.platform.search.infrastructure.internal.pegabi.PegaBIIndexingRequestFactory;
import com.lanritec.platform.search.infrastructure.internal.pegabi.PegaBIResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.simple.JSONObject;

/**
 * Collects documents per application (the group of the indexed entity), table (the index) and
 * action, and sends each such group to the BI service as one indexing request once the batch is
 * full. The service tells how many documents of a request it indexed; the others count as failed,
 * and so do all documents of a request it refused or that could not be sent. No team is known to
 * the indexer, so the team part of the service path stays empty.
 */
final class PegaBIBulkIndexer implements BulkIndexer {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Logger for the warnings and errors of failed groups.
   */
  private static final LogHelper oLog = new LogHelper(PegaBIBulkIndexer.class);

  private final BIHttpConnector connector;
  /**
   * Number of pending documents that triggers a send; the constructor keeps it at 1 or more.
   */
  private final int maxThreshold;
  private final ObjectMapper objectMapper;
  private final PegaBIIndexingRequestFactory requestFactory;

  /**
   * The key is the list [group name, index name, action]. ArrayList compares by content, so
   * documents with equal values land in one list. LinkedHashMap keeps first-seen order, and the
   * requests go out in that order.
   */
  private Map<List<String>, List<JSONObject>> pending = new LinkedHashMap<>();
  /**
   * Total documents over all groups of pending, so the threshold needs no walk over the map.
   */
  private int pendingCount;

  PegaBIBulkIndexer(BIHttpConnector connector, int maxThreshold, ObjectMapper objectMapper,
      PegaBIIndexingRequestFactory requestFactory) {
    if (maxThreshold <= 0) {
      throw new IllegalArgumentException("Batch size can't be 0 or less than 0");
    }
    this.connector = Objects.requireNonNull(connector);
    this.maxThreshold = maxThreshold;
    this.objectMapper = objectMapper;
    this.requestFactory = requestFactory;
  }

  @Override
  public IndexResponse addToBulkRequest(IndexContent indexContent) {
    // Delete takes priority over update or upsert, and those over a plain overwrite. A content
    // that is both delete and update therefore goes out as DELETE.
    String action = indexContent.isDelete() ? "DELETE" : indexContent.isUpdate() || indexContent.isUpsert() ? "MERGE" : "OVERWRITE";
    List<String> key = new ArrayList<>(3);
    key.add(indexContent.getGroupName());
    key.add(indexContent.getIndexName());
    key.add(action);
    pending.computeIfAbsent(key, k -> new ArrayList<>()).add(indexContent.getContent());
    // With maxThreshold 3, the third added document triggers the send, and its response carries
    // the counts of all three.
    pendingCount++;
    if (pendingCount >= maxThreshold) {
      return processBulkRequest();
    }
    return new IndexResponse();
  }

  @Override
  public IndexResponse processBulkRequest() {
    IndexResponse indexResponse = new IndexResponse();
    if (pendingCount == 0) {
      return indexResponse;
    }
    int[] count = new int[2];
    // The batch is swapped out and the counter reset before any request. Whatever happens while
    // sending, these documents are never part of a later batch.
    Map<List<String>, List<JSONObject>> batch = pending;
    pending = new LinkedHashMap<>();
    pendingCount = 0;
    for (Map.Entry<List<String>, List<JSONObject>> group : batch.entrySet()) {
      String appId = group.getKey().get(0);
      String table = group.getKey().get(1);
      String action = group.getKey().get(2);
      List<JSONObject> docs = group.getValue();
      try {
        // The action string stored in the key picks the factory method, with OVERWRITE as the
        // fallback for anything other than DELETE or MERGE.
        Object request = "DELETE".equals(action) ? requestFactory.delete(table, docs)
            : "MERGE".equals(action) ? requestFactory.merge(table, docs) : requestFactory.overwrite(table, docs);
        // Serialization errors surface as IOException and end up in the catch below, counting the
        // whole group as failed.
        BIHttpConnector.BIHttpResponse response = connector.sendIndexingRequest(appId, null, objectMapper.writeValueAsString(request));
        if (response.isSuccessful()) {
          PegaBIResponse answer = objectMapper.readValue(response.getResponseText(), PegaBIResponse.class);
          count[0] += answer.getSucceeded();
          // The service reports only how many it indexed. With 10 documents and 7 reported as
          // succeeded, 7 count as succeeded and 3 as failed.
          count[1] += docs.size() - answer.getSucceeded();
        } else {
          oLog.warnForced("[Pega BI] Failed to index %d documents of table %s (%s): %s", docs.size(), table, action, response);
          count[1] += docs.size();
        }
      } catch (IOException e) {
        oLog.error("[Pega BI] Failed to index " + docs.size() + " documents of table " + table + " (" + action + ")", e);
        count[1] += docs.size();
      }
    }
    // Slot 0 holds the succeeded total and slot 1 the failed total, summed over every group of the
    // batch.
    indexResponse.setCount(count);
    return indexResponse;
  }

  /**
   * The BI service keeps its own model of each table, so search index mappings are not needed.
   */
  @Override
  public void setIndexToMappingsMetadata(Map<String, Object> indexToMappingsMetadata) {
    // the BI service takes no mapping metadata
  }

  /**
   * The BI connector takes no request metadata, so none is kept.
   */
  @Override
  public void putMetadata(String key, String value) {
    // the BI connector takes no request metadata
  }

  @Override
  public boolean isBulkRequestReadyToProcess() {
    // Becomes true when one more document would reach the threshold. With maxThreshold 3 it is
    // already true at 2 pending documents.
    return pendingCount >= maxThreshold - 1;
  }
}
