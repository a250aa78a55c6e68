package com.lanritec.platform.datastoreexecutor.copier.internal;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.datastore.model.DataArchivalBatch;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.platform.datastoreexecutor.archivebroker.ArchiverSettings;
import com.lanritec.platform.logicaldatastore.databroker.internal.DataBroker;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

/**
 * This is Case Archival Strategy. It copies the records of a batch into a csv
 * file, which on cloud is zipped and transferred to secondary storage, and
 * marks the batch as Archived only after a successful copy.
 */
public class CaseArchivalStrategy extends ArchivalStrategy {
  /**
   * Logger for diagnostics
   */
  private static final LogHelper oLog = new LogHelper("datastoreexecutor.Archiver.CaseArchivalStrategy");

  /**
   * VERSION magic string identifies the changelist at which this file was last
   * changed.
   */
  private static final String VERSION = ModuleVersion.register("$Id:CaseArchivalStrategy.java$");

  /**
   * data provider
   */
  private PRDataProviderForModules dataProvider;

  /**
   * session
   */
  private PRSessionProviderForModules sessionProvider;

  /**
   * Settings for archiver
   */
  private ArchiverSettings dataArchiverSettings;

  /**
   * Databroker
   */
  private DataBroker dataBroker;

  /**
   * utils FileUtils
   */
  private FileUtils fileUtils;

  /**
   * Member variable to hold size of batch
   */
  private int batchSize;

  /**
   * Member variable to hold size of commit
   */
  private int commitSize;

  /**
   * Prefix of file name uniquely contructed
   */
  private String fileNamePrefix;

  /**
   * file name of archived file
   */
  private String fileName;

  /**
   * file location in local where temp files will get copied
   */
  private String fileLocation;

  /**
   * comments
   */
  private String comment;

  /**
   * status
   */
  private String status;

  /**
   * Absolute file-name
   */
  private String absoluteFileName;

  /**
   * Batch number
   */
  private long batchNumber;

  /**
   * number of commits
   */
  private long numOfBatches;

  /**
   * Forced logging
   */
  private boolean forcedLogging;

  /**
   * successful batch count
   */
  private int successfulBatches;

  /**
   * failure count
   */
  private int failureCount;

  /**
   * Start time of the current copy run, used for elapsed time reporting
   */
  private long copyStartTime;

  /**
   * constructor
   */
  public CaseArchivalStrategy(PRDataProviderForModules dataProvider, PRSessionProviderForModules sessionProvider,
                              ArchiverSettings dataArchiverSettings, DataBroker dataBroker, FileUtils fileUtils) {
    super();
    this.dataProvider = dataProvider;
    this.sessionProvider = sessionProvider;
    this.dataArchiverSettings = dataArchiverSettings;
    this.dataBroker = dataBroker;
    this.fileUtils = fileUtils;
  }

  @Override
  public void doArchive(DataArchivalBatch archivalBatch, String batchNumber) {
    this.copyStartTime = System.currentTimeMillis();
    oLog.debug("Case Copier has started with a batch");
    oLog.debug(String.format("Running Commit Interval ::%s",batchNumber));
    // A null batch is skipped before initialize, so counters and file names keep their earlier
    // values.
    if (archivalBatch == null) {
      oLog.debug(String.format("Skipping batch ::%s",batchNumber));
      return;
    }

    // Settings are re-read on every call, so changes take effect on the next batch.
    initialize();
    setFileName(batchNumber);
    doCopy(archivalBatch,null);
    oLog.debug("Case Copier has finished a batch");
  }


  @Override
  public void doArchive() {
    oLog.debug("Case Copier has started.");
    Timestamp timestamp = Timestamp.from(Instant.now());
    this.copyStartTime = System.currentTimeMillis();
    // These values come from the previous initialize call; on the first run they are still zero.
    String archiveTaskMessage = "Copier timestamp = " + timestamp + " | Batch size: " + this.batchSize + " | Commit size: " + this.commitSize + " | Number of batches: " + this.numOfBatches;

    try {
      this.dataBroker.recordArchiveResults("Copier Started", archiveTaskMessage, this.copyStartTime, System.currentTimeMillis());
      initialize();

      // numOfBatches of -1 keeps the loop going until no more records are returned; otherwise it
      // stops after numOfBatches rounds.
      while (runNextBatch()) {
        // Incremented before the file name is built, so file names are numbered from 1.
        this.batchNumber += 1;

        oLog.debug(String.format("Running Commit Interval ::%s",this.batchNumber));
        setFileName(this.batchNumber + "");

        //1. get the data or qualified records to archive and keep it ready
        List<StringMap> results = dataBroker.getRecordsReadyForArchive(commitSize);

        //If no records found then stopping the parent loop
        if (results == null || results.isEmpty()) {
          oLog.debug("Stopping copier as no more records to archive.");
          break;
        }

        //2. Perform Copy of records
        doCopy(null, results);

        //3. Increment successful count
        this.successfulBatches++;
      } //end while
    } finally {
      oLog.debug("Case Copier has finished.");
      // Recorded in finally so a finish entry is written even if a batch throws out of the loop.
      dataBroker.recordArchiveResults("Copier Finished", "timestamp = " + new Timestamp(System.currentTimeMillis()) + " with batch size " + batchSize + " and with successful batch count = " + this.successfulBatches + " and with "+this.failureCount+" failures and took " + (System.currentTimeMillis() - this.copyStartTime)/1000 + " seconds", this.copyStartTime, System.currentTimeMillis());
    }
  }

