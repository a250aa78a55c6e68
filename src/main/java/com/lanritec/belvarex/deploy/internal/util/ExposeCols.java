/*
 * Re-saves every instance of a set of classes so that saving rewrites their exposed columns, and
 * keeps counts, CPU time and per-class errors. init fills a sorted class set once from the
 * options: it adds the included classes and then removes the excluded ones. callUtility and expose
 * both go through init and on to saveInstances. saveInstances lists each class's keys with
 * listKeys, then opens, saves and periodically commits them. Counters and error messages build up
 * on the object and are never reset, so the getters report every run made with it. The deprecated
 * setters only write into the options, which listKeys and saveInstances read at run time.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.external.util.IExpose;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.priv.rulemgmt.ReindexAndExposeOptions;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Exposes the columns of the instances of a list of classes: each instance is opened and saved
 * again, which writes its exposed columns from its stream. The classes are the options' included
 * classes (with their descendants when asked) less the excluded ones; abstract classes and classes
 * whose instances cannot be written are passed over. The instances can be limited to a pzInsKey
 * range and to a range of update times. The work is committed every commit-rate instances (each
 * instance when no rate is set); the rows updated, failed and skipped, the CPU time and the error
 * messages of each class are kept. The classes are exposed one after another on the caller's
 * thread; the thread count given is kept in the options.
 */
public class ExposeCols implements IExpose
{
    private static final String VERSION = ModuleVersion.register("$Id: ExposeCols.java $");
    private static final LogHelper oLog = new LogHelper(ExposeCols.class);

    /** The handling of errors under which the first error ends the run. */
    static final String HANDLE_ERRORS_STOP = "Stop";

    private final ReindexAndExposeOptions mOptions;
    private final MgmtLog mLog;
    /**
     * Sorted by name, so classes are exposed in that order and a class named twice is exposed
     * once.
     */
    private final Set<String> mClassList = new TreeSet<String>();
    /**
     * Set before the lists are read, so init does its work at most once even when that work
     * throws.
     */
    private boolean mInitialized = false;
    /**
     * Only changes the status message; the work always runs on the calling thread.
     */
    private boolean mParallelInstall = false;

    private int mRowsUpdated = 0;
    private int mRowsErrored = 0;
    private int mRowsSkipped = 0;
    private long mCPUNanos = 0;
    /**
     * Keyed by class, in the order of each class's first error.
     */
    private final Map<String, ArrayList<String>> mErrorMessages = new LinkedHashMap<String, ArrayList<String>>();

    public ExposeCols(OutputStream aOutputStream, ReindexAndExposeOptions aOptions)
    {
        mOptions = aOptions;
        // A move log in the options comes first; the output stream is used only when there is
        // none.
        if (aOptions.getMoveLog() != null)
        {
            mLog = aOptions.getMoveLog();
        }
        else
        {
            MoveLog log = new MoveLog(null);
            log.setOutputStream(aOutputStream);
            mLog = log;
        }
    }

    /** Builds the class list from the options, once. */
    @Override
    public void init()
    {
        if (mInitialized)
        {
            return;
        }
        mInitialized = true;
        try
        {
            addToClassList(mOptions.getIncludedClassList(), mOptions.includeDescendents());
            // Removal follows addition, so a class both included and excluded ends up excluded.
            removeFromClassList(mOptions.getExcludedClassList(), mOptions.excludeDescendents());
        }
        catch (BadInputException e)
        {
            throw new PRRuntimeException(e);
        }
    }

    @Override
    public void addToClassList(Set<String> classList, boolean annotationOrInterface) throws BadInputException
    {
        // expand takes the flag as whether to add descendants with the named classes.
        mClassList.addAll(expand(classList, annotationOrInterface));
    }

    @Override
    public void removeFromClassList(Set<String> classList, boolean annotationOrInterface) throws BadInputException
    {
        mClassList.removeAll(expand(classList, annotationOrInterface));
    }

    public void callUtility(PRThread aThread) throws BadInputException
    {
        callUtility(aThread, null);
    }

