package com.lanritec.platform.indexer.infrastructure.processing;

import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.search.indexer.BulkIndexer;

/**
 * Defines the interface for the pluggable processing logic, keyed by the type of the request.
 *
 */
public interface RequestHandler<R extends ProcessingRequest> {

    /**
     * @return The ProcessingRequest type whose implementation this interface binds to.  This is used as the dispatch key.
     */
    Class<R> getRequestType();

    /**
     * Give a ProcessingRequest,  open and populate a TKA BulkRequest representing this request and consume it.
     *
     * @param indexerRequest The ProcessingRequest.  The contents of this request determine the content of the TKA BulkRequest.
     * @param bulkIndexer A BulkIndexer, a component of TKA.  It will carry out consumption of the TKA BulkRequest
     * @throws DatabaseException If some disruption in the database is detected.
     */
    void handle(R indexerRequest, BulkIndexer bulkIndexer) throws DatabaseException;

}
