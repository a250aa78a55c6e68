package com.lanritec.platform.datamgmt.document;

import java.io.IOException;
import java.util.List;

/**
 * DocumentReader is an interface for processing documents
 * record by record in a standardized way.
 */

public interface DocumentReader {

    /**
     * Return true if there's more data
     */
    public boolean hasNextRecord();

    /**
     * Return the next record from a document
     */
    public List<String> getNextRecord();

    /**
     * Returns the header row
     */
    public List<String> getHeader();

    /**
     * Close the document
     *
     * @throws IOException
     */
    public void close() throws IOException;

}
