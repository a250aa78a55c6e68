package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.indexer.CountStats;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexResponse;

import org.json.simple.JSONObject;

/**
 * 
 * Helper to add index content to a bulk request and update the indexing stats
 *
 */
public class BulkRequestHelper {
  
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private PRThread thread;
  
  private FTSSettings ftssettings;

  private FTSDataModelCacheImpl dataCache;

  public BulkRequestHelper(PRThread thread, FTSSettings ftssettings, FTSDataModelCacheImpl dataCache)
  {
    this.thread = thread;
    this.ftssettings = ftssettings;
    this.dataCache = dataCache;
  }

  /**
   * This method adds the indexcontent to the bulkrequest and updates the dedicatedindex with parse exception error if occurred
   * Also updates the batchstatus and cs based on status of indexresponse
   * 
   * @param json
   * @param indexHelper
   * @param docId
   * @param cs
   * @param bulkIndexer
   * @param batchStatus
   */
  public void addToBulkRequestAndUpdateStats(JSONObject json, IndexDetailsHelper indexHelper, String docId,
      CountStats cs, BulkIndexer bulkIndexer, BatchStatus batchStatus){
    
    // The document is addressed by index name and docId. Adding the same docId to the same index
    // twice targets one document.
    IndexContent content = new IndexContent(json, indexHelper.getIndexName(), docId);
    if(indexHelper.isDedicatedIndex()){
      // Dedicated indexes retry on mapper parsing exceptions; the resulting errors are
      // processed afterwards by updateDataInstanceWithParseExeptionproperties
      content.setRetryOnMapperParsingException(true);
    }
    IndexResponse indexResponse = bulkIndexer.addToBulkRequest(content);
    // Element 0 is the success count and element 1 the failure count; both are added to the
    // running totals below.
    int[] stats = indexResponse.getCount();
    // The same counts go to both cs and batchStatus, so the two totals move in step for every
    // document added.
    cs.setSuccess(cs.getSuccess() + stats[0]);
    cs.setFailure(cs.getFailure() + stats[1]);
    batchStatus.updateStats(stats[0], stats[1]);

    // This runs after the stats update, so a document that failed with a parse exception is
    // already counted as a failure before its index is updated.
    if (indexHelper.isDedicatedIndex()) {
      // Checking for parse exception errors and updating the corresponding dedicated index
      IndexUtils.updateDataInstanceWithParseExeptionproperties(indexResponse, thread, indexHelper.getIndexName(),
          indexHelper.getBaseClassName(), ftssettings, dataCache);
    }
  }
}
