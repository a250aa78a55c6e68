/*
 * Runs a purge cycle that deletes the stored records of archived case types in batches, then
 * clears their search-index entries and metadata rows. performPurge runs start tasks, then
 * runPurgerTask, then stop tasks. runPurgerTask gathers the classes to purge from the retention
 * policy and their dependencies, and for each class fetches metadata keys page by page. It marks
 * each page Purge-Ready and passes it to performInnerPurge, either directly or through a queued
 * batch activity that comes back in through runService. Counters reset in initialize gather the
 * totals across all batches, and runStopServiceTasks reports them once the cycle ends.
 */
package com.lanritec.platform.datastoreexecutor.purger.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings;
import com.lanritec.platform.datastoreexecutor.archivebroker.internal.ArchiveValidator;
import com.lanritec.platform.datastoreexecutor.archivebroker.internal.ArchiverService;
import com.lanritec.platform.datastoreexecutor.crawler.internal.model.CaseHierarchy;
import com.lanritec.platform.datastoreexecutor.purger.Purger;
import com.lanritec.platform.logicaldatastore.PurgeMetadataDescriptor;
import com.lanritec.platform.logicaldatastore.databroker.internal.DataBroker;
import com.lanritec.platform.logicaldatastore.databroker.internal.PurgeResult;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class PurgerImpl extends ArchiverService implements Purger
{
  private static final String VERSION = ModuleVersion.register("$Id: PurgerImpl.java 69696969 2018-04-01 04:20:00Z developer $");

  /**
   * Two running counters: slot 0 adds up search-index entries deleted and slot 1 adds up errors,
   * as the second element of each purgeElasticSearchIndex result. Both are written out in
   * runStopServiceTasks.
   */
  private int[] totalSearchIndexEntriesDeleted;

  /**
   * Holds rows deleted from the target tables plus metadata rows removed by purgeMetaData. It is
   * also the value runPurgerTask returns.
   */
  private int totalRecordsDeleted;
  private int totalMetaDataRecordsUpdated;

  private int elasticsearchBatchSize;
  private int jdbcTimeOut;
  private long pacing;
  private long maxDuration;
  private int classesProcessed;
  /**
   * Maps each case-hierarchy class to the target-table delete count of each of its batches. It is
   * a concurrent map because performInnerPurge writes to it both on the calling thread and from
   * queued batch activities through runService.
   */
  private ConcurrentHashMap<String, List<Integer>> casesPurged;



  @Inject
  /* default */ PurgerImpl(PRDataProviderForModules dataProvider, DataBroker dataBroker, ArchiverSettings settings,
                           ArchiveValidator archiveValidator, PRSessionProviderForModules sessionProvider)
  {
    super(dataProvider, sessionProvider, settings, null, dataBroker, archiveValidator);
  }



  @Override
  public int performPurge()
  {
    // An invalid system ends the call here with 0, before any start or stop tasks run.
    if (isSystemInvalid())
    {
      return 0;
    }

    runStartServiceTasks();

    int purged = runPurgerTask();

    runStopServiceTasks();

    return purged;
  }


  private int runPurgerTask()
  {
    // The cycle start time, which processMaxDuration measures elapsed time against.
    Timestamp timeStamp = Timestamp.from(Instant.now());
    List<String> classList;
    List<PurgeMetadataDescriptor> classDetailList;
    List<PurgeMetadataDescriptor> insKeys;
    int loopCount;
    int i,j;
    boolean reachedMaxDuration;
    boolean interrupted;
    List<String> statuses;

    setLastInput("Starting purge cycle at " + timeStamp);

    try
    {
      Set<String> caseTypes = new HashSet<>();
      // getClassesToPurge also fills caseTypes as an output, so that performInnerPurge can tell
      // case classes apart from dependency classes.
      classList = getClassesToPurge(caseTypes);
      classesProcessed = classList.size();
      boolean shouldStopPurging = false;

      for (i = 0; i < classList.size() && !shouldStopPurging; i++)
      {
        String className = classList.get(i);

        // A lookup failure is logged inside getClassDetailList and returns null, so a class whose
        // details fail is skipped rather than ending the cycle.
        classDetailList = getClassDetailList(className, jdbcTimeOut);

        if (classDetailList == null || classDetailList.isEmpty())
        {
          continue;
        }

        // Number of pages per class, rounded up. For example, a limit of 1000 and a batch size of
        // 300 give ceil(3.33) = 4 pages, with offsets 0, 300, 600 and 900 passed to
        // getRecordsToUpdate.
        loopCount = (int)Math.ceil((double)maxRecordsToProcess/(double)maxBatchSize);
        // Picks the statuses to select by. Work-attachment classes also match the two Archived
        // statuses, and every other class matches Pending-Purge only.
        statuses = getArchiveStatusBasedOnClassType(className);

        for (j = 0; j < loopCount && !shouldStopPurging; j++)
        {
          if (oLog.isDebugEnabled())
          {
            oLog.debug("Purge loop " + (j + 1) + " out of " + loopCount + " for class " + className);
          }

          int recordsToPurge = getRecordsToUpdate(maxRecordsToProcess, j*maxBatchSize, maxBatchSize);

          // Each page is a fresh query by status, not an offset into one result. Rows marked
          // Purge-Ready by earlier pages no longer match a Pending-Purge selection.
          insKeys = dataBroker.getMetaDataInsKeys(className, statuses, recordsToPurge, jdbcTimeOut);
          if (insKeys == null || insKeys.isEmpty())
          {
            // break out of the loop for this class if there are no keys to process
            // but we dont want to stop processing other classes
            break;
          }

          List<String> pyInsKeys = new ArrayList<>();
          List<String> pzInsKeys = new ArrayList<>();

          // Splits each descriptor into two parallel lists. The target-table and search-index
          // deletes use the insKey values, while the status updates and metadata delete use the
          // pzInsKey values.
          insKeys.forEach(map -> {
            pyInsKeys.add(map.getInsKey());
            pzInsKeys.add(map.getPzInsKey());
          });

          if (oLog.isDebugEnabled())
          {
            oLog.debug("Purging the class %s pzInsKeys: %s", className, pyInsKeys);
          }

          // first mark the metadata records as Purge-Ready
          totalMetaDataRecordsUpdated += dataBroker.updatePurgeStatus(pzInsKeys, "Purge-Ready", jdbcTimeOut);

          if (isAsyncProcessing())
          {
            // Claims a batch requestor before queuing. The slot is given back through
            // releaseRequestor, either in performInnerPurge's finally block or in
            // submitPurgeRequest when queuing fails.
            waitForRequestor();
            // Only the first descriptor returned for the class is used as the purge target for
            // every page.
            submitPurgeRequest(classDetailList.get(0), caseTypes, pyInsKeys, pzInsKeys);
          }
          else
          {
            performInnerPurge(classDetailList.get(0), caseTypes, pyInsKeys, pzInsKeys);
          }

          // Pacing, the duration limit and the interrupt are checked once per page, after the
          // batch has been purged or queued. A cycle can therefore run past maxDuration by up to
          // one batch.
          processPacing(pacing, "Pacing enabled, sleeping before next inner purge action for " + pacing + " ms");
          reachedMaxDuration = processMaxDuration(maxDuration, timeStamp, "MaxDuration enabled, Purge Cycle processing stopped " + maxDuration + " ms");
          interrupted = processInterrupt("Interrupt detected, Purge Cycle processing stopped. Last table processed " + classDetailList.get(0).getTableName());

          if (reachedMaxDuration || interrupted)
          {
            shouldStopPurging = true;
          }
        }
      }
    }
    finally
    {
      // Runs even when an exception escapes the loops. Waiting for queued batches before returning
      // means totalRecordsDeleted already holds their deletions.
      if (isAsyncProcessing())
      {
        waitForAllBatchesToFinish();
      }
    }

    setLastInput("Ending purge cycle at " + Timestamp.from(Instant.now()));

    return totalRecordsDeleted;
  }



  /**
   * Get a list of statuses that are allowed to be purged. If the className is for a workAttach class then also include  non-standard statuses.
   * @param className
   * @return a list of purge statuses.
   */
  @VisibleForTesting
  /*default*/ List<String> getArchiveStatusBasedOnClassType(String className)
  {
    // define list of workAttach classes
    Set<String> classList = new HashSet<>();
    // Only these class names get the extra statuses. For example, "Link-Attachment" yields
    // Pending-Purge, Archived-External and Archived-Shared, while any other class yields only
    // Pending-Purge.
    classList.add("Data-WorkAttach");
    classList.add("Data-WorkAttach-File");
    classList.add("Link-Attachment");

    // always add the standard "Pending-Purge" status
    List<String> statuses = new ArrayList<>();
    statuses.add("Pending-Purge");

    //For workattach classes add the non-standard values. We do not want to delete anything in the workatach table if status = "Active"
    if (classList.contains(className))
    {
      // for the work attach classes we will include the non standard values
      statuses.add("Archived-External");
      statuses.add("Archived-Shared");
    }

    return statuses;
  }


  private void setLastInput(String message) {
    // With no thread in the container, the diagnostic message is dropped without error.
    IPRThread iPRThread = (IPRThread)ThreadContainer.get();
    if (iPRThread != null)
    {
      iPRThread.getRequestor().setLastInputForDiagnostic(message);
    }
  }


  private boolean processInterrupt(String message)
  {
    String purgeTaskName;
    if (processInterrupt())
    {
      purgeTaskName = "Purge Cycle Interrupt,";
      // Writes a purge-result row that marks where the cycle stopped. Its start and end times are
      // both the current time.
      dataBroker.recordPurgeResults(purgeTaskName, message, System.currentTimeMillis(), System.currentTimeMillis());
      return true;
    }
    return false;
  }

  private boolean processMaxDuration(long maxDuration, Timestamp timeStamp, String message)
  {
    String purgeTaskName;
    if (maxDuration > 0)
    {
      // Stops once the elapsed time exceeds maxDuration. With maxDuration 60000, a cycle that
      // started at T is stopped at the first check after T+60 s. A value of 0 or less turns the
      // check off.
      if (new Timestamp(System.currentTimeMillis() - maxDuration).after(timeStamp))
      {
        purgeTaskName = "Purge Cycle Max Duration,";
        dataBroker.recordPurgeResults(purgeTaskName, message, System.currentTimeMillis(), System.currentTimeMillis());
        oLog.warnForced("Purge Cycle started at " + timeStamp + " and ended because it exceeded the configured maximum purge duration of " + maxDuration + " ms");
        return true;
      }
    }
    return false;
  }


  private void processPacing(long pacing, String message)
  {
    String purgeTaskName;
    if (pacing > 0)
    {
      purgeTaskName = "Purge Cycle Pacing,";
      // Each sleep also writes a pacing row to the purge results, so one batch can add up to three
      // such rows.
      dataBroker.recordPurgeResults(purgeTaskName, message, System.currentTimeMillis(), System.currentTimeMillis());
      if (oLog.isDebugEnabled())
      {
        oLog.debug(message);
      }
      try
      {
        // If the sleep is interrupted, Thread.sleep clears the thread's interrupt status on
        // throwing, and the empty catch leaves it cleared.
        Thread.sleep(pacing);
      }
      catch(InterruptedException ignore)
      {
      }
    }
  }


  private List<String> getDefaultDependencies(CaseHierarchy caseHierarchy)
  {
    List<String> objClass = new ArrayList<>();
    // For each class in the hierarchy, adds the class and its history class. The four fixed
    // attachment and correspondence classes are then appended, so a two-class hierarchy yields
    // eight entries before deduplication.
    for (String className : caseHierarchy.getClassesInHierarchy())
    {
      objClass.add(className);
      objClass.add(dataBroker.getHistoryClassName(className));
    }

    objClass.add("PegaSocial-Message");
    objClass.add("Link-Attachment");
    objClass.add("Data-WorkAttach-File");
    objClass.add("Data-Corr-Email");

    return objClass;
  }


  private List<PurgeMetadataDescriptor> getClassDetailList(String className, int jdbcTimeOut)
  {
    List<PurgeMetadataDescriptor> classDetailList = null;
    try
    {
      classDetailList = dataBroker.getDetailsForClassToBePurged(className, jdbcTimeOut);
    }
    catch (Exception e)
    {
      oLog.error("Failure to retrieve class details for: " + className, e);
    }

    return classDetailList;
  }


  /**
   * Purges one batch in this order: target-table rows, then search-index entries, then metadata
   * rows. The metadata goes last, so any failure along the way leaves the metadata in place for
   * the reset below.
   */
  private void performInnerPurge(PurgeMetadataDescriptor classDetailList, Set<String> caseTypes, List<String> pyInsKeys, List<String> pzInsKeys)
  {
    String className = classDetailList.getObjClass();
    try
    {
      String schemaName = classDetailList.getSchemaName();
      String tableName = classDetailList.getTableName();
      String keyColumnName = classDetailList.getKeyColumnName();
      String searchIndexName = classDetailList.getSearchIndexName();

      // The row count only feeds the per-case tally when the class is one of the case-hierarchy
      // classes gathered in getClassesToPurge.
      int totalRecordsDeletedFromDB = dataBroker.purgeRecordsFromTargetTable(className, schemaName, tableName, keyColumnName, pyInsKeys, jdbcTimeOut);

      if (caseTypes.contains(className))
      {
        casesPurged.computeIfAbsent(className, k -> new ArrayList<>()).add(totalRecordsDeletedFromDB);
      }

      totalRecordsDeleted += totalRecordsDeletedFromDB;

      // A null or empty index name skips the search-index step and its pacing sleep.
      if (searchIndexName != null && !searchIndexName.isEmpty())
      {
        processPacing(pacing, "Pacing enabled, Sleeping before purgeElasticSearchIndex action for " + pacing + " ms");
        int[] result = dataBroker.purgeElasticSearchIndex(pyInsKeys, searchIndexName, elasticsearchBatchSize);
        totalSearchIndexEntriesDeleted[0] += result[0];
        totalSearchIndexEntriesDeleted[1] += result[1];
      }

      processPacing(pacing, "Pacing enabled, Sleeping before purgeMetaData action for " + pacing + " ms");
      totalRecordsDeleted += dataBroker.purgeMetaData(className, pzInsKeys, jdbcTimeOut);
    }
    catch (Exception Ex)
    {
      // Counts added before the failure stay in the totals, and the keys are set back so a later
      // cycle selects them again.
      oLog.error("Failure occured during purge attempt for class " + className, Ex);
      // set the status of the records we were looking at back to Pending-Purge so they will be looked at again
      dataBroker.updatePurgeStatus(pzInsKeys, "Pending-Purge", jdbcTimeOut);
    }
    finally
    {
      // The release matches the waitForRequestor call made before this batch was queued.
      // Synchronous runs never claim a requestor.
      if (isAsyncProcessing())
      {
        releaseRequestor();
      }
    }
  }



  @Override
  public void performVacuum(String schemaName, String tableName)
  {
    try
    {
      // database type 6 is Postgres
      if (dataProvider.getDatabaseType() != 6)
      {
        oLog.warnForced("skipping Vacuum of " + schemaName + "." + tableName + " as it currently supports only Postgres on the cloud");
      }
    }
    catch(DatabaseException Ex)
    {
      oLog.error("Error trying to determine if this environment can support purge (is it running Postgres)", Ex);
    }

    // Runs whatever the outcome of the database-type check above, which only writes a log entry.
    try
    {
      dataBroker.performVacuum(schemaName, tableName);
    }
    catch (Exception e)
    {
      //an exception here can be ignored.
    }
  }



  @Override
  public void performMetaDataVacuum()
  {
    try
    {
      if (dataProvider.getDatabaseType() != 6)
      {
        oLog.warnForced("skipping Vacuum of the MetaData table as it currently supports only Postgres on the cloud");
      }
    }
    catch(DatabaseException Ex)
    {
      oLog.error("Error trying to determine if this environment can support purge (is it running Postgres)", Ex);
    }

    try
    {
      dataBroker.performMetaDataVacuum();
    }
    catch (Exception e)
    {
      //an exception here can be ignored.
    }
  }



  @Override
  public List<PurgeResult> getPurgeResults()
  {
    try
    {
      if (dataProvider.getDatabaseType() != 6)
      {
        oLog.warnForced("skipping getPurgeResults as Purge currently supports only Postgres on the cloud");
      }
    }
    catch(DatabaseException Ex)
    {
      oLog.error("Error trying to determine if this environment can support purge (is it running Postgres)", Ex);
    }

    // The database-type check above only writes a log entry, so the stored results are returned in
    // every case.
    return dataBroker.getPurgeResults();
  }



  @Override
  protected void initialize()
  {
    super.initialize();

    // Reads the purge-specific settings after super.initialize(), then zeroes every counter so
    // each cycle starts its totals from scratch.
    elasticsearchBatchSize =  archiverSettings.getPurgeBulkIndexBatchSize();
    jdbcTimeOut = archiverSettings.getPurgeQueryTimeout();
    pacing = archiverSettings.getPurgeQueryPacing();
    maxDuration = archiverSettings.getPurgeMaxDuration();

    totalRecordsDeleted = 0;
    totalMetaDataRecordsUpdated = 0;
    totalSearchIndexEntriesDeleted = new int[2];
    classesProcessed = 0;

    casesPurged = new ConcurrentHashMap<>();
  }


  @Override
  protected void runStartServiceTasks()
  {
    super.runStartServiceTasks();

    if (oLog.isDebugEnabled())
    {
      oLog.debug("Additional settings - elasticsearch batch size [%d], jdbc timeout [%d], pacing [%d], max duration [%d]",
                 elasticsearchBatchSize,
                 jdbcTimeOut,
                 pacing,
                 maxDuration);
    }

    Timestamp timeStamp = Timestamp.from(Instant.now());

    // The %1$s.%2$s pair stays as literal format placeholders in the message passed to
    // startPurgeStatistics.
    String purgeTaskMessage = "purge timeStamp = " + timeStamp +
                              " limit = "          + maxRecordsToProcess +
                              ", metadata table = %1$s.%2$s" +
                              ", JDBC timeout = "  + jdbcTimeOut +
                              " bulk index batch size = " + elasticsearchBatchSize;

    // Pacing and the maximum duration are mentioned only when they are non-zero.
    if (pacing != 0)
    {
      purgeTaskMessage = purgeTaskMessage +
                         " pacing (enabled) = " + pacing;
    }

    if (maxDuration != 0)
    {
      purgeTaskMessage = purgeTaskMessage +
                         " maxDuration (enabled) = " + maxDuration;
    }


    dataBroker.startPurgeStatistics(timeStamp, purgeTaskMessage, serviceStartTime, System.currentTimeMillis(), forcedLogging);
  }



  @Override
  protected void runStopServiceTasks()
  {
    super.runStopServiceTasks();

    // The duration uses integer division. For example, 125400 ms is reported as 125 seconds.
    dataBroker.endPurgeStatistics("timeStamp = "                  + new Timestamp(System.currentTimeMillis()) +
                                  " processed "                   + classesProcessed +
                                  " classes, deleted "            + totalRecordsDeleted +
                                  " records, updated "            + totalMetaDataRecordsUpdated +
                                  " metadata records and "        + totalSearchIndexEntriesDeleted[0] +
                                  " search index entries with "   + totalSearchIndexEntriesDeleted[1] +
                                  " errors and took "              + ((System.currentTimeMillis() - serviceStartTime) / 1000) +
                                  " seconds",
                                  serviceStartTime, System.currentTimeMillis());

    logPurgedCaseTypes();
  }


  /**
   * Queues a purge batch for the given class as a batch requestor activity; releases the requestor if queuing fails.
   */

  private void submitPurgeRequest(PurgeMetadataDescriptor clazz, Set<String> cases, List<String> pyInsKeys, List<String> pzInsKeys)
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Submitting purge task to batch requestor for %s on %d objects", clazz.getObjClass(), pzInsKeys.size());
    }

    ParameterPage params = sessionProvider.ctorParameterPage();
    params.put("DataBrokerService", this);
    params.put("className", clazz);
    params.put("BatchCases", cases);
    params.put("BatchPyInsKeys", pyInsKeys);
    params.put("BatchPzInsKeys", pzInsKeys);


    try
    {
      sessionProvider.getRequestorUtils().queueBatchActivity("Data-ArchivalMetadata", "pzDataBrokerService", params);
    }
    catch (Throwable t)
    {
      oLog.error(String.format("Unable to submit purge task for class %s, releasing requestor.", clazz.getObjClass()), t);
      releaseRequestor();
    }
  }



  protected List<String> getClassesToPurge(Set<String> caseTypes)
  {
    // Builds a deduplicated set of classes to purge. Each case type contributes its configured
    // dependency classes, or the default list when none are configured.
    String[] caseTypesToBeArchived = getDataRetentionPolicyDAO().getCaseTypesToBeArchived(dataProvider);
    HashSet<String> pyObjClasses = new HashSet<>();

    for (String caseType : caseTypesToBeArchived)
    {
      CaseHierarchy caseHierarchy = getCaseHierarchy(caseType);
      caseTypes.addAll(caseHierarchy.getClassesInHierarchy());

      List<StringMap> dependencies = dataBroker.getClassDependencies(caseType);
      if ((dependencies == null) || dependencies.isEmpty())
      {
        pyObjClasses.addAll(getDefaultDependencies(caseHierarchy));
      }
      else
      {
        dependencies.stream().forEach(dependency -> pyObjClasses.add(dependency.getString("pyObjClass")));
      }
    }

    // Nulls from missing pyObjClass values or history names are dropped. The order follows the
    // HashSet, so the order classes are processed in is not fixed.
    return pyObjClasses.stream().filter(Objects::nonNull).collect(Collectors.toList());
  }


  @Override
  public void runService()
  {
    // Runs on a queued batch activity and reads back the parameters that submitPurgeRequest stored
    // under the same names.
    ParameterPage params = sessionProvider.getParameterPage();

    PurgeMetadataDescriptor clazz = (PurgeMetadataDescriptor)params.get("className");
    Set<String> cases = (Set<String>)params.get("BatchCases");
    List<String> pyInsKeys = (List<String>)params.get("BatchPyInsKeys");
    List<String> pzInsKeys = (List<String>)params.get("BatchPzInsKeys");

    if (oLog.isDebugEnabled())
    {
      oLog.debug("Running batch requestor purge job for %s on %d objects", clazz.getObjClass(), pzInsKeys.size());
    }

    performInnerPurge(clazz, cases, pyInsKeys, pzInsKeys);
  }


  @Override
  protected String getLogger()
  {
    return PurgerImpl.class.getName();
  }



  @Override
  protected int getMaxBatchRequestors()
  {
    // Supplies the purge-specific values from the settings, in place of the superclass's general
    // limits.
    return archiverSettings.getMaxPurgerRequestors();
  }


  @Override
  protected int getMaxRecordsToProcess()
  {
    return archiverSettings.getPurgeQueryLimit();
  }


  @Override
  protected int getMaxBatchSize()
  {
    return archiverSettings.getPurgeBatchSize();
  }


  private void logPurgedCaseTypes()
  {
    long total = 0;
    StringBuilder sb = new StringBuilder();

    // Sums each class's per-batch counts into a long. For example, {A: [3, 2]} logs "A: 5, total
    // cases purged: 5", and an empty map logs only "total cases purged: 0".
    for (Map.Entry<String, List<Integer>> entry : casesPurged.entrySet())
    {
      String name = entry.getKey();
      List<Integer> values = entry.getValue();

      long purged = 0;

      for (int count : values)
        purged += count;

      sb.append(name).append(": ").append(purged).append(", ");
      total += purged;
    }

    sb.append("total cases purged: ").append(total);

    oLog.infoForced("cases purged - %s", sb.toString());
  }


}
