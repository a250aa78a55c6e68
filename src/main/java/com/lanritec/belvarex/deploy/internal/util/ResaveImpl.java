/*
 * Resaves, class by class, the instances of a sorted set of class names built by the add and
 * remove calls, using the thread's engine database. resaveSpec filters out classes that cannot be
 * resaved and hands the rest to resaveClass. resaveClass lists keys through listKeys with the
 * configured key and date bounds, then opens and saves each instance, committing in batches of the
 * commit number; after a failure it falls back to resaveKey, one instance per commit. The setters
 * must be called before resaveSpec. Progress and errors go to one move log that is saved when the
 * run ends, and main drives the same path under a locked requestor.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.external.util.IResave;
import com.lanritec.belvarex.deploy.internal.archive.ParUtilsImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Resaves the instances of a class list: classes that do not exist, are abstract, cannot be
 * written or inherit from System- are bypassed. Instances can be limited to a key range and an
 * update-time range, are committed every commit-number saves, and are locked while resaved only
 * when asked. Progress goes to a move log written to the given stream. From the command line (main)
 * the resave runs with a requestor locked and the cache off.
 */
public class ResaveImpl implements IResave, EngineRunnable
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(ResaveImpl.class);

    /**
     * A TreeSet, so classes are resaved in sorted name order and a class added twice is resaved
     * once.
     */
    private final TreeSet<String> mClassList = new TreeSet<String>();
    private final MoveLog mMoveLog;
    private boolean mLockInstances = false;
    /**
     * Saves per commit; setCommitNumber keeps it at least 1, so every batch commits once it holds
     * that many keys.
     */
    private int mCommitNumber = 1;
    private String mFromDate;
    private String mToDate;
    private String mStartKey;
    private String mEndKey;

    private static String mUsageMessage =
      "Usage: com.lanritec.belvarex.deploy.internal.util.ResaveImpl\n" +
      "where\n" +
      "  -c <classes>        Comma delimited list of classes to resave\n" +
      "  -C <classes>        Comma delimited list of classes to resave with descendants\n" +
      "  -x <classes>        Comma delimited list of classes to exclude from resave\n" +
      "  -X <classes>        Comma delimited list of classes to exclude from resave with descendants\n";

    public ResaveImpl(OutputStream os) throws IOException
    {
        // Progress goes to os through the move log; resaveSpec saves the log to the database when
        // each run ends.
        mMoveLog = new MoveLog(null);
        mMoveLog.setOutputStream(os);
    }

    /**  Returns the tree set of class names to resave */
    public TreeSet getClassList()
    {
        return mClassList;
    }

    @Override
    public void addToClassList(TreeSet classList, boolean annotationOrInterface) throws BadInputException
    {
        // The names are expanded through ExportImpl.ClassListHelper before they are added; main
        // passes true for -C (with descendants) and false for -c.
        mClassList.addAll(ExportImpl.ClassListHelper.getInstance().getAllClasses(classList, annotationOrInterface));
    }

    @Override
    public void removeFromClassList(TreeSet classList, boolean annotationOrInterface) throws BadInputException
    {
        // Removal drops only names already added, so exclusions must come after the inclusions
        // they narrow, as they do in main.
        mClassList.removeAll(ExportImpl.ClassListHelper.getInstance().getAllClasses(classList, annotationOrInterface));
    }

    @Override
    public void setLockInstances(boolean lockInstances)
    {
        mLockInstances = lockInstances;
    }

    @Override
    public void setCommitNumber(String commitNumber)
    {
        // Example: " 50 " gives 50, while "0" or "-5" give 1; a value that is not an integer
        // throws NumberFormatException.
        mCommitNumber = Math.max(1, Integer.parseInt(commitNumber.trim()));
    }

    @Override
    public void setDateRange(String from, String to)
    {
        mFromDate = from;
        mToDate = to;
    }

    /** @param keyRange the first and last pzInsKey, separated by a comma; column must be pzInsKey */
    @Override
    public void setKeyRange(String keyRange, String column)
    {
        if (!"pzInsKey".equalsIgnoreCase(column))
            throw new IllegalArgumentException("A key range applies to pzInsKey only, not " + column);
        // The limit of 2 splits at the first comma only: "A-1,A-9" gives start A-1 and end A-9,
        // "A-1" gives an empty end that listKeys treats as no upper bound, and "a,b,c" gives end
        // "b,c".
        String[] keys = keyRange.split(",", 2);
        mStartKey = keys[0].trim();
        mEndKey = keys.length > 1 ? keys[1].trim() : "";
    }

    @Override
    public boolean resave()
    {
        return resaveSpec();
    }

    @Override
    public boolean resaveSpec()
    {
        PRThread thread = ThreadContainer.get();
        if (thread == null || thread.getDatabase() == null)
            throw new PRRuntimeException("Database instance is not initialized");
        EngineDatabase db = (EngineDatabase) thread.getDatabase();
        boolean requiredLocks = true;
        // setRequireLocksForCommit returns the prior setting, which is kept so the finally block
        // can put it back; when locking is on, the setting is never touched.
        if (!mLockInstances)
            requiredLocks = db.setRequireLocksForCommit(false);
        // Counts every class, bypassed ones included, so "Class n of m" matches the position in
        // the sorted set.
        int classCount = 1;
        boolean ok = true;
        try
        {
            for (String className : mClassList)
            {
                int instanceCount = 0;
                ClassDefinition classDef = db.getClassDef(className);
                ClassDefinition system = db.getClassDef("System-");
                // Each bypass is logged at debug level only; a bypassed class still gets a
                // "Resaved 0 instances" status line.
                if (classDef == null)
                    oLog.debug("Bypassing " + className + " (does not exist)");
                else if (!classDef.isConcrete())
                    oLog.debug("Bypassing " + className + " (is abstract)");
                else if (!classDef.canWriteInstances())
                    oLog.debug("Bypassing " + className + " (not writable)");
                else if (system != null && system.isAncestorOf(className))
                    oLog.debug("Bypassing " + className + " (inherits from System-)");
                else
                {
                    mMoveLog.setOperationalStatus("Resaving instances of " + className + " (Class: " + classCount + " of " + mClassList.size() + ")");
                    instanceCount = resaveClass(db, className);
                    // Only a class whose keys could not be listed makes the run return false;
                    // failed single saves are logged but leave ok true.
                    if (instanceCount < 0)
                    {
                        ok = false;
                        instanceCount = 0;
                    }
                }
                mMoveLog.setOperationalStatus("Resaved " + instanceCount + " instances for " + className);
                classCount++;
            }
        }
        finally
        {
            // Runs even when the loop throws, so the lock setting is restored and the move log
            // saved on every exit.
            if (!mLockInstances)
                db.setRequireLocksForCommit(requiredLocks);
            mMoveLog.save(db);
        }
        return ok;
    }

    /** Resaves the instances of the class; -1 when the class's instances could not be listed. */
    private int resaveClass(EngineDatabase db, String aClassName)
    {
        List<String> keys;
        try
        {
            keys = listKeys(db, aClassName);
        }
        catch (DatabaseException e)
        {
            mMoveLog.logError(db, "Resave", aClassName, e.getMessage());
            return -1;
        }
        int count = 0;
        // Keys saved but not yet committed; a rollback would undo their saves, so they are kept
        // for a retry.
        List<String> pendingKeys = new ArrayList<String>();
        for (String key : keys)
        {
            try
            {
                ClipboardPage page = db.open(key, mLockInstances);
                if (page == null)
                {
                    mMoveLog.logSkip("Not found: " + key);
                    // A key that was listed but is no longer found is skipped and not counted.
                    continue;
                }
                db.save(page, mLockInstances, false);
                pendingKeys.add(key);
                // Example with commit number 3 and keys k1 to k5: the commit after k3 counts 3,
                // and k4 and k5 are committed after the loop, for 5 in all.
                if (pendingKeys.size() >= mCommitNumber)
                {
                    db.commit();
                    count += pendingKeys.size();
                    for (String k : pendingKeys)
                        mMoveLog.incrementRecordsMovedCount(db, k);
                    pendingKeys.clear();
                }
            }
            catch (DatabaseException e)
            {
                // If open or save threw, the key is not in pendingKeys and is not retried; if
                // commit threw, the whole batch, this key included, is retried.
                mMoveLog.logError(db, "Resave", key, e.getMessage());
                try
                {
                    db.rollback();
                }
                catch (DatabaseException re)
                {
                    oLog.error("Rollback failed after " + key, re);
                }
                // The rollback undid every uncommitted save, so each pending key is resaved with
                // its own commit. Example with commit number 3: k1 and k2 are pending and k3 fails
                // on save; k1 and k2 are redone singly and counted, and k3 stays an error.
                List<String> rolledBack = new ArrayList<String>(pendingKeys);
                pendingKeys.clear();
                for (String k : rolledBack)
                    if (resaveKey(db, k))
                        count++;
            }
        }
        try
        {
            // A failure of this last commit is logged against the class, and its pending keys are
            // then neither counted nor retried.
            if (!pendingKeys.isEmpty())
            {
                db.commit();
                count += pendingKeys.size();
                for (String k : pendingKeys)
                    mMoveLog.incrementRecordsMovedCount(db, k);
            }
        }
        catch (DatabaseException e)
        {
            mMoveLog.logError(db, "Resave", aClassName, e.getMessage());
        }
        return count;
    }

    /**
     * Opens, saves and commits one instance alone, so a failure rolls back only that instance;
     * returns true only when the commit went through.
     */
    private boolean resaveKey(EngineDatabase db, String key)
    {
        try
        {
            ClipboardPage page = db.open(key, mLockInstances);
            if (page == null)
            {
                mMoveLog.logSkip("Not found: " + key);
                return false;
            }
            db.save(page, mLockInstances, false);
            db.commit();
            mMoveLog.incrementRecordsMovedCount(db, key);
            return true;
        }
        catch (DatabaseException e)
        {
            mMoveLog.logError(db, "Resave", key, e.getMessage());
            try
            {
                db.rollback();
            }
            catch (DatabaseException re)
            {
                oLog.error("Rollback failed after " + key, re);
            }
            return false;
        }
    }

    private List<String> listKeys(EngineDatabase aDB, String aClassName) throws DatabaseException
    {
        ClipboardPage query = ClipboardPageFactory.acquire();
        query.putString("pxObjClass", "Code-Pega-List");
        query.putString("pyMaxRecords", "0");
        query.putString("pyClassName", aClassName);
        StringBuilder sql = new StringBuilder("SELECT pzInsKey AS \"pzInsKey\" FROM {Class:").append(aClassName)
                .append("} WHERE pxObjClass = {.pyClassName}");
        // Each bound is added only when it is set; all of them are inclusive, and the date bounds
        // are compared as DATETIME values.
        if (isSet(mStartKey))
        {
            query.putString("pyStartKey", mStartKey);
            sql.append(" AND pzInsKey >= {.pyStartKey}");
        }
        if (isSet(mEndKey))
        {
            query.putString("pyEndKey", mEndKey);
            sql.append(" AND pzInsKey <= {.pyEndKey}");
        }
        if (isSet(mFromDate))
        {
            query.putString("pyStartTime", mFromDate);
            sql.append(" AND pxUpdateDateTime >= {.pyStartTime DATETIME}");
        }
        if (isSet(mToDate))
        {
            query.putString("pyEndTime", mToDate);
            sql.append(" AND pxUpdateDateTime <= {.pyEndTime DATETIME}");
        }
        aDB.executeRDB(sql.toString(), query);
        List<String> keys = new ArrayList<String>();
        PXResultsIterator results = new PXResultsIterator(query);
        while (results.hasNext())
            keys.add(results.next().getString("pzInsKey"));
        return keys;
    }

    private static boolean isSet(String aValue)
    {
        // Null, empty and blank strings all count as unset, so a range end of "" adds no
        // condition.
        return aValue != null && aValue.trim().length() > 0;
    }

    /**
     * Runs the resave on the thread of the locked requestor; see EngineRunnable.
     */
    @Override
    public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
    {
        // The requestor and inputs are not used: the configured instance runs, and its result is
        // boxed for the caller.
        return Boolean.valueOf(resaveSpec());
    }

  /**
   * Command line entry point: Run the resave
   *
   * @param args Command arguments
   */
  public static void main(String[] args) {

    // Each list stays null when its flag is absent.
    TreeSet classesDesc = null;
    TreeSet classesNoDesc = null;
    TreeSet excludeClassesDesc = null;
    TreeSet excludeClassesNoDesc = null;


    // The option string names the flags -C, -c, -X and -x; a null result means the arguments could
    // not be parsed, so the usage text is printed.
    Properties argHash = ParUtilsImpl.getInstance().getCommandLineHash(args, "C+c+X+x");

    if (argHash == null)
    {
      oLog.infoForced(mUsageMessage);
      return;
    }

    // Get the class lists from command line
    classesDesc = getClassListArg(argHash.getProperty("C"));
    classesNoDesc = getClassListArg(argHash.getProperty("c"));
    excludeClassesDesc = getClassListArg(argHash.getProperty("X"));
    excludeClassesNoDesc = getClassListArg(argHash.getProperty("x"));

    // Exclusions alone are not enough; at least one include list must be given.
    if (classesDesc == null && classesNoDesc == null)
    {
      oLog.error("ERROR: At least one of the following must be specified (-C,-c)");
      oLog.infoForced(mUsageMessage);
      return;
    }
    ResaveImpl aResave = null;

    try {
      // Started before anything touches the engine; building the resave and expanding its class
      // lists both come after.
      ParUtilsImpl.getInstance().ensureEngineStarted();
      aResave = new ResaveImpl(System.out);

      // Add and exclude classes from command line
      if (classesDesc != null) aResave.addToClassList(classesDesc, true);
      if (classesNoDesc != null) aResave.addToClassList(classesNoDesc, false);
      if (excludeClassesDesc != null) aResave.removeFromClassList(excludeClassesDesc, true);
      if (excludeClassesNoDesc != null) aResave.removeFromClassList(excludeClassesNoDesc, false);

      // Do the resave
      PREngineProvider.getData().getCacheContainer().disable();
      // The result of the resave is ignored here, so a run that could not get the requestor lock
      // ends without an error message.
      PREngineProvider.getSession().doWithRequestorLocked(
          null,       //Object aRequestor,
          1,          //int aAttempts,
          10L,        //long aInterval,
          null,       //Object aBase1,
          null,       //Object aBase2,
          null,       //Object[] aInputs,
          null,       //Map aInfo,
          aResave     //EngineRunnable aRunnable
      );
    }
    catch (Exception e) {
      // Any failure, from class-list expansion to the run itself, ends here: the message is logged
      // and the trace printed to standard error.
      oLog.error(e.getMessage());
      e.printStackTrace();
    }
   finally{
     PREngineProvider.getData().getCacheContainer().enable();
     aResave = null;
   }
  }

  /** Generate class list from command line arguement */
  private static TreeSet getClassListArg(String aClassStr)
  {
    if (aClassStr == null) return null;

    // A TreeSet sorts and removes duplicates, so "B,A,B" gives {A, B}; tokens are not trimmed, so
    // "A, B" keeps " B" with its space.
    TreeSet aClassList = new TreeSet();
    StringTokenizer parser = new StringTokenizer(aClassStr, ",", false);
    // Empty tokens are dropped, so input such as "A,,B" gives {A, B}.
    while (parser.hasMoreTokens())
      aClassList.add(parser.nextToken());
    // A list that holds only commas gives null, the same as a missing flag, so "-c ," counts as no
    // include list.
    if (aClassList.size() > 0) return aClassList;
    else return null;
  }
}