  private void doCopy(DataArchivalBatch archivalBatch, List<StringMap> results) {
    DataArchivalBatch archivalbatchLocal = archivalBatch;
    // each batch starts as failed until its copy succeeds
    this.status = "Archive-Failed";
    this.comment = "SUCCESS";
    try {
      //1. if the code came through doArchive then only below archivalbatch will get set
      if (archivalbatchLocal == null) {
        archivalbatchLocal = getDataArchivalHelper().getDataArchivalMetaData(results, this.dataProvider);
      }

      String folderStructure = getFolderStructureForClass(archivalbatchLocal.getClassName(),
              archivalbatchLocal.getResolvedDate());

      setFileLocation(folderStructure);
      //2. build copy to query
      INativeSQLBuilder queryBuildForCopyTo = getDataArchivalHelper().getBuilderForCopyToCommandQuery(archivalbatchLocal, dataProvider);

      //3. execute it to perform file copy
      DataArchivalExecutor archiverExecutor = getDataArchivalExecutorProvider();
      archiverExecutor.performCopy(queryBuildForCopyTo, this.fileLocation, this.fileName + ".csv", archivalbatchLocal.getClassName(), this.dataProvider);

      if (isPegaCloud()) {
        transferFilesToSecondaryStorage(this.fileLocation, folderStructure);
        oLog.debug(String.format("File %s is transferred to secondary storage", this.absoluteFileName));
      } else {
        setAbsoluteFileName();
      }

      this.status = "Archived";
    } catch (DatabaseException dbe) {
      this.failureCount++;
      oLog.error(String.format("Copier failed to archive because of ::%s", dbe.getMessage()), dbe);
      this.comment = "FAILED with database exception ::" + dbe.getMessage();
      this.dataBroker.recordArchiveResults("ArchiveCopier","Exception during archival task: " + this.comment + "| Elapsed time " + (System.currentTimeMillis() - this.copyStartTime)/1000 + " seconds.", this.copyStartTime, System.currentTimeMillis());
      // Returning here still runs the finally block, so the failed status is written and, on
      // cloud, the local csv is deleted.
      return;
    } catch (Throwable ex) {
      this.failureCount++;
      oLog.error(String.format("Copier failed to archive because of ::%s", ex.getMessage()), ex);
      this.comment = "FAILED with exception ::" + ex.getMessage();
      this.dataBroker.recordArchiveResults("ArchiveCopier","Exception during archival task: " + this.comment + "| Elapsed time " + (System.currentTimeMillis() - this.copyStartTime)/1000 + " seconds.", this.copyStartTime, System.currentTimeMillis());
      return;

    } finally {
      //4. after archival, update the status to database
      if (archivalbatchLocal != null) {
        oLog.debug(String.format("Final status for file %s is %s", this.absoluteFileName, this.status));
        try {
          // absoluteFileName is set only on success, so on a failed batch this passes the value
          // left from the previous batch, or null on the first.
          dataBroker.updateStatus(archivalbatchLocal, getOnPremiseRootLoctn(), this.absoluteFileName, this.status, this.fileName, this.comment, this.dataArchiverSettings.getInsertBatchSize());
        } catch (DatabaseException dbe) {
          this.failureCount++;
          oLog.error(String.format("Copier failed to update status ::%s", dbe.getMessage()), dbe);
          this.dataBroker.recordArchiveResults("ArchiveCopier","Copier failed to update status | Elapsed time " + (System.currentTimeMillis() - this.copyStartTime)/1000 + " seconds.", this.copyStartTime, System.currentTimeMillis());
        } finally {
          // Runs even when the status update throws; attachment status only changes when the batch
          // reached Archived.
          updateStatusOfAttachments(archivalbatchLocal);
        }
      }
      // On cloud the local csv is always removed, whether or not the copy or transfer succeeded,
      // because the zipped copy lives in secondary storage.
      if (isPegaCloud())
        this.fileUtils.deleteFileFromEC2(this.fileLocation + "/" + this.fileName + ".csv");
    }
  }

