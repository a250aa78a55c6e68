/*
 * Serves the archival and purge jobs as a data broker. Archival metadata reads and writes are
 * forwarded to the DAO together with the injected data provider. Purge steps build an action from
 * the migrator and run it through the transaction manager against the archival metadata table,
 * whose descriptor is looked up through the class map and cached. Search-index documents are
 * deleted in bulk through an indexer taken from a search connection. Each purge step is timed and
 * recorded as a purge result, and the purge, crawl, archive and index cycles each keep a list of
 * result entries that are persisted as they are recorded and replayed to a cycle log when the
 * cycle ends. All four kinds share one sequence counter, one timestamp and one forced-logging
 * flag, set by the latest start call, so a cycle's start method should run before its record and
 * end calls.
 */
package com.lanritec.platform.logicaldatastore.databroker.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.external.ArchiveResultsLogger;
import com.lanritec.belvarex.data.external.CrawlerResultsLogger;
import com.lanritec.belvarex.data.external.IndexerResultsLogger;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.PurgeResultsLogger;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.datastore.model.DataArchivalBatch;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RuleSaveNotSupportedException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.datastore.DataSourcePurpose;
import com.lanritec.platform.datastore.connection.Connection;
import com.lanritec.platform.datastore.connection.search.SearchDataStoreConnection;
import com.lanritec.platform.logicaldatastore.PurgeMetadataDescriptor;
import com.lanritec.platform.logicaldatastore.connection.ConnectionBroker;
import com.lanritec.platform.logicaldatastore.databroker.internal.dao.ArchivalMetaDataDAO;
import com.lanritec.platform.logicaldatastore.exception.LogicalDataStoreExceptionWrapper;
import com.lanritec.platform.logicaldatastore.internal.LogicalDataStoreImpl;
import com.lanritec.platform.logicaldatastore.transaction.TransactionManager;
import com.lanritec.platform.message.MessageKey;
import com.lanritec.platform.search.indexer.BulkIndexer;
import com.lanritec.platform.search.indexer.IndexContent;
import com.lanritec.platform.search.indexer.IndexResponse;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

public class DataBrokerImpl implements DataBroker
{
  /**
   * oLog is the class's general diagnostic log. The four final helpers below receive the
   * end-of-cycle replays, one per cycle kind, and which one is used depends only on which report
   * method runs.
   */
  public static LogHelper oLog = new LogHelper("logicaldatastore.DataBrokerImpl");
  public static final LogHelper oLogPurge = new LogHelper("datastoreexecutor.purger.PurgerImpl");
  public static final LogHelper oLogCrawl = new LogHelper("datastoreexecutor.crawler.CaseCrawler");
  public static final LogHelper oLogArchive = new LogHelper("datastoreexecutor.Archiver.CaseArchivalStrategy");
  public static final LogHelper oLogIndex = new LogHelper("datastoreexecutor.databroker.IndexManagerService");
  
  private final static String VERSION = ModuleVersion.register("$Id:DataBrokerImpl.java$");
  public static final String SECONDS = " seconds";
  /**
   * Task names under which the purge steps below file their result entries, so persisted
   * statistics can be grouped by the step that produced them.
   */
  private static final String CLASSLOOKUPACTION = "ClassLookupAction";
  private static final String CLASSDETAILACTION = "ClassDetailAction";
  private static final String PURGEACTION = "PurgeAction";
  private static final String ELASTICSEARCLISTACTION = "ElasticSearchListAction";
  private static final String BULKDELETEFROMINDEXACTION = "BulkDeleteFromIndexAction";
  private static final String UPDATELIMITMETADATAACTION = "UpdateLimitMetaDataAction";
  private static final String UPDATEMETADATAACTION = "UpdateMetaDataAction";
  private static final String PURGEMETADATAACTION = "PurgeMetaDataAction";
  private static final String REORGTABLEACTION = "ReorgTableAction";
  private static final String UPDATEPURGEREADYACTION  = "UpdateReadyToPurgeAction";
  private static final String PEGADATA = "PegaDATA";

  /**
   * Every database step of the purge flow pairs these two: the migrator builds an action and the
   * transaction manager runs it in a transaction, handing back the action's result.
   */
  private final TransactionManager transactionManager;                              
  private final MigrateTransactions migrator;
  private final ConnectionBroker connectionBroker;
  private final ClassMap classMap;
  private final PRDataProviderForModules dataProvider;
  private final PurgeResultsLogger purgeResultsLogger;
  private final CrawlerResultsLogger crawlResultsLogger;
  private final ArchiveResultsLogger archiveResultsLogger;
  private final IndexerResultsLogger indexerResultsLogger;
  /**
   * In-memory result lists for the current cycle of each kind. The matching start method swaps in
   * a fresh list, so earlier entries leave memory, although each was already persisted when it was
   * recorded.
   */
  private List<PurgeResult> purgeResults;
  private List<CrawlerResult> crawlerResults;
  private List<ArchiveResult> archiverResults;
  private List<IndexerResult> indexerResults;
  /**
   * Sequence number stamped on each result entry and post-incremented by all four record methods.
   * It starts at 1 and no start method resets it, so numbers keep rising across cycles and across
   * kinds; for example, a purge start taking 1 leaves 2 for the next entry of any kind.
   */
  int taskSequence;
  /**
   * Cached metadata table descriptor. It is filled on the first lookup in getMetadataTableInfo
   * that returns a non-null table and is null until then.
   */
  EngineDatabaseTable table;
  /**
   * Cycle timestamp copied into every result entry. It is set by whichever start method ran last,
   * so entries recorded before any start carry null.
   */
  Timestamp timestamp;
  /**
   * Selects infoForced over info when stored entries are replayed to a cycle log. It is set by the
   * last start call of any kind.
   */
  boolean forcedLogging;
 
