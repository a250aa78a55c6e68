/*
 * Provides the work-index specifics to the shared details-helper base: the index name, the base
 * class prefix, type WORK, and a factory for WorkDocument. The constructor builds one
 * AttachmentHandler backed by a MissingAttachmentFileHandler, and every document from getDocument
 * shares it. When an attachment file cannot be opened, that handler either throws FTSException or
 * logs a warning and continues, depending on the fail-on-missing-attachment setting read at the
 * time of each failure. The short constructor targets index "work" over classes prefixed "Work-"
 * as a non-dedicated index.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.PRExecProviderForModules;
import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.search.indexer.IndexExecutor;

/**
 * Index details for work classes; creates work documents that include attachment handling.
 */
public class WorkIndexDetailsHelper extends AbstractIndexDetailsHelper {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  
  // Engine
  private FTSSettings ftsSettings;
  private PRDateTimeUtils dateTimeUtils;
  private IndexExecutor indexer;
  private FTSDataModelCacheImpl dataCache;
  private FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache;
  private PRDataProviderForModules dataProvider;
  
  private String indexName;
  private String baseClassName;
  private IndexMetadataCache indexMetadataCache;
  private AttachmentHandler handler;

  public WorkIndexDetailsHelper(IndexExecutor indexer, FTSSettings ftssettings, PRExecProviderForModules execProvider, FTSDataModelCacheImpl dataCache,
      FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache, PRDataProviderForModules dataProvider, IndexMetadataCache indexMetadataCache) {

    // Defaults are a shared, non-dedicated index; dedicated work indexes use the full constructor
    // with their own name and prefix.
    this(indexer, ftssettings, execProvider, dataCache, relevantRecordsCache, dataProvider, indexMetadataCache,"work", "Work-", false);
  }

  public WorkIndexDetailsHelper(IndexExecutor indexer, FTSSettings ftssettings, PRExecProviderForModules execProvider, FTSDataModelCacheImpl dataCache,
      FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache, PRDataProviderForModules dataProvider, IndexMetadataCache indexMetadataCache,String indexName, String baseClassName, boolean isDedicatedIndex) {

    this.dateTimeUtils = execProvider.getDateTimeUtils();
    this.ftsSettings = ftssettings;
    this.indexer = indexer;
    this.dataCache = dataCache;
    this.relevantRecordsCache = relevantRecordsCache;
    this.dataProvider = dataProvider;
    this.indexMetadataCache = indexMetadataCache;
    this.indexName = indexName;
    this.baseClassName = baseClassName;
    // The field is not declared in this class and is set on the base helper. getDocument reads it
    // back through isDedicatedIndex().
    this.isDedicatedIndex = isDedicatedIndex;
    // A single attachment handler is created per helper and reused, so every work document it
    // produces follows the same missing-file settings object.
    this.handler = new AttachmentHandler(dataProvider, new MissingAttachmentFileHandler(ftssettings), ftssettings);
  }

  @Override
  public String getIndexName() {
    return indexName;
  }

  @Override
  public String getBaseClassName() {
    return baseClassName;
  }

  @Override
  public IndexType getIndexerType() {
    return IndexType.WORK;
  }

  @Override
  public Document getDocument() {
    // A new document is created on each call, but all of them share the handler above. The
    // content-field flag is looked up per call under this helper's index name.
    return new WorkDocument(handler, ftsSettings, dateTimeUtils, dataCache, relevantRecordsCache, indexer, indexMetadataCache, this.isDedicatedIndex(), indexMetadataCache.isContentFieldPresent(indexName));

  }

}
