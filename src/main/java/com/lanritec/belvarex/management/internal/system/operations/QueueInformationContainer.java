/*
 * Carries the status of two indexer queues for JSON output by Jackson, one status per JSON
 * property. A caller either builds it from two clipboard pages, each wrapped in its own
 * IndexerQueueStatus, or uses the no-argument constructor and the setters, as Jackson does when
 * reading JSON. Null statuses are left out of the JSON, and the two properties are written in the
 * order the property order annotation fixes.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Objects;

/**
 * NON_NULL drops a property whose status is null, so a container made with the no-argument
 * constructor and no setter calls serializes as an empty object.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
	"pyFTSIncrementalIndexer",
	"pyBatchIndexProcessor"
})
public class QueueInformationContainer {
	
	@JsonIgnore
	private static final String COPYRIGHT = "Copyright (c) 2019  Pegasystems Inc.";
	@SuppressWarnings("unused")
	private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$
	
	// The field, its getter and its setter all carry the same JSON name, so the capitalised Java
	// names never appear in the JSON.
	@JsonProperty("pyFTSIncrementalIndexer")
	private IndexerQueueStatus FTSIncrementalIndexerQueueStatus;
	@JsonProperty("pyBatchIndexProcessor")
	private IndexerQueueStatus BatchIndexProcessorQueueStatus;
	
	public QueueInformationContainer() {
		super();
	}

	// The first page becomes the pyFTSIncrementalIndexer status and the second the
	// pyBatchIndexProcessor status, so swapping the arguments swaps the two JSON properties.
	public QueueInformationContainer(ClipboardPage FTSClipboardPage, ClipboardPage BatchIndexClipboardPage) {
		this.FTSIncrementalIndexerQueueStatus = new IndexerQueueStatus(FTSClipboardPage);
		this.BatchIndexProcessorQueueStatus = new IndexerQueueStatus(BatchIndexClipboardPage);
	}

	/**
     * This field contains the status of Indexer type queue
     * @return status of pyFTSIncrementalIndexer queue
     */
    @JsonProperty("pyFTSIncrementalIndexer")
    public IndexerQueueStatus getPyFTSIncrementalIndexerQueueStatus() {
	return FTSIncrementalIndexerQueueStatus;
    }

    /**
     * Sets status of pyFTSIncrementalIndexer.
     */
    @JsonProperty("pyFTSIncrementalIndexer")
    public void setPyFTSIncrementalIndexerQueueStatus(IndexerQueueStatus fTSIncrementalIndexerQueueStatus) {
	this.FTSIncrementalIndexerQueueStatus = fTSIncrementalIndexerQueueStatus;
    }

    /**
     * This field contains the status of Indexer type queue
     * @return status of pyBatchIndexProcessor queue
     */
    @JsonProperty("pyBatchIndexProcessor")
    public IndexerQueueStatus getPyBatchIndexProcessorQueueStatus() {
	return BatchIndexProcessorQueueStatus;
    }
    
    /**
     * Sets status of pyBatchIndexProcessor queue.
     */
    @JsonProperty("pyBatchIndexProcessor")
    public void setPyBatchIndexProcessorQueueStatus(IndexerQueueStatus batchIndexProcessorQueueStatus) {
	this.BatchIndexProcessorQueueStatus = batchIndexProcessorQueueStatus;
    }

    /*
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
	if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Two containers are equal only when both statuses are equal, with Objects.equals counting
        // two null statuses as equal; hashCode uses the same two fields so that equal containers
        // hash alike.
        QueueInformationContainer that = (QueueInformationContainer) o;
        return Objects.equals(FTSIncrementalIndexerQueueStatus, that.FTSIncrementalIndexerQueueStatus) &&
                Objects.equals(BatchIndexProcessorQueueStatus, that.BatchIndexProcessorQueueStatus);
    }
    
    /*
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
	return Objects.hash(FTSIncrementalIndexerQueueStatus, BatchIndexProcessorQueueStatus);
	    }

}