  /**
   * Only dataProvider is checked, failing fast with a NullPointerException. The other
   * collaborators are stored as given, so a null one surfaces only when a method that uses it
   * runs.
   */
  @Inject
  public DataBrokerImpl(
    TransactionManager transactionManager, 
    MigrateTransactions migrator,
    ConnectionBroker connectionBroker,
    ClassMap classMap,
    PurgeResultsLogger purgeResultsLogger,
    CrawlerResultsLogger crawlResultsLogger,
    ArchiveResultsLogger archiveResultsLogger,
    IndexerResultsLogger indexerResultsLogger,
    PRDataProviderForModules dataProvider
  ) {
    // Starting with empty lists lets the record methods work before any start call, though such
    // entries carry a null timestamp.
    purgeResults = new ArrayList<>();
    crawlerResults = new ArrayList<>();
    archiverResults = new ArrayList<>();
    indexerResults = new ArrayList<>();
    taskSequence = 1;
    table = null;
    timestamp = null;
    forcedLogging = false;
    this.dataProvider = Objects.requireNonNull(dataProvider);
    this.transactionManager = transactionManager;
    this.migrator = migrator;
    this.connectionBroker = connectionBroker;
    this.classMap = classMap;
    this.purgeResultsLogger = purgeResultsLogger;
    this.crawlResultsLogger = crawlResultsLogger;
    this.archiveResultsLogger = archiveResultsLogger;
    this.indexerResultsLogger = indexerResultsLogger;
  }

  /**
   * This and the archival metadata methods that follow are pass-throughs: each fetches the DAO and
   * forwards its arguments plus the shared dataProvider, returning the DAO's result and letting
   * its exceptions through unchanged.
   */
  @Override
  public List<StringMap> getRecordsReadyForArchive(long batchSize) {
    return getArchivalMetaDataDAO().getRecordsReadyForArchive(dataProvider, batchSize);
  }
  
  @Override
  public boolean updateStatus(DataArchivalBatch archivalBatch, String rootLocation, String fileLocation, String updatedStatus, String batchName, String comment, int batchUpdateSize) throws DatabaseException {
    return getArchivalMetaDataDAO().updateStatus(archivalBatch, rootLocation, fileLocation, updatedStatus, batchName, comment, batchUpdateSize, dataProvider);
  }

  @Override
  public boolean updateStatusToArchiveFailed(String[] insKeyList) throws DatabaseException {
    return getArchivalMetaDataDAO().updateStatusToArchiveFailed(insKeyList, dataProvider);
  }
  
  @Override
  public List<StringMap> getCasesToBeArchived(int fetchSize, String classNameForCaseType) {
    return getArchivalMetaDataDAO().getCasesToBeArchived(dataProvider, fetchSize, classNameForCaseType);
  }

  @Override
  public List<StringMap> getCasesReadyForIndexing(String caseClass, int fetchSize, List<String> columnList) {
    return getArchivalMetaDataDAO().getCasesReadyForIndexing(caseClass, fetchSize, columnList, dataProvider);
  }

  @Override
  public boolean updateStatusDuringIndexing(String[] insKeyList, String statusToBeUpdated, int batchSize, boolean isUpdateToArchiveFailed) throws DatabaseException {
    return getArchivalMetaDataDAO().updateStatusDuringIndexing(insKeyList, statusToBeUpdated, batchSize, isUpdateToArchiveFailed, dataProvider);
  }
  
  @Override
  public List<StringMap> getParentCasesWithInconsistentArchiveStatus(String[] insKeys) {
    return getArchivalMetaDataDAO().getParentCasesWithInconsistentArchiveStatus(insKeys, dataProvider);
  }

  @Override
  public boolean deleteArchivalFailedCases(int limitSize) throws RuleSaveNotSupportedException {
    return getArchivalMetaDataDAO().deleteArchivalFailedCases(dataProvider, limitSize);
  }
  
  @Override
  public List<StringMap> insertBatchOfCasesToBeArchived(String classNameForCaseType, String[] batchOfpzInkeys, String searchIndexName) throws RuleSaveNotSupportedException {
    return getArchivalMetaDataDAO().insertBatchOfCasesToBeArchived(dataProvider, classNameForCaseType, batchOfpzInkeys, searchIndexName);   
  }
  
  @Override
  public boolean insertToMetaData(List<StringMap> resolvedAllInsKeys, Map<String, String> classesToSearchIndexMap, int batchInsertSize, Set<String> objClassDependencies) {
    return getArchivalMetaDataDAO().insertToMetaData(resolvedAllInsKeys, classesToSearchIndexMap, batchInsertSize, dataProvider, objClassDependencies);
  }
  
