/*
 * Most methods delegate straight to mConclusionsByKey, which holds the per-type caches, or to
 * static helpers such as ConclusionCacheUtils and the conclusion classes themselves.
 * ConclusionsRegistry maps type names to ids and answers -1 for an unknown name; methods that take
 * a type name then return without effect. Lookups that depend on who is asking take the tenant and
 * rulesets from the thread held in ThreadContainer. Pruning goes through mAgingController, the
 * same controller handed to ConclusionsByKey, and the write-throttling flag is kept in step across
 * this class, the storage and the type caches.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.data.external.dictionary.ClassInfoConclusion;
import com.lanritec.belvarex.data.external.dictionary.OverriddenBelvaRexConclusion;
import com.lanritec.belvarex.data.external.dictionary.PropertyAliasInfoConclusion;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoConclusion;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.dictionary.CacheElementMetaData;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionCache;
import com.lanritec.belvarex.exec.external.basic.dictionary.IAccessInfo;
import com.lanritec.belvarex.exec.external.basic.dictionary.RuleFileConclusion;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.generation.external.assembly.RuleDependencyInformation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.CEPEventInfoConclusion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.priv.dictionary.ConclusionCacheTelemetryProvider;
import com.lanritec.belvarex.priv.dictionary.ConclusionSummaryBean;
import com.lanritec.belvarex.priv.runtime.PREngineCache;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The conclusion cache of the rule dictionary. Each conclusion type registers once (its class's
 * static initializer calls registerConclusionType with a prototype) and gets the id of its place in
 * {@link ConclusionsRegistry}; {@link ConclusionsByKey} holds one type cache per id, and all types
 * share one {@link ConclusionCacheStorageImpl} that writes the conclusions to the database.
 * Built by {@link ConclusionCacheBuilder}.
 */
public class ConclusionCacheImpl implements ConclusionCache
{
  public static final String VERSION = ModuleVersion.register("$Id: ConclusionCacheImpl.java 0 2019-10-10 14:58:58Z - $");

  static final LogHelper oLog = new LogHelper(ConclusionCacheImpl.class);

  /**
   * Controls the aging (pruning) passes over the cache and hears when one ends.
   */
  public interface AgingControllerAndListener
  {
    /**
     * @return true when an aging pass may run now; the caller then calls agingFinished.
     */
    boolean agingStarting();

    /**
     * Called once after each pass that agingStarting allowed, whatever the pass's outcome.
     */
    void agingFinished();
  }

  /**
   * The default aging controller: one aging pass at a time; a pass asked for while another runs
   * is skipped.
   */
  public static class ThrottledAger implements AgingControllerAndListener
  {
    /**
     * False while no pass runs; the controller's only state.
     */
    private final AtomicBoolean mAging = new AtomicBoolean(false);

    @Override
    public boolean agingStarting()
    {
      // Atomic test-and-set: with the flag false, the first caller flips it and gets true; any
      // caller while it is true fails the swap and gets false, so its pass is skipped rather than
      // queued.
      return mAging.compareAndSet(false, true);
    }

    @Override
    public void agingFinished()
    {
      // Must follow every successful agingStarting, even when the pass throws; otherwise the flag
      // stays true and no later pass can run.
      mAging.set(false);
    }
  }

  /**
   * The same object is given to ConclusionsByKey in the constructor, so both see one aging state.
   */
  private final AgingControllerAndListener mAgingController;

  private final ConclusionsByKey mConclusionsByKey;

  private final ConclusionCacheStorageImpl mCacheStorage;

  private final ConclusionCacheTelemetryProvider mTelemetryProvider;

  /**
   * Used only by generateSkinCssFileKey.
   */
  private final CssDigestCache mCssDigestCache = new CssDigestCache();

  /**
   * Volatile so the getter sees a value set on another thread without locking.
   */
  private volatile boolean mEnableConclusionWriteThrottling;

  /**
   * aTypeCount only sizes the first array of type caches; registerConclusionType grows the array
   * when an id reaches past its end. The throttling flag is given to both this field and the
   * storage from the start.
   */
  ConclusionCacheImpl(AgingControllerAndListener aAgingController, boolean aWriteThrottling, int aTypeCount)
  {
    mAgingController = aAgingController;
    mEnableConclusionWriteThrottling = aWriteThrottling;
    mConclusionsByKey = new ConclusionsByKey(aAgingController, aTypeCount);
    mCacheStorage = new ConclusionCacheStorageImpl(aWriteThrottling);
    mTelemetryProvider = new ConclusionCacheTelemetryProviderImpl(mConclusionsByKey);
  }

