package com.lanritec.belvarex.deploy.internal.log;

import com.lanritec.belvarex.deploy.internal.util.AbstractDeploymentLog;
import com.lanritec.belvarex.deploy.internal.util.BundleLog;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.DeploymentProgress;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Database;

import java.io.OutputStream;
import java.io.Serializable;

/**
 * Log for archives that can be movement
 * 
 * This class wraps a log with another log. The thought being that this class
 * will a total for a single pega archive moved ( the movement of a whole set of
 * nested archives) that has set fields unique to movement.
 * 
 * 
 */
public class SingleArchiveLog extends AbstractDeploymentLog implements Serializable
{

  private static final long serialVersionUID = 1L;

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(SingleArchiveLog.class);

  /**
   * Manager that owns the overall movement log
   */
  LogManager parent = null;

  /**
   * Completion of the push as string in percentages
   */
  protected String percentageComplete;

  /**
   * Total records that this log is supposed to account for
   */
  protected int totalRecords;

  /**
   * Records that were actually accounted for by this movement operation.
   * 
   */
  protected int recordsMovedCount;

  /**
   * Records that were not moved some reason.
   * 
   */
  protected int recordsSkippedCount;

  /**
   * Count of errors related to this instance move.
   */
  protected int errorsCount;

  /**
   * Estimated time remaining. This is saved as a string so that a UI can
   * use it immediately
   */
  protected String timeLeft = "? seconds";

  /**
   * name of the type of operation/movement that this log is logging
   */
  protected String operationStatus;

  /**
   * Option to make a library as part of the movement. User choice
   */
  protected boolean generateLibrary;

  /**
   * Status of the library generation for this specific SingleBatchLog
   */
  protected String libraryGenerationStatus;

  /**
   * handle to the sub-archive that this movement log represents.
   */
  protected String subArchive;

  /**
   * count of instance that were imported by this bundle
   */
  protected int totalImportedInstanceCount;

  /**
   * complete instance counts
   */
  protected boolean completeInstanceCounts;

  /**
   * Name of the archive that this batch log is unpacking
   */
  protected String fileName;

  /**
   * name of the pega movelog that this single log is working with
   */
  protected String moveLogKey;

  /*
   * Constructor. Takes the manager that this log reports to.
   */

  public SingleArchiveLog(LogManager parent)
  {
    this.parent = parent;
    // The parent's overall log must already have a page with pzInsKey when this log is created.
    moveLogKey = parent.getOverallLog().getLogPage().getString("pzInsKey");
  }

  /**
   * updates the parent instance with this instance
   */
  protected void updateParent()
  {
    parent.notify(this.getDeployProgress());
  }

  @Override
  public void logError(Database aDb, String aJob, String aKey, String aMessage)
  {
    logError(aDb, aJob, aKey, aMessage, null);
  }

  @Override
  public void logError(Database aDb, String aJob, String aKey, String aMessage, Exception e)
  {
    errorsCount++;
    parent.getOverallLog().logError(aDb, aJob, aKey, aMessage, e);
    updateParent();
  }

  @Override
  public void logMessage(String aMessage)
  {
    logMessage(aMessage, null);
  }

  @Override
  public void finishLog(Database aDb)
  {
    timeLeft = "0 seconds";
    updateParent();
  }

  @Override
  public void logSkip(String aStr)
  {
    recordsSkippedCount++;
    parent.getOverallLog().logSkip(aStr);
  }

  @Override
  public void addInsert(String aKey)
  {
    parent.getOverallLog().addInsert(aKey);
  }

  @Override
  public void addUpdate(String aKey)
  {
    parent.getOverallLog().addUpdate(aKey);

  }

  @Override
  public void logFatalError(Database aDb, String aMessage)
  {
    // move the errors down the stack
    errorsCount++;
    parent.getOverallLog().logFatalError(aDb, aMessage);
    updateParent();
  }

  @Override
  public void setLibrariesCompiled(boolean aIsCompiled)
  {
    // Once "bad", the status stays "bad", so a later successful compile cannot clear an earlier
    // failure.
    if (aIsCompiled && !("bad".equals(libraryGenerationStatus))) {
      this.libraryGenerationStatus = "good";
    } else {
      this.libraryGenerationStatus = "bad";
    }
    parent.getOverallLog().setLibrariesCompiled(aIsCompiled);
  }

  @Override
  public int getErrorCount()
  {
    return errorsCount;
  }

  @Override
  public int getTotalRecordsCount()
  {
    return totalRecords;
  }

  @Override
  public int getRecordsMovedCount()
  {
    return recordsMovedCount;
  }

  @Override
  public int getSkippedCount()
  {
    return recordsSkippedCount;
  }

  @Override
  public void setOperationalStatus(String aStatus)
  {
    operationStatus = aStatus;
    parent.getOverallLog().setOperationalStatus(aStatus);
    updateParent();
  }

  @Override
  public void incrementRecordsMovedCount(Database aDb, String aKey)
  {
    recordsMovedCount++;
    parent.getOverallLog().incrementRecordsMovedCount(aDb, aKey);
    updateParent();
  }

  /**
   * Get movement that can be shown to user
   */
  public DeploymentProgress getDeployProgress()
  {
    // Progress is recalculated only after enough instances have been processed, and otherwise the
    // last computed values are reported.
    if (haveProcessedEnoughInstancesToPerformUpdate()) {
      calculateProgress();
    }

    return new DeployLogProgress(this);
  }