    /**
     * Exposes the columns of the class list on the thread; the access group, when given, is the
     * one the run is recorded for. Reindexing is not done here.
     */
    public void callUtility(PRThread aThread, String aAccessGroup) throws BadInputException
    {
        init();
        // reindex always throws, so asking for a reindex ends the call here before any instance is
        // saved.
        if (mOptions.isReIndex())
        {
            reindex();
        }
        mLog.setOperationalStatus("Exposing columns of " + mClassList.size() + " classes"
                + (aAccessGroup == null ? "" : " for access group " + aAccessGroup)
                + (mParallelInstall ? " (parallel install: " + mOptions.getNumOfThreads() + " threads asked, run on one)" : ""));
        try
        {
            // With Continue, a failing instance is recorded and the rest still run; checked
            // failures that escape are rewrapped unchecked.
            saveInstances(aThread, "Continue");
        }
        catch (DatabaseException | SQLException | InvalidStreamError e)
        {
            throw new PRRuntimeException(e);
        }
    }

    @Override
    public boolean expose()
    {
        try
        {
            callUtility(ThreadContainer.get());
        }
        catch (BadInputException e)
        {
            oLog.error("Could not expose the columns", e);
            return false;
        }
        // True only when no instance has failed in any run made with this object, since
        // mRowsErrored is never reset. Unchecked exceptions from callUtility are not caught here.
        return mRowsErrored == 0;
    }

    /**
     * Reindexing writes the rule index, which the rule indexer keeps; that indexer is not in the
     * engine, so this fails naming it.
     */
    @Override
    public boolean reindex()
    {
        throw new UnsupportedOperationException("Reindexing (" + mOptions.getReindexType()
                + ") needs the rule indexer search.internal.RuleIndexer, which is not available");
    }

    @Override
    @Deprecated
    public void setReindexType(String sReindexType)
    {
        mOptions.setReindexType(sReindexType);
    }

    /**
     * @param handleErrors "Stop" ends the run at the first instance that cannot be saved (the
     *            error is thrown); otherwise the error is recorded and the run goes on
     * @return the number of instances saved
     */
    @Override
    public int saveInstances(PRThread oThread, String handleErrors) throws ConfigurationException, DatabaseException,
            SQLException, InvalidStreamError
    {
        init();
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        // CPU time is that of the calling thread only; when the JVM cannot measure it, the start
        // stays 0 and nothing is added below.
        long cpuStart = threads.isCurrentThreadCpuTimeSupported() ? threads.getCurrentThreadCpuTime() : 0;
        Database db = oThread.getDatabase();
        // A rate of 0 or less is raised to 1, so every instance is committed on its own.
        int commitRate = Math.max(1, mOptions.getCommitRate());
        int saved = 0;
        int pending = 0;
        try
        {
            for (String className : mClassList)
            {
                ClassDefinition classDef = db.getClassDef(className);
                if (classDef == null || !classDef.isConcrete() || !classDef.canWriteInstances())
                {
                    oLog.debug("Bypassing " + className + " (missing, abstract or not writable)");
                    continue;
                }
                mLog.setOperationalStatus("Exposing columns of " + className);
                // All keys of a class are listed before the first save, so the saves do not change
                // the list being walked.
                for (String key : listKeys(db, className))
                {
                    try
                    {
                        ClipboardPage page = db.open(key, false);
                        if (page == null)
                        {
                            // A key listed but no longer found counts as skipped, not as an error.
                            mRowsSkipped++;
                            continue;
                        }
                        db.save(page, false, false);
                        saved++;
                        mRowsUpdated++;
                        // pending counts saves since the last commit; with rate 3, the third save
                        // triggers the commit and resets it to 0.
                        if (++pending >= commitRate)
                        {
                            db.commit();
                            pending = 0;
                        }
                    }
                    catch (DatabaseException e)
                    {
                        // The rollback undoes every uncommitted save, so those saves come back out
                        // of saved and mRowsUpdated. With rate 3, say A and B save, C saves
                        // (pending 3) and its commit fails. saved drops by 3, pending drops to 2
                        // for A and B, and those 2 are errored under one message. C is then
                        // errored on its own below, 3 errors in all. If C's save itself fails,
                        // pending is already 2 and the totals are the same.
                        db.rollback();
                        saved -= pending;
                        mRowsUpdated -= pending;
                        if (pending >= commitRate)
                        {
                            // a failed commit also held this instance, which is counted below
                            pending--;
                        }
                        mRowsErrored += pending;
                        if (pending > 0)
                        {
                            addError(className, pending + " uncommitted instances rolled back with " + key);
                        }
                        pending = 0;
                        mRowsErrored++;
                        addError(className, key + ": " + e.getMessage());
                        // Compared ignoring case. When the error is thrown, the counters and
                        // messages are already recorded and pending is 0.
                        if (HANDLE_ERRORS_STOP.equalsIgnoreCase(handleErrors))
                        {
                            throw e;
                        }
                    }
                }
            }
            // Saves left after the last full batch are committed once at the end; a failure of
            // this commit leaves the method as an exception.
            if (pending > 0)
            {
                db.commit();
            }
        }
        finally
        {
            if (threads.isCurrentThreadCpuTimeSupported())
            {
                // Added even when the loop ends with an exception, so stopped runs still count
                // their CPU time.
                mCPUNanos += threads.getCurrentThreadCpuTime() - cpuStart;
            }
        }
        // saved is this call's count, while mRowsErrored covers every call so far.
        mLog.setOperationalStatus("Exposed columns of " + saved + " instances, " + mRowsErrored + " failed");
        return saved;
    }

