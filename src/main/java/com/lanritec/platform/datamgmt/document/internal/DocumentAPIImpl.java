/*
 * Implements DocumentAPI without keeping any state. Both getDocumentReader overloads, one taking a
 * file path and one taking a DocumentConfig, pass their argument straight to the matching static
 * DocumentReaderFactory method and return its reader, letting any IOException reach the caller.
 */
package com.lanritec.platform.datamgmt.document.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datamgmt.document.DocumentAPI;
import com.lanritec.platform.datamgmt.document.DocumentConfig;
import com.lanritec.platform.datamgmt.document.DocumentReader;

import java.io.IOException;

/**
 * DocumentAPIImpl
 */
public class DocumentAPIImpl implements DocumentAPI {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public DocumentReader getDocumentReader(String filePath) throws IOException {
        return DocumentReaderFactory.getDocumentReader(filePath);
    }

    @Override
    public DocumentReader getDocumentReader(DocumentConfig documentConfig) throws IOException {
        return DocumentReaderFactory.getDocumentReader(documentConfig);
    }
}