  @Override
  public String getPercentageComplete()
  {
    return percentageComplete;
  }

  @Override
  public String getTimeLeft()
  {
    return timeLeft;
  }

  @Override
  protected void setPercentageCompleteString()
  {
    percentageComplete = getPercentageCompleteAsString();

  }

  @Override
  protected void setTimeLeft(String aTimeLeft)
  {
    timeLeft = aTimeLeft;

  }

  @Override
  public void logMessage(String aMessage, Exception e)
  {
    parent.getOverallLog().logMessage(aMessage, e);

  }

  @Override
  public void setTotalRecords(int aCount)
  {
    totalRecords = aCount;
  }

  @Override
  public void save(Database aDb)
  {
    BundleLog parentLog = parent.getOverallLog();
    // A new component is counted only when the file name differs from the parent's current
    // sub-archive. fileName must be set first, or this throws.
    if (!this.fileName.equals(parentLog.getSubArchive())) {
      parentLog.setSubArchive(this.fileName);
      parentLog.incrementComponentCount();
    }

    parentLog.save(aDb);

    updateParent();
  }

  @Override
  public void addDelete(String aKey)
  {
    parent.getOverallLog().addDelete(aKey);
  }

  @Override
  public boolean containsFatalErrors()
  {
    // return true if there are errors
    return parent.getOverallLog().containsFatalErrors();
  }

  @Override
  public void logSkip(String aString, int aSize)
  {
    // Adds the whole batch size, unlike the single-item logSkip, which adds one.
    recordsSkippedCount += aSize;
    parent.getOverallLog().logSkip(aString, aSize);
  }

  @Override
  public void setOutputStream(OutputStream aOs)
  {
    parent.getOverallLog().setOutputStream(aOs);

  }

  @Override
  public void setFileName(String aFileName)
  {
    fileName = aFileName;
  }

  @Override
  public void addToTotalRecordsCount(int aUpdateCount)
  {
    totalRecords += aUpdateCount;
    parent.getOverallLog().addToTotalRecordsCount(aUpdateCount);

  }

  @Override
  public void suppressMessaging()
  {
    parent.getOverallLog().suppressMessaging();

  }

  @Override
  public int getMessageCount()
  {
    return parent.getOverallLog().getMessageCount();
  }

  @Override
  public OutputStream getOutputStream()
  {
    return parent.getOverallLog().getOutputStream();
  }

  @Override
  public void setAppBundleLog(MgmtLog aLog)
  {

  }

  @Override
  public void updateProgress(Database aDb)
  {
    // The manager is told before the overall log updates its own progress.
    updateParent();
    parent.getOverallLog().updateProgress(aDb);
  }

  @Override
  public ClipboardPage getLogPage()
  {
    return parent.getOverallLog().getLogPage();
  }

  @Override
  public void incrementRecordsMovedCount(Database aDb, int aInstancesProcessSinceLastUpdate)
  {
    recordsMovedCount += aInstancesProcessSinceLastUpdate;
    parent.getOverallLog().incrementRecordsMovedCount(aDb, aInstancesProcessSinceLastUpdate);
    updateParent();

  }

  @Override
  public void setOperation(String aOperation)
  {
    parent.getOverallLog().setOperation(aOperation);

  }

  @Override
  public void setLabel(String aLabel)
  {
    parent.getOverallLog().setLabel(aLabel);

  }

  @Override
  public void incrementRecordsMovedCount(Database aDb, int aInstancesProcessSinceLastUpdate,
      String aLastRecordWritten)
  {
    recordsMovedCount += aInstancesProcessSinceLastUpdate;
    parent.getOverallLog().incrementRecordsMovedCount(aDb, aInstancesProcessSinceLastUpdate);
    updateParent();

  }

  @Override
  public String getFileName()
  {
    return fileName;
  }

  @Override
  public String getOperationalStatus()
  {
    return operationStatus;
  }

  @Override
  public String getlibraryGenerationStatus()
  {
    return libraryGenerationStatus;
  }

  @Override
  public boolean haveCompleteInstanceCounts()
  {
    return completeInstanceCounts;
  }

  @Override
  public void setGenerateLibrary(boolean value)
  {
    generateLibrary = value;
    parent.getOverallLog().setGenerateLibrary(value);

  }

  @Override
  public boolean getGenerateLibrary()
  {
    return generateLibrary;
  }

  @Override
  public String getSubArchive()
  {
    return this.subArchive;
  }

  @Override
  public void incrementTotalImportedInstanceCount(Database aDB)
  {
    incrementTotalImportedInstanceCount(aDB, 1);

  }

  @Override
  public void incrementTotalImportedInstanceCount(Database aDB, int aInstanceCount)
  {
    // Counts aInstanceCount, and the overall log receives the same full count.
    totalImportedInstanceCount += aInstanceCount;
    parent.getOverallLog().incrementRecordsMovedCount(aDB, aInstanceCount);
    updateParent();
  }

  @Override
  public int getTotalImportedInstanceCount()
  {
    return totalImportedInstanceCount;
  }

  @Override
  public String getFatalError()
  {
    return parent.getOverallLog().getFatalError();
  }
}