    /** The error messages of all classes, each prefixed with its class. */
    @Override
    public ArrayList<String> getErrorMessages(String handleErrors)
    {
        // Classes come in the order of their first error, and messages within a class in the order
        // they were added; the argument is not read.
        ArrayList<String> messages = new ArrayList<String>();
        for (Map.Entry<String, ArrayList<String>> entry : mErrorMessages.entrySet())
        {
            for (String message : entry.getValue())
            {
                messages.add(entry.getKey() + ": " + message);
            }
        }
        return messages;
    }

    public Map<String, ArrayList<String>> getAllErrorMessages()
    {
        // Hands out the map itself, so it shows errors added after the call.
        return mErrorMessages;
    }

    @Override
    public int getRowsUpdated()
    {
        return mRowsUpdated;
    }

    public int getRowsErrored()
    {
        return mRowsErrored;
    }

    public int getRowsSkipped()
    {
        return mRowsSkipped;
    }

    /** In seconds. */
    @Override
    public double getTotalCPUTime()
    {
        // e.g. 2,500,000,000 ns gives 2.5.
        return mCPUNanos / 1.0e9;
    }

    public void setIsParallelInstall(boolean aParallelInstall)
    {
        mParallelInstall = aParallelInstall;
    }

    @Override
    @Deprecated
    public void setThreadsNumber(String numThreads)
    {
        // A null or blank value leaves the thread count as it was; other text must parse as an int
        // or Integer.parseInt throws.
        if (numThreads != null && numThreads.trim().length() > 0)
        {
            mOptions.setNumOfThreads(Integer.parseInt(numThreads.trim()));
        }
    }

    @Override
    @Deprecated
    public void setColumnName(List<String> sColumnNames)
    {
        mOptions.setColumnToUpdate(sColumnNames);
    }

    @Override
    @Deprecated
    public void setCommitNumber(String sCommit)
    {
        // Text that is not a number makes Integer.parseInt throw before the options change.
        mOptions.setCommitRate(Integer.parseInt(sCommit.trim()));
    }

    @Override
    @Deprecated
    public void setDateRange(String sStartDate, String sEndDate) throws BadInputException
    {
        // Both dates are stored before validation, so they stay in the options even when validate
        // rejects them.
        mOptions.setStartDate(sStartDate);
        mOptions.setEndDate(sEndDate);
        try
        {
            mOptions.validate();
        }
        catch (IllegalArgumentException e)
        {
            throw new BadInputException(e.getMessage());
        }
    }

