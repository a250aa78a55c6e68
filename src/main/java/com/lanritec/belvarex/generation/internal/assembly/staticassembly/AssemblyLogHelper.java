/*
 * Keeps the record of one static assembly run in three places: lines appended to a temporary file,
 * the priming logger, and a saved clipboard page. Calls must follow the run. createLogEntry opens
 * the file and saves the page. writeMessage and writeError add lines. updateLogEntry saves
 * progress and reports whether a stop was requested. saveLogFileToDB closes the file, copies its
 * text onto the page and deletes the file. The three fields are shared by these steps, and a null
 * in any of them makes the later steps skip their part.
 */
package com.lanritec.belvarex.generation.internal.assembly.staticassembly;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The log of one static assembly run of an application. Messages go to a log file and to the
 * priming log; the run itself is recorded as an instance of {@link #LOG_CLASS} that holds its status
 * and counts, through which the run can be stopped (status "Stop"), and that receives the log file's
 * text at the end.
 */
public class AssemblyLogHelper
{
    private static final String VERSION = ModuleVersion.register("$Id: AssemblyLogHelper.java $"); //$NON-NLS-1$

    private static final LogHelper oLog = new LogHelper("primingLogger"); //$NON-NLS-1$

    /** Class of the instance that records a run */
    public static final String LOG_CLASS = "Log-StaticAssembly"; //$NON-NLS-1$

    /** Status an operator sets on the run's instance to stop the run */
    public static final String STATUS_STOP = "Stop"; //$NON-NLS-1$

    private File mLogFile;

    private PrintWriter mWriter;

    /**
     * Created only after the file opens, so when opening fails it stays null; updateLogEntry then
     * always returns false and saveLogFileToDB does nothing.
     */
    private ClipboardPage mEntry;

    /**
     * Start the log of a run: opens its log file and saves the run's instance.
     *
     * @return the run's unique id, or null when the log could not be opened
     */
    public String createLogEntry(IPRThread aThread, String aAppName, String aVersion, int aTotal)
    {
        // Joins the app name, the version and a timestamp to the millisecond with underscores, so
        // runs started in different milliseconds get different ids.
        String uniqueId = aAppName + "_" + aVersion + "_" + new SimpleDateFormat("yyyyMMdd'T'HHmmssSSS").format(new Date()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        try
        {
            // Characters other than letters, digits, underscore, dot and hyphen become underscores
            // so the id fits a file name, e.g. "My App" gives "My_App"; createTempFile adds its
            // own random part before ".log".
            mLogFile = File.createTempFile("StaticAssembly_" + uniqueId.replaceAll("[^A-Za-z0-9_.-]", "_") + "_", ".log"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
            mWriter = new PrintWriter(new FileWriter(mLogFile));
        }
        catch (IOException e)
        {
            oLog.error("Unable to open the static assembly log for " + aAppName, e); //$NON-NLS-1$
            return null;
        }
        mEntry = aThread.createPage(LOG_CLASS, null);
        mEntry.putString("pyID", uniqueId); //$NON-NLS-1$
        mEntry.putString("pyApplication", aAppName); //$NON-NLS-1$
        mEntry.putString("pyApplicationVersion", aVersion); //$NON-NLS-1$
        mEntry.putString("pyStatus", "Started"); //$NON-NLS-1$ //$NON-NLS-2$
        mEntry.getProperty("pyTotalCount").setValue(aTotal); //$NON-NLS-1$
        saveEntry(aThread);
        return uniqueId;
    }

    public void writeMessage(IPRThread aThread, String aMessage)
    {
        oLog.infoForced(aMessage);
        // The priming log gets the message even when no file is open or after closeFileWriter has
        // run.
        if (mWriter != null)
        {
            mWriter.println(new Date() + " " + aMessage); //$NON-NLS-1$
            // Flushing after each line keeps the file complete up to the last message if the run
            // dies.
            mWriter.flush();
        }
    }

    /**
     * Log an error with its stack trace, for the given rule keys (blank when the error is not about a rule).
     */
    public void writeError(IPRThread aThread, String aRuleKeys, Throwable aError)
    {
        oLog.error("Error assembling " + aRuleKeys, aError); //$NON-NLS-1$
        if (mWriter != null)
        {
            mWriter.println(new Date() + " ERROR " + aRuleKeys); //$NON-NLS-1$
            aError.printStackTrace(mWriter);
            mWriter.flush();
        }
    }

    /**
     * Record the status and counts of the run.
     *
     * @return false when the run was asked to stop, so it ends; true otherwise
     */
    public boolean updateLogEntry(IPRThread aThread, String aAppName, String aUniqueId, String aStatus, long aAssembled, long aFailed, long aNotEligible)
    {
        if (mEntry == null)
        {
            return false;
        }
        // The status is read from the stored copy and not from mEntry, because the stop request is
        // set on the saved instance; the comparison ignores case.
        if (STATUS_STOP.equalsIgnoreCase(readSavedStatus(aThread)))
        {
            // A stopped run keeps its last counts; only the status changes.
            mEntry.putString("pyStatus", "Stopped"); //$NON-NLS-1$ //$NON-NLS-2$
            saveEntry(aThread);
            return false;
        }
        mEntry.putString("pyStatus", aStatus); //$NON-NLS-1$
        mEntry.getProperty("pyAssembledCount").setValue(aAssembled); //$NON-NLS-1$
        mEntry.getProperty("pyFailedCount").setValue(aFailed); //$NON-NLS-1$
        mEntry.getProperty("pyNotEligibleCount").setValue(aNotEligible); //$NON-NLS-1$
        saveEntry(aThread);
        return true;
    }

    public void closeFileWriter()
    {
        if (mWriter != null)
        {
            mWriter.close();
            // Cleared so that later writes go only to the priming log and a second close does
            // nothing.
            mWriter = null;
        }
    }

    /**
     * Put the text of the log file on the run's instance and save it; the file is then deleted.
     */
    public void saveLogFileToDB(IPRThread aThread, String aAppName, String aVersion, String aUniqueId)
    {
        // Closing first flushes everything written, so the file read below is complete.
        closeFileWriter();
        if (mEntry == null || mLogFile == null)
        {
            return;
        }
        try
        {
            mEntry.putString("pyLogText", new String(Files.readAllBytes(mLogFile.toPath()), StandardCharsets.UTF_8)); //$NON-NLS-1$
            // The file is deleted only when the page holding its text was saved, so a failed save
            // leaves the text on disk.
            if (saveEntry(aThread))
            {
                Files.deleteIfExists(mLogFile.toPath());
            }
        }
        catch (IOException e)
        {
            oLog.error("Unable to read the static assembly log " + mLogFile + " of " + aAppName + " " + aVersion, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    private String readSavedStatus(IPRThread aThread)
    {
        String handle = mEntry.getString("pzInsKey"); //$NON-NLS-1$
        // pzInsKey is blank until a save succeeds; a null status here counts as not stopped.
        if (handle == null || handle.length() == 0)
        {
            return null;
        }
        try
        {
            ClipboardPage saved = aThread.getDatabase().open(handle, false);
            return saved == null ? null : saved.getString("pyStatus"); //$NON-NLS-1$
        }
        catch (Exception e)
        {
            // Any failure to open the stored copy also counts as not stopped, so the run
            // continues.
            oLog.debug("Unable to read the status of static assembly run " + handle, e); //$NON-NLS-1$
            return null;
        }
    }

    private boolean saveEntry(IPRThread aThread)
    {
        try
        {
            aThread.getDatabase().save(mEntry, false, false);
            // Each save is committed at once, so the status and counts can be read from the
            // database while the run goes on.
            aThread.getDatabase().commit();
            return true;
        }
        catch (Exception e)
        {
            // The run goes on without its record; the messages are still in the log file.
            oLog.warn("Unable to save static assembly run " + mEntry.getString("pyID"), e); //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        }
    }
}