  @Override
  public boolean insertMetadataWithIndexClasses(List<StringMap> indexesList, List<StringMap> instanceList, Set<String> classesInHierarchy, boolean isIndexesOnAncestor, int batchInsertSize, Set<String> objClassDependencies) {
    return getArchivalMetaDataDAO().insertMetadataWithIndexClasses(indexesList, instanceList, classesInHierarchy, isIndexesOnAncestor, batchInsertSize, dataProvider, objClassDependencies);
  }

  @Override
  public boolean insertMetadataWithHistoryClass(List<StringMap> instanceList, Set<String> classesInHierarchy, int batchInsertSize, Set<String> objClassDependencies) {
    return getArchivalMetaDataDAO().insertMetadataWithHistoryClass(instanceList, classesInHierarchy, batchInsertSize, dataProvider, objClassDependencies);
  }

  @Override
  public boolean insertMetadataWithAuditClass(List<StringMap> instanceList, int batchInsertSize, Set<String> objClassDependencies) {
    return getArchivalMetaDataDAO().insertMetadataWithAuditClass(instanceList, batchInsertSize, dataProvider, objClassDependencies);
  }
  
  @Override
  public boolean updateStatusForSharedAttachments(List<String> linkAttachInstances) throws DatabaseException {
    return getArchivalMetaDataDAO().updateStatusForSharedAttachments(linkAttachInstances, dataProvider);
  }
  
  @Override
  public boolean updateStatusForExternalAttachments(List<String> linkAttachInstances) throws DatabaseException {
    return getArchivalMetaDataDAO().updateStatusForExternalAttachments(linkAttachInstances, dataProvider);
  }
  
  @Override
  public boolean isArchived(String aInstanceHandle) {
    return getArchivalMetaDataDAO().isArchived(aInstanceHandle, dataProvider);
  }
  
  /**
   * Fetched on every call rather than held in a field. It is package-private and non-final, so a
   * subclass in the same package can supply another DAO.
   */
  ArchivalMetaDataDAO getArchivalMetaDataDAO() {
    return ArchivalMetaDataDAO.get();
  }
  
  @Override
  public List<PurgeMetadataDescriptor> getClassesReadyForPurge(int queryTimeout)
  {
    // On success and on failure the step becomes a purge result. Elapsed seconds use integer
    // division, so 2,999 ms is reported as 2 seconds. The end time passed along is read after the
    // message is built, so it can be slightly later than the elapsed figure.
    Long startTime = Long.valueOf(System.currentTimeMillis());
    List<PurgeMetadataDescriptor> classList = null;
    try
    {
      // Schema and table names resolve through the cached metadata table inside the try, so a
      // failed table lookup is also recorded as a failure and rethrown.
      classList = this.transactionManager.doInTransaction(this.migrator.getClassLookupAction(getMetaDataSchemaName(), getMetaDataTableName(), queryTimeout));
      // A null result from the action counts as zero for the log and the result message, but it is
      // returned to the caller as null.
      int classListSize = classList == null ? 0 : classList.size();
      if (oLog.isDebugEnabled()) {
        oLog.debug("ClassLookupAction query  complete returned " + classListSize + " records");
      }
      recordPurgeResults(CLASSLOOKUPACTION, new StringBuilder("returned ").append(classListSize).append(" classes and took ").append((System.currentTimeMillis() - startTime.longValue()) / 1000L).append(" seconds").toString(), startTime.longValue(), System.currentTimeMillis());
      return classList;
    }
    catch (Exception Ex)
    {
      recordPurgeResults(CLASSLOOKUPACTION, "failed with exception " + Ex.getMessage() + " and took " + (System.currentTimeMillis() - startTime.longValue()) / 1000L + " seconds", startTime.longValue(), System.currentTimeMillis());
      throw Ex;
    }
  }
  
  @Override
  public List<PurgeMetadataDescriptor> getDetailsForClassToBePurged(String className, int queryTimeout)
  {
    Long startTime = Long.valueOf(System.currentTimeMillis());
    List<PurgeMetadataDescriptor> classDetailList = null;
    try
    {
      // The success entry names only the class and the elapsed time; the row count reaches the
      // debug log alone.
      classDetailList = this.transactionManager.doInTransaction(this.migrator.getClassDetailAction(getMetaDataSchemaName(), getMetaDataTableName(), className, queryTimeout));
      int classDetailListSize = classDetailList == null ? 0 : classDetailList.size();
      if (oLog.isDebugEnabled()) {
        oLog.debug("ClassDetailAction query " + className + " complete returned " + classDetailListSize + " records");
      }
      recordPurgeResults(CLASSDETAILACTION, "query for " + className + " took " + (System.currentTimeMillis() - startTime.longValue()) / 1000L + " seconds", startTime.longValue(), System.currentTimeMillis());
      return classDetailList;
    }
    catch (Exception Ex)
    {
      recordPurgeResults(CLASSDETAILACTION, new StringBuilder("failed for ").append(className).append(" with exception ").append(Ex.getMessage()).append(" and took ").append((System.currentTimeMillis() - startTime.longValue()) / 1000L).append(" seconds").toString(), startTime.longValue(), System.currentTimeMillis());
      throw Ex;
    }
  }
  