  // *************************************************************************
  // Conclusion types
  // *************************************************************************

  /**
   * Registers a conclusion type by its prototype and gives it a type cache. A type name already
   * registered keeps its id. The array of type caches grows past the initial type count.
   *
   * @return the type id
   */
  @Override
  public synchronized int registerConclusionType(Conclusion aConc)
  {
    int typeID = ConclusionsRegistry.getConclusionIDForName(aConc.getTypeName());
    if (typeID == -1)
    {
      typeID = ConclusionsRegistry.add(aConc);
    }
    // Grows to the larger of the id plus one and double the length: with 8 slots, id 8 gives 16
    // slots and id 20 gives 21. The method is synchronized, so two registrations cannot grow and
    // replace the array at once.
    ConclusionTypeCache[] caches = mConclusionsByKey.mConclusionCachesArray;
    if (typeID >= caches.length)
    {
      ConclusionTypeCache[] grown = new ConclusionTypeCache[Math.max(typeID + 1, caches.length * 2)];
      System.arraycopy(caches, 0, grown, 0, caches.length);
      mConclusionsByKey.mConclusionCachesArray = grown;
    }
    // A name registered again keeps its existing type cache; only the first registration creates
    // one. The prototype must also be a CacheElementMetaData, or the cast throws
    // ClassCastException.
    if (mConclusionsByKey.mConclusionCachesArray[typeID] == null)
    {
      mConclusionsByKey.addType(typeID, (CacheElementMetaData) aConc, mCacheStorage);
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Registered conclusion type " + aConc.getTypeName() + " as " + typeID);
    }
    // The same id comes back for every registration of a name.
    return typeID;
  }