  /**
   * This method sets the local file location
   */
  private void setFileLocation(String folderStructure) {
    if (isPegaCloud()) {
      // On cloud the csv goes to a fixed temp folder because it is zipped and moved out; on
      // premise it goes to the dated class folder under the root.
      this.fileLocation = fileUtils.buildFolderStructureOnEC2(this.dataArchiverSettings.getTempPath(), "DATAARCHTemp");

    } else {
      this.fileLocation = fileUtils.buildFolderStructureOnEC2(getOnPremiseRootLoctn(), folderStructure);
    }

  }

  private void updateStatusOfAttachments(DataArchivalBatch archivalBatch) {
    // Only a successfully archived batch marks its attachments.
    if (this.status.equals("Archived")) {
        updateSharedAttachmentStatus(archivalBatch);
        updateStatusForExternalAttachments(archivalBatch);
    }
  }

  /**
   * Initialization task
   */
  private void initialize() {
    this.batchSize = this.dataArchiverSettings.getBatchSize();
    this.commitSize = this.dataArchiverSettings.getCommitSize();
    this.fileLocation = this.dataArchiverSettings.getTempPath();
    this.forcedLogging = this.dataArchiverSettings.useForcedLoggingEnabled();
    this.successfulBatches = 0;
    this.failureCount = 0;

    setArchivedFileNamePrefix();

    this.comment = "SUCCESS";
    this.status = "Archive-Failed";
    this.batchNumber = 0;
    this.numOfBatches = getNumberOfImplicitBatches();

    if (oLog.isDebugEnabled()) {
      oLog.debug("Initialized Case Copier");
      oLog.debug(String.format("Batch Size ::%s", this.batchSize));
      oLog.debug(String.format("Commit Size ::%s", this.commitSize));
      oLog.debug(String.format("Temp File Location ::%s", this.fileLocation));
      oLog.debug(String.format("Filename prefix ::%s", this.fileNamePrefix));
      oLog.debug(String.format("Number of commits ::%s", this.numOfBatches));
    }
  }

  /**
   * This method constructs the filename prefix which will be unique across batch
   * runs and only batch number will be appended with it
   */
  private void setArchivedFileNamePrefix() {

    LocalDate today = LocalDate.now();
    // Month is appended as its enum name and the day without padding, so 15 March 2024 gives
    // 2024MARCH15.
    this.fileNamePrefix = "ArchivalFile_" + this.sessionProvider.getSystemNodeID().toUpperCase().replace("-", "_") + "_" + today.getYear() + today.getMonth() + today.getDayOfMonth();
  }

  /**
   * This method constructs the filename. fileNamePrefix will be combination of
   * ArchivalFile_sysnodeid_YearMonthDay and the current time and batch number
   * are appended. filename =
   * ArchivalFile_sysnodeid_YearMonthDay_HourMinuteSecond_batchNumber
   */
  private void setFileName(String batchNumber) {

    // Hour, minute and second are not zero-padded, so different times can produce the same text,
    // such as 1:11:5 and 11:1:5 both giving 1115.
    LocalTime time = LocalTime.now();
    this.fileName = this.fileNamePrefix + "_" + time.getHour() + "" + time.getMinute() + "" + time.getSecond() + "_"
            + batchNumber;

  }

  /**
   * As copier can decide not to run for batch above if batch size is not on
   * commit size boundary of if batchsize = commitsize. This method determines
   * number of implicit commits and returns.
   */
  private int getNumberOfImplicitBatches() {
    // -1 stands for a batch size of ALL and makes runNextBatch run until no records are left.
    if (this.batchSize == -1) // for BATCH SIZE = ALL
    {
      return -1;
    }

    // This case is also covered by the division below.
    if (this.batchSize == this.commitSize) {
      return 1;
    }
    // Rounds up so a partial last commit still runs; batch 250 with commit 100 gives 3. A
    // commitSize of 0 here would throw ArithmeticException.
    if (this.batchSize % this.commitSize == 0) {
      return this.batchSize / this.commitSize;
    } else {
      return this.batchSize / this.commitSize + 1;
    }
  }

