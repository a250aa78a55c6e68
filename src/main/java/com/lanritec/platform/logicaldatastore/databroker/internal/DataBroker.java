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
     * Registered once when the interface is initialised; the result and task interfaces in this
     * package reuse the same identifier.
     */
    String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id:DataBroker.java$");

    /**
     * Returns a boolean outcome and reports database failures as DatabaseException, so callers
     * must handle both the false result and the exception.
     */
    boolean updateStatus(DataArchivalBatch batchTable, String columnName, String columnValue, String newReadiness,
                         String defaultValueForParentReadiness, String batchId, int defaultQueryTimeout) throws DatabaseException;

    /**
     * Takes an array of case keys, so one call can mark several cases at once.
     */
    boolean updateStatusToArchiveFailed(String[] pzInsKeys) throws DatabaseException;

    List<StringMap> getRecordsReadyForArchive(long limit);

    /**
     * The limit is an int here but a long in getRecordsReadyForArchive, so the two are not
     * interchangeable without a cast.
     */
    List<StringMap> getCasesToBeArchived(int limit, String readiness);

    boolean deleteArchivalFailedCases(int days) throws RuleSaveNotSupportedException;

    List<StringMap> insertBatchOfCasesToBeArchived(String className, String[] existingPyGUID, String statusForParent) throws RuleSaveNotSupportedException;

    boolean insertToMetaData(List<StringMap> instances, Map<String, String> pyClassNameTableNameMap, int defaultQueryTimeoutInt, Set<String> parentCases);

    boolean insertMetadataWithIndexClasses(List<StringMap> parentCasesMap, List<StringMap> indexClasses, Set<String> insertedCases, boolean insertClassToMetaData, int defaultQueryTimeout, Set<String> insertedCaseKeys);

    boolean insertMetadataWithHistoryClass(List<StringMap> listOfSharedAttachments, Set<String> listOfInsKeys, int defaultQueryTimeout, Set<String> listOfSharedInsKeys);

    boolean insertMetadataWithAuditClass(List<StringMap> listOfAuditInsKeys, int defaultQueryTimeout, Set<String> listOfCaseInsKeys);

    boolean updateStatusForSharedAttachments(List<String> caseKeys) throws DatabaseException;

    boolean updateStatusForExternalAttachments(List<String> caseKeys) throws DatabaseException;

    List<PurgeMetadataDescriptor> getClassesReadyForPurge(int batchSize);

    List<PurgeMetadataDescriptor> getDetailsForClassToBePurged(String pyClassName, int batchSize);

    /**
     * Returns an int count, while purgeElasticSearchIndex returns an array, so the two purge paths
     * report their results in different shapes.
     */
    int purgeRecordsFromTargetTable(String package_schema, String tableToPurge, String insKeyColumn, String parentCaseClassName, List<String> insKeysInProcess, int purgeQueryTimeout);

    int[] purgeElasticSearchIndex(List<String> insKeysInProcess, String indexName, int purgeQueryTimeout);

    int purgeMetaData(String parentCaseClassName, List<String> insKeysInProcess, int purgeQueryTimeout);

    void performMetaDataVacuum();

    void performVacuum(String schemaName, String tableName);

    void performVacuum(String tableName);

    /**
     * The start and end statistics calls are paired through uniqueNodeKey; end takes the same key
     * with the closing sequence and time.
     */
    void startPurgeStatistics(Timestamp timestamp, String uniqueNodeKey, long startSequence, long startTime, boolean startPurge);

    void endPurgeStatistics(String uniqueNodeKey, long endSequence, long endTime);

    void recordPurgeResults(String className, String purgeMessage, long purgeStartTime, long purgeEndTime);

    void reportPurgeStatistics();

    List<PurgeResult> getPurgeResults();

    void startCrawlStatistics(Timestamp timestamp, String uniqueNodeKey, long startSequence, long startTime, boolean startCrawl);

    void endCrawlStatistics(String uniqueNodeKey, long endSequence, long endTime);

    /**
     * The parameters keep purge names although they record crawl results; they carry the crawl
     * message and its start and end times.
     */
    void recordCrawlResults(String className, String purgeMessage, long purgeStartTime, long purgeEndTime);

    void reportCrawlStatistics();

    List<CrawlerResult> getCrawlerResults();

    void startArchiveStatistics(Timestamp timestamp, String uniqueNodeKey, long startSequence, long startTime, boolean startArchive);

    void endArchiveStatistics(String uniqueNodeKey, long endSequence, long endTime);

    void recordArchiveResults(String className, String archiveMessage, long archiveStartTime, long archiveEndTime);

    void reportArchiveStatistics();

    List<ArchiveResult> getArchiverResults();

    void startIndexStatistics(Timestamp timestamp, String uniqueNodeKey, long startSequence, long startTime, boolean startIndex);

    void endIndexStatistics(String uniqueNodeKey, long endSequence, long endTime);

    void recordIndexResults(String className, String indexMessage, long indexStartTime, long indexEndTime);

    void reportIndexStatistics();

    List<IndexerResult> getIndexerResults();

    List<PurgeMetadataDescriptor> getDBDateTime();

    void validateConnectionBroker();

    List<StringMap> getCasesReadyForIndexing(String pyClassName, int batchSize, List<String> insKeysInProcess);

    List<StringMap> getParentCasesWithInconsistentArchiveStatus(String[] pzInsKeys);

    boolean updateStatusDuringIndexing(String[] cases, String readinessValue, int defaultQueryTimeout, boolean updateRetryCount) throws DatabaseException;

    boolean isArchived(String className);

    String getHistoryClassName(String parentClassName);

    boolean insertToClassDependency(List<String> classList, String parentClassName, int defaultQueryTimeout);

    List<StringMap> getClassDependencies(String pyClassName);

    int updatePurgeStatus(List<String> caseKeys, String readinessValue, int defaultQueryTimeout);

    List<PurgeMetadataDescriptor> getMetaDataInsKeys(String pyClassName, String readinessValue, int batchSize, int defaultQueryTimeout);

    /**
     * Overload of the single-status lookup that accepts several readiness values in one call.
     */
    List<PurgeMetadataDescriptor> getMetaDataInsKeys(String pyClassName, List<String> readinessStatuses, int batchSize, int defaultQueryTimeout);
}
