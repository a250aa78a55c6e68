package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.deploy.internal.log.DefaultLogManager;
import com.lanritec.belvarex.deploy.internal.log.LogManager;
import com.lanritec.belvarex.deploy.internal.util.IImportOptions;
import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.deploy.internal.util.ImportOptionsImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.DeploymentException;
import com.lanritec.belvarex.priv.deploy.DeploymentProgress;
import com.lanritec.belvarex.priv.deploy.importable.ImportMode;
import com.lanritec.belvarex.priv.rulemgmt.Importable;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInventory;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Base class supporting the deployment import use case where the import source
 * uses an archive file.
 *
 */
public abstract class AbstractArchiveImportProcess<T extends Importable>
    extends AbstractImportProcess
    implements ArchiveBasedImportProcess
{
  private static final long serialVersionUID = 1L;

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper oLog = new LogHelper(AbstractArchiveImportProcess.class);

  // Extensions that always run after the import attempt, whether or not it
  // succeeded
  private List<ImportExtension> cleanupSteps = new ArrayList<>();

  // Extensions that run after a successful import when post-import extension
  // points are enabled
  private List<ImportExtension> postProcessingSteps = new ArrayList<>();

  protected ImportMode importMode = null;

  protected FileStrategy<T> strategy;
  protected LogManager logManager = new DefaultLogManager();

  private boolean preExecuteRun = false;

  protected IImportOptions options = new ImportOptionsImpl();
  private transient Object closeFlagLock = new Object();
  private volatile boolean closeCalledDuringImport = false;
  private boolean importInProgress = false;

  private OuterArchiveCloser archiveCloser;

  private boolean performPostImportColumnPopulation = false;


  /**
   * Constructor.
   *
   * @param strategy Subclasses define the format of the import
   * source.
   */
  public AbstractArchiveImportProcess(FileStrategy<T> strategy)
  {
    this.strategy = strategy;
  }

  @Override
  public void open() throws IOException
  {
    strategy.open();
  }

  /**
   * Start import process.
   */
  @Override
  public final DeploymentProgress doImport() throws DeploymentException
  {
    // If the import of any component begins, set the close flag to true so that we don't try and close any of the
    // inner/outer archives while the import is running, and only honor any close calls after the import process has completed.
    synchronized (closeFlagLock)
    {
      importInProgress = true;
    }

    Database db = null;
    if(ThreadContainer.get() != null)
    {
      db = ThreadContainer.get().getDatabase();
    }

    IMgmtLog log = logManager.createLogForSingleProcess();

    try
    {
      Optional<T> importable = strategy.getImportable();
      log.setFileName(strategy.getFileName());
      runImportIfNecessary(log, importable);
    }
    catch(DeploymentException | RuntimeException e)
    {
      // Adds a fatal entry only if none was logged yet, so the same failure is not recorded twice.
      // The original exception is still rethrown.
      if(!log.containsFatalErrors())
      {
        log.logFatalError(db, generateFatalMessageFromException(e));
      }
      
      throw e;
    }
    finally
    {
      log.setOperationalStatus("Done");
      log.save(db);

      // After importing, check the close flag. If it was set during the import, perform the close deferred action.
      synchronized (closeFlagLock)
      {
        // Once the import has completed, set the import flag back to false.
        importInProgress = false;
        // Runs while still holding the lock. With importInProgress now false, close() goes
        // straight to strategy.close().
        if(closeCalledDuringImport)
        {
          this.close();
        }
      }

      // Outside the synchronized block: also honor the deferred close of the outer archive.
      if(closeCalledDuringImport && archiveCloser != null)
      {
        archiveCloser.close();
      }
    }

    return getProgress();
  }

  /**
   * Cleanup steps run even when the import is skipped or throws.
   */
  private void runImportIfNecessary(IMgmtLog log, Optional<T> importable) throws DeploymentException
  {
    try
    {
      if(this.shouldSkip())
      {
        log.logMessage("Skipping import of " + getComponentName());
      }
      else
      {
        runImportProcess(importable, log);
      }
    }
    finally
    {
      runCleanupSteps();
    }
  }

  private String generateFatalMessageFromException(Exception e)
  {
    return "Found exception running import: " + e.toString() + addCausedByMessage(e);
  }

  /**
   * Follows the cause chain recursively and adds one "Caused by" line per level.
   */
  private String addCausedByMessage(Throwable t)
  {
    Throwable cause = t.getCause();

    return (cause == null) ? "" : "\nCaused by: " + cause.toString() + addCausedByMessage(cause);
  }

 private void runImportProcess(Optional<T> importable, IMgmtLog log)
      throws DeploymentException
  {
    // Skips preExecute if a caller already ran it, so preExecuteStep runs at most once per import.
    if (!preExecuteRun)
    {
      try
      {
        preExecute();
      } catch (PRException e)
      {
        throw new DeploymentException(e);
      }
    }

    validate(log);

    // Only override the options' mode when one was set.
    if(importMode != null)
    {
      options.setMode(importMode);
    }

    if(importable.isPresent())
    {
      importable.get().setLog(log);
    }

    try
    {
      markImportStarted(log);
      invokeImport(log);

      // Post-processing runs only after invokeImport returns normally. Cleanup steps run either
      // way.
      if (options.isRunPostImportExtensionPoints())
      {
        log.setOperationalStatus("Postimport");
        runPostProcessingSteps();
      }
    }catch(PRException e)
    {
      throw new DeploymentException(e);
    }
  }

  /**
   * Give concrete classes a chance to screen irrelevant components.
   *
   * @return true if this component should be skipped.
   */
  protected boolean shouldSkip()
  {
    return false;
  }

  /**
   * Allow sub classes to provide custom validation to determine that this step is
   * valid to execute such as prerequisites or new run options.
   *
   * @param log so that warnings or errors can be captured if needed
   *
   * @throws DeploymentException when invalid parameters have been detected.
   */
  protected void validate(IMgmtLog log) throws DeploymentException
  {

  }

  private void markImportStarted(IMgmtLog log)
  {
    log.setStartTime();
  }

  protected abstract void invokeImport(IMgmtLog log) throws PRException;

  @Override
  public void addCleanupStep(ImportExtension aExtension)
  {
    cleanupSteps.add(aExtension);
  }

  @Override
  public void addPostProcessingStep(ImportExtension aExtension)
  {
    postProcessingSteps.add(aExtension);
  }

  @Override
  public void setImportMode(ImportMode mode)
  {
    importMode = mode;
  }

  @Override
  public DeploymentProgress getProgress()
  {
    return logManager.getProgress();
  }

  @Override
  public T getImportable()
  {
    Optional<T> imp = strategy.getImportable();
    if(!imp.isPresent())
    {
      throw new IllegalStateException("Expected Importable to be present but was not");
    }
    return imp.get();
  }

  /**
   * Stops at the first failing step, so later steps do not run. A PRException is wrapped in a
   * DeploymentException.
   */
  public void runPostProcessingSteps() throws DeploymentException
  {
    // Do any additional steps
    for(ImportExtension postStep : postProcessingSteps)
    {
      try
      {
        postStep.execute();
      }
      catch (DeploymentException de)
      {
        throw de;
      }
      catch (PRException e)
      {
        throw new DeploymentException(e);
      }
    }
  }

  /**
   * A failing cleanup step is logged and the loop moves on. Only a PRException is caught here, so
   * a RuntimeException still escapes.
   */
  protected void runCleanupSteps()
  {
    // Run the cleanup steps - failure is okay
    for(ImportExtension postStep : cleanupSteps)
    {
      try
      {
        postStep.execute();
      }
      catch (PRException e)
      {
        oLog.error("Cleanup step failed", e);
      }
    }
  }

  protected void addCustomLogProperties(MgmtLog log)
  {
    // nothing to do by default
  }

  /**
   * While an import is running, closing is only recorded, and doImport's finally block performs it
   * later. Otherwise the strategy closes right away.
   */
  @Override
  public void close()
  {
    // Lock the close so that we don't try and read any information about the archive's state while attempting to close it
    synchronized (closeFlagLock)
    {
      // If the import is in the process of running, then set the flag registering that a close call was set.
      if (importInProgress)
      {
        // Defer the outer archive close as well
        if (archiveCloser != null)
        {
          archiveCloser.setDeferred();
        }

        this.closeCalledDuringImport = true;
      }
      // However, if an import isn't running, we can disregard the flags and close everything.
      else
      {
        strategy.close();
      }
    }
  }
  @Override
  public void setOptions(IImportOptions options)
  {
    this.options = options;
  }

  @Override
  public ImportableInventory getInventory()
  {
    // Returns null when there is no importable. hasInstances checks presence before it calls this.
    if(strategy.getImportable().isPresent())
    {
      return getImportable().getImportableInventory();
    }
    return null;
  }

  @Override
  public final void preExecute() throws PRException
  {
    preExecuteStep();
    // The flag is set only after preExecuteStep succeeds, so a failed step is retried by
    // runImportProcess.
    preExecuteRun = true;
  }

  protected void preExecuteStep() throws PRException
  {

  }

  @Override
  public void setLogManager(LogManager aManager)
  {
    this.logManager = aManager;
  }

  @Override
  public boolean hasInstances()
  {
    return strategy.getImportable().isPresent() && (getInventory().size() > 0);
  }

  @Override
  public String getComponentName()
  {
    return strategy.getFileName();
  }

  /**
   * closeFlagLock is transient, so without this a deserialized instance would synchronize on null.
   */
  private void readObject(ObjectInputStream in)
      throws IOException, ClassNotFoundException
  {
  // Re-create the transient lock after deserialization
    in.defaultReadObject();
    closeFlagLock = new Object();
  }

  @Override
  public void setOuterArchiveCloser(OuterArchiveCloser archiveCloser)
  {
    this.archiveCloser = archiveCloser;
  }
}