  /**
   * This method will zip and move artifacts to cloud for a given file
   */
  private void transferFilesToSecondaryStorage(String fileLocation, String folderStrucToCreateInS3) {
    String folderStrucCreatedInS3 = this.fileUtils.buildFolderStructureOnS3(folderStrucToCreateInS3);
    List<String> srcFiles = new ArrayList<>();
    String zipFileName = this.fileName + ".zip";
    srcFiles.add(fileLocation + "/" + this.fileName + ".csv");
    // The zip is uploaded under the folder returned by buildFolderStructureOnS3, which is expected
    // to end with a separator since the zip name is appended directly.
    this.fileUtils.generateZipAndTransferToSecondaryStorage(srcFiles, fileLocation + "/" + zipFileName,
            folderStrucCreatedInS3 + zipFileName);
    // Recorded relative to the requested folder structure, not the returned S3 path.
    this.absoluteFileName = folderStrucToCreateInS3 + "/" + zipFileName;
  }

  /**
   * This method constructs folder structure for a given class name and resolved
   * date time
   */
  private String getFolderStructureForClass(String className, String resolvedDate) {
    String rootFolder = "";
    if (isPegaCloud()) {
      rootFolder = "archive/archivedclasses";
    } else {
      rootFolder = "DATAARCHTemp";
    }

    // resolvedDate must start with at least eight digits in yyyyMMdd order, or substring throws;
    // for "20240315" the path ends in 2024/03/15.
    String currentYear = resolvedDate.substring(0, 4);
    String currentMonth = resolvedDate.substring(4, 6);
    String currentDay = resolvedDate.substring(6, 8);

    return rootFolder + "/" + className + "/" + currentYear + "/" + currentMonth + "/" + currentDay;
  }

  private void setAbsoluteFileName() {
    this.absoluteFileName = this.fileLocation + "/" + this.fileName + ".csv";
    // Strips the on-premise root so that the stored name is relative to it; this assumes
    // fileLocation was built under that same root, which setFileLocation does when not on cloud.
    this.absoluteFileName =
            this.absoluteFileName.substring(getOnPremiseRootLoctn().length());

  }

  /**
   * Returns the data archival helper.
   */
  DataArchivalHelper getDataArchivalHelper() {
    return DataArchivalHelper.get();

  }

  DataArchivalExecutor getDataArchivalExecutorProvider() throws DatabaseException {
    return DataArchivalExecutorProvider.getDataArchivalExecutor(dataProvider.getDatabaseType());
  }

  boolean isPegaCloud() {
    return this.sessionProvider.isPegaCloud();
  }

  /**
   * With numOfBatches 3 it allows batchNumber 0, 1 and 2, giving three rounds.
   */
  private boolean runNextBatch() {
    return (this.numOfBatches == -1 || this.numOfBatches - this.batchNumber > 0);
  }

  /**
   * Returns the on-premise root location: the archival location if it is set
   * and exists, otherwise the temp path. Returns an empty string on cloud.
   */
  private String getOnPremiseRootLoctn() {
    if (isPegaCloud()) {
      return "";
    }

    String onPremRootLoctn = dataArchiverSettings.getArchivalLocation();

    // Falls back to the temp path when the archival location is blank or does not exist.
    if (StringUtils.isBlank(onPremRootLoctn) || !fileUtils.fileExistsOnEC2(onPremRootLoctn)) {
      onPremRootLoctn = dataArchiverSettings.getTempPath();
    }
    return onPremRootLoctn;
  }

  private void updateSharedAttachmentStatus(DataArchivalBatch archivalBatch) {
    // May be null when the batch has no Link-Attachment keys; that value is passed on as is.
    List<String> linkAttachInstances = archivalBatch.getClassesToKeysMap().get("Link-Attachment");

    try {
      this.dataBroker.updateStatusForSharedAttachments(linkAttachInstances);
    }
    catch (DatabaseException dbe) {
      // Failure is only logged, so the batch status already written stays Archived.
      oLog.error(String.format("Copier failed to update shared attachments status ::%s", dbe.getMessage()), dbe);
    }
  }

  private void updateStatusForExternalAttachments(DataArchivalBatch archivalBatch) {
    List<String> linkAttachInstances = archivalBatch.getClassesToKeysMap().get("Link-Attachment");

    try {
      this.dataBroker.updateStatusForExternalAttachments(linkAttachInstances);
    } catch (DatabaseException dbe) {
      oLog.error(String.format("Copier failed to update external attachments status ::%s", dbe.getMessage()), dbe);
    }

  }

}
