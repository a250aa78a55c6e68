package com.lanritec.platform.datamgmt.document;

/**
 * Describes a document for DocumentAPI.getDocumentReader; no caller reads a member of it yet.
 */
public interface DocumentConfig
{
}
