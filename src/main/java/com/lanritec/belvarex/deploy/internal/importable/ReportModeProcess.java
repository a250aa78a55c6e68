/*
 * Acts as the only import process when a bundle is imported in report mode: doImport writes the
 * bundle's synchronization report to a log and imports nothing. The log comes from the log manager
 * set through setLogManager, or is a new MoveLog when none was set; it is always marked done and
 * saved, even when the report fails. open, preExecute and setOptions do nothing, and close closes
 * the bundle.
 */
package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.deploy.internal.archive.ApplicationBundle;
import com.lanritec.belvarex.deploy.internal.log.DeployLogProgress;
import com.lanritec.belvarex.deploy.internal.log.LogManager;
import com.lanritec.belvarex.deploy.internal.util.IImportOptions;
import com.lanritec.belvarex.deploy.internal.util.IMgmtLog;
import com.lanritec.belvarex.deploy.internal.util.MoveLog;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.deploy.DeploymentException;
import com.lanritec.belvarex.priv.deploy.DeploymentProgress;
import com.lanritec.belvarex.priv.rulemgmt.Importable;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInventory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.ThreadContainer;

/**
 * The one process of an application bundle imported in report mode: nothing is imported; the
 * synchronization report of the bundle (what an import would do) is written to the log.
 */
public class ReportModeProcess extends AbstractImportProcess implements IImportProcess
{
    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final ApplicationBundle mBundle;
    /**
     * Transient: after deserialization it is null, and doImport then falls back to a MoveLog.
     */
    private transient LogManager mLogManager;
    /**
     * Stays INITIAL until doImport succeeds; a failed report leaves it unchanged.
     */
    private DeploymentProgress mProgress = DeploymentProgress.INITIAL;

    public ReportModeProcess(ApplicationBundle aBundle)
    {
        mBundle = aBundle;
    }

    @Override
    public DeploymentProgress doImport() throws DeploymentException
    {
        IMgmtLog log = mLogManager != null ? mLogManager.createLogForSingleProcess() : new MoveLog(null);
        log.setFileName(mBundle.getFileName());
        try
        {
            log.setOperationalStatus("Report");
            log.logMessage(mBundle.generateSyncReport());
        }
        catch (PRException e)
        {
            // A report failure becomes a DeploymentException naming the bundle file; the finally
            // block still marks the log done and saves it before the exception leaves.
            throw new DeploymentException("Unable to report on " + mBundle.getFileName(), e);
        }
        finally
        {
            log.setOperationalStatus("Done");
            // Saved with the thread's database when a thread context exists, otherwise with null.
            log.save(ThreadContainer.get() == null ? null : ThreadContainer.get().getDatabase());
        }
        // Progress is built from the saved log only after a successful report.
        mProgress = new DeployLogProgress(log);
        return mProgress;
    }

    @Override
    public DeploymentProgress getProgress()
    {
        return mProgress;
    }

    @Override
    public String getProcessClass()
    {
        return "Embed-ImportComponent-Report";
    }

    @Override
    public String getComponentName()
    {
        return mBundle.getFileName();
    }

    @Override
    public ImportableInventory getInventory()
    {
        return mBundle.getImportableInventory();
    }

    @Override
    public void preExecute() throws PRException
    {
    }

    @Override
    public ProcessType getType()
    {
        return ProcessType.REPORT;
    }

    @Override
    public boolean hasInstances()
    {
        // Reports no instances because nothing is imported.
        return false;
    }

    @Override
    public void close()
    {
        try
        {
            mBundle.close();
        }
        catch (java.io.IOException e)
        {
            // The IOException from closing the bundle is rethrown unchecked because close declares
            // no checked exception.
            throw new com.lanritec.belvarex.pub.PRRuntimeException(e);
        }
    }

    @Override
    public void setOptions(IImportOptions options)
    {
    }

    @Override
    public void setLogManager(LogManager logManager)
    {
        mLogManager = logManager;
    }

    @Override
    public void open()
    {
    }

    @Override
    public Importable getImportable()
    {
        return mBundle;
    }
}