  /**
   * Registers the conclusion types of the engine: each type registers when its class is
   * initialized, which reading its type id brings about.
   */
  @Override
  public void registerConclusionTypes()
  {
    // Reading each static type id initializes its class, whose static initializer registers the
    // type; the ids are used here only for the count in the log. The two property types are looked
    // up by name, which yields -1 for one not yet registered.
    int[] typeIDs = {
        AccessInfoConclusion.sTypeID,
        FieldValueConclusion.sTypeID,
        RuleFileTextConclusion.sTypeID,
        RuleFileBinaryConclusion.sTypeID,
        RuleFileBundleConclusion.sTypeID,
        CEPEventRuleConclusionImpl.sTypeID,
        ClassInfoConclusion.get().getTypeID(),
        OverriddenBelvaRexConclusion.get().getTypeID(),
        ConclusionsRegistry.getConclusionIDForName(PropertyInfoConclusion.getType()),
        ConclusionsRegistry.getConclusionIDForName(PropertyAliasInfoConclusion.getType()) };
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Conclusion types registered: " + ConclusionsRegistry.getNumberOfConclusionTypes() + " (" + typeIDs.length + " engine types)");
    }
  }

  @Override
  public int getConclusionIDForName(String aConclusionClassName)
  {
    return ConclusionsRegistry.getConclusionIDForName(aConclusionClassName);
  }

  @Override
  public String getConclusionTypeByID(int aID)
  {
    return ConclusionsRegistry.getConclusionTypeByID(aID);
  }

  public String getConclusionVersionByID(int aID)
  {
    return ConclusionsRegistry.getConclusionVersionByID(aID);
  }

  // *************************************************************************
  // Loading and building
  // *************************************************************************

  /**
   * Loads the stored conclusions of the engine's own rules: class, property, override,
   * field value and binary file conclusions.
   *
   * @return the number of conclusions loaded
   */
  @Override
  @Deprecated
  public long loadPegaConclusions(PRThread aThread)
  {
    // A new loader over this cache on each call; the five loads run one after another and their
    // counts are summed.
    ConclusionCachePreLoader loader = new ConclusionCachePreLoader(this);
    long loaded = 0L;
    loaded += loader.loadClassInfoConclusion(aThread);
    loaded += loader.loadPropertyInfoConclusion(aThread);
    loaded += loader.loadOverrideConclusion(aThread);
    loaded += loader.loadFieldValueConclusion(aThread);
    loaded += loader.loadRuleFileBinaryConclusion(aThread);
    return loaded;
  }

  /**
   * Builds the access conclusions of the classes of the engine's own rulesets.
   *
   * @return the number of conclusions built
   */
  @Override
  public long buildPegaConclusions(PRThread aThread)
  {
    // A new builder over this cache on each call; its count is returned as is.
    return new ConclusionCachePreBuilder(this).buildAccessInfoConclusionsForPegaClasses(aThread);
  }

  // *************************************************************************
  // Sizes
  // *************************************************************************

  @Override
  public long getTotalCount()
  {
    // The cast picks the String overload of size; null stands for all types.
    return mConclusionsByKey.size((String) null);
  }

  @Override
  public long getCountByType(int aTypeID)
  {
    return mConclusionsByKey.size(aTypeID);
  }

  @Override
  public long getCountByType(int aTypeID, TenantIdentifier aTenant)
  {
    return mConclusionsByKey.size(aTypeID, aTenant);
  }

  @Override
  public long getTotalSizeEstimate()
  {
    long total = 0L;
    ConclusionTypeCache[] caches = mConclusionsByKey.mConclusionCachesArray;
    // Slots left null, for ids not registered or room added by growth, are skipped, so only
    // registered types add to the total.
    for (int i = 0; i < caches.length; i++)
    {
      if (caches[i] != null)
      {
        total += mConclusionsByKey.estimateSize(i);
      }
    }
    return total;
  }

  @Override
  public long estimateSizeByType(int aType)
  {
    return mConclusionsByKey.estimateSize(aType);
  }

  @Override
  public ConclusionSummaryBean[] getSummary()
  {
    return mConclusionsByKey.getSummary();
  }

  @Override
  public ConclusionCacheTelemetryProvider getConclusionCacheTelemetryProvider()
  {
    return mTelemetryProvider;
  }

  // *************************************************************************
  // CRUD
  // *************************************************************************

  @Override
  public void add(Conclusion aConclusion)
  {
    // Defaults to writing the conclusion through to the database.
    add(aConclusion, true);
  }

  @Override
  public void add(Conclusion aConclusion, boolean aPropagateToDatabase)
  {
    mConclusionsByKey.add(aConclusion, aPropagateToDatabase);
  }

  /**
   * The third argument is the version the callers pass (the type's registered version).
   */
  @Override
  public Conclusion get(int aTypeID, String aKey, String aVersion)
  {
    return mConclusionsByKey.get(aTypeID, aKey, aVersion);
  }

  @Override
  public Conclusion getOrCreate(int aTypeID, String aKey, String aVersion)
  {
    return getOrCreate(aTypeID, aKey, aVersion, null);
  }

  @Override
  public Conclusion getOrCreate(int aTypeID, String aKey, String aVersion, Map aInitParams)
  {
    // Both getOrCreate forms end here; the shorter one passes null for aInitParams.
    return mConclusionsByKey.getOrCreate(aTypeID, aKey, aVersion, aInitParams);
  }

  @Override
  public void removeFromMemory(Conclusion aConclusion)
  {
    mConclusionsByKey.remove(aConclusion);
  }

  @Override
  public void deleteConclusion(String aType, String aName, String aVersion)
  {
    // The conclusion is named by type name, name and version rather than passed as an object.
    mConclusionsByKey.deleteConclusion(aType, aName, aVersion);
  }

  /**
   * Drops the property conclusion of a property from memory, so that it is built again.
   */
  @Override
  public void removePropertyInfoConclusion(String aPropertyName)
  {
    // Returns early with nothing removed when the property type is not registered or no name is
    // given.
    int typeID = ConclusionsRegistry.getConclusionIDForName(PropertyInfoConclusion.getType());
    if (typeID == -1 || aPropertyName == null)
    {
      return;
    }
    // Looked up under the upper-cased name, so "Amount" and "AMOUNT" reach the same entry; it is
    // removed through the same call that removeFromMemory uses.
    Conclusion conclusion = mConclusionsByKey.peek(typeID, StringUtils.toUpperCase(null, aPropertyName));
    if (conclusion != null)
    {
      mConclusionsByKey.remove(conclusion);
    }
  }

  // *************************************************************************
  // Saving
  // *************************************************************************

  @Override
  public void saveAllOutstandingConclusions()
  {
    mConclusionsByKey.saveAllOutstandingConclusions();
  }

  @Override
  public boolean spinOffConclusionSaves(IPRThread aThread)
  {
    return mConclusionsByKey.spinOffConclusionSaves(aThread);
  }

  @Override
  public void saveConclusions(Set<PREngineCache> engineCaches)
  {
    mConclusionsByKey.saveConclusions(engineCaches);
  }

  @Override
  public void saveConclusionsNow()
  {
    mConclusionsByKey.saveConclusionsNow();
  }

  @Override
  public boolean getEnableConclusionWriteThrottling()
  {
    return mEnableConclusionWriteThrottling;
  }

  @Override
  public void setEnableConclusionWriteThrottling(boolean aEnableConclusionWriteThrottling)
  {
    // Set here and pushed to the storage and to the type caches, so all three hold the same value.
    mEnableConclusionWriteThrottling = aEnableConclusionWriteThrottling;
    mCacheStorage.setEnableConclusionWriteThrottling(aEnableConclusionWriteThrottling);
    mConclusionsByKey.setEnableConclusionWriteThrottling(aEnableConclusionWriteThrottling);
  }

  /**
   * Runs an aging pass when the aging controller lets it.
   */
  @Override
  public void pruneEntries()
  {
    // When the controller refuses, as the ThrottledAger does while a pass runs, the call returns
    // at once without pruning.
    if (!mAgingController.agingStarting())
    {
      return;
    }
    try
    {
      mConclusionsByKey.pruneEntries();
    }
    finally
    {
      // In finally so that the controller is released even when pruning throws; otherwise no later
      // pass would be allowed.
      mAgingController.agingFinished();
    }
  }

  // *************************************************************************
  // Clearing
  // *************************************************************************

  @Override
  public long clearConclusions()
  {
    // A null type means every type, here and in clearConclusionsFromMemory.
    return mConclusionsByKey.clear(null);
  }

  @Override
  public long clearConclusionsFromMemory()
  {
    return mConclusionsByKey.clearFromMemory(null);
  }

  @Override
  public long clearFromMemory(String aType)
  {
    return mConclusionsByKey.clearFromMemory(aType);
  }

  @Override
  public long clear(String aType)
  {
    return mConclusionsByKey.clear(aType);
  }

  @Override
  public long clearFromDataBase(String aType)
  {
    return mConclusionsByKey.clearFromDataBase(aType);
  }

  @Override
  public void drainAll()
  {
    mConclusionsByKey.drainAll();
  }

  // *************************************************************************
  // Dumps and reports
  // *************************************************************************

  /**
   * @return aDumped plus the number of conclusions dumped
   */
  @Override
  public long dumpFromMemory(PrintWriter aOut, String aSpecificType, long aDumped)
  {
    mConclusionsByKey.dump(aOut, aSpecificType);
    // The count is taken after the dump and added to aDumped, so callers can carry a running
    // total: 10 dumped before and 5 of this type give 15.
    return aDumped + mConclusionsByKey.size(aSpecificType);
  }

  @Override
  public long dumpCachedConclusionsFromMemory(PrintWriter aOut)
  {
    // All types, starting a fresh total at 0.
    return dumpFromMemory(aOut, null, 0L);
  }

  @Override
  public long dumpFromDatabase(PrintWriter aOut, String aSpecificType)
  {
    // Returns the type caches' count as is; unlike dumpFromMemory, it does not add to a running
    // total.
    return mConclusionsByKey.dumpFromDataBase(aOut, aSpecificType);
  }

  @Override
  public long dumpCachedConclusionsFromDatabase(PrintWriter aOut)
  {
    return dumpFromDatabase(aOut, null);
  }

  @Override
  public void dumpConclusionHeadline(Conclusion aConc, String aCacheElementContext, PrintWriter oOut)
  {
    ConclusionCacheUtils.dumpConclusionHeadline(aConc, aCacheElementContext, oOut);
  }

  @Override
  public void dumpConclusionHeadline(String aCacheElementContext, String aName, String aOrg, String aShared, PrintWriter oOut)
  {
    ConclusionCacheUtils.dumpConclusionHeadline(aCacheElementContext, aName, aOrg, aShared, oOut);
  }

  /**
   * Logs one line per cached conclusion of the type (see ConclusionCacheUtils.conclusionUsageReport).
   */
  @Override
  public void conclusionUsageReport(int aConclusionType)
  {
    StringBuilder report = new StringBuilder();
    mConclusionsByKey.conclusionUsageReport(report, aConclusionType);
    // The report is built in full before a single log call.
    oLog.infoForced("Conclusion usage report for " + getConclusionTypeByID(aConclusionType) + ":\n" + report);
  }

  /**
   * Checks one conclusion against the stored rules it was built from (aName is its name, aNumEntries
   * the number of entries it holds).
   */
  @Override
  public boolean validate(PRThread aThread, PrintWriter aOut, String aName, int aNumEntries, Conclusion aConc)
  {
    return ConclusionCommon.validate(aThread, aOut, aName, aNumEntries, aConc);
  }

  /**
   * Checks the cached conclusions, each through its own validate, and writes one line for each
   * that fails; aCheckClauses "true" checks a sample only (the first conclusion of each type).
   * A conclusion whose validation throws is reported as failed, or the error is passed on when
   * aPropagateErrors is set. Returns the number of conclusions checked.
   */
  @Override
  public int validateConclusions(PRThread aThread, String aCheckClauses, PrintWriter aOut, boolean aPropagateErrors)
  {
    // Any value other than a case-insensitive "true", null included, means every conclusion is
    // checked.
    final boolean sampleOnly = "true".equalsIgnoreCase(aCheckClauses);
    int checked = 0;
    int failed = 0;
    // Walks the array of type caches directly; null slots are ids with no cache.
    for (ConclusionTypeCache cache : mConclusionsByKey.mConclusionCachesArray)
    {
      if (cache == null)
        continue;
      // Conclusions are collected first and validated afterwards, outside the forEachConclusion
      // callback; the callback returns null since it only collects.
      final List<Conclusion> conclusions = new ArrayList<Conclusion>();
      ((ConclusionTypeCacheImpl<Conclusion>)cache).forEachConclusion(aConc -> {
        // In sample mode the list stops growing after the first conclusion the cache visits.
        if (!sampleOnly || conclusions.isEmpty())
          conclusions.add(aConc);
        return null;
      });
      for (Conclusion conc : conclusions)
      {
        // Counted before validate runs, so a conclusion that throws is still counted. Example:
        // three conclusions, one returning false and one throwing with aPropagateErrors off, give
        // checked 3 and the line "3 conclusions checked, 2 invalid".
        checked++;
        try
        {
          if (!conc.validate(aThread, aOut))
          {
            failed++;
            // One comma-separated line per failure: type name, conclusion name, then "invalid".
            aOut.println(cache.getTypeName() + ',' + conc.getName() + ",invalid");
          }
        }
        catch (RuntimeException e)
        {
          // Rethrowing leaves the loop at once, so the summary line is not written.
          if (aPropagateErrors)
            throw e;
          failed++;
          // The exception text stands in place of "invalid".
          aOut.println(cache.getTypeName() + ',' + conc.getName() + ",validation failed: " + e);
        }
      }
    }
    // The invalid count includes conclusions whose validation threw.
    aOut.println(checked + " conclusions checked, " + failed + " invalid");
    return checked;
  }

  // *************************************************************************
  // Invalidation
  // *************************************************************************

  @Override
  public void noteChange(ClassDefinition aClassDef, String aFirstKey, String aSecondKey, String aThirdKey)
  {
    // Hands the change to the type caches, keyed by the class definition and the three key parts.
    mConclusionsByKey.invalidate(aClassDef, aFirstKey, aSecondKey, aThirdKey);
  }

  @Override
  public void noteChange(StringMap aNamedKeyMap, boolean aDeleteFromDatabase)
  {
    mConclusionsByKey.invalidate(aNamedKeyMap, aDeleteFromDatabase);
  }

  @Override
  public String deriveDependencyKeyFromInstanceKeys(StringMap aNamedKeyMap, boolean aAppliesToKey)
  {
    return ConclusionCacheUtils.deriveDependencyKeyFromInstanceKeys(aNamedKeyMap, aAppliesToKey);
  }

  @Override
  public String deriveDependencyKeyForAccessInfo(StringMap aAccessGroupAndOrg)
  {
    return ConclusionCacheUtils.deriveDependencyKeyForAccessInfo(aAccessGroupAndOrg);
  }

  @Override
  public String deriveDependencyKeyForFieldValue(StringMap aPageKeys)
  {
    return ConclusionCacheUtils.deriveDependencyKeyForFieldValue(aPageKeys);
  }

  @Override
  public String deriveDependencyKeyFromRuleFileInstanceKeys(StringMap aRuleFileKeys)
  {
    return ConclusionCacheUtils.deriveDependencyKeyFromRuleFileInstanceKeys(aRuleFileKeys);
  }

  @Override
  public String deriveDependencyKeyForCEPEventRules(StringMap aCEPServiceEventClass)
  {
    return ConclusionCacheUtils.deriveDependencyKeyForCEPEventRules(aCEPServiceEventClass);
  }

  /**
   * Removes the rule application conclusion of the given name (the "Application" type); with
   * aDeleteFromDatabase it is removed from storage too.
   */
  @Override
  public void flushApplicationConclusion(String aName, boolean aDeleteFromDatabase)
  {
    // Nothing to flush when no type is registered under this name.
    int typeID = ConclusionsRegistry.getConclusionIDForName("Application");
    if (typeID == -1)
    {
      return;
    }
    mConclusionsByKey.invalidateByKey(typeID, aName, aDeleteFromDatabase, null);
  }

  /**
   * Removes the conclusions of type aType that carry the token (a work pool, say).
   */
  @Override
  public void flushRuleApplicationConclusionsByToken(String aType, String aToken, boolean aDeleteFromDatabase)
  {
    int typeID = ConclusionsRegistry.getConclusionIDForName(aType);
    if (typeID == -1)
    {
      return;
    }
    // The current thread is taken from ThreadContainer and handed on with the token.
    mConclusionsByKey.flushRuleApplicationConclusionByToken(typeID, aToken, aDeleteFromDatabase, (IPRThread) ThreadContainer.get());
  }

  // *************************************************************************
  // Lookups through the conclusions
  // *************************************************************************

  /**
   * Fills aInfo with what the visible instance of the rule file (Rule-File-Text, Rule-File-Binary
   * or Rule-File-Bundle) holds; aInfo is cleared when no instance is visible.
   */
  @Override
  public void getRuleFileInfo(String aRuleFileClass, String aFileName, String aApplicationName, RulesetList aRulesetList,
                              Map aInfo, boolean aForAssembleStatic)
  {
    // An unknown rule file class throws IllegalArgumentException from getRuleFileConclusion, and
    // that exception reaches the caller.
    RuleFileConclusion conclusion = getRuleFileConclusion(aRuleFileClass, aFileName, aForAssembleStatic);
    if (conclusion == null)
    {
      // Cleared so that no entries the caller left in the map can be read as file info.
      aInfo.clear();
      return;
    }
    conclusion.getRuleFileInfo(aApplicationName, aRulesetList, aInfo, aForAssembleStatic);
  }

  /**
   * @return the checksum of the visible instance of the rule file, or null when none is visible
   */
  @Override
  public String getRuleFileChecksum(String aRuleFileClass, String aFileName, String aApplicationName, RulesetList aRulesetList,
                                    boolean aForAssembleStatic)
  {
    RuleFileConclusion conclusion = getRuleFileConclusion(aRuleFileClass, aFileName, aForAssembleStatic);
    if (conclusion == null)
    {
      return null;
    }
    return conclusion.getChecksum(aApplicationName, aRulesetList, aForAssembleStatic);
  }

  private RuleFileConclusion getRuleFileConclusion(String aRuleFileClass, String aFileName, boolean aForAssembleStatic)
  {
    // The current requestor's tenant picks which tenant's conclusion is returned.
    TenantIdentifier tenant = getCurrentTenantIdentifier();
    // The class names must match exactly, case included; only the text lookup uses
    // aForAssembleStatic.
    if ("Rule-File-Text".equals(aRuleFileClass))
    {
      return RuleFileTextConclusion.getConclusion(tenant, aFileName, aForAssembleStatic);
    }
    if ("Rule-File-Binary".equals(aRuleFileClass))
    {
      return RuleFileBinaryConclusion.getConclusion(tenant, aFileName);
    }
    if ("Rule-File-Bundle".equals(aRuleFileClass))
    {
      return RuleFileBundleConclusion.getConclusion(tenant, aFileName);
    }
    // Reached for any other class name, null included, since equals is called on the literals.
    throw new IllegalArgumentException("Not a rule file class: " + aRuleFileClass);
  }

  /**
   * The localized text of a field value (the conclusion named by the field value) for a class and
   * field, in the current requestor's rulesets; null when none matches.
   */
  @Override
  public String getLocalizedValue(String aClassName, String aFieldName, String aFieldValue, RuleDependencyInformation aDepInfo)
  {
    // The conclusion is found by the field value alone; class, field, tenant and rulesets narrow
    // the answer inside it.
    FieldValueConclusion conclusion = FieldValueConclusion.getFieldValueConclusion(aFieldValue);
    if (conclusion == null)
    {
      return null;
    }
    return conclusion.getLocalizedValue(getCurrentTenantIdentifier(), aClassName, aFieldName, getCurrentRuleSets(), aDepInfo);
  }

  /**
   * The stored form of a field value for a class and field, in the current requestor's rulesets;
   * null when none matches.
   */
  @Override
  public String getFieldValue(String aClassName, String aFieldName, String aFieldValue)
  {
    FieldValueConclusion conclusion = FieldValueConclusion.getFieldValueConclusion(aFieldValue);
    if (conclusion == null)
    {
      return null;
    }
    return conclusion.getFieldValue(getCurrentTenantIdentifier(), aClassName, aFieldName, getCurrentRuleSets());
  }

  @Override
  public IAccessInfo getAccessInfo(TenantIdentifier aTenantID, String aAccessGroupName)
  {
    // -1 and null are the defaults the shorter overloads pass for the dependency level and the
    // thread.
    return AccessInfoConclusion.getAccessInfoConclusion(aTenantID, aAccessGroupName, -1, null);
  }

  @Override
  public IAccessInfo getAccessInfo(TenantIdentifier aTenantID, String aAccessGroupName, int aDepLevel)
  {
    return AccessInfoConclusion.getAccessInfoConclusion(aTenantID, aAccessGroupName, aDepLevel, null);
  }

  @Override
  public IAccessInfo getAccessInfo(TenantIdentifier aTenantID, String aAccessGroupName, PRThread aThread)
  {
    return AccessInfoConclusion.getAccessInfoConclusion(aTenantID, aAccessGroupName, -1, aThread);
  }

  @Override
  public IAccessInfo getAccessInfo(TenantIdentifier aTenantID, String aAccessGroupName, int aDepLevel, PRThread aThread)
  {
    return AccessInfoConclusion.getAccessInfoConclusion(aTenantID, aAccessGroupName, aDepLevel, aThread);
  }

  @Override
  public CEPEventInfoConclusion getCEPEventInfo(String aEventPurpose)
  {
    return CEPEventRuleConclusionImpl.getCEPEventInfoConclusion(aEventPurpose);
  }

  @Override
  public String generateSkinCssFileKey(RulesetList aAppliedRulesets, List<String> aCssFileNames, List<String> aPostCssFileNames)
  {
    return mCssDigestCache.generateSkinCssFileKey(aAppliedRulesets, aCssFileNames, aPostCssFileNames);
  }

  /**
   * The tenant of the current requestor; the shared tenant when there is no thread or the
   * requestor has none.
   */
  private static TenantIdentifier getCurrentTenantIdentifier()
  {
    TenantIdentifier tenant = null;
    // ThreadContainer may hold no thread here; each missing link falls back to the shared tenant.
    IPRThread thread = (IPRThread) ThreadContainer.get();
    if (thread != null)
    {
      IPRRequestor requestor = thread.getRequestor();
      if (requestor != null)
      {
        tenant = requestor.getTenantIdentifier();
      }
    }
    // Example: a thread whose requestor has no tenant yields oDefaultShared, just as having no
    // thread at all does.
    return tenant != null ? tenant : TenantIdentifier.oDefaultShared;
  }

  private static RulesetList getCurrentRuleSets()
  {
    // Needs a current thread with authorization; unlike getCurrentTenantIdentifier, it has no
    // fallback when there is none.
    return ((IAuthorization) ThreadContainer.get().getAuthorization()).getRuleSets();
  }
}
