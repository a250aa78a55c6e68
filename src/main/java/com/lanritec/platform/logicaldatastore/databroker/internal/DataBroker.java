/*
 * Declares the operations a broker offers for archiving, indexing and purging cases: status
 * updates on case keys, fetching and inserting records as StringMap lists, metadata and
 * class-dependency inserts, purges of target tables, a search index and metadata, vacuums, and
 * per-task statistics. The four statistics families (purge, crawl, archive, index) share one
 * shape. Each has a start call taking a timestamp, node key, sequence, start time and a flag, and
 * an end call taking the node key, sequence and end time. Each also has a record call taking a
 * name, message and two times, a report call, and a getter returning the matching result type.
 * That result type's accessors include the same name, message, start and end time.
 */
package com.lanritec.platform.logicaldatastore.databroker.internal;

import com.lanritec.belvarex.priv.database.datastore.model.DataArchivalBatch;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RuleSaveNotSupportedException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.logicaldatastore.PurgeMetadataDescriptor;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Obtains and sets data for archiving, indexing and purging of cases.
 *
 */
public interface DataBroker
{

    /**
     * Registered through ModuleVersion when the interface is initialized; as an interface field it
     * is implicitly public, static and final.
     */
    String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:DataBroker.java$");

    /**
     * Declares a boolean result and the checked DatabaseException, so callers must handle that
     * exception; batchUpdateSize travels with the batch, the root and file locations and the new
     * status.
     */
    boolean updateStatus(DataArchivalBatch archivalBatch, String rootLocation, String fileLocation, String updatedStatus,
                         String batchName, String comment, int batchUpdateSize) throws DatabaseException;

    /**
     * Takes case keys as an array, while the purge methods below take them as a List<String>.
     */
    boolean updateStatusToArchiveFailed(String[] pzInsKeys) throws DatabaseException;

    /**
     * The limit here is a long, whereas getCasesToBeArchived and deleteArchivalFailedCases take an
     * int.
     */
    List<StringMap> getRecordsReadyForArchive(long limit);

    List<StringMap> getCasesToBeArchived(int limit, String classNameForCaseType);

    /**
     * This and insertBatchOfCasesToBeArchived can throw the checked RuleSaveNotSupportedException.
     */
    boolean deleteArchivalFailedCases(int limitSize) throws RuleSaveNotSupportedException;

    List<StringMap> insertBatchOfCasesToBeArchived(String className, String[] batchOfpzInkeys, String searchIndexName) throws RuleSaveNotSupportedException;

    /**
     * The four metadata insert methods all end with batchInsertSize followed by the
     * objClassDependencies set.
     */
    boolean insertToMetaData(List<StringMap> resolvedAllInsKeys, Map<String, String> classesToSearchIndexMap, int batchInsertSize, Set<String> objClassDependencies);

    boolean insertMetadataWithIndexClasses(List<StringMap> indexesList, List<StringMap> instanceList, Set<String> classesInHierarchy, boolean isIndexesOnAncestor, int batchInsertSize, Set<String> objClassDependencies);

    boolean insertMetadataWithHistoryClass(List<StringMap> instanceList, Set<String> classesInHierarchy, int batchInsertSize, Set<String> objClassDependencies);

    boolean insertMetadataWithAuditClass(List<StringMap> instanceList, int batchInsertSize, Set<String> objClassDependencies);

    boolean updateStatusForSharedAttachments(List<String> linkAttachInstances) throws DatabaseException;

    boolean updateStatusForExternalAttachments(List<String> linkAttachInstances) throws DatabaseException;

    /**
     * Purge lookups and deletes take a queryTimeout int and hand back PurgeMetadataDescriptor
     * lists or int values.
     */
    List<PurgeMetadataDescriptor> getClassesReadyForPurge(int queryTimeout);

    List<PurgeMetadataDescriptor> getDetailsForClassToBePurged(String pyClassName, int queryTimeout);

    int purgeRecordsFromTargetTable(String className, String schemaName, String tableName, String keyColumnName, List<String> insKeys, int queryTimeout);

    /**
     * Unlike the other purge calls, this returns an int array and takes a batch size instead of a
     * query timeout.
     */
    int[] purgeElasticSearchIndex(List<String> insKeysInProcess, String indexName, int batchSize);

    int purgeMetaData(String parentCaseClassName, List<String> insKeysInProcess, int queryTimeout);

    void performMetaDataVacuum();

    /**
     * Overloaded: this form names the schema, the next one gives only the table name.
     */
    void performVacuum(String schemaName, String tableName);

    void performVacuum(String tableName);

    void startPurgeStatistics(Timestamp timestamp, String uniqueNodeKey, long startSequence, long startTime, boolean startPurge);

    void endPurgeStatistics(String uniqueNodeKey, long endSequence, long endTime);

    void recordPurgeResults(String purgeTaskName, String purgeMessage, long purgeStartTime, long purgeEndTime);

    void reportPurgeStatistics();

    List<PurgeResult> getPurgeResults();

    void startCrawlStatistics(Timestamp timestamp, String uniqueNodeKey, long startSequence, long startTime, boolean startCrawl);

    void endCrawlStatistics(String uniqueNodeKey, long endSequence, long endTime);

    /**
     * Its parameters keep purge-style names but sit in the same positions as the message and times
     * of the other record methods.
     */
    void recordCrawlResults(String className, String purgeMessage, long purgeStartTime, long purgeEndTime);

    void reportCrawlStatistics();

    List<CrawlerResult> getCrawlerResults();

    void startArchiveStatistics(Timestamp timestamp, String uniqueNodeKey, long startSequence, long startTime, boolean startArchive);

    void endArchiveStatistics(String uniqueNodeKey, long endSequence, long endTime);

    void recordArchiveResults(String archiveTaskName, String archiveMessage, long archiveStartTime, long archiveEndTime);

    void reportArchiveStatistics();

    List<ArchiveResult> getArchiverResults();

    void startIndexStatistics(Timestamp timestamp, String uniqueNodeKey, long startSequence, long startTime, boolean startIndex);

    void endIndexStatistics(String uniqueNodeKey, long endSequence, long endTime);

    void recordIndexResults(String indexTaskName, String indexMessage, long indexStartTime, long indexEndTime);

    void reportIndexStatistics();

    List<IndexerResult> getIndexerResults();

    /**
     * Returns a PurgeMetadataDescriptor list, the same type the purge lookups use.
     */
    List<PurgeMetadataDescriptor> getDBDateTime();

    void validateConnectionBroker();

    List<StringMap> getCasesReadyForIndexing(String pyClassName, int batchSize, List<String> columnList);

    List<StringMap> getParentCasesWithInconsistentArchiveStatus(String[] pzInsKeys);

    boolean updateStatusDuringIndexing(String[] cases, String readinessValue, int batchSize, boolean isUpdateToArchiveFailed) throws DatabaseException;

    boolean isArchived(String aInstanceHandle);

    String getHistoryClassName(String parentClassName);

    boolean insertToClassDependency(List<String> classList, String parentClassName, int batchInsertSize);

    List<StringMap> getClassDependencies(String pyClassName);

    int updatePurgeStatus(List<String> caseKeys, String readinessValue, int defaultQueryTimeout);

    /**
     * Overloaded on the readiness argument: a single value here, a list of values in the next
     * form.
     */
    List<PurgeMetadataDescriptor> getMetaDataInsKeys(String pyClassName, String readinessValue, int batchSize, int defaultQueryTimeout);

    List<PurgeMetadataDescriptor> getMetaDataInsKeys(String pyClassName, List<String> readinessStatuses, int batchSize, int defaultQueryTimeout);
}
