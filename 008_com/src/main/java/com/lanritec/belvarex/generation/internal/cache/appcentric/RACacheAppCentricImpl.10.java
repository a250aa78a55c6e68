package com.lanritec.belvarex.generation.internal.cache.appcentric;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.cache.AppCentricCacheSysMgmt;
import com.lanritec.belvarex.generation.external.cache.appcentric.AppCentricEntry;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheBase;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheInternal;
import com.lanritec.belvarex.generation.internal.cache.RACommonLog;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class RACacheAppCentricImpl extends AssemblyCacheBase implements AssemblyCacheInternal, AppCentricCacheSysMgmt
{

  static protected final LogHelper oLog = new LogHelper(RACacheAppCentricImpl.class);

  private static final AppCentricCacheAssemblyStats mRuleAssemblyStats =  AppCentricCacheAssemblyStats.getInstance();

  private final AppCentricAssemblyCacheImpl mAppCentricAssemblyCache;

  /**
   * Collects the cache statistics into a map of name to value.
   */
  @Override
  public Map<String, String> getCacheSummary()
  {

    ConcurrentMap<String, String> summaryData = new ConcurrentHashMap<String, String>(500);

    //
    // Screen for shortcut stats
    //
    summaryData.put("NumberOfShortcutCacheHits", String.valueOf(mRuleAssemblyStats.mNumShortcutHits));
    long hits = mRuleAssemblyStats.mNumShortcutHits.get();
    long misses = mRuleAssemblyStats.mNumShortcutMisses.get();
    // A hit rate of hits/(hits+misses), so 30 hits and 10 misses give 0.75. The hits==0 guard
    // yields 0 both when nothing was requested and when every lookup missed, which also keeps the
    // division away from 0/0.
    double efficiency = hits==0? 0:(double)hits/(hits+misses);
    summaryData.put("ShortcutCacheEfficiency", String.valueOf(efficiency) );

    summaryData.put("NumberOfSharedShortcutCacheHits", String.valueOf(mRuleAssemblyStats.mNumShareShortcutHits));
    hits = mRuleAssemblyStats.mNumShareShortcutHits.get();
    misses = mRuleAssemblyStats.mNumShareShortcutMisses.get();
    efficiency = hits==0? 0:(double)hits/(hits+misses);
    summaryData.put("SharedShortcutCacheEfficiency", String.valueOf(efficiency) );

    //
    // Screen for infer stats
    //
    summaryData.put("NumberOfInferAssemblyHits", String.valueOf(mRuleAssemblyStats.mNumInferAssemblyHits));
    hits = mRuleAssemblyStats.mNumInferAssemblyHits.get();
    misses = mRuleAssemblyStats.mNumInferAssemblyMisses.get();
    efficiency = hits==0? 0:(double)hits/(hits+misses);
    summaryData.put("InferAssemblyCacheEfficiency", String.valueOf(efficiency) );

    //
    // Screen for database hits
    //
    summaryData.put("NumberOfShortcutDatabaseHits", String.valueOf(mRuleAssemblyStats.mNumLoadShortcutHits));
    hits = mRuleAssemblyStats.mNumLoadShortcutHits.get();
    misses = mRuleAssemblyStats.mNumLoadShortcutMisses.get();
    efficiency = hits==0? 0:(double)hits/(hits+misses);
    summaryData.put("ShortcutDatabaseCacheEfficiency", String.valueOf(efficiency) );

    summaryData.put("NumAssemblies", String.valueOf(mRuleAssemblyStats.mNumAssemblies));
    summaryData.put("NumUnkownAssemblies", String.valueOf(mRuleAssemblyStats.mNumUnknownAssemblies));
    summaryData.put("NumCacheRequests", String.valueOf(mRuleAssemblyStats.mNumCacheRequests));
    // Overall efficiency: share of cache requests that did not need an assembly.
    long assemblies = mRuleAssemblyStats.mNumAssemblies.get();
    long requests = mRuleAssemblyStats.mNumCacheRequests.get();
    // Counts a request as efficient when it needed no assembly, so 1000 requests with 50
    // assemblies give (1000-50)/1000 = 0.95. Zero requests report 0 rather than dividing by zero.
    efficiency = requests==0? 0:(double)(requests-assemblies)/requests;
    summaryData.put("CacheOverallEfficiency", String.valueOf(efficiency) );
    summaryData.put("NumAssembledClassHits", String.valueOf(mRuleAssemblyStats.mNumAssembledClassHits));
    summaryData.put("NumCompiles", String.valueOf(mRuleAssemblyStats.mNumCompiles));
    summaryData.put("NumClassLoads", String.valueOf(mRuleAssemblyStats.mNumClassLoads));
    summaryData.put("NumAssembledClassesInvalidatedByRuleChange", String.valueOf(mRuleAssemblyStats.mNumAssembledClassesInvalidatedByRuleChange));
    summaryData.put("NumAssembledShortcutsInvalidatedByRuleChange", String.valueOf(mRuleAssemblyStats.mNumShortcutsInvalidatedByRuleChange));
    summaryData.put("NumTransientRequests", String.valueOf(mRuleAssemblyStats.mNumTransientRequests));
    summaryData.put("NumReusedInstancesReturned", String.valueOf(mRuleAssemblyStats.mNumReusedInstancesReturned));
    summaryData.put("NumReusedConstructorsReturned", String.valueOf(mRuleAssemblyStats.mNumReusedConstructorsReturned));


    //
    // Screen for shortcut entry cache direct maintained statistics
    summaryData.put("OverallShortcutMRUSize", String.valueOf(mAppCentricAssemblyCache.mOverallShortcutMRU.size()));
    summaryData.put("NumberOfShortCutEntries", String.valueOf(mAppCentricAssemblyCache.getShortcutMapsSize()));
    summaryData.put("ShortCutCacheLimitPruned", String.valueOf(mAppCentricAssemblyCache.getShortcutCacheLimitPruned()));
    summaryData.put("ShortCutCacheMaximumPruned",String.valueOf(mAppCentricAssemblyCache.getShortcutCacheMaximumPruned()));
    summaryData.put("ShortCutCacheTargetSize",String.valueOf(mAppCentricAssemblyCache.getShortcutCacheTargetSize()));
    summaryData.put("ShortCutCacheLimitSize",String.valueOf(mAppCentricAssemblyCache.getShortcutCacheLimitSize()));
    summaryData.put("ShortCutCacheMaxSize",String.valueOf(mAppCentricAssemblyCache.getShortcutCacheMaxSize()));
    //
    // Shortcut age minutes
    summaryData.put("ShortCutCachePruneMinAge", String.valueOf(mAppCentricAssemblyCache.mOverallShortcutMRU.getAgeSetting()/(60*1000)));
    summaryData.put("NumberOfPrunedEntries", String.valueOf(mRuleAssemblyStats.mNumPrunedEntries));


    summaryData.put("NumberOfJavaGenerated", String.valueOf(classCount()));
    summaryData.put("NumAssembledClassesPrunedByDrain",String.valueOf( mRuleAssemblyStats.mNumAssembledClassesPrunedByDraining));

    //
    // Class draining target size is 60% of the class cache size limit.
    //
    mAssembledClassesDrainingTargetSize.set((int) (mAssembledClassCache.getSizeLimit() * 0.60f) );
    // The put reads the draining target while holding this object's monitor.
    synchronized (this)
    {
      summaryData.put("ClassDrainSize", String.valueOf(mAssembledClassesDrainingTargetSize));
    }

    //
    // Class draining and pruning age in minutes.
    //
    summaryData.put("AssembledClassEntryDrainMinAge", gEnableDrainClasses ? String.valueOf(mAssembledClassesDrainingMinAge.get()/(60*1000)) : "-1");
    summaryData.put("AssembledClassEntryPruneMinAge",String.valueOf(mAssembledClassCache.getAgeSetting()/(60*1000)));

    summaryData.put("ClassLimitPruned",String.valueOf(mAssembledClassCache.getLimitPruned()));
    summaryData.put("ClassMaximumPruned",String.valueOf(mAssembledClassCache.getMaxPruned()));
    summaryData.put("ClassTargetSize",String.valueOf(mAssembledClassCache.getSizeTarget()));
    summaryData.put("ClassLimitSize",String.valueOf(mAssembledClassCache.getSizeLimit()));
    summaryData.put("ClassMaximumSize",String.valueOf(mAssembledClassCache.getSizeMax()));

    //
    // Add commonly needed database statistics
    //
    summaryData.put("NumberOfEntriesSavedToDatabase", String.valueOf(mRuleAssemblyStats.mNumEntriesSavedToDatabase));
    summaryData.put("NumberOfDependenciesSavedToDatabase", String.valueOf(mRuleAssemblyStats.mNumDependenciesSavedToDatabase));
    summaryData.put("NumberOfShortcutsSavedToDatabase", String.valueOf(mRuleAssemblyStats.mNumShortcutWrittenToDB));
    summaryData.put("NumberOfEntriesDeletedFromDatabase", String.valueOf(mRuleAssemblyStats.mNumEntriesDeletedFromDatabase));
    // This key reuses the rule-change shortcut invalidation counter, so it always shows the same
    // number as NumAssembledShortcutsInvalidatedByRuleChange.
    summaryData.put("NumberOfShortcutsDeletedFromDatabase", String.valueOf(mRuleAssemblyStats.mNumShortcutsInvalidatedByRuleChange));
    summaryData.put("NumberOfInvalidationsCausingDeletionFromDatabase", String.valueOf(mRuleAssemblyStats.mNumInvalidationsCausingDeletionsFromDatabase));

    // The first element is treated as the infrastructure size and the second as the class size,
    // and their sum is reported as the total.
    long[] estimatedSize = estimateSize();
    summaryData.put("EstimatedSizeInfrastructure",String.valueOf(estimatedSize[0]));
    summaryData.put("EstimatedSizeClasses",String.valueOf(estimatedSize[1]));
    summaryData.put("EstimatedSizeTotal",String.valueOf(estimatedSize[0]+estimatedSize[1]));

    return summaryData;

  }

  /**
   * Checks expiration, and drop if needed.
   *
   * @param entry
   * @return null - if the input entry has been dropped
   *         input entry - if no change is made to it
   */
  private AppCentricEntry checkExpiration(AppCentricEntry entry)
  {
    // Expiration is checked only while assemblies are cached in the database. Otherwise every
    // entry is returned unchanged, even one past its expiration time.
    if (!mCacheAssemblyInDatabase.get()) // no point in checking expiration
      return entry;

    if (entry != null)
    {
      // An entry whose expiration time equals the current time already counts as expired.
      if (entry.getExpirationTime() <= System.currentTimeMillis())
      {
        // The consolidated log record is created only when consolidated debug is on. It is written
        // only if the drop really happened and is released otherwise, so every record is either
        // finished or released.
        RACommonLog commonLog = null;
        if (oLogConsolidated.isDebugEnabled())
        {
          commonLog = new RACommonLog("checkExpiration");
          commonLog.setReason("expiration");
        }
        boolean wasDropped = dropEntryFromCache(entry, false, commonLog);
        if (oLog.isDebugEnabled())
          oLog.debug("checkExpiration dropped Shortcut wasDropped = " + wasDropped + " for entry key " + entry.getEntryKey() + " impl " + entry.getAssembledClassName());

        // Null is returned even when dropEntryFromCache reports the entry was not dropped, so
        // callers treat any expired entry as gone.
        entry = null;
        if (commonLog != null)
        {
          if (wasDropped)
          {
            oLogConsolidated.debug(commonLog.finishAndGetString());
          }
          else
          {
            commonLog.releaseResources();
          }
        }
      }
    }
    return entry;
  }

  /**
   * Create a hash out of the input requestedClass, cuts off the leaf part based on startFrom
   *
   * @param requestedClass
   * @param startFrom
   * @return a string hash of the requestedClass hierarchy, with the leaf part cut off based on startFrom
   */
  private String retrieveContextPathHash(ClassDefinition requestedClass, String startFrom)
  {
    // Either argument being null is rejected, although the message names only the class
    // definition.
    if (startFrom==null || requestedClass == null)
    {
      throw new IllegalArgumentException("Input ClassDefinition cannot be null");
    }
    else
    {
      // The list holds the class name followed by its ancestors without duplicates, and startFrom
      // is looked up in that list.
      List<String> list = new ArrayList<String>();
      list.add(requestedClass.getName());
      List<String> ancestors = requestedClass.getAllAncestorClassesListWithoutDuplicates();

      list.addAll(ancestors);
      List<String> aContextPath = new ArrayList<String>();
      int leafIndex = list.indexOf(startFrom);
      // When startFrom is not in the hierarchy the path stays empty, and the hash is computed over
      // an empty list instead of failing.
      if (leafIndex>=0)
      {
        // adds the elements from leafIndex onwards, inclusive of the element at leafIndex
        aContextPath.addAll(list.subList(leafIndex, list.size()));
      }
      String contextPathHash = AppCentricAssemblyCacheImpl.getContextPathHash(aContextPath);
      return contextPathHash;
    }
  }

  @Override
  public final Set getShortcutList()
  {
    return mNameIndex.entrySet();
  }

  private GeneratedJava findFromPersonal(IExecutable aCaller,
                                                      Assembler aFUA,
                                                      Object[] ctorArgs,
                                                      PRThread thread,
                                                      AppEntryBaseImpl.AppCentricShortcutKey existingShortcutKey,
                                                      String personalAppHash,
                                                      String reusableKey)
    throws FirstUseAssemblerException
  {
    // The personal key is derived from the existing shortcut key plus the personal application
    // hash, so each application hash gets its own shortcut.
    AppEntryBaseImpl.AppCentricShortcutKey shortcutKeyPersonal = new AppEntryBaseImpl.AppCentricShortcutKey(existingShortcutKey, personalAppHash);
    AppCentricEntry shortcut = mAppCentricAssemblyCache.getShortcutFromCache(shortcutKeyPersonal);
    if ( shortcut!=null)
    {
      shortcut = checkExpiration(shortcut);
    }
    if (shortcut!=null)
    {
      // A hit is counted as soon as an unexpired shortcut is found, even if its class later fails
      // to load and the shortcut is dropped.
      mRuleAssemblyStats.mNumShortcutHits.getAndIncrement();
      String className = shortcut.getAssembledClassName();
      if(className != null)
      {
        Object generatedJavaInstance = getAssembledClassInstanceWithDatabaseLookup(className, aFUA, aCaller, ctorArgs, reusableKey);
        if(generatedJavaInstance != null)
        {
          if (oLog.isDebugEnabled())
            oLog.debug("Using personal shortcut=" + shortcut);
          shortcut.updateUseCountAndLastUsed();
          return (GeneratedJava)generatedJavaInstance;
        }
      }
      // Reached when the shortcut names no class or its class can't be instantiated, and the stale
      // shortcut is removed so later requests stop retrying it.
      mAppCentricAssemblyCache.dropShortcutFromCache(shortcut, false);
      if (oLog.isWarnEnabled())
        oLog.warn("Found a personal shortcut="+shortcut+", but can't load the assembled class. Shortcut will be dropped!");
    }
    return null;
  }

  private GeneratedJava findFromShare(IExecutable aCaller, Assembler aFUA, Object[] ctorArgs, PRThread thread, AppEntryBaseImpl.AppCentricShortcutKey shortcutKeyShare, AppInfo appInfoBelvaRex, String reusableKey ) throws FirstUseAssemblerException
  {
    AppShortcutImpl shortcut = (AppShortcutImpl)mAppCentricAssemblyCache.getShortcutFromCache(shortcutKeyShare);
    // The original reference is kept so an expired shortcut can still be deleted from the database
    // after checkExpiration has dropped it from memory.
    AppShortcutImpl shortcutTmp = (AppShortcutImpl) checkExpiration(shortcut);
    if ((shortcutTmp == null) && (shortcut != null))
    {
      if (oLog.isDebugEnabled())
        oLog.debug("calling deleteFromDB() in RACacheAppCentricImpl.findFromShare() to delete shortcut with entry key = " + shortcut.getEntryKey());

      shortcut.deleteFromDB();
    }
    shortcut = shortcutTmp; // checkExpiration returns null for an expired shortcut that it dropped.
    if (shortcut!=null)
    {
      // A shortcut already marked shared is used directly. Other shortcuts are considered only
      // when their type is "UNKNOWN", and any other type returns null with the shortcut left in
      // place.
      if (shortcut.isShared())
      {
        String className = shortcut.getAssembledClassName();
        if(className != null)
        {
          Object generatedJavaInstance = getAssembledClassInstanceWithDatabaseLookup(className, aFUA, aCaller, ctorArgs, reusableKey);
          if(generatedJavaInstance != null)
          {
            if (oLog.isDebugEnabled())
              oLog.debug("findFromShare, Using share shortcut="+shortcut);

            mRuleAssemblyStats.mNumShareShortcutHits.getAndIncrement();
            shortcut.updateUseCountAndLastUsed();
            return (GeneratedJava)generatedJavaInstance;
          }
        }
        mAppCentricAssemblyCache.dropShortcutFromCache(shortcut, false);
        if (oLog.isWarnEnabled())
          oLog.warn("Found a share shortcut="+shortcut+", but can't load the assembled class. Shortcut will be dropped!");
      }
      else
      {
        String type = shortcut.getEntryType();
        if (type!=null&&"UNKNOWN".equals(type))
        {
          GeneratedJava  generatedJavaInstance = null;
          String className = shortcut.getAssembledClassName();
          if(className != null)
          {
            generatedJavaInstance = (GeneratedJava)getAssembledClassInstanceWithDatabaseLookup(className, aFUA, aCaller, ctorArgs, reusableKey);
          }
          if(generatedJavaInstance != null)
          {
            // An UNKNOWN shortcut is promoted to SHARE when the check passes. When it fails the
            // shortcut becomes GLOBAL, so it is not checked again on later lookups.
            boolean useShare = vetPegaRuleShortcutForShare (shortcut, appInfoBelvaRex,aFUA, aCaller,ctorArgs,thread,(FUASupport)generatedJavaInstance,reusableKey);
            if (useShare)
            {
              mRuleAssemblyStats.mNumShareShortcutHits.getAndIncrement();
              shortcut.updateUseCountAndLastUsed();
              return generatedJavaInstance;
            }
            else
            {
              // The loaded instance is discarded here and null is returned, so the caller goes on
              // to its own lookup.
              shortcut.setEntryType(AppCentricEntry.EntryType.GLOBAL);
            }
          }
          else
          {
            mAppCentricAssemblyCache.dropShortcutFromCache(shortcut, false);
            if (oLog.isWarnEnabled())
              oLog.warn("Found a shortcut="+shortcut+", but can't load the assembled class. Shortcut will be dropped!");
          }
        }
      }
    }
    return null;
  }

  private boolean vetPegaRuleShortcutForShare (AppShortcutImpl aShortcutBelvaRex, AppInfo appInfoBelvaRex,Assembler aFUA,IExecutable aCaller, Object[] ctorArgs, PRThread thread,  FUASupport genJavaInstanceGiven, String reusableKey ) throws FirstUseAssemblerException
  {
    // Without a first ancestor application version the override check can't run, so sharing is
    // refused.
    String firstAncestorApplicationVersion = appInfoBelvaRex.getVersion();
    if (firstAncestorApplicationVersion==null || firstAncestorApplicationVersion.length()<=0)
    {
      return false;
    }
    // An instance already loaded by the caller is reused. A class is loaded here only when none
    // was given.
    FUASupport genJavaInstance = genJavaInstanceGiven;
    if (genJavaInstance==null)
    {
      String className = aShortcutBelvaRex.getAssembledClassName();
      if(className != null)
      {
        genJavaInstance = (FUASupport)getAssembledClassInstanceWithDatabaseLookup(className, aFUA, aCaller, ctorArgs, reusableKey);
      }
    }
    if (genJavaInstance!=null)
    {
      String[] rulesUsed = genJavaInstance.getUsedRules();

      // Both lists are sized to the number of used rules, which bounds how many rules they can
      // collect.
      ArrayList<String>listOverrides = new ArrayList<String>(rulesUsed.length);
      ArrayList<String>listSharedNotUnique = new ArrayList<String>(rulesUsed.length);
      boolean[] overrideResults = getOverridesOnBelvaRex (genJavaInstance,thread,aFUA,firstAncestorApplicationVersion,listOverrides,listSharedNotUnique,false);
      // Only the first element of the override results decides sharing. The lists filled by
      // getOverridesOnBelvaRex are not read here.
      if (overrideResults[0]) // the first result decides whether the shortcut is marked as share
      {
        aShortcutBelvaRex.setEntryType(AppCentricEntry.EntryType.SHARE);

        if (oLog.isDebugEnabled())
          oLog.warn("vetPegaRuleShortcutForShare, Shortcut = ["+aShortcutBelvaRex+"] is marked as share.");

        return true;
      }
      else if (oLog.isDebugEnabled())
      {
        oLog.warn("vetPegaRuleShortcutForShare, Shortcut = ["+aShortcutBelvaRex+"] is NOT marked as share.");
      }
    }
    else // load assembled class failed, drop the shortcut
    {
      // A shortcut whose class can't be loaded is dropped, so it isn't checked again.
      mAppCentricAssemblyCache.dropShortcutFromCache(aShortcutBelvaRex, false);
      if (oLog.isWarnEnabled())
        oLog.warn("Found a shortcut="+aShortcutBelvaRex+", but can't load the assembled class. Shortcut will be dropped!");
    }
    return false;
  }


}
