/*
 * Contract for batching index operations: callers add items, check isBulkRequestReadyToProcess to
 * decide when to flush, then processBulkRequest returns counts in an IndexResponse.
 */
package com.lanritec.platform.search.indexer;

import java.util.Map;

/**
 * This interface provides functionality to index contents in bulk
 * 
 */
public interface BulkIndexer {

    public static final String VERSION = "$Id:$";

	public IndexResponse addToBulkRequest(IndexContent indexContent);
	
	public IndexResponse processBulkRequest();
	
	public void setIndexToMappingsMetadata(Map<String,Object> indexToMappingsMetadata);
	
	public void putMetadata(String key, String value);

	public boolean isBulkRequestReadyToProcess();
}
