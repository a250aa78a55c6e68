package com.lanritec.belvarex.monitor.internal.context;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.ClassInfoEntry;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.generation.external.cache.RAEntryBase;
import com.lanritec.belvarex.generation.internal.assembly.ImplKeyDecomposer;
import com.lanritec.belvarex.monitor.external.context.RuleUsage;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Module to maintain usage statistics about assembled rule classes.
 * There are statistics taken from the class loader entries (peeks, loads,
 * invalidations, reloads, file size) and from the assembly cache entries
 * (rule count, use count, last use).
 * <p>
 * This module takes point-in-time snapshots of this information from
 * in-memory objects and stores them as instances of
 * <tt>Log-RuleUsage</tt>.  These snapshots are persisted with an arbitrarily
 * assigned <i>name</i> for use in correlating usage statistics over a period
 * of time.
 */
@SuppressWarnings("rawtypes")
public class RuleUsageImpl implements RuleUsage
{
  // Number of saved records after which the pending updates are committed.
  private static final int COMMIT_THRESHOLD = PREngineProvider.getExec().getSettings().getAsInt("usage/rules/committhreshold", 100);
  private static final int MAX_CACHEKEY_SIZE = 255;

  private static final String VERSION = ModuleVersion.register("$Id: RuleUsageImpl.java 43629 2013-01-14 17:49:35Z builduser $");

  protected static final LogHelper oLog = new LogHelper(RuleUsageImpl.class);
  // instance of this class
  private static RuleUsageImpl gInstance = new RuleUsageImpl();

  // everything we do is based on the current NodeContainer
  private final IPRNode mNode;

  // Whether to enable or disable snapshot-at-shutdown functionality.
  private final boolean mShutdownSnapshotEnabled;

  // get singleton instance of this object
  public static RuleUsageImpl getInstance()
  {
    return gInstance;
  }

  // hidden constructor (singleton)
  private RuleUsageImpl()
  {
    mNode = (IPRNode)PREngineProvider.getSession().getNodeContainer();
    mShutdownSnapshotEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("usage/rules/snapshotonshutdown",true);
  }