  @Override
  public int purgeRecordsFromTargetTable(String className, String schemaName, String tableName, String keyColumnName, List<String> insKeys, int queryTimeout)
  {
    Long startTime = Long.valueOf(System.currentTimeMillis());
    int recordsDeleted = 0;
    try
    {
      // The action's boxed count is unboxed to an int, and the entry then reads, for example,
      // "query for SomeClass deleted 40 records and took 3 seconds".
      recordsDeleted = this.transactionManager.doInTransaction(this.migrator.getPurgeAction(className, schemaName, tableName, keyColumnName, insKeys, queryTimeout)).intValue();
      if (oLog.isDebugEnabled()) {
        oLog.debug("PurgeAction query for " + className + " deleted " + recordsDeleted + " records");
      }
      recordPurgeResults(PURGEACTION, new StringBuilder("query for ").append(className).append(" deleted ").append(recordsDeleted).append(" records").append(" and took ").append((System.currentTimeMillis() - startTime.longValue()) / 1000L).append(" seconds").toString(), startTime.longValue(), System.currentTimeMillis());
      return recordsDeleted;
    }
    catch (Exception Ex)
    {
      recordPurgeResults(PURGEACTION, new StringBuilder("failed for ").append(className).append(" with exception ").append(Ex.getMessage()).append(" and took ").append((System.currentTimeMillis() - startTime.longValue()) / 1000L).append(" seconds").toString(), startTime.longValue(), System.currentTimeMillis());
      throw Ex;
    }
  }
  
  /**
   * Returns the pair {deleted, errors} from the bulk delete. The id count is read for the debug
   * line only when debug logging is on.
   */
  @Override
  public int[] purgeElasticSearchIndex(List<String> insKeys, String searchIndexName, int batchSize)
  {
    if (oLog.isDebugEnabled()) {
      oLog.debug("ElasticSearchListAction attempting to delete " + insKeys.size() + " records");
    }
    return bulkDeleteListOfDocIdsFromIndex(searchIndexName, insKeys, batchSize);
  }
  
  /**
   * Deletes documents by id through a fresh indexer sized by batchSize. It sums the counts each
   * add returns, then adds those of the final processBulkRequest; for example, adds yielding {0,0}
   * and {100,2} and a final {50,0} give {150,2}. An empty id list skips the loop but still
   * processes and records the bulk request.
   */
  private int[] bulkDeleteListOfDocIdsFromIndex(String indexName, List<String> docIds, int batchSize)
  {
    Long startTime = Long.valueOf(System.currentTimeMillis());
    // result[0]: deleted entries, result[1]: errors
    int[] result = new int[2];
    try
    {
      BulkIndexer bulkIndexer = getBulkIndexer(batchSize);
      
      IndexResponse indexResponse = null;
      for (String docIdObj: docIds)
      {
        // A null id ends the whole call: ids queued before it are never sent by
        // processBulkRequest, no purge result is recorded, and the counts gathered so far are
        // returned.
        if (docIdObj == null)
        {
          if (oLog.isDebugEnabled()) {
            oLog.debug("There is no data to Purge from the search Index " + indexName);
          }
          return result;
        }
        IndexContent indexContent = new IndexContent(null, indexName, docIdObj, true, false);
        indexResponse = bulkIndexer.addToBulkRequest(indexContent);
        int[] tmpResult = indexResponse.getCount();
        result[0] += tmpResult[0];
        result[1] += tmpResult[1];
      }
      // Sends whatever is still queued after the loop; its counts are added to the running totals.
      indexResponse = bulkIndexer.processBulkRequest();
      int[] tmpResult = indexResponse.getCount();
      result[0] += tmpResult[0];
      result[1] += tmpResult[1];
      
      if (oLog.isDebugEnabled()) {
        oLog.debug("BulkDeleteFromIndexAction deleted " + result[0] + " entries with " + result[1] + " errors from search index " + indexName);
      }
      recordPurgeResults(BULKDELETEFROMINDEXACTION, new StringBuilder("bulk delete of ").append(result[0]).append(" entries from search index ").append(indexName).append(" took ").append((System.currentTimeMillis() - startTime.longValue()) / 1000L).append(" seconds").toString(), startTime.longValue(), System.currentTimeMillis());
      return result;
    }
    catch (Exception Ex)
    {
      // The index name is logged and the exception message goes only into the recorded failure
      // entry, which is written before the exception is rethrown.
      oLog.error("Exception occurred during Elastic Search purge attempt for index " + indexName);
      recordPurgeResults(BULKDELETEFROMINDEXACTION, new StringBuilder("bulk delete failed for search index ").append(indexName).append(" with exception ").append(Ex.getMessage()).append(" and took ").append((System.currentTimeMillis() - startTime.longValue()) / 1000L).append(" seconds").toString(), startTime.longValue(), System.currentTimeMillis());
      throw Ex;
    }
  }
  
