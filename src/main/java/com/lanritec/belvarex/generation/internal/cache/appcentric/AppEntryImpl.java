/*
 * Loads, saves, expires and deletes application-centric assembly cache entries as
 * System-AppCentric-Cache-Entry rows, with one System-AppCentric-Cache-Dependency row per
 * dependent rule. load builds a key page from an AppCentricEntryKey, opens the matching row and
 * rebuilds an AppEntryImpl with its counters reset. save builds an entry page while the thread's
 * chaining and inference settings are switched off, then hands it to writeEntryToDatabase. That
 * method checks dependency metadata, writes the dependency pages in one all-or-none batch, and
 * then writes the entry into the shared store or the requestor's tenant. getInsKey and getHandle
 * derive the instance key from the same key properties, and updateDBExpiration and deleteFromDB
 * use that handle in SQL keyed on pzInsKey. The load, save, update and delete paths read the
 * current thread from ThreadContainer and stop early when it is null.
 */
package com.lanritec.belvarex.generation.internal.cache.appcentric;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.Saveable;
import com.lanritec.belvarex.data.external.access.TransactionalSaver;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.generation.external.cache.appcentric.AppCentricEntry;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheBase;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheInternal;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.util.IPerfTimer;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.IntegrityConstraintViolationException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Holds the metadata for the class files stored within the database and maintained by the AC Cache Layer
 * 
 * 
 */

public class AppEntryImpl extends AppEntryBaseImpl implements Saveable
{
  private final static String VERSION = ModuleVersion.register("$Id: AppEntryImpl.java 182162 2016-03-16 19:04:39Z jdoe $");

  protected static final LogHelper oLog = new LogHelper(AppEntryImpl.class);

  /**
   * Upper-case rule name and rule type of this entry; the save comparator compares them
   * case-insensitively to find the dependency that is the entry's own defining rule.
   */
  final String mRuleNameUpper;
  final String mRuleType;
  
  /**
   * Leaf class recorded at assembly time; save writes it as pzAssembleTimeLeafClassName and load
   * reads it back from that column.
   */
  private String mAssembleTimeLeafClass;




  
  public String getAssembleTimeLeafClass() 
  {
    return mAssembleTimeLeafClass;
  }





  /**
   * Enumeration of results that the save method may return.
   * 
   * 
   */
  public enum ResultOfSave
  {
    /**
     * Returned when any dependency lacks reliable explicit metadata, or when the number of
     * dependency pages built differs from the number of rules used.
     */
    NOT_ATTEMPTED_DUE_TO_BAD_DEPENDENCIES,
    /**
     * Also returned when the app-centric tables do not exist, before any write is tried.
     */
    DATABASE_EXCEPTION,
    SUCCESS,
    NULL_THREAD_CONTAINER,
    /**
     * Also returned on web and web-testing nodes, where save writes nothing.
     */
    NULL_ENTRY_KEY_OR_SAVING_DISABLED,
    /**
     * Starting value in save, and the result when the entry's tenant is neither shared nor the
     * requestor's tenant.
     */
    UNKNOWN
  }


  /**
   * Creates an entry for the given rule key values.
   * 
   * @param ruleNameUpper
   * @param ruleType
   * @param owningClass
   * @param aspect
   * @param appHash
   * @param contextPathHash
   * @param assembleTimeLeafClass
   * @param tenantHash
   */
  public AppEntryImpl(String ruleNameUpper, String ruleType, String owningClass, String aspect, String appHash, String contextPathHash, String assembleTimeLeafClass, String tenantHash)
  {
    // The key keeps the rule type as passed, while mRuleType below takes the name from the
    // ClassDefinition when the engine knows the type, so the two can differ in spelling; a type
    // with no class definition is kept as given.
    super(ruleNameUpper, ruleType, owningClass, aspect, appHash, tenantHash);
    mEntryKey = new AppCentricEntryKey(ruleNameUpper, ruleType, owningClass, aspect, appHash, contextPathHash);
    ClassDefinition ruleTypeDef = PREngineProvider.getData().getClass(ruleType);
    mRuleType = ruleTypeDef == null ? ruleType : ruleTypeDef.getName();
    mRuleNameUpper = ruleNameUpper;
    mAssembleTimeLeafClass = assembleTimeLeafClass;
  }
  
  /*
   * Copy an app entry with just the mEntryKey changed; the owning class and app hash of the new key are passed
   * as the other arguments.
   */
  
  public AppEntryImpl(AppEntryImpl srcEntry, String owningClass, String appHash, String assembleTimeLeafClass, String tenantHash)
  {
    // The new key reuses the source key's rule name, type, aspect and context path hash; only the
    // owning class and app hash are replaced.
    super(srcEntry.getKey().getRuleNameUpper(), srcEntry.getKey().getRuleType(), owningClass, srcEntry.getKey().getAspect(), appHash, tenantHash);
    AppCentricEntryKey srcEntryKey = (AppCentricEntryKey)srcEntry.getKey();
    mEntryKey = new AppCentricEntryKey(srcEntryKey.getRuleNameUpper(), srcEntryKey.getRuleType(), owningClass, srcEntryKey.getAspect(), appHash, srcEntryKey.getContextPathHash());
    // The copy is treated as newly made in memory: its creation time is now, and it is flagged as
    // not loaded from the database.
    mCreationTime = System.currentTimeMillis();
    mLoadedFromDatabase = false;
    mAssembledClassName = srcEntry.mAssembledClassName;
    mDecomposedAssembledClassName = srcEntry.mDecomposedAssembledClassName;
    mAssembledClassNameWithoutPackageNamePrefix = srcEntry.mAssembledClassNameWithoutPackageNamePrefix;
    mCreationElapseTime = srcEntry.mCreationElapseTime;
    // Arrays such as mDependentRuleInfos and mRulesUsed are assigned by reference, so the source
    // and the copy share the same arrays.
    mDependentRuleInfos = srcEntry.mDependentRuleInfos;
    mEntrySource = srcEntry.mEntrySource;
    mLastUse = srcEntry.mLastUse;
    mLoadElapsedTime = srcEntry.mLoadElapsedTime;
    // The owning app hash follows the new key, not the source entry.
    mOwningAppHash = appHash;
    mOwningAppName = srcEntry.mOwningAppName;
    mOwningAppVersion = srcEntry.mOwningAppVersion;
    mRulesUsed = srcEntry.mRulesUsed;
    mSaveElapsedTime = srcEntry.mSaveElapsedTime;
    mUseCount = srcEntry.mUseCount;
    // Rule type and name are read back from the new key, which took them from the source key, so
    // no class-definition lookup is done here.
    mRuleType = getKey().getRuleType();
    mRuleNameUpper = getKey().getRuleNameUpper();
    mAssembleTimeLeafClass = assembleTimeLeafClass;
    
  }