  /**
   * Take a snapshot of usage stats and store them in the database as instances
   * of the Log-RuleUsage class.  If the snapshot is not an eligible
   * variety (e.g. it is 'shutdown'), then the stats are aggregated into
   * existing instances where found, and no details are recorded.
   *
   * @param   thread        The current thread; used to create pages and salt those
   *                          with default values
   * @param   name          Label to distinguish this snapshot; must not be null/empty
   * @exception PRRuntimeException    If there is a problem doing the work
   */
  public void updateSnapshot(PRThread thread, String name) throws PRRuntimeException
  {
    if ((name == null) || (name.length() == 0))
      throw new PRRuntimeException("Illegal snapshot name: " + name);

    oLog.infoForced("Starting RuleUsage snapshot: " + name);

    Database database = thread.getDatabase();
    if (database == null)
    {
      oLog.error("RuleUsage snapshot failed. Could not initialize database.");
      throw new PRRuntimeException("RuleUsage snapshot failed. Could not initialize database.");
    }

    boolean isSnapshot = isSnapshotable(name);  // snapshot if anything but shutdown
    String nodeId = thread.getNodePage().getString("pxSystemNodeID");
    // It's not an error if the Log-RuleUsage-Details class is not found; details are just skipped.
    boolean systemSupportsUsageDetails = !thread.getDictionary().getClassInfo("Log-RuleUsage-Details").isUndefined();

    if (!systemSupportsUsageDetails)
      if (oLog.isWarnEnabled())
        oLog.warn("Log-RuleUsage-Details class not present in this system; details will not be recorded.");

    // Existing detail instances for this snapshot name are deleted separately.
    // Instances of the Log-RuleUsage class will just be replaced with new data.
    if (isSnapshot && systemSupportsUsageDetails)
      deleteUsageDetails(thread, name);

    // All pages of a snapshot carry the same time stamp - the one retrieved at the beginning
    // of the snapshot.
    Date now = new Date();
    // Reused for every class as a holder for the latest last-use time; updatePage overwrites it
    // each time, so it holds that class's value only until the next class is processed.
    Date dummy = new Date();

    Map<String, RAEntryBase[]> ruleAssemblyMap = PREngineProvider.getGen().getAssemblyCache().getEntryListSnapshot();
    PRClassLoader prClassLoader = (PRClassLoader)mNode.getClassLoader();
    List classLoaderList = prClassLoader.getCacheSnapshot();
    ClipboardPage basePage = thread.createPage("Log-RuleUsage", null);

    basePage.getProperty("pxSystemNode").setValue(nodeId);

    // Now walk through the classloader entries, looking for ones that have an associated rule assembly,
    // and creating the appropriate Log-Ruleusage instance using the data from those lists.
    Iterator classLoaderIt = classLoaderList.iterator();
    // skip over the first entry
    classLoaderIt.next();

    // Track details of the snapshot.
    long usageInstancesSaved = 0, detailInstancesSaved = 0;
    long usageCommitCount = 0, detailCommitCount = 0;

    while (classLoaderIt.hasNext())
    {
      ClassInfoEntry classLoaderEntry = (ClassInfoEntry)classLoaderIt.next();
      if (classLoaderEntry == null)
      {
        continue;
      }
      String implKey = classLoaderEntry.getClassName();
      RAEntryBase[] entryArray = ruleAssemblyMap.get(implKey);
      if (entryArray == null)
        continue;

      // Classes without an underscore in their name are not assembled and can't be decomposed.
      if (implKey.indexOf('_') < 0)
      {
        // The check is at debug level but the message is written at warn level.
        if (oLog.isDebugEnabled())
          oLog.warn("Ignoring non-assembled class " + implKey);
        continue;
      }
      ImplKeyDecomposer.DecomposedAssembledClassName decomposedImplKey = ImplKeyDecomposer.decomposeAssembledClassName(implKey);

      // Set key properties.  The same page is used for all operations, whether the page already exists or not.
      basePage.getProperty("pxClassName").setValue(implKey);
      basePage.getProperty("pyLabel").setValue(name);
      basePage.getProperty("pzpackage").setValue(decomposedImplKey.getPackageName());
      basePage.getProperty("pzclass").setValue(decomposedImplKey.getClassName());

      // For snapshots, just create the page and save.
      // Otherwise (e.g. 'shutdown'), try to find an entry.  If you find one, aggregate it.
      // If you don't find one, then create a new one.
      try
      {
        ClipboardPage workPage;
        // The open runs only when isSnapshot is false; for snapshots basePage is saved as a new
        // instance, while for 'shutdown' an existing instance with the same keys is loaded and
        // aggregated into, or basePage is used when none exists.
        if (isSnapshot || ((workPage = database.open(basePage, false)) == null))
        {
        	workPage = basePage;
          preparePage(classLoaderEntry, entryArray, basePage, now);
        }
        else
        {
          aggregatePage(classLoaderEntry, entryArray, workPage);
        }
        updatePage(classLoaderEntry, entryArray, workPage, now, dummy);

        database.saveDeferred(workPage, false, false);
        usageCommitCount++;

        if (isSnapshot && systemSupportsUsageDetails)
          detailCommitCount += saveDetails(thread, entryArray, workPage);

        // commit once the threshold is met
        if (usageCommitCount + detailCommitCount >= COMMIT_THRESHOLD)
        {
          oLog.info(StringUtils.concat(0, "Committing RuleUsage snapshot at record ",
                                Long.toString(usageCommitCount + usageInstancesSaved + detailCommitCount + detailInstancesSaved)));
          database.commit();
          usageInstancesSaved += usageCommitCount;
          detailInstancesSaved += detailCommitCount;
          // Counters are cleared only after a successful commit; if commit throws, the pending
          // counts stay and the check runs again after the next class.
          detailCommitCount = usageCommitCount = 0;
        }
      }
      catch (DatabaseException dbEx)
      {
        oLog.error("Error committing RuleUsage snapshot " + name, dbEx);
      }
    }  // while classes remaining in list

    // Final commit for records left below the threshold; nothing is committed when every save was
    // already committed.
    if (usageCommitCount + detailCommitCount > 0)
    {
      try
      {
        oLog.info(StringUtils.concat(0, "Committing RuleUsage snapshot at record ",
                Long.toString(usageCommitCount + usageInstancesSaved + detailCommitCount + detailInstancesSaved)));
        database.commit();
        usageInstancesSaved += usageCommitCount;
        detailInstancesSaved += detailCommitCount;
      }
      catch (DatabaseException dbEx)
      {
        oLog.error("Error committing RuleUsage snapshot " + name, dbEx);
      }
    }

    oLog.infoForced(StringUtils.concat(0, "RuleUsage snapshot completed: ", name,
        " (committed ",
        Long.toString(usageInstancesSaved), " usage instances and ",
        Long.toString(detailInstancesSaved), " detail instances)"));
  }

  /**
   * Take a snapshot of useage stats and store them in the database as instances
   * of the Log-RuleUsage class.
   *
   * @param   name          Label to distinguish this snapshot
   * @exception PRRuntimeException    If there is a problem doing the work
   */
  public void updateSnapshot(String name) throws PRRuntimeException
  {
    // Runs the snapshot under a requestor lock so that ThreadContainer.get() gives a thread with a
    // database.
    PREngineProvider.getSession().doWithRequestorLocked(null,
        1, 10L,
        null, null, null, null, new EngineRunnable(){
      public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
      {
        updateSnapshot((IPRThread)ThreadContainer.get(), name);
        return null;
      }
    });
  }