  @Override
  public int purgeMetaData(String className, List<String> insKeys, int queryTimeout)
  {
    Long startTime = Long.valueOf(System.currentTimeMillis());
    try
    {
      // The success entry names the metadata schema and table, which are resolved again for the
      // log and message. The failure entry names className instead.
      int recordsDeleted = this.transactionManager.doInTransaction(this.migrator.getPurgeMetaDataAction(className, getMetaDataSchemaName(), getMetaDataTableName(), insKeys, queryTimeout)).intValue();
      if (oLog.isDebugEnabled()) {
        oLog.debug("PurgeMetaDataAction query for " + getMetaDataSchemaName() + "." + getMetaDataTableName() + " deleted " + recordsDeleted + " records");
      }
      recordPurgeResults(PURGEMETADATAACTION, new StringBuilder("query for ").append(getMetaDataSchemaName()).append(".").append(getMetaDataTableName()).append(" deleted ").append(recordsDeleted).append(" records").append(" and took ").append((System.currentTimeMillis() - startTime.longValue()) / 1000L).append(" seconds").toString(), startTime.longValue(), System.currentTimeMillis());
      return recordsDeleted;
    }
    catch (Exception Ex)
    {
      recordPurgeResults(PURGEMETADATAACTION, new StringBuilder("failed for ").append(className).append(" with exception ").append(Ex.getMessage()).append(" and took ").append((System.currentTimeMillis() - startTime.longValue()) / 1000L).append(" seconds").toString(), startTime.longValue(), System.currentTimeMillis());
      throw Ex;
    }
  }
  
  private BulkIndexer getBulkIndexer(int batchSize)
  {
    // A new connection and indexer are obtained for each bulk delete. The cast throws
    // ClassCastException if the broker returns another connection type for that data source name.
    SearchDataStoreConnection searchDataStoreConnection = (SearchDataStoreConnection)this.connectionBroker.getConnection("PegaSEARCH", DataSourcePurpose.STANDARD);
    
    return searchDataStoreConnection.bulkIndexProvider().createInstance(batchSize, false);
  }
  
  @Override
  public void performMetaDataVacuum()
  {
    // Goes through the schema-and-table overload, so vacuuming the metadata table is recorded as a
    // purge result whether it succeeds or fails.
    performVacuum(getMetaDataSchemaName(), getMetaDataTableName());
  }
  
  @VisibleForTesting
  protected String getDBName()
  {
    // These three getters all resolve through getMetadataTableInfo, so the first call among them
    // triggers the class-map lookup and later calls reuse the cached descriptor.
    return getMetadataTableInfo().getDBName();
  }
  
  @VisibleForTesting
  protected String getMetaDataSchemaName()
  {
    return getMetadataTableInfo().getSchemaName(false);
  }
  
  @VisibleForTesting
  protected String getMetaDataTableName()
  {
    return getMetadataTableInfo().getTableName();
  }
  
  // Looks up the metadata table once and caches it
  @VisibleForTesting
  protected EngineDatabaseTable getMetadataTableInfo()
  {
    String s_MetaDataClassName = "Data-ArchivalMetadata";
    try
    {
      // Only a non-null result is kept. When getTableName throws, table stays null and the next
      // call retries. The DatabaseException is wrapped in a table-not-found message that names the
      // class. A null return is likewise not cached and is returned as null.
      if (this.table == null) {
        this.table = this.classMap.getTableName(s_MetaDataClassName, null);
      }
    }
    catch (DatabaseException ex)
    {
      throw new LogicalDataStoreExceptionWrapper.Builder(
        LogicalDataStoreImpl.messageFinder().get(new MessageKey("@baseclass", "DatabaseException-TableNotFound")), 
        new Serializable[] { s_MetaDataClassName }).databaseException(ex).build().wrapLegacyToDataStoreException();
    }
    return this.table;
  }
  
  @Override
  public void performVacuum(String schemaName, String tableName)
  {
    Long startTime = Long.valueOf(System.currentTimeMillis());
    try
    {
      // Records a REORGTABLEACTION entry either way, for example "vacuum for myschema.mytable took
      // 12 seconds".
      this.transactionManager.doInTransaction(this.migrator.getReorgTableAction(schemaName, tableName));
      if (oLog.isDebugEnabled()) {
        oLog.debug("ReorgTableAction vacuum for " + schemaName + "." + tableName + " complete");
      }
      recordPurgeResults(REORGTABLEACTION, new StringBuilder("vacuum for ").append(schemaName).append(".").append(tableName).append(" took ").append((System.currentTimeMillis() - startTime.longValue()) / 1000L).append(" seconds").toString(), startTime.longValue(), System.currentTimeMillis());
    }
    catch (Exception Ex)
    {
      recordPurgeResults(REORGTABLEACTION, new StringBuilder("vacuum failed for ").append(schemaName).append(".").append(tableName).append(" with exception ").append(Ex.getMessage()).append(" and took ").append((System.currentTimeMillis() - startTime.longValue()) / 1000L).append(" seconds").toString(), startTime.longValue(), System.currentTimeMillis());
      throw Ex;
    }
  }
  