  /**
   * @see java.lang.Object#toString()
   */
  public String toString ()
  {
    StringBuilder sbMessage = StringBuilderFactory.acquire(128);
    sbMessage.append("App Centric Entry ").append(mEntryKey.toString());
    sbMessage.append(", AssembledClassName ").append(mAssembledClassName).append(", mEntrySource ").append(mEntrySource);
    return StringBuilderFactory.exchangeForString(sbMessage);
  }

  /**
   * Returns null when database caching is off, when there is no current thread or the key is null,
   * on a DatabaseException, or when no row matches. Otherwise it returns a new entry whose usage
   * and save statistics are reset and whose dependency arrays are null, because only the entry row
   * is read.
   */
  public static AppCentricEntry load(AppCentricEntryKey aEntryKey)
  {
    AssemblyCacheInternal acCache = (AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache();
    if(!acCache.isCachingAssemblyToDatabase()){
      return null;
    }
    AppEntryImpl appEntry;
    // The wall timer starts before the thread check; its reading becomes mLoadElapsedTime only on
    // the success path.
    IPerfTimer pt = PREngineProvider.getMon().ctorPerfTimer(true);
    
    
    PRThread thread = ThreadContainer.get();
    if (thread == null || aEntryKey == null)
      return null; // app entry loading depends upon thread object

    // The key page holds the key properties plus the cache configuration id; open returns the
    // stored row or null.
    ClipboardPage pgAppEntry = thread.createPage("System-AppCentric-Cache-Entry", "");
    pgAppEntry.putString("pzRuleType", aEntryKey.getRuleType());
    pgAppEntry.putString("pzPrimaryPageClassName", aEntryKey.getOwningClass());
    pgAppEntry.putString("pzRuleName", aEntryKey.getRuleNameUpper());
    pgAppEntry.putString("pzAspect", aEntryKey.getAspect());
    pgAppEntry.putString("pzAppHash", aEntryKey.getAppHash());
    pgAppEntry.putString("pzContextPathHash", aEntryKey.getContextPathHash());
    pgAppEntry.putString("pzCacheConfigID", getAssemblerCacheConfigID());

    ((IPRThread) thread).getMessageEvaluator().setDisableRuleMessage(true);
    try
    {
      PALDuration dbLoadTimer = null;
      PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
      IPAL pal = (IPAL) thread.getPAL();
      
      // The retrieval count is increased before the query runs, so failed and empty lookups are
      // counted too.
      dbLoadTimer = (PALDuration) pal.getStatVal(psf.getFUACacheDBLoadTime());
      
      (((PALCount) pal.getStatVal(psf.getFUACacheDBRetreivedCount()))).increment();
      
      dbLoadTimer.startRecursiveTiming();  //measurement includes cache service and database query
      
      try
      {
        // The finally stops the load timer even when open throws, so the PAL duration is never
        // left running.
        pgAppEntry = thread.getDatabase().open(pgAppEntry, false);
      } finally {
        dbLoadTimer.stopTiming();
      }

    } 
    catch (DatabaseException ex)
    {
      // On failure the worst step status is backed out, the error is logged and null is returned;
      // the outer finally still turns rule messages back on.
      ProcessingStatus st = thread.getStepStatus();
      if (st != null)
        st.backoutWorst();
      oLog.error("caught DatabaseException while trying to load app entry " + aEntryKey, ex);
      return null;
    }
    finally
    {
      ((IPRThread) thread).getMessageEvaluator().setDisableRuleMessage(false);
    }

    if (pgAppEntry == null)
    {
      return null; // no entry could be found in the database matching the input key values
    } else
    {
      // The entry is rebuilt through the main constructor, so the stored rule type goes through
      // the class-definition lookup again.
      appEntry = new AppEntryImpl(pgAppEntry.getString("pzRuleName"), pgAppEntry.getString("pzRuleType"), pgAppEntry.getString("pzPrimaryPageClassName"), pgAppEntry.getString("pzAspect"), pgAppEntry.getString("pzAppHash"),
      	pgAppEntry.getString("pzContextPathHash"),pgAppEntry.getString("pzAssembleTimeLeafClassName"), pgAppEntry.getString("pzTenantId"));
  	  
      // The stored implementation key is the class name without its package; the full name
      // prepends the fixed generated package prefix.
      appEntry.mAssembledClassName = "com.belvarex.generated." + pgAppEntry.getString("pzImplementationKey");
      appEntry.mAssembledClassNameWithoutPackageNamePrefix = pgAppEntry.getString("pzImplementationKey");
      
      appEntry.mCreationElapseTime = pgAppEntry.getDouble("pzCreationElapseTime");
      // The stored row must carry pxCreateDateTime, because getTime is called on it directly.
      appEntry.mCreationTime = pgAppEntry.getDate("pxCreateDateTime").getTime();
      appEntry.mEntrySource = pgAppEntry.getString("pzEntrySource");
      appEntry.mInsKey = pgAppEntry.getString("pzInsKey");
      // Usage and save statistics start at zero for a loaded entry; dependencies are not read here
      // and stay null.
      appEntry.mLastUse = 0l;
      appEntry.mOwningAppHash = pgAppEntry.getString("pzAppHash");
      appEntry.mOwningAppName = pgAppEntry.getString("pzAppName");
      appEntry.mOwningAppVersion = pgAppEntry.getString("pzAppVersion");
      appEntry.mSaveElapsedTime = 0.0;
      appEntry.mUseCount = 0;
      Date expirationTime = pgAppEntry.getDate("pzExpirationTime");
      // The stored expiration is converted back from database time, the reverse of the
      // convertToDBTime call in save.
      appEntry.mExpirationTime = (convertFromDBTime(thread,expirationTime));
      appEntry.mDependentRuleInfos = null;
      appEntry.mRulesUsed = null;
     
    }

    pt.stop();
    appEntry.mLoadElapsedTime = pt.getWallSeconds();
    appEntry.mLoadedFromDatabase = true;
    appEntry.setDecomposedImplKey();
    return appEntry;
  }


  /**
   * Computes the instance key once and caches it in mInsKey; a DatabaseException leaves the field
   * null, so a later call tries again. It uses the thread passed in rather than ThreadContainer,
   * and the same key properties as load and getHandle.
   */
  public String getInsKey (PRThread aThread)
  {
    AppCentricEntryKey key = (AppCentricEntryKey)getKey();

    if (mInsKey == null)
    {
      if (mEntryKey == null)
        return null;

      StringMap keys = new HashStringMap();
      keys.putString("pxObjClass", "System-AppCentric-Cache-Entry");
      keys.putString("pzRuleType", key.getRuleType());
      keys.putString("pzPrimaryPageClassName", key.getOwningClass());
      keys.putString("pzRuleName", key.getRuleNameUpper());
      keys.putString("pzAspect", key.getAspect());
      keys.putString("pzAppHash", key.getAppHash());
      keys.putString("pzContextPathHash", key.getContextPathHash());
      keys.putString("pzCacheConfigID", getAssemblerCacheConfigID());
      
      try
      {
        mInsKey = aThread.getDatabase().getHandle(keys);
      } catch (DatabaseException ex)
      {
        oLog.error("Unable to calculate instance key for: " + getEntryKey(), ex);
        mInsKey = null;
      }
    }
    return mInsKey;
  }



/** a private class to pair up ruleinfo and rule used so they can be sorted (and inlines mean they maybe aren't paired otherwise) */
  private static class CombinedDepData
  {
    /**
     * Pairs a dependency info with the rule-used key at the same array index, so sorting keeps
     * each pair together.
     */
    final DependentRuleInfo mRuleInfo;
    final String mRuleUsed;
    
    public CombinedDepData(DependentRuleInfo aRuleInfo, String aRuleUsed)
    {
      mRuleInfo = aRuleInfo;
      mRuleUsed = aRuleUsed;
    }
  }

  /**
   * Utility function for save() that is responsible for pushing the data into the database
   * 
   * @param thread
   * @param pgAppCentricEntry
   * @return
   */
  private ResultOfSave writeEntryToDatabase (PRThread thread, ClipboardPage pgAppCentricEntry)
  {
    // Precondition: mDependentRuleInfos and mRulesUsed are parallel arrays, and the implementation
    // key and decomposed class name are set whenever dependencies exist. If the tables are
    // missing, nothing can be written, so the method returns before any page is built.
    if (!RACacheAppCentricImpl.doesAcTablesExist())
      return ResultOfSave.DATABASE_EXCEPTION;

    // Counts the dependency rows actually written, for updateEntrySaveCounts at the end; it stays
    // 0 when the batch reports that the first row already exists.
    int depsWritten = 0;
    // only save entry if metadata is "reliable" for all dependencies
    if (mDependentRuleInfos != null)
      for (DependentRuleInfo dep : mDependentRuleInfos)
        if (! dep.isExplictMetadataIsReliable())
        {
          // A single unreliable dependency is enough to skip the whole entry, so no partial
          // dependency set is written.
          if (oLog.isDebugEnabled())
            oLog.debug( "SKIPPING save of " + mEntryKey.toString() + " because metadata for " + dep + " is not reliable.");
          return ResultOfSave.NOT_ATTEMPTED_DUE_TO_BAD_DEPENDENCIES;
        }

    // now create a clipboard page for each dependent rule we know about..
    final List<StringMap> ruleDependencies = new ArrayList<StringMap>();

    if (mDependentRuleInfos != null)
    {
      // provide a classhash to save to dependency pages
      final int underscoreIndex = mAssembledClassNameWithoutPackageNamePrefix.lastIndexOf('_');
      // The class hash is the text after the last underscore; for example, AB_CD_1f2e gives 1f2e.
      // With no underscore, lastIndexOf gives -1 and the whole name is used.
      String classhash = mAssembledClassNameWithoutPackageNamePrefix.substring(underscoreIndex+1);
      
      // sort it into a more canonical order ie data load A,B,inline C is always before inline C,data load A,B
      
      final CombinedDepData[] merged = new CombinedDepData[mDependentRuleInfos.length];
      // Each info is paired with mRulesUsed at the same index before sorting, so mRulesUsed must
      // be at least as long as mDependentRuleInfos.
      for (int i = 0; i < mDependentRuleInfos.length; i++) merged[i] = new CombinedDepData(mDependentRuleInfos[i], mRulesUsed[i]);
      
      // Arrays.sort on objects is stable, so this only moves the definition rule to the front and
      // every other dependency keeps its relative order. For example, [inline C, load A,
      // definition D] becomes [D, inline C, load A].
      Arrays.sort(merged, new Comparator<CombinedDepData>()
      {
          public int compare(CombinedDepData o1, CombinedDepData o2)
          {
             // effectively sort so the rule, if it appears once, is first, then rest in any order (normal application rule usage)
            
            final boolean o1IsDefinitionRule = ! o1.mRuleInfo.isExplicitInlineClassFlag()
            && mRuleNameUpper.equalsIgnoreCase(o1.mRuleInfo.getRuleName()) && mRuleType.equalsIgnoreCase(o1.mRuleInfo.getRuleType());
            final boolean o2IsDefinitionRule = ! o2.mRuleInfo.isExplicitInlineClassFlag()
                && mRuleNameUpper.equalsIgnoreCase(o2.mRuleInfo.getRuleName()) && mRuleType.equalsIgnoreCase(o2.mRuleInfo.getRuleType());
            
            // Only the definition flag decides the order; two dependencies with the same flag
            // compare equal and stay where they are.
            if (o1IsDefinitionRule == o2IsDefinitionRule) return 0;
            else if (o1IsDefinitionRule) return -1;
            else return 1;
          }
      });

      ClipboardPage page;
      for (int i = 0; i < merged.length; i++)
      {
        // A null page, produced only for a null dependency info, is left out of the list, and the
        // size check below then rejects the save.
        page = createPageForDependency(thread, merged[i].mRuleUsed, merged[i].mRuleInfo, classhash);
        if (page != null)
        {
          ruleDependencies.add(page);
        }
      }
    }

    if (!ruleDependencies.isEmpty())
    {
      try
      {
        // The number of dependency pages must equal the rules-used count exactly; otherwise
        // neither the dependencies nor the entry are written.
        if (ruleDependencies.size() != mRulesUsed.length)
        {
          oLog.error("cannot save Entry for key %s due to bad Dependencies, expected size=%s, actual size=%s.", getKey(), Integer
              .valueOf(mRulesUsed.length), Integer.valueOf(ruleDependencies.size()));
          return ResultOfSave.NOT_ATTEMPTED_DUE_TO_BAD_DEPENDENCIES;
        }

        EngineDatabase db = (EngineDatabase) thread.getDatabase();
        TransactionalSaver saver = db.getTransactionalSaver();

        // saveAllOrNone writes the whole list as one unit; a false result leaves depsWritten
        // unchanged, and the entry row is still saved below.
        if (saver.saveAllOrNone(ruleDependencies.iterator()))
        {
          depsWritten += ruleDependencies.size();
        } else
        {
          // the dependencies may already be present; the entry itself is still saved below
          oLog.info("Skipping rule dependency writes for %s because the first was already present", mEntryKey.toString());
        }

      } catch (IntegrityConstraintViolationException bugEx)
      {
        // log the keys of the dependencies that were being written
        oLog.error("Duplicate key violation when writing dependencies. Entry source is: " + mEntrySource);
        oLog.error("Dependency pzInsKeys attempting to write are:");
        for (StringMap one : ruleDependencies)
        {
          oLog.error(one.getString("pzImplementationKey") + "!" + one.getString("pzDependencyKey") + "!" + one.getString("pzAppliesToClassName")
              + "!" + one.getString("pzDepTimeStamp") + "!" + one.getString("pzAssemblyTimeClass"));
        }
        // After the keys are logged, handleDatabaseExceptionOnSave decides whether to go on; when
        // it returns true, the entry row is still written below.
        if ( ! handleDatabaseExceptionOnSave(thread, bugEx, false, "save rule dependencies") )
          return ResultOfSave.DATABASE_EXCEPTION;
      } catch (DatabaseException ex)
      {
        if ( ! handleDatabaseExceptionOnSave(thread, ex, false, "save rule dependencies") )
          return ResultOfSave.DATABASE_EXCEPTION;
      }
    }


    try
    {
      // Tenant routing: a null or empty hash, or the default shared tenant hash, goes to the
      // shared store; a hash equal to the requestor's tenant goes through a normal save; any other
      // tenant returns UNKNOWN and the entry row is not written.
      String tenantId = pgAppCentricEntry.getString("pzTenantId");
      if(tenantId==null || tenantId.length()==0 || TenantIdentifier.oDefaultShared.getTenantHash().equalsIgnoreCase(tenantId)){
        ((PegaDatabase)thread.getDatabase()).saveInShared(pgAppCentricEntry);
      }else if(tenantId.equals(((IPRRequestor)thread.getRequestor()).getTenantIDHash()))
      {
        // just to make sure the Owning Tenant is the same as current Tenant.
        thread.getDatabase().save(pgAppCentricEntry, true, false);
      }else
      {
        //we make sure we do not allow cross Tenant Saving
        oLog.error("Error, current Tenant is not the Owning Tenant, Current="+((IPRRequestor)thread.getRequestor()).getTenantIDHash()+ " Owning="+ tenantId);
       return ResultOfSave.UNKNOWN;
      }
      
    } catch (DatabaseException ex)
    {
      // A handled exception on the entry save returns SUCCESS without updating the save counts
      // below.
      if ( ! handleDatabaseExceptionOnSave(thread, ex, false, "save entry") )
        return ResultOfSave.DATABASE_EXCEPTION;
      return ResultOfSave.SUCCESS;
    }
    
    AssemblyCacheInternal assemblyCacheInternal = (AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache();
    // Records one entry plus the dependency rows written in this call.
    assemblyCacheInternal.updateEntrySaveCounts(1, depsWritten);


    return ResultOfSave.SUCCESS;
  }



  /**
   * Given a set of dependency info build a Page that we can write to the database
   * 
   * @param thread thread to create page
   * @param ruleUsed name key of the rule
   * @param dependentRuleInfo
   * @param classHash
   * @return
   */
  private ClipboardPage createPageForDependency (PRThread thread, String ruleUsed, DependentRuleInfo dependentRuleInfo, String classHash)
  {
    // Returns null only for a null info. The page carries audit fields from the node and requestor
    // pages, the owning entry's implementation key and class hash, and the dependency's identity,
    // ruleset and version parts.
    if (dependentRuleInfo == null)
    {
      oLog.error("createPageForDependency passed null dependentRuleInfo, ruleUsed = " + ruleUsed);
      return null;
    }
    String currentSystemID = thread.getNodePage().getString(".pxSystemNodeID");
    String opId = thread.getRequestorPage().getString("pxUserIdentifier");
    String opName = thread.getRequestorPage().getString("pxUserName");
    ClipboardPage pgAppCentricDependency = thread.createPage("System-AppCentric-Cache-Dependency", "");
    pgAppCentricDependency.getProperty("pxCreateDateTime").setValue(new Date());
    pgAppCentricDependency.putString("pxCreateSystemID", currentSystemID);
    pgAppCentricDependency.putString("pxCreateOperator", opId);
    pgAppCentricDependency.putString("pxCreateOpName", opName);

    pgAppCentricDependency.putString("pzImplementationKey", mAssembledClassNameWithoutPackageNamePrefix);
    pgAppCentricDependency.putString("pzpackage", mDecomposedAssembledClassName.getPackageName());
    pgAppCentricDependency.putString("pzclass", mDecomposedAssembledClassName.getClassName());
    pgAppCentricDependency.putString("pzDependencyKey", ruleUsed);

    pgAppCentricDependency.putString("pzClassHash", classHash);

    if (dependentRuleInfo != null)
    {
      String atc = dependentRuleInfo.getAppliesToClass();
      // A missing or empty applies-to class is stored as +NA.
      if (atc == null || atc.length() == 0)
      {
        atc = "+NA";
      }
      pgAppCentricDependency.putString("pzAppliesToClassName", atc);
      pgAppCentricDependency.putString("pzDepRuleInsKey", dependentRuleInfo.getInsKey());
      pgAppCentricDependency.putString("pzDepRuleInsId", dependentRuleInfo.getInsId());
      if (dependentRuleInfo.getInsKey() != null)
      {
        // The timestamp is the part of the instance key after the first #; for example, KEY #X
        // gives X. A key with no # is stored whole, because indexOf returns -1.
        pgAppCentricDependency.putString("pzDepTimeStamp", dependentRuleInfo.getInsKey().substring(dependentRuleInfo.getInsKey().indexOf("#") + 1));
      }
      pgAppCentricDependency.putString("pzRuleSetName", dependentRuleInfo.getRulesetName());

      String rulesetVersion = dependentRuleInfo.getRulesetVersion();
      // The version is split on hyphens: 01-02-03 gives major 01, minor 02 and patch 03, while
      // 01-02 gives patch -1. A null or one-character version sets all three parts to -1.
      if (rulesetVersion != null && rulesetVersion.length() > 1)
      {
        String[] rulesetVersionInfo = rulesetVersion.split("-");

        if (rulesetVersionInfo.length > 2)
        {
          pgAppCentricDependency.putString("pzRuleSetVersionPatch", rulesetVersionInfo[2]);
        } else
        {
          pgAppCentricDependency.putString("pzRuleSetVersionPatch", "-1");
        }
        if (rulesetVersionInfo.length > 1)
        {
          pgAppCentricDependency.putString("pzRuleSetVersionMinor", rulesetVersionInfo[1]);
        } else
        {
          pgAppCentricDependency.putString("pzRuleSetVersionMinor", "-1");
        }
        if (rulesetVersionInfo.length > 0)
        {
          pgAppCentricDependency.putString("pzRuleSetVersionMajor", rulesetVersionInfo[0]);
        } else
        {
          pgAppCentricDependency.putString("pzRuleSetVersionMajor", "-1");
        }

      } else
      {
        pgAppCentricDependency.putString("pzRuleSetVersionPatch", "-1");
        pgAppCentricDependency.putString("pzRuleSetVersionMinor", "-1");
        pgAppCentricDependency.putString("pzRuleSetVersionMajor", "-1");
      }
    }
    
    
    // These reads come after the null check at the top, so dependentRuleInfo is non-null here.
    pgAppCentricDependency.putString("pzRuleType", dependentRuleInfo.getRuleType());
    pgAppCentricDependency.putString("pzRuleName", dependentRuleInfo.getRuleName());
    pgAppCentricDependency.putString("pzCacheConfigID", getAssemblerCacheConfigID());
    
    pgAppCentricDependency.putString("pzAssemblyTimeClass", dependentRuleInfo.getExplicitInlineAssemblyTimeClass());

    // combine the inline class and exclude-from-AA flags into one value
    int combinedFlag = 9;
    // Packs two flags into one digit, with inline adding 2 and excluded-from-AA adding 1: inline
    // and excluded gives 3, inline only gives 2, excluded only gives 1, and neither gives 0. Every
    // branch overwrites the starting value.
    if (dependentRuleInfo.isExplicitInlineClassFlag())
    {
      if (dependentRuleInfo.isExcludeFromAA())
      {
        combinedFlag = 3;
      } else
      {
        combinedFlag = 2;
      }
    } else
    {
      if (dependentRuleInfo.isExcludeFromAA())
      {
        combinedFlag = 1;
      } else
      {
        combinedFlag = 0;
      }
    }

    pgAppCentricDependency.putString("pzExplicitExcludeCombined", String.valueOf(combinedFlag));
    return pgAppCentricDependency;
  }


  /**
   * Writes nothing on web or web-testing nodes and returns NULL_ENTRY_KEY_OR_SAVING_DISABLED.
   * Otherwise it checks the thread, the tables, caching, the key and enablement in that order
   * before building the entry page. mSaveElapsedTime gets the wall time of the attempt, including
   * early returns after the timer starts.
   */
  @Override
	public ResultOfSave save()
  {
    boolean webNode=false;
    ResultOfSave writeSucceeded=ResultOfSave.UNKNOWN;
    if(PREngineProvider.getSession().static_PRNodeImpl().getNodeTypeChar()==IPRNode.NodeType.WEB ||
       PREngineProvider.getSession().static_PRNodeImpl().getNodeTypeChar()==IPRNode.NodeType.WEBTESTING)
      webNode=true;
    //Prevent application AppEntry save to Database from a Web node.
    if(!webNode)
    {
      IPerfTimer pt = PREngineProvider.getMon().ctorPerfTimer(true);
      // CPU timers come from a pool; the outer finally releases all three, and ctEnd and ctAcc are
      // still null if the write was never reached.
      CpuTimer ctStart = CpuTimerFactory.acquire();
      CpuTimer ctEnd = null;
      CpuTimer ctAcc = null;
      try
      {
        IPRThread thread = (IPRThread) ThreadContainer.get();
        if (thread == null)
        {
          oLog.error("skipping save of entry " + mEntryKey.toString() + ": thread null", new Throwable());
          return ResultOfSave.NULL_THREAD_CONTAINER;
        }
        if (!RACacheAppCentricImpl.doesAcTablesExist())
          return ResultOfSave.DATABASE_EXCEPTION;
        AssemblyCacheInternal assemblyCacheInternal = (AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache();
        if (!assemblyCacheInternal.isCachingAssemblyToDatabase() || mEntryKey == null || !isEnabled())
        {
          // The skip is logged only when warn level is on; a null key is logged at error level
          // with a stack trace.
          if (oLog.isWarnEnabled())
          {
            if (mEntryKey == null)
            {
              oLog.error("skipping save of entry because entry key is null", new Throwable());
            } else
            {
              oLog.warn("skipping save of entry " + mEntryKey + ": assembly db caching enabled " + assemblyCacheInternal.isCachingAssemblyToDatabase() + ", entry enabled: " + isEnabled());
            }
          }
          return ResultOfSave.NULL_ENTRY_KEY_OR_SAVING_DISABLED;
        }
        // Saves two thread settings as bits, 0x02 for auto-chaining disabled and 0x04 for
        // inference enabled, so the finally can restore them; for example, chaining disabled with
        // inference on gives 0x06.
        final int critAreaSettings = (thread.getDisableAutoChaining() ? 0x02 : 0x00) | (thread.getInferenceEngineEnabled() ? 0x04 : 0x00);
        try
        {
          // Auto-chaining, rule messages and inference are switched off while the pages are built
          // and written.
          thread.setDisableAutoChaining(true);
          thread.getMessageEvaluator().setDisableRuleMessage(true);
          thread.setInferenceEngineEnabled(false);

          String currentSystemID = thread.getNodePage().getString(".pxSystemNodeID");
          ClipboardPage requestorPage = thread.getRequestorPage();
          String opId = requestorPage.getString("pxUserIdentifier");
          String opName = requestorPage.getString("pxUserName");
          AppCentricEntryKey key = (AppCentricEntryKey) getKey();

          // determine if any dependencies have implicit metadata
          boolean isSafeToInfer = true;
          // Uses the same reliability test as writeEntryToDatabase; the first unreliable
          // dependency ends the loop.
          if (getDependentRuleInfos() != null)
          {
            for (DependentRuleInfo d : getDependentRuleInfos())
            {
              if (!d.isExplictMetadataIsReliable())
              {
                isSafeToInfer = false;
                break; // no need to keep iterating. Can't go back from having inferred metadata
              }
            }
          }

          // insert new entry into database.....
          ClipboardPage pgAppCentricEntry = thread.createPage("System-AppCentric-Cache-Entry", "");
          pgAppCentricEntry.putString("pxCreateSystemID", currentSystemID);
          pgAppCentricEntry.putString("pxCreateOperator", opId);
          pgAppCentricEntry.putString("pxCreateOpName", opName);
          pgAppCentricEntry.getProperty("pxCreateDateTime").setValue(new Date());
          pgAppCentricEntry.putString("pzAppHash", getOwningAppHash());
          pgAppCentricEntry.putString("pzAppName", getOwningAppName());
          pgAppCentricEntry.putString("pzAppVersion", getOwningAppVersion());
          pgAppCentricEntry.putString("pzAspect", key.getAspect());
          pgAppCentricEntry.putString("pzRuleName", key.getRuleNameUpper());
          pgAppCentricEntry.putString("pzRuleType", key.getRuleType());
          pgAppCentricEntry.putString("pzAssembleTimeLeafClassName", mAssembleTimeLeafClass);
          
          pgAppCentricEntry.putString("pzPrimaryPageClassName", key.getOwningClass());

          // The qualified name joins the owning class and the upper-case rule name with !; for
          // example, Data-X and MYRULE give Data-X!MYRULE.
          pgAppCentricEntry.putString("pzQualifiedRuleName", key.getOwningClass() + "!" + getKey().getRuleNameUpper());
          pgAppCentricEntry.putString("pzContextPathHash", key.getContextPathHash());
          pgAppCentricEntry.putString("pzCacheConfigID", getAssemblerCacheConfigID());

          
          pgAppCentricEntry.putString("pzImplementationKey", mAssembledClassNameWithoutPackageNamePrefix);
          pgAppCentricEntry.putString("pzpackage", mDecomposedAssembledClassName.getPackageName());
          pgAppCentricEntry.putString("pzclass", mDecomposedAssembledClassName.getClassName());
          
          pgAppCentricEntry.putString("pzCreationElapseTime", Double.toString(mCreationElapseTime));
          pgAppCentricEntry.putString("pzEntrySource", getEntrySource());
          pgAppCentricEntry.putString("pzEntryKey", this.getEntryKey());
          pgAppCentricEntry.putString("pzSafeToInfer", String.valueOf(isSafeToInfer));
          pgAppCentricEntry.putString("pzTenantId", mTenantHash);
          // Without pulse features, the stored expiration is the cache's infinite time rather than
          // the entry's own mExpirationTime.
          long expTime = assemblyCacheInternal.isEnablePulseFeatures()?mExpirationTime:AssemblyCacheBase.getInfiniteTime().getTime();
          Date expirationTime=new Date(expTime);
          
          // The expiration is converted to database time before formatting; load applies the
          // reverse conversion.
          pgAppCentricEntry.putString("pzExpirationTime", PRDateFormat.formatInternalDateTime(convertToDBTime(thread, expirationTime)));
          
          writeSucceeded = writeEntryToDatabase(thread, pgAppCentricEntry);
          // CPU time from ctStart to this point, covering the checks, the page build and the
          // write, is accumulated into ctAcc and added to the PAL write duration. The write count
          // goes up whatever the write result was.
          ctEnd = CpuTimerFactory.acquire();
          ctAcc = CpuTimerFactory.acquire(false);
          ctAcc.accumulate(ctEnd, ctStart);
          // and update statistics for Application Monitor
          PALDuration dbWriteTimer = null;
          PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
          IPAL pal = (IPAL) thread.getPAL();
          (((PALCount) pal.getStatVal(psf.getFUAWriteToDBCount()))).increment();
          dbWriteTimer = (PALDuration) pal.getStatVal(psf.getFUAWriteToDBTime());
          dbWriteTimer.add(ctAcc);
        } finally
        {
          // Restores the two saved settings; rule messages are set back to false rather than to a
          // saved value.
          thread.setDisableAutoChaining((critAreaSettings & 0x02) != 0);
          thread.setInferenceEngineEnabled((critAreaSettings & 0x04) != 0);
          thread.getMessageEvaluator().setDisableRuleMessage(false);
        }
      } finally
      {
        CpuTimerFactory.release(ctStart);
        CpuTimerFactory.release(ctEnd);
        CpuTimerFactory.release(ctAcc);
        pt.stop();
        mSaveElapsedTime = pt.getWallSeconds();
      }
    }else
    {
      if(oLog.isInfoEnabled())
      {
        oLog.info("Did not save Entry to database cache: "+  getEntryKey() + " "+ getAssembledClassName() + ", since it is created at"+
            " a web/webtesting node." );
      }
      return ResultOfSave.NULL_ENTRY_KEY_OR_SAVING_DISABLED;
    }
	  return writeSucceeded;
  }

  /**
   * Not supported by AppEntryImpl.
   * 
   * @throws IllegalStateException always
   */
  public boolean noDependenciesInBranchRulesets (String aImplementationkey, String aAppHash, PRThread aThread)
  {
    throw new IllegalStateException("AppEntryImpl does not support the noDependenciesInBranchRulesets() operation.");
  }
  
  @Override
  public boolean dropEntry()
  {
    // Unsupported; every call throws IllegalStateException.
    throw new IllegalStateException("AppEntryImpl does not support the dropEntry() operation.");
  }

  /**
   * Uses the same key properties as getInsKey, but without caching and with the current thread;
   * returns null when there is no thread or the lookup throws.
   */
  private String getHandle ()
  {
    PRThread thread = ThreadContainer.get();
    String sInsKey = null;
    AppCentricEntryKey key = (AppCentricEntryKey)getKey();

    if (thread != null)
    {
      StringMap keys = new HashStringMap();
      keys.putString("pxObjClass", "System-AppCentric-Cache-Entry");
      keys.putString("pzRuleType", getKey().getRuleType());
      keys.putString("pzPrimaryPageClassName", getKey().getOwningClass());
      keys.putString("pzRuleName", getKey().getRuleNameUpper());
      keys.putString("pzAspect", getKey().getAspect());
      keys.putString("pzAppHash", getKey().getAppHash());
      keys.putString("pzContextPathHash", key.getContextPathHash());
      keys.putString("pzCacheConfigID", getAssemblerCacheConfigID());
      try
      {
        sInsKey = thread.getDatabase().getHandle(keys);
      } catch (DatabaseException ex)
      {
        oLog.error("Unable to calculate instance key for: " + ex);
      }
    }
    return sInsKey;
  }

  @Override
  public void updateDBExpiration()
  {
    // Converts mExpirationTime to database time and updates only pzExpirationTime on the row found
    // by the handle. It does nothing without a thread, and a DatabaseException is only logged.
    PRThread thread = ThreadContainer.get();
    if (thread == null)
      return;
    
    Date expirationTime = new Date(mExpirationTime);
    
    Date dbTime = convertToDBTime(thread, expirationTime); 
     
    // The temporary named page supplies the parameters for the SQL placeholders and is removed in
    // the finally block.
    ClipboardPage page = ((IPRThread) thread).createPage("@baseclass", "pzExpirationQueryPage", true);
    ((IPRThread) thread).getMessageEvaluator().setDisableRuleMessage(true);
    
    String sql;
    AssemblyCacheInternal assemblyCacheInternal = (AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache();
    
    String aHandle = getHandle();
    try
    {
      // pxCreateDateTime only carries the new expiration value, which the SQL binds as a datetime.
      page.getProperty("pxCreateDateTime").setValue(dbTime); 
      page.putString("pzInsKey", aHandle);
      // Both branches build the same update; the first adds an index hint that names the entry
      // table's primary key index.
      if(assemblyCacheInternal.isOracleDatabase()){
        sql = concatenate("update {AsIs: \"/*+ INDEX(PR_SYS_APPCACHE_ENTRY PR_SYS_APPCACHE_ENTRY_PK) */\"} {Class: ", "System-AppCentric-Cache-Entry", 
            "} set pzExpirationTime = {pzExpirationQueryPage.pxCreateDateTime datetime} where ", "pzInsKey = {pzExpirationQueryPage.pzInsKey}");
        
      }else{
        sql = concatenate("update {Class: ", "System-AppCentric-Cache-Entry", 
            "} set pzExpirationTime = {pzExpirationQueryPage.pxCreateDateTime datetime} where ", "pzInsKey = {pzExpirationQueryPage.pzInsKey}");
      }
      ClipboardPage listPage = thread.createPage("Code-Pega-List", null);
      EngineDatabase database = (EngineDatabase) ThreadContainer.get().getDatabase();
      database.executeRDB(sql, listPage, false, true);
    } catch (DatabaseException ex)
    {
      oLog.error("database exception while updating pr_sys_appcache_entry" + ex);
    } finally
    {
      thread.removePage("pzExpirationQueryPage"); 
      ((IPRThread) thread).getMessageEvaluator().setDisableRuleMessage(false);
    }
    
  }

  
  /**
   * Deletes this entry from the database.
   */
  @Override
  public boolean deleteFromDB ()
  {
    // The handle is computed fresh each time; with no thread it is null, and deleteEntryFromDB
    // then finds no thread either and returns false.
    return deleteEntryFromDB(getHandle());

  }


  /**
   * Deletes the entry with the given instance key from the database.
   * 
   * @param pzInsKey
   */
  
  public static boolean deleteEntryFromDB(String pzInsKey){
    // Returns true only when the delete removes at least one row; returns false when caching is
    // off, there is no thread, nothing matched, or the query threw.
    int resultCount = 0;    
    AssemblyCacheInternal assemblyCacheInternal = (AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache();
    
    if(!assemblyCacheInternal.isCachingAssemblyToDatabase())
      return false;
    PRThread thread = ThreadContainer.get();
    if (thread == null)
      return false;

    EngineDatabase database = (EngineDatabase) thread.getDatabase();

    // remove entry
    ClipboardPage entryQueryPage = thread.createPage("System-AppCentric-Cache-Entry", "pyEntryToFind");
    // The page is named pyEntryToFind so the SQL placeholder can read pzInsKey from it; it is
    // removed from the clipboard in the finally block.
    entryQueryPage.putString("pzInsKey", pzInsKey);
    
    ((IPRThread) thread).getMessageEvaluator().setDisableRuleMessage(true);
    try
    {     
      ClipboardPage listPage = thread.createPage("Code-Pega-List", "");
      listPage.putString("pyObjClass", "System-AppCentric-Cache-Entry");
      listPage.putString("pyMaxRecords", "0");
      String sql=null;
      if(assemblyCacheInternal.isOracleDatabase()){
        // On Oracle we use index hints
        sql = concatenate("delete {AsIs: \"/*+ INDEX(PR_SYS_APPCACHE_ENTRY PR_SYS_APPCACHE_ENTRY_PK) */\"} from {Class: ", "System-AppCentric-Cache-Entry",
          "} where pzInsKey = {pyEntryToFind.pzInsKey}");
      }else{
        sql = concatenate("delete from {Class: ", "System-AppCentric-Cache-Entry",
          "} where pzInsKey = {pyEntryToFind.pzInsKey}");
      } 
      
      if (oLog.isDebugEnabled())
      {
        oLog.debug("about to execute expiration cleanup on ENTRY table with pzInskey " + pzInsKey + ":");
        oLog.debug("SQL: '" + sql + "'");
      }

      resultCount = database.executeRDB(sql, listPage, false, true);
      if (resultCount > 0)
      {
        if (oLog.isDebugEnabled())
          oLog.debug("deleted " + resultCount + " entries");
        return true;
      } else
      {
        if (oLog.isDebugEnabled())
          oLog.debug("deleted no entries");
        return false;
      }

    } catch (DatabaseException ex)
    {
      // On failure the worst step status is backed out and false is returned; the finally still
      // removes the query page and turns rule messages back on.
      ProcessingStatus st = thread.getStepStatus();
      if (st != null)
        st.backoutWorst();
      oLog.error("caught DatabaseException while trying to delete appcentric entry " + ex);
      return false;
    } finally
    {
      entryQueryPage.removeFromClipboard();
      ((IPRThread) thread).getMessageEvaluator().setDisableRuleMessage(false);
    }

  }


}