  /**
   * Add the current statistics to the values of a page retrieved from a saved version.
   */
  private void aggregatePage(ClassInfoEntry classLoaderEntry, RAEntryBase[] entryArray, ClipboardPage page)
  {
    // Get stat properties
    ClipboardProperty invalidate = page.getProperty("pxNumInvalidate");
    ClipboardProperty ruleCount = page.getProperty("pxRuleCount");
    ClipboardProperty useCount = page.getProperty("pxUseCount");
    ClipboardProperty reload = page.getProperty("pxNumReload");
    ClipboardProperty peeks = page.getProperty("pxNumPeeks");
    ClipboardProperty loads = page.getProperty("pxNumLoads");

    // Stored values are read as doubles and the new counts are added, so repeated shutdown
    // snapshots accumulate totals rather than replacing them.
    invalidate.setValue(invalidate.toDouble() + classLoaderEntry.getNumInvalidate());
    reload.setValue(reload.toDouble() + classLoaderEntry.getNumReload());
    // Rule count comes from the first cache entry only, while use counts are summed across all
    // entries. For example, entries with use counts 3 and 5 add 8 to pxUseCount.
    ruleCount.setValue(ruleCount.toDouble() + entryArray[0].getRuleCount());
    long totalUseCount = 0;
    for (int i = 0; i < entryArray.length; i++)
      totalUseCount += entryArray[i].getUseCount();
    useCount.setValue(useCount.toDouble() + totalUseCount);
    peeks.setValue(peeks.toDouble() + classLoaderEntry.getNumPeeks());
    loads.setValue(loads.toDouble() + classLoaderEntry.getNumLoads());
  }

  /**
   * Whether a snapshot is taken at shutdown.
   */
  public boolean isShutdownSnapshotEnabled()
  {
    return mShutdownSnapshotEnabled;
  }

  /**
   * Should a snapshot of the given type be persisted as a new snapshot?
   *
   * @param   name    Name of the type to check
   * @return  True if it is a snapshot, false if it is aggregated into existing instances
   */
  public boolean isSnapshotable(String name)
  {
    // Only the exact, case-sensitive name "shutdown" is aggregated; every other name is stored as
    // its own snapshot.
    return !name.equals("shutdown");
  }

  /**
   * Initialize a newly created page with the current statistics.
   */
  private void preparePage(ClassInfoEntry classLoaderEntry, RAEntryBase[] entryArray, ClipboardPage page, Date now)
  {
    String className = classLoaderEntry.getClassName();

    // Set 'invariant' properties.  These don't change on successive aggregation, so just initialize them once.
    page.getProperty("pxFamilyName").setValue(className.substring(className.indexOf('_') + 1, className.lastIndexOf('_')));
    page.getProperty("pxCreateDateTime").setValue(now);

    // Set the current class loader stats.
    page.getProperty("pxNumPeeks").setValue(classLoaderEntry.getNumPeeks());
    page.getProperty("pxNumLoads").setValue(classLoaderEntry.getNumLoads());
    page.getProperty("pxNumInvalidate").setValue(classLoaderEntry.getNumInvalidate());
    page.getProperty("pxNumReload").setValue(classLoaderEntry.getNumReload());

    // Rule count and total use count
    page.getProperty("pxRuleCount").setValue(entryArray[0].getRuleCount());
    long totalUseCount = 0;
    for (int i = 0; i < entryArray.length; i++)
      totalUseCount += entryArray[i].getUseCount();
    page.getProperty("pxUseCount").setValue(totalUseCount);
  }

  /**
   * Set the file size, update time and most recent use on the page.
   */
  private void updatePage(ClassInfoEntry classLoaderEntry, RAEntryBase[] entryArray, ClipboardPage page, Date now, Date dummy)
  {
    // With an empty entry array this stays Long.MIN_VALUE and becomes a date far in the past.
    long latestUse = Long.MIN_VALUE;
    // Find the most recent date-of-last-use
    for (int i = 0; i < entryArray.length; i++)
    {
      long thisLastUse = entryArray[i].getLastUse();
      if (thisLastUse > latestUse)
        latestUse = thisLastUse;
    }
    dummy.setTime(latestUse);

    page.getProperty("pxSize").setValue(classLoaderEntry.getFileSize());
    page.getProperty("pxUpdateDateTime").setValue(now);
    page.getProperty("pxLastUse").setValue(dummy);
  }