  @Override
  public void performVacuum(String className)
  {
    // Unlike the schema-and-table overload, this records no purge result and only logs a
    // DatabaseException, so it does not reach the caller; other exceptions propagate. A class with
    // no definition is skipped silently.
    ClassDefinition classDefinition = this.dataProvider.getClass(className);
    try
    {
      if (classDefinition == null) {
        return;
      }
      String fullyQualifiedTableName = classDefinition.getTable().getFullyQualifiedTableName();
      // Splits at the first dot, so "myschema.mytable" gives schema "myschema" and table
      // "mytable".
      int indexOfDot = fullyQualifiedTableName.indexOf(".");
      String tableName = fullyQualifiedTableName.substring(indexOfDot + 1);
      String schemaName = fullyQualifiedTableName.substring(0, indexOfDot);
      oLog.debug("Performing avtovacuuming for the table name " + tableName);
      this.transactionManager.doInTransaction(this.migrator.getReorgTableAction(schemaName, tableName));
    }
    catch (DatabaseException e)
    {
      oLog.error("Error while doing the perform vacuum of the class" + className);
    }
  }
  
  /**
   * Begins a purge cycle by setting the shared timestamp and logging mode, replacing the purge
   * list and recording the first entry. purgeTaskMessage is a format string given schema and table
   * as two arguments, so "Cycle on %s.%s" becomes "Cycle on myschema.mytable".
   */
  @Override
  public void startPurgeStatistics(Timestamp timestamp, String purgeTaskMessage, long startTime, long endTime, boolean forceFlag)
  {
    // Assigned before recording, so the start entry already carries this cycle's timestamp.
    this.timestamp = timestamp;
    forcedLogging = forceFlag;
    String purgeTaskName = "Start of Purge Cycle,";
    purgeResults = new ArrayList<>();
    recordPurgeResults(purgeTaskName, String.format(purgeTaskMessage, new Object[] { getMetaDataSchemaName(), getMetaDataTableName() }), startTime, endTime);
  }
  
  @Override
  public void endPurgeStatistics(String purgeTaskMessage, long startTime, long endTime)
  {
    String purgeTaskName = "End of Purge Cycle,";
    // The closing entry is recorded first so the replay that follows includes it.
    recordPurgeResults(purgeTaskName, purgeTaskMessage, startTime, endTime);
    reportPurgeStatistics();
  }
  
  @Override
  public void recordPurgeResults(String purgeTaskName, String purgeTaskMessage, long startTime, long endTime)
  {
    // The entry takes the current timestamp and the next sequence number, is added to memory and
    // is then persisted. If persisting fails, the entry stays in the list and the wrapped
    // exception reaches the caller.
    PurgeResultImpl currentResult = new PurgeResultImpl(this.timestamp, this.taskSequence++, purgeTaskName, purgeTaskMessage, startTime, endTime);
    purgeResults.add(currentResult);
    savePurgeResults(currentResult);
  }
  
  @Override
  public void reportPurgeStatistics()
  {
    // Replays every stored entry as name, a space, then message. Names end in a comma, so a start
    // line reads "Start of Purge Cycle, " followed by the message.
    for (PurgeResult purgeResult : purgeResults) {
      if (forcedLogging) {
        oLogPurge.infoForced(purgeResult.getPurgeTaskName() + " " + purgeResult.getPurgeTaskMessage());
      } else {
        oLogPurge.info(purgeResult.getPurgeTaskName() + " " + purgeResult.getPurgeTaskMessage());
      }
    }
  }
  
  /**
   * After logging it with its cause, a DatabaseException from the results logger is turned into
   * the wrapped data-store exception, so recording a result can fail the step that called it.
   */
  private void savePurgeResults(PurgeResult purgeResult) {
    try {
      purgeResultsLogger.savePurgeResults(purgeResult);
    } catch (DatabaseException ex) {
      oLog.error("Failed to persist instance for PurgeResults", ex);
      
      throw new LogicalDataStoreExceptionWrapper.Builder(
        LogicalDataStoreImpl.messageFinder().get(new MessageKey("@baseclass", "Log-PurgeResults-Save-Failure")), 
        new Serializable[] { "Log-PurgeResults" }).databaseException(ex).build().wrapLegacyToDataStoreException();
    }
  }

  @Override
  public List<PurgeResult> getPurgeResults()
  {
    // Returns the live list, so a caller sees later entries until the next start method swaps in a
    // new list.
    return this.purgeResults;
  }
  
  @Override
  public void startCrawlStatistics(Timestamp timestamp, String crawlTaskMessage, long startTime, long endTime, boolean forceFlag)
  {
    this.timestamp = timestamp;
    forcedLogging = forceFlag;
    String purgeTaskName = "Start of Crawl Cycle,";
    crawlerResults = new ArrayList<>();
    recordCrawlResults(purgeTaskName, String.format(crawlTaskMessage, new Object[] { getMetaDataSchemaName(), getMetaDataTableName() }), startTime, endTime);
  }
  
  @Override
  public void endCrawlStatistics(String crawlTaskMessage, long startTime, long endTime)
  {
    String crawlTaskName = "End of Crawl Cycle,";
    recordCrawlResults(crawlTaskName, crawlTaskMessage, startTime, endTime);
    reportCrawlStatistics();
  }
  