    /**
     * @param keyRange the first and last pzInsKey, separated by a comma
     * @param column pzInsKey, the one column a key range applies to
     */
    @Override
    @Deprecated
    public void setKeyRange(String keyRange, String column)
    {
        if (!"pzInsKey".equalsIgnoreCase(column))
        {
            throw new IllegalArgumentException("A key range applies to pzInsKey only, not " + column);
        }
        // Split on the first comma only: "A,B" gives start A and end B, "A,B,C" gives end "B,C",
        // and "A" gives an empty end, which listKeys treats as no upper bound.
        String[] keys = keyRange.split(",", 2);
        mOptions.setStartKey(keys[0].trim());
        mOptions.setEndKey(keys.length > 1 ? keys[1].trim() : "");
    }

    /** The keys of the class's own instances in the key and update-time ranges of the options. */
    private List<String> listKeys(Database aDB, String aClassName) throws DatabaseException
    {
        ClipboardPage query = ClipboardPageFactory.acquire();
        query.putString("pxObjClass", "Code-Pega-List");
        query.putString("pyMaxRecords", "0");
        query.putString("pyClassName", aClassName);
        // The {.name} references take their values from the query page. Comparing pxObjClass with
        // the class name keeps only the class's own instances, so a descendant is exposed only
        // when it is itself in the class list.
        StringBuilder sql = new StringBuilder("SELECT pzInsKey AS \"pzInsKey\" FROM {Class:").append(aClassName)
                .append("} WHERE pxObjClass = {.pyClassName}");
        // Each bound is added only when set, and each is inclusive; with none set, every instance
        // of the class is listed.
        if (isSet(mOptions.getStartKey()))
        {
            query.putString("pyStartKey", mOptions.getStartKey());
            sql.append(" AND pzInsKey >= {.pyStartKey}");
        }
        if (isSet(mOptions.getEndKey()))
        {
            query.putString("pyEndKey", mOptions.getEndKey());
            sql.append(" AND pzInsKey <= {.pyEndKey}");
        }
        if (mOptions.getStartTimestamp() != null)
        {
            // The timestamps go onto the page as formatted date-time strings.
            query.putString("pyStartTime", PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(mOptions.getStartTimestamp()));
            sql.append(" AND pxUpdateDateTime >= {.pyStartTime DATETIME}");
        }
        if (mOptions.getEndTimestamp() != null)
        {
            query.putString("pyEndTime", PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(mOptions.getEndTimestamp()));
            sql.append(" AND pxUpdateDateTime <= {.pyEndTime DATETIME}");
        }
        aDB.executeRDB(sql.toString(), query);
        List<String> keys = new ArrayList<String>();
        // The rows are read back from the query page that executeRDB filled.
        PXResultsIterator results = new PXResultsIterator(query);
        while (results.hasNext())
        {
            keys.add(results.next().getString("pzInsKey"));
        }
        return keys;
    }

    /** The classes, with their descendants when asked. */
    private Set<String> expand(Set<String> aClasses, boolean aWithDescendants) throws BadInputException
    {
        Set<String> classes = new TreeSet<String>(aClasses);
        if (!aWithDescendants)
        {
            return classes;
        }
        // Uses the database of the thread in the container, so a thread must be set up before
        // init.
        Database db = ThreadContainer.get().getDatabase();
        for (String className : aClasses)
        {
            ClassDefinition classDef = db.getClassDef(className);
            // Checked only when descendants are asked for; without them, an unknown class passes
            // here and is bypassed later in saveInstances.
            if (classDef == null)
            {
                throw new BadInputException("No class " + className);
            }
            Iterator descendants = classDef.getDescendantIter();
            while (descendants.hasNext())
            {
                classes.add(((ClassDefinition) descendants.next()).getName());
            }
        }
        return classes;
    }

    private void addError(String aClassName, String aMessage)
    {
        ArrayList<String> messages = mErrorMessages.get(aClassName);
        if (messages == null)
        {
            messages = new ArrayList<String>();
            mErrorMessages.put(aClassName, messages);
        }
        messages.add(aMessage);
        // Every error also goes to the move log as it is recorded.
        mLog.logMessage("ERROR " + aClassName + " " + aMessage);
    }

    private static boolean isSet(String aValue)
    {
        // A value of only whitespace counts as not set.
        return aValue != null && aValue.trim().length() > 0;
    }
}
