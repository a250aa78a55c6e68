/*
 * Provides the rule-index specifics to the shared details-helper base: the index name, the base
 * class prefix, type RULE, one excluded class, and a factory that creates a new RuleDocument for
 * each call. The short constructor defaults to index "rule" over classes prefixed "Rule-". The
 * longer constructor lets another name and prefix reuse the same rule document logic.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.data.external.PRExecProviderForModules;
import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.priv.search.nextgen.IndexType;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.platform.pegasearch.internal.FTSSettings;
import com.lanritec.platform.search.indexer.IndexExecutor;

public class RuleIndexDetailsHelper extends AbstractIndexDetailsHelper {

  private static final String VERSION = "$Id:$";
  // Engine
  private FTSSettings ftsSettings;
  private PRDateTimeUtils dateTimeUtils;
  private IndexExecutor indexer;
  private FTSDataModelCacheImpl dataCache;
  private FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache;

  private String indexName;
  private String baseClassName;
  private IndexMetadataCache indexMetadataCache;
  
  public RuleIndexDetailsHelper(IndexExecutor indexer, FTSSettings ftssettings, PRExecProviderForModules execProvider,
      FTSDataModelCacheImpl dataCache, FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache,
      IndexMetadataCache indexMetadataCache) {
    // Default rule index settings, passed to the full constructor so that all fields are set in
    // one place.
    this(indexer, ftssettings, execProvider, dataCache, relevantRecordsCache, indexMetadataCache, "rule", "Rule-");
  }

  public RuleIndexDetailsHelper(IndexExecutor indexer, FTSSettings ftssettings, PRExecProviderForModules execProvider,
      FTSDataModelCacheImpl dataCache, FTSDataTagRelevantRecordsCacheImpl relevantRecordsCache, IndexMetadataCache indexMetadataCache, String indexName, String baseClassName) {
    // The date utilities are fetched once from the exec provider and reused for every document
    // this helper creates.
    this.dateTimeUtils = execProvider.getDateTimeUtils();
    this.ftsSettings = ftssettings;
    this.indexer = indexer;
    this.dataCache = dataCache;
    this.relevantRecordsCache = relevantRecordsCache;
    this.indexMetadataCache = indexMetadataCache;
    this.indexName = indexName;
    this.baseClassName = baseClassName;
  }

  @Override
  public String getIndexName() {
    return this.indexName;
  }
  
  @Override
  public IndexType getIndexerType() {
    return IndexType.RULE;
  }

  @Override
  public String getBaseClassName() {
    return baseClassName;
  }

  @Override
  protected boolean skipType(String className, PRThread thread) {
    // Only an exact match on this one class name is skipped, so any other class name is not
    // matched. The thread is not consulted.
    return "Rule-System-Generated-Access".equals(className);
  }

  @Override
  public Document getDocument() {
    // The content-field flag is looked up in the metadata cache under this helper's index name
    // each time a document is created, so each document reflects the cached metadata at that
    // moment.
    return new RuleDocument(ftsSettings, dateTimeUtils, dataCache, relevantRecordsCache, indexer, this.indexMetadataCache, indexMetadataCache.isContentFieldPresent(indexName));
  }
}