  @Override
  public void recordCrawlResults(String crawlTaskName, String crawlTaskMessage, long startTime, long endTime)
  {
    // Draws from the same counter as purge, archive and index entries, so crawl sequence numbers
    // can have gaps.
    CrawlerResultImpl currentResult = new CrawlerResultImpl(this.timestamp, this.taskSequence++, crawlTaskName, crawlTaskMessage, startTime, endTime);
    crawlerResults.add(currentResult);
    saveCrawlResults(currentResult);
  }
  
  @Override
  public void reportCrawlStatistics()
  {
    // Replays only the current crawl list, whose entries are already persisted, into the crawl
    // log.
    for (CrawlerResult crawlResult : crawlerResults) {
      if (forcedLogging) {
        oLogCrawl.infoForced(crawlResult.getCrawlerTaskName() + " " + crawlResult.getCrawlerTaskMessage());
      } else {
        oLogCrawl.info(crawlResult.getCrawlerTaskName() + " " + crawlResult.getCrawlerTaskMessage());
      }
    }
  }
  
  private void saveCrawlResults(CrawlerResult crawlResult) {
    try {
      // A save failure is logged with its cause and rethrown as the wrapped exception carrying the
      // crawler-results message key.
      crawlResultsLogger.saveCrawlerResults(crawlResult);
    } catch (DatabaseException ex) {
      oLog.error("Failed to persist instance for CrawlResults", ex);
      
      throw new LogicalDataStoreExceptionWrapper.Builder(
        LogicalDataStoreImpl.messageFinder().get(new MessageKey("@baseclass", "Log-CrawlerResults-Save-Failure")), 
        new Serializable[] { "Log-CrawlerResults" }).databaseException(ex).build().wrapLegacyToDataStoreException();
    }
  }

  @Override
  public List<CrawlerResult> getCrawlerResults()
  {
    return this.crawlerResults;
  }
  
  @Override
  public void startArchiveStatistics(Timestamp timestamp, String archiveTaskMessage, long startTime, long endTime, boolean forceFlag)
  {
    // The format string again receives the metadata schema and table names, so the first archive
    // call resolves the metadata table if nothing has yet.
    this.timestamp = timestamp;
    forcedLogging = forceFlag;
    String purgeTaskName = "Start of Archive Cycle,";
    archiverResults = new ArrayList<>();
    recordArchiveResults(purgeTaskName, String.format(archiveTaskMessage, new Object[] { getMetaDataSchemaName(), getMetaDataTableName() }), startTime, endTime);
  }
  
  @Override
  public void endArchiveStatistics(String archiveTaskMessage, long startTime, long endTime)
  {
    String archiveTaskName = "End of Archive Cycle,";
    recordArchiveResults(archiveTaskName, archiveTaskMessage, startTime, endTime);
    reportArchiveStatistics();
  }
  
  @Override
  public void recordArchiveResults(String archiveTaskName, String archiveTaskMessage, long startTime, long endTime)
  {
    // Persisted through the archive results logger right after being added to the archive list.
    ArchiveResultImpl currentResult = new ArchiveResultImpl(this.timestamp, this.taskSequence++, archiveTaskName, archiveTaskMessage, startTime, endTime);
    archiverResults.add(currentResult);
    saveArchiveResults(currentResult);
  }
  
  @Override
  public void reportArchiveStatistics()
  {
    for (ArchiveResult archiveResult : archiverResults) {
      if (forcedLogging) {
        oLogArchive.infoForced(archiveResult.getArchiveTaskName() + " " + archiveResult.getArchiveTaskMessage());
      } else {
        oLogArchive.info(archiveResult.getArchiveTaskName() + " " + archiveResult.getArchiveTaskMessage());
      }
    }
  }
  
  private void saveArchiveResults(ArchiveResult archiveResult) {
    try {
      // On a DatabaseException the error is logged and the wrapped exception with the
      // archive-results key propagates to the record call.
      archiveResultsLogger.saveArchiveResults(archiveResult);
    } catch (DatabaseException ex) {
      oLog.error("Failed to persist instance for ArchiveResults", ex);
      
      throw new LogicalDataStoreExceptionWrapper.Builder(
        LogicalDataStoreImpl.messageFinder().get(new MessageKey("@baseclass", "Log-ArchiveResults-Save-Failure")), 
        new Serializable[] { "Log-ArchiveResults" }).databaseException(ex).build().wrapLegacyToDataStoreException();
    }
  }

  @Override
  public List<ArchiveResult> getArchiverResults()
  {
    return this.archiverResults;
  }
  
  @Override
  public void startIndexStatistics(Timestamp timestamp, String indexTaskMessage, long startTime, long endTime, boolean forceFlag)
  {
    // Replaces the index list and updates the shared timestamp and flag before the start entry is
    // recorded.
    this.timestamp = timestamp;
    forcedLogging = forceFlag;
    String purgeTaskName = "Start of Index Cycle,";
    indexerResults = new ArrayList<>();
    recordIndexResults(purgeTaskName, String.format(indexTaskMessage, new Object[] { getMetaDataSchemaName(), getMetaDataTableName() }), startTime, endTime);
  }
  