  /**
   * Given an array of assembly cache entries for a particular implementation class, instanciate
   * Log-RuleUsage-Details instances for caching in that rule-specific information and associate
   * those instances with the parent.
   *
   * @param   aThread              Thread used when persisting
   * @param   aEntryArray          List of assembly cache entries associated with a single implementation
   * @param   aParentUsageInstance Usage instance as updated with aggregate values
   * @return  Count of details instances actually saved or updated
   */
  private int saveDetails(PRThread aThread, RAEntryBase[] aEntryArray, ClipboardPage aParentUsageInstance)
  {
    Database database = aThread.getDatabase();
    String cacheKey;
    // The parent's key is stored in a property of each detail instance.
    ClipboardPage workPage = aThread.createPage("Log-RuleUsage-Details", "");

    // For class/name/date-range, just mimic the Log-RuleUsage header info.
    workPage.putString("pxSystemNode", aParentUsageInstance.getString("pxSystemNode"));
    workPage.putString("pxClassName", aParentUsageInstance.getString("pxClassName"));
    workPage.putString("pyLabel", aParentUsageInstance.getString("pyLabel"));
    workPage.putString("pxCreateDateTime", aParentUsageInstance.getString("pxCreateDateTime"));
    workPage.putString("pxUpdateDateTime", aParentUsageInstance.getString("pxUpdateDateTime"));
    // The parent key is read after the parent page has been saved with saveDeferred, so this
    // relies on pzInsKey already being set on that page.
    workPage.putString("pxParentRuleUsageKey", aParentUsageInstance.getString("pzInsKey"));

    int entriesSaved = 0;
    for (int i = 0; i < aEntryArray.length; i++)
    {
      cacheKey = aEntryArray[i].getEntryKey();
      if (cacheKey == null)
        continue;

      // Entries whose cache key exceeds the maximum size are skipped with a warning, not an exception.
      if (cacheKey.length() > MAX_CACHEKEY_SIZE)
      {
        if (oLog.isWarnEnabled())
          oLog.warn(StringUtils.concat(0, "Cannot save Log-RuleUsage-Details data for snapshot name ", aParentUsageInstance.getString("pyLabel"),
            " because assembly cache key is longer than maximum size (",
            Integer.toString(MAX_CACHEKEY_SIZE), "). " +
            " Consider reducing the ruleset list: ",
            cacheKey));
        continue;
      }
      workPage.putString("pxAssemblyCacheKey", cacheKey);
      workPage.putString("pxUseCount", Integer.toString(aEntryArray[i].getUseCount()));
      // The index counts only saved details, so the indexes stay contiguous from 0 even when keys
      // are skipped.
      workPage.putString("pxDetailIndex", Integer.toString(entriesSaved));

      try
      {
        database.saveDeferred(workPage, false, false);
        entriesSaved++;
      }
      catch (DatabaseException dbEx)
      {
        // Unlike usage records, a failed detail save is turned into a runtime exception that stops
        // the snapshot.
        throw new PRRuntimeException(StringUtils.concat(0, "Error saving Log-RuleUsage-Details for Log-RuleUsage entry ",
            aParentUsageInstance.getString("pzInsKey"), " and assembly cache key ",
            cacheKey),
          dbEx);
      }
    }
    return entriesSaved;
  }

  /**
   * Remove Log-RuleUsage-Details instances for the current system and named snapshot.
   * @param aThread   Current thread
   * @param aName     Current snapshot name
   */
  private void deleteUsageDetails(PRThread aThread, String aName)
  {
    String nodeId = aThread.getNodePage().getString("pxSystemNodeID");
    // Results page for the delete, with pyMaxRecords set to 0
    ClipboardPage deleteResults = aThread.createPage("Code-Pega-List", "");
    // With pyMaxRecords set to 0 the delete returns no rows on the results page.
    deleteResults.putString("pyMaxRecords","0");

    ClipboardPage rdbPage = aThread.createPage("Log-RuleUsage-Details", "RDBPage");
        //  temporary named page for RDB named substitutions
    int numCleared = 0;
    try
    {
      rdbPage.putString("pxSystemNode",nodeId);
      rdbPage.putString("pyLabel",aName);
      // Deletes detail records by node and label; usage records are not deleted because saving
      // with the same keys replaces them.
      numCleared = aThread.getDatabase().executeRDB(
        "delete from {Class:Log-RuleUsage-Details} where pxObjClass = 'Log-RuleUsage-Details' and pxSystemNode = {RDBPage.pxSystemNode} and pyLabel = {RDBPage.pyLabel}",
        deleteResults);
    }
    catch (DatabaseException dbEx)
    {
      throw new PRRuntimeException(StringUtils.concat(0, "Error deleting existing Log-RuleUsage-Details for system ",  nodeId, " and snapshot name ", aName), dbEx);
    }
    finally
    {
      // Removed in finally so that the named RDBPage does not stay on the thread when the delete
      // fails.
      aThread.removePage("RDBPage");
    }
    if (oLog.isInfoEnabled())
      oLog.info(StringUtils.concat(0, "Cleared ", Integer.toString(numCleared), " Log-RuleUsage-Details instances for snapshot name ", aName));
  }

} // class RuleUsageImpl
