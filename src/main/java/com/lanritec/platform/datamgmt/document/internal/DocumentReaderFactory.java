/*
 * Static entry points for opening a document reader from a file path or from a DocumentConfig.
 * Both always throw UnsupportedOperationException, so no reader is ever returned.
 */
package com.lanritec.platform.datamgmt.document.internal;

import com.lanritec.platform.datamgmt.document.DocumentConfig;
import com.lanritec.platform.datamgmt.document.DocumentReader;

/**
 * Opens a document reader for a file or a document description. Which documents it reads, and
 * how, was not shipped.
 */
public class DocumentReaderFactory {

    public static DocumentReader getDocumentReader(String filePath) {
        throw new UnsupportedOperationException("DocumentReaderFactory.getDocumentReader: not shipped");
    }

    /**
     * Same outcome as the path overload, whatever configuration is passed.
     */
    public static DocumentReader getDocumentReader(DocumentConfig documentConfig) {
        throw new UnsupportedOperationException("DocumentReaderFactory.getDocumentReader: not shipped");
    }
}