  @Override
  public void endIndexStatistics(String indexTaskMessage, long startTime, long endTime)
  {
    String indexTaskName = "End of Index Cycle,";
    recordIndexResults(indexTaskName, indexTaskMessage, startTime, endTime);
    reportIndexStatistics();
  }
  
  @Override
  public void recordIndexResults(String indexTaskName, String indexTaskMessage, long startTime, long endTime)
  {
    // Takes the next shared sequence number and persists through the indexer results logger.
    IndexerResultImpl currentResult = new IndexerResultImpl(this.timestamp, this.taskSequence++, indexTaskName, indexTaskMessage, startTime, endTime);
    indexerResults.add(currentResult);
    saveIndexResults(currentResult);
  }
  
  @Override
  public void reportIndexStatistics()
  {
    for (IndexerResult indexResult : indexerResults) {
      if (forcedLogging) {
        oLogIndex.infoForced(indexResult.getIndexerTaskName() + " " + indexResult.getIndexerTaskMessage());
      } else {
        oLogIndex.info(indexResult.getIndexerTaskName() + " " + indexResult.getIndexerTaskMessage());
      }
    }
  }
  
  private void saveIndexResults(IndexerResult indexResult) {
    try {
      // A failure is logged with its cause and then rethrown as the wrapped exception with the
      // indexer-results key.
      indexerResultsLogger.saveIndexerResults(indexResult);
    } catch (DatabaseException ex) {
      oLog.error("Failed to persist instance for IndexResults", ex);
      
      throw new LogicalDataStoreExceptionWrapper.Builder(
        LogicalDataStoreImpl.messageFinder().get(new MessageKey("@baseclass", "Log-IndexerResults-Save-Failure")), 
        new Serializable[] { "Log-IndexerResults" }).databaseException(ex).build().wrapLegacyToDataStoreException();
    }
  }

  @Override
  public List<IndexerResult> getIndexerResults()
  {
    return this.indexerResults;
  }
  
  @Override
  public List<PurgeMetadataDescriptor> getDBDateTime()
  {
    return null;
  }
  
  @Override
  public void validateConnectionBroker()
  {
    // Checks that the broker can reach the metadata table's database by opening a connection and
    // closing it at once. A failure in the table lookup or getConnection propagates, while a null
    // connection passes without error.
    Connection conn = this.connectionBroker.getConnection(getDBName(), DataSourcePurpose.STANDARD);
    if (conn != null) {
      conn.close();
    }
  }
  
  @Override
  public List<StringMap> getClassDependencies(String className) {
    return getArchivalMetaDataDAO().getClassDependencies(className, this.dataProvider);
  }
  
  @Override
  public int updatePurgeStatus(List<String> insKeys, String status, int queryTimeout)
  {
    // A null or empty key list returns 0 before the metadata table is resolved or a transaction is
    // opened. No purge result is recorded, and exceptions propagate unchanged.
    if ((insKeys == null) || (insKeys.isEmpty())) {
      return 0;
    }
    int recordsUpdated = 0;
    try
    {
      recordsUpdated = this.transactionManager.doInTransaction(this.migrator.getUpdatePurgeStatusAction(getMetaDataSchemaName(), getMetaDataTableName(), insKeys, status, queryTimeout)).intValue();
      if (oLog.isDebugEnabled()) {
        oLog.debug("UpdateReadyToPurgeAction updated " + recordsUpdated + " records");
      }
    }
    catch (Exception e)
    {
      throw e;
    }
    return recordsUpdated;
  }
  
  @Override
  public boolean insertToClassDependency(List<String> dependencies, String className, int batchInsertSize)
  {
    return getArchivalMetaDataDAO().insertToClassDependency(dependencies, className, batchInsertSize, dataProvider);
  }
  
  @Override
  public String getHistoryClassName(String className)
  {
    return getArchivalMetaDataDAO().getHistoryClassName(className, dataProvider);
  }
  
  @Override
  public List<PurgeMetadataDescriptor> getMetaDataInsKeys(String className, String status, int limit, int queryTimeout)
  {
    // Wraps the single status in a one-element list so both overloads share one query path.
    List<String> statuses = new ArrayList<>();
    statuses.add(status);
    return getMetaDataInsKeys(className, statuses, limit, queryTimeout);
  }
  
  @Override
  public List<PurgeMetadataDescriptor> getMetaDataInsKeys(String className, List<String> status, int limit, int queryTimeout)
  {
    List<PurgeMetadataDescriptor> list = null;
    try
    {
      // Reads entries for the class and statuses from the metadata table, bounded by limit and
      // queryTimeout. A null result is returned as null, counted as zero only in the debug log,
      // and no purge result is recorded.
      list = this.transactionManager.doInTransaction(this.migrator.getMetaDataInsKeys(getMetaDataSchemaName(), getMetaDataTableName(), className, status, limit, queryTimeout));
      int size = list == null ? 0 : list.size();
      if (oLog.isDebugEnabled()) {
        oLog.debug("getMetadataInsKey query returned " + size + " records");
      }
    }
    catch (Exception e)
    {
      throw e;
    }
    return list;
  }
}
