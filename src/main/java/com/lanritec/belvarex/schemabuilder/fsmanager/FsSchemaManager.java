package com.lanritec.belvarex.schemabuilder.fsmanager;

/**
 * Manager of the file system tree that SchemaCollectionResult saves schemas into; no caller uses a member of it yet.
 */
public interface FsSchemaManager
{
}
