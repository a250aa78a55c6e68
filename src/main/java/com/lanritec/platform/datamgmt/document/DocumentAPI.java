package com.lanritec.platform.datamgmt.document;

import java.io.IOException;

/**
 * DocumentAPI
 */
public interface DocumentAPI {

    /**
     * Returns a DocumentReader for a given path
     *
     * @param filePath the path to the file
     * @return a DocumentReader
     * @throws IOException
     */
    public DocumentReader getDocumentReader(String filePath) throws IOException;

    /**
     * Returns a DocumentReader for a given DocumentConfig
     * @param documentConfig the DocumentConfig describing the document to read
     * @return a DocumentReader
     * @throws IOException
     */
    public DocumentReader getDocumentReader(DocumentConfig documentConfig) throws IOException;

}
