package com.lanritec.platform.datastoreexecutor.archivebroker;

import com.lanritec.belvarex.priv.ModuleVersion;

public interface ArchiverSettings {

  /**
   * Registers this file's version marker when the interface loads.
   */
  String VERSION           = ModuleVersion.register("$ArchiverSettings$");
  // static variables
  String DYNAMIC_SETTING_OWNING_CORE_RULESET                  = "Pega-RULES";
  /**
   * The constant called BATCH_SIZE maps to the "dailyLimitPerPolicy" key, and COMMIT_SIZE maps to
   * "batchSize". Match keys by their string values, not by the constant names.
   */
  String DYNAMIC_SETTING_DATAARCHIVAL_BATCH_SIZE              = "dataarchival/dailyLimitPerPolicy";
  String DYNAMIC_SETTING_DATAARCHIVAL_COMMIT_SIZE             = "dataarchival/batchSize";
  String DYNAMIC_SETTING_DATAARCHIVAL_CASETYPES               = "dataarchival/casetypes";
  /**
   * Case age is measured in days.
   */
  String DYNAMIC_SETTING_DATAARCHIVAL_CASEAGEINDAYS           = "dataarchival/caseageindays";
  String DYNAMIC_SETTING_DATAARCHIVAL_LOCATION                = "dataarchival/archivallocation";
  /**
   * The constant name says requestor children, but its key is "maxCrawlerRequestors".
   */
  String DYNAMIC_SETTING_DATAARCHIVAL_MAXREQUESTORCHILDREN    = "dataarchival/maxCrawlerRequestors";
  String DYNAMIC_SETTING_DATAARCHIVAL_MAX_COPIER_REQUESTORS   = "dataarchival/maxCopierRequestors";
  String DYNAMIC_SETTING_DATAARCHIVAL_INSERTBATCHSIZE         = "dataarchival/insertbatchsize"; 
 
  String DYNAMIC_SETTING_DATAARCHIVAL_MAX_INDEXER_REQUESTORS  = "dataarchival/maxIndexerRequestors";
  
  /**
   * Row limit for each indexer query.
   */
  String DYNAMIC_SETTING_DATAARCHIVAL_INDEXER_QUERY_LIMITSIZE = "dataarchival/indexerQueryLimit";
  /*
  * This value will determine how many id's are bundled in a chunk during index updates.
  * */
  String DYNAMIC_SETTING_DATAARCHIVAL_INDEXING_UPDATE_BATCH_SIZE = "dataarchival/indexingUpdateBatchSize";

  /**
   * The purge keys carry their units in the key names: the timeout is in minutes, the pacing in
   * seconds and the maximum duration in minutes. The getters return these raw, with no unit
   * conversion shown.
   */
  String DYNAMIC_SETTING_DATAARCHIVAL_MAX_PURGER_REQUESTORS   = "dataarchival/maxPurgerRequestors";
  String DYNAMIC_SETTING_DATAARCHIVAL_PURGE_QUERY_LIMITSIZE   = "dataarchival/purgeQueryLimit";
  String DYNAMIC_SETTING_DATAARCHIVAL_PURGE_QUERY_TIMEOUT     = "dataarchival/purgeQueryTimeOutInMinutes";
  String DYNAMIC_SETTING_DATAARCHIVAL_PURGE_QUERY_PACING      = "dataarchival/purgeQueryPacingInSeconds";
  String DYNAMIC_SETTING_DATAARCHIVAL_PURGE_MAX_DURATION      = "dataarchival/purgeMaxDurationInMinutes";
  /*
   * This value will determine how many id's are bundled in a chunk for bulk index deletion during purge.
   * */
  String DYNAMIC_SETTING_DATAARCHIVAL_PURGE_BULK_INDEX_BATCH_SIZE = "dataarchival/purgeBulkDeleteBatchSize";
  /**
   * Boolean switch for forced logging during purge, read through useForcedLoggingEnabled.
   */
  String DYNAMIC_SETTING_DATAARCHIVAL_PURGE_FORCE_LOGGING_ENABLED = "dataarchival/purgeForceLoggingEnabled";

  /*
   * This value will determine how many id's are selected in a purge query and insert batch limit.
   * */
  String DYNAMIC_SETTING_DATAARCHIVAL_PURGE_BATCH_SIZE = "dataarchival/purgeBatchSize";
  
  // This should be used as system setting for the entire cluster
  String  DYNAMIC_SYSTEM_SETTING_COMPRESSION_FLAG = "dataarchival/compressArchivedData";

  /**
   * Format for a bad setting value. The two %s slots take two arguments, likely the owning ruleset
   * and the setting key.
   */
  String INVALID_FORMAT_MESSAGE = "Invalid value specified for %s::%s";

  /**
   * Returns the value of the "dailyLimitPerPolicy" key, not "batchSize".
   */
  int getBatchSize();

  /**
   * Returns the value of the "batchSize" key.
   */
  int getCommitSize();

  int getInsertBatchSize();

  /**
   * This getter has no matching setting key in this interface.
   */
  String getTempPath();

  String getCaseTypes();

  int getCaseAge();

  String getArchivalLocation();

  int getMaxRequestorChildren();

  int getMaxCopierRequestors();

  int getMaxIndexerRequestors();

  int getIndexerQueryLimit();

  int getMaxPurgerRequestors();

  int getPurgeQueryLimit();

  int getPurgeQueryTimeout();

  /**
   * Returns a long; per its key the value is in seconds.
   */
  long getPurgeQueryPacing();

  /**
   * Returns a long; per its key the value is in minutes.
   */
  long getPurgeMaxDuration();

  int getPurgeBulkIndexBatchSize();

  int getPurgeBatchSize();

  boolean useForcedLoggingEnabled();

  int getUpdateBatchSizeForIndexing();

  /**
   * Reads the cluster-wide compression flag, which is a system setting rather than a dynamic one.
   */
  boolean getZipCompressionFlag();
}
