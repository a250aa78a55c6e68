package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.common.DictionaryName;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.FilterImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLConstants;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryCreator;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryFactory;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClauseImpl;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.BaseRule;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheClassDetail;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.CacheDetail;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;
import com.lanritec.belvarex.session.external.mgmt.ThreadStateAction;
import com.lanritec.platform.declarativecache.DeclarativeRulesProvider;
import com.lanritec.platform.modules.internal.guice.LegacyEngineModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GlobalCache holds the global-scope declarative data: the global
 * declarative classes, the declarative rules loaded so far and the
 * dependencies between global classes.
 */
class GlobalCache extends LazyDeclarativeCacheManagerMember
  {
  private static final String VERSION = ModuleVersion.register("$Id: GlobalCache.java 162559 2015-11-10 09:37:54Z ExampleUser $");

  private static final LogHelper oLog = new LogHelper(GlobalCache.class);

  /** Global declarative classes, keyed by upper-case class name. */
  private final Map<String,GlobalDeclarativeClass> mGlobalClasses  = new ConcurrentHashMap<>();

  /** Keeps track of all declarative rules loaded so far, keyed by instance key. */
  private final Map<String,BaseRuleImpl> mRuleCache  = new ConcurrentHashMap<>();

  /** Keeps track of known dependencies between global classes. This is used
   * to remove the depending global classes when a base global class is removed. */
  private final Map<String, List<String>> mGlobalDeps = new HashMap<> ();

  // used during load to track which classes are currently being loaded in a single load operation
  private final Set<String> mClassesLoadingInCurrentLoad = new HashSet<String>(2);

  private final ClipboardPageAPI mListPage_decRuleDefs = (ClipboardPageAPI) ClipboardPageFactory.acquire();
  private final ClipboardPageAPI mListPage_propertyDefs = (ClipboardPageAPI) ClipboardPageFactory.acquire();

  // Query for the association property rules of a class
  private SQLSelectQueryCreator mQuery_propertyRuleDefs;

  static String gQuery_listChangeDefs;
  static Set<String> gSystemDeclareChangesColumns;
  static
    {
    // The column set has to be fetched before the thread action below, because the query is built
    // by iterating over it. The column order is the set's iteration order.
    gSystemDeclareChangesColumns = LegacyEngineModule.LegacyDataModule.getSystemDeclareChangesColumns();
    
    // The query text is built with autochaining, conclusion cache, inference engine and change
    // tracking disabled. This avoids declarative processing firing while static initialization is
    // still running.
    ThreadStateAction.doWithThreadState(ThreadStateAction.state(PRThreadState.EngineFacilityState.AUTOCHAIN_DISABLED, PRThreadState.EngineFacilityState.CONCLUSIONCACHE_DISABLED,
        PRThreadState.EngineFacilityState.INFENGINE_DISABLED, PRThreadState.EngineFacilityState.CHANGETRACKING_DISABLED),
        new PRThreadState.ThreadAction()
        {
          public Object action()
            {
            StringBuilder buff_changeDef = StringBuilderFactory.acquire(4096);
            buff_changeDef.append ("select ");
            boolean firstColumn = true;
            for (String sysDeclareChanges : gSystemDeclareChangesColumns)
              {
              // Separates the columns with ", " and puts no separator before the first one. For
              // columns a, b this gives "select a, b".
              if (firstColumn)
                firstColumn = false;
              else
                buff_changeDef.append(", ");
              
              buff_changeDef.append(sysDeclareChanges);
              }
            buff_changeDef.append(" from {Class: ");
            buff_changeDef.append("System-Declare-Changes");
            buff_changeDef.append("} where ");
            buff_changeDef.append("pxChangeClass");
            buff_changeDef.append(" = {");
            buff_changeDef.append("pyGdcLcdQueryPage");
            buff_changeDef.append(".");
            buff_changeDef.append("pxObjClass");
            buff_changeDef.append("} ");
            // In multi-tenant mode the rows are also limited to the caller's tenant hash or to the
            // shared tenant. This lets shared change definitions reach every tenant.
            if(isMultiTenantEnvironment())
              {
              buff_changeDef.append(" and (");
              buff_changeDef.append("pzTenantId");
              buff_changeDef.append(" = {");
              buff_changeDef.append("pyGdcLcdQueryPage");
              buff_changeDef.append(".");
              buff_changeDef.append("pzTenantIdHash");
              buff_changeDef.append("} or ");
              buff_changeDef.append("pzTenantId");
              buff_changeDef.append(" = '");
              buff_changeDef.append(TenantIdentifier.oDefaultShared.getTenantName());
              buff_changeDef.append("')");
              }
            // Hands the pooled builder back and keeps only the resulting string.
            gQuery_listChangeDefs=StringBuilderFactory.exchangeForString(buff_changeDef);
            return null;
            }
        });
    }
  
  GlobalCache ()
    {
    ThreadStateAction.doWithThreadState(ThreadStateAction.state(PRThreadState.EngineFacilityState.AUTOCHAIN_DISABLED, PRThreadState.EngineFacilityState.CONCLUSIONCACHE_DISABLED,
        PRThreadState.EngineFacilityState.INFENGINE_DISABLED, PRThreadState.EngineFacilityState.CHANGETRACKING_DISABLED),
        new PRThreadState.ThreadAction()
        {
          public Object action()
            {
            // The property query is built inside the same restricted thread state as the static
            // query.
            mQuery_propertyRuleDefs = getQueryForAllPropertyDefs();

            mListPage_decRuleDefs.putString("pxObjClass", "Code-Pega-List");
            // pyMaxRecords is set to "0" on both list pages.
            mListPage_decRuleDefs.putString("pyMaxRecords", "0");
            mListPage_decRuleDefs.putString("pyObjClass", "Rule-Declare-Expressions");
            mListPage_propertyDefs.putString("pxObjClass", "Code-Pega-List");
            mListPage_propertyDefs.putString("pyMaxRecords", "0");
            mListPage_propertyDefs.putString("pyObjClass", "Rule-Obj-Property");

            return null;
            }
        });
    }

  /**
   * Builds the association-property query once per cache. The class is bound at run time from
   * pyGdcGadrdQueryPage.pxObjClass.
   */
  private static SQLSelectQueryCreator getQueryForAllPropertyDefs()
    {
    SQLSelectQueryCreator sql = (SQLSelectQueryCreator) new SQLSelectQueryFactory().createSQLSelectQuery();
    setSelectColumns(sql);
    sql.addClass("Rule-Obj-Property", "property");

    WhereClauseImpl whereClause = WhereClauseImpl.getInstance();
    // Selects the association properties (Rule-Obj-Property) defined on the queried class
    whereClause.addFilter(new FilterImpl ("ClassName",
                                          new FieldInfoImpl("pyClassName"),
                                          new FieldInfoImpl("{pyGdcGadrdQueryPage.pxObjClass}", true),
                                          SQLConstants.FILTEROPERATORS.EQUAL));
    whereClause.addFilter(new FilterImpl ("ObjProperty",
                                          new FieldInfoImpl("pxObjClass"),
                                          new FieldInfoImpl("'Rule-Obj-Property'", true),
                                          SQLConstants.FILTEROPERATORS.EQUAL));
    whereClause.addFilter(new FilterImpl ("IsAssociation",
                                          new FieldInfoImpl("pyIsAssociation"),
                                          new FieldInfoImpl("'true'", true),
                                          SQLConstants.FILTEROPERATORS.EQUAL));
    // All three filters must match, so only association properties of exactly the queried class
    // are returned.
    whereClause.setFilterLogic("ClassName AND ObjProperty AND IsAssociation");
    sql.setWhereClause(whereClause);
    return sql;
    }
  /**
   * Adds the select columns to an SQLSelectQueryCreator
   * @param aQueryCreator the query creator instance to add the columns to
   * @return the aQueryCreator
   */
  private static SQLSelectQueryCreator setSelectColumns(SQLSelectQueryCreator aQueryCreator)
    {
    aQueryCreator.addField ("pxObjClass", "pxObjClass", null);
    aQueryCreator.addField ("pzInsKey", "pzInsKey", null);
    aQueryCreator.addField ("pyRuleSet", "pyRuleSet", null);
    aQueryCreator.addField ("pyRuleSetVersion", "pyRuleSetVersion", null);
    aQueryCreator.addField ("pyClassName", "pyClassName", null);
    aQueryCreator.addField ("pyPurpose", "pyPurpose", null);
    // pzTenantId is selected only in multi-tenant mode, matching the tenant filter used by the
    // change-definition query.
    if(isMultiTenantEnvironment())
      {
      aQueryCreator.addField ("pzTenantId", "pzTenantId", null);
      }

    // Adds the extra columns that rule resolution needs.
    for (String oPropName : oPropertiesForBaseRuleCandidateBrdige)
      {
      aQueryCreator.addField (oPropName, oPropName, null);
      }
    return aQueryCreator;
    }
  
  private static ClipboardPage addListMapping(String aPropName)
    {
    ClipboardPage mappingPage = ClipboardPageFactory.acquire();
    mappingPage.putString("pyPropertyName", aPropName);
    mappingPage.putString("pyClassName", "System-Declare-Changes");
    return mappingPage;
    }

  private static void addListMapping(ClipboardProperty aMappingsProp, String aPropName)
    {
    // getPageValue(-1) is called for the page that gets a new mapping row.
    ClipboardPage mappingPage = aMappingsProp.getPageValue(-1);
    mappingPage.putString("pyPropertyName", aPropName);
    mappingPage.putString("pyClassName", "System-Declare-Changes");
    }

  final static private String[] getGDCPropertiesForRuleResolution ()
    {
    return LegacyEngineModule.LegacyDataModule.getGDCPropertiesForRuleResolution();
    }
  /**
   * This static initializer is declared after the static block at the top of the class, but
   * setSelectColumns reads this field. That works because setSelectColumns runs from the
   * constructor, after class initialization has finished.
   */
  static String[] oPropertiesForBaseRuleCandidateBrdige = getGDCPropertiesForRuleResolution();
  
  /**
   * Dumps entirety of the global-scope contents of the cache, for debugging.
   */
  final synchronized void dumpToLog ()
    {
    oLog.infoForced("Global Classes: ");
    Iterator<GlobalDeclarativeClass> iterClasses = mGlobalClasses.values().iterator();
    while (iterClasses.hasNext())
      {
      GlobalDeclarativeClass gdcEntry = iterClasses.next();
      oLog.infoForced(gdcEntry.toString());
      }
    oLog.infoForced("Rule Cache: ");
    Iterator<BaseRuleImpl> iterRules = mRuleCache.values().iterator();
    while (iterRules.hasNext())
      {
      BaseRule brEntry = iterRules.next();
      oLog.infoForced("\t" +
          brEntry.toString() +
          " [" + (brEntry.requiresFullDefinition()?"stub":"not a stub") + "]\n");
      }
    }

  /** @return An estimate of the amount of memory (in bytes) used by the
   * container and its member objects */
  final synchronized int estimateSize()
    {
    int size = 0;
    // These null checks never fire because the maps are final and set at declaration.
    if (mGlobalClasses != null)
      {
      size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
      Iterator<Map.Entry<String,GlobalDeclarativeClass>> iterGlobalClasses = mGlobalClasses.entrySet().iterator();
      while (iterGlobalClasses.hasNext())
        {
        Map.Entry<String, GlobalDeclarativeClass> glEntry = iterGlobalClasses.next();
        size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(glEntry.getKey(), false, false);
        size += glEntry.getValue().estimateSize();
        }
      }
    if (mRuleCache != null)
      {
      size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
      Iterator<Map.Entry<String,BaseRuleImpl>> iterRules = mRuleCache.entrySet().iterator();
      while (iterRules.hasNext())
        {
        Map.Entry<String,BaseRuleImpl> ruleEntry = iterRules.next();
        size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
        // Rule keys are estimated with a different flag than the class-name keys above.
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(ruleEntry.getKey(), true, false);
        size += ruleEntry.getValue().estimateDataSize();
        }
      }
    // mGlobalDeps is a plain HashMap. This method is synchronized, so iterating it here does not
    // race with writers that lock this object.
    if (mGlobalDeps != null)
      {
      size += PREngineProvider.getExec().getMemoryEstimator().getHashMapOverhead();
      Iterator<Map.Entry<String,List<String>>> iterGlobalDeps = mGlobalDeps.entrySet().iterator();
      while (iterGlobalDeps.hasNext())
        {
        Map.Entry<String,List<String>> globalDepEntry = iterGlobalDeps.next();
        size += PREngineProvider.getExec().getMemoryEstimator().getHashMapEntryOverhead();
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(globalDepEntry.getKey(), true, false);
        size += PREngineProvider.getExec().getMemoryEstimator().getArrayListOverhead();
        Iterator<String> iterChgClasses = globalDepEntry.getValue().iterator();
        while (iterChgClasses.hasNext())
          {
          size += PREngineProvider.getExec().getMemoryEstimator().getArrayListEntryOverhead();
          size += PREngineProvider.getExec().getMemoryEstimator().estimateString((String)iterChgClasses.next(), true, false);
          }
        }
      }
    return size;
    }

  /**
   * Notes that a change applies to the given root class - the global class
   *  of the root class and all global classes depending on it are removed
   *  from the cache.
   * @param aInsKey the Pega instance key of the changed rule.
   * @param aRootClass the class whose global class is to be removed.
   * @return the names of the removed classes, or null if the root class was not cached.
   */
  synchronized Set<String> noteChangeApplyingToClass (IPRThread aThread, String aInsKey, String aRootClass)
    {
    // Find the global class that the root class refers to and throw it away.
    // If it has any dependent global classes, throw those away too.

    // stores the list of classes for which GDCs should be removed
    Set<String> alClearThese = null;
    
    // Upper-casing makes the lookup case-insensitive; mGlobalClasses and mGlobalDeps are both
    // keyed by the upper-case class name, so a mixed-case root class still matches.
    String normalizedClassName = StringUtils.toUpperCase(null, aRootClass); // case insensitive

    // Removal happens before invalidation, so a lookup that runs after this method cannot receive
    // the invalidated instance from the map.
    GlobalDeclarativeClass gdcRef = mGlobalClasses.remove (normalizedClassName);
    if (gdcRef != null)
      {
      DeclarativeNetworkLogUtils.addReading("Invalidating DeclarativeNetwork", gdcRef, aThread, gdcRef.getClassName(), aInsKey, "NA", 0.0 );
      gdcRef.invalidate(); // force rule reference clearing for top-level class
      
      alClearThese = new HashSet<String>();
      // alClearThese is new and empty here, so this add always succeeds and the flag is false for
      // the top-level class; the check only guards the log line.
      boolean classWasAlreadySetForRemoval = !alClearThese.add(gdcRef.getClassName());

      if (classWasAlreadySetForRemoval && oLog.isInfoEnabled())
        {
        oLog.info("attempted to add top level duplicate class for removal: " + gdcRef.getClassName() + ", top level rule is "
                           + aInsKey + ", aRootClass is " + aRootClass);
        }
 
      ArrayList<String> alGlobalClear = new ArrayList<String> (); // ArrayList of normalized class (upper case) names
      // The dependency list is taken out of the map together with the class, so a later change to
      // the same root does not walk entries that are already gone.
      List<String> lstDeps = mGlobalDeps.remove(normalizedClassName);
      if (lstDeps != null)
        {
        alGlobalClear.addAll(lstDeps);
        // Note that alGlobalClear grows in this loop - each dependent
        // global class might also have dependencies.
        while (alGlobalClear.size() != 0)
          {
          // alGlobalClear works as a FIFO queue. The dependents of each removed class are
          // appended, so the whole transitive closure is cleared. Example: with A->[B] and B->[C],
          // a change to A removes A, then B, then C. A class already removed returns null and is
          // skipped, which ends cycles.
          gdcRef = (GlobalDeclarativeClass)mGlobalClasses.remove ((String)alGlobalClear.remove(0));
          if (gdcRef != null)
            {
            // The key is upper-cased again because mGlobalDeps is keyed by normalized names, and
            // getClassName may return the original case.
            lstDeps = mGlobalDeps.remove (gdcRef.getClassName().toUpperCase());
            if (lstDeps != null)
              {
              for (int i = 0; i < lstDeps.size(); i++)
                {
                String sNormEntry = (String)lstDeps.get(i);
                alGlobalClear.add (sNormEntry);
                }
              }
            // Dependent readings are logged against aRootClass and not the dependent's own name,
            // so they can be traced back to the change that triggered them.
            DeclarativeNetworkLogUtils.addReading("Invalidating DeclarativeNetwork", gdcRef, aThread,
                aRootClass, aInsKey, "NA", 0.0 );
            gdcRef.invalidate(); // force rule reference clearing for dependent class
            
            classWasAlreadySetForRemoval = !alClearThese.add(gdcRef.getClassName());

            if (oLog.isInfoEnabled())
              {
              oLog.info("Also removing global class: " + gdcRef.getClassName());
              }
            if (classWasAlreadySetForRemoval && oLog.isInfoEnabled())
              {
              oLog.info("attempted to add add'l dep duplicate class for removal: " + gdcRef.getClassName() + ", top level rule is "
                                 + aInsKey + ", aRootClass is " + aRootClass);
              }
            }
          }
        }

      if (oLog.isDebugEnabled())
        {
        String logMessage = String.format("Removed GlobalDeclarativeClass entries from Global Cache for classes '%s'", alClearThese.toString());
        if (isMultiTenantEnvironment())
          {
          logMessage = String.format("%s for tenant '%s'", logMessage, getManager().getTenantName());
          }
        // At trace level a Throwable is attached so the log records the stack that caused the
        // invalidation.
        if (oLog.isTraceEnabled())
          {
          oLog.trace(logMessage, new Throwable());
          }
        else
          {
          oLog.debug(logMessage);
          }
        }
      }
      // Returns null when the root class had no cached global class. Callers have to handle null
      // as well as a set.
      return alClearThese;
    }

  /**
   * Resets the global cache (removing all classes and rules).
   */
  synchronized void reset()
    {
    if (oLog.isDebugEnabled())
      {
      String logMessage = "Clearing GlobalCache";
      if (isMultiTenantEnvironment())
        {
        logMessage = String.format("%s for tenant '%s'", logMessage, getManager().getTenantName());
        }
      if (oLog.isTraceEnabled())
        {
        oLog.trace(logMessage, new Throwable());
        }
      else
        {
        oLog.debug(logMessage);
        }
      }
    // The three maps are cleared together under the monitor, so a synchronized reader never sees
    // rules that belong to classes that were dropped.
    mGlobalClasses.clear();
    mRuleCache.clear();
    mGlobalDeps.clear();
    }
  
  private static boolean isMultiTenantEnvironment()
    {
    return PREngineProvider.getData().isMultiTenantEnvironment();
    }

  /**
   * Search for a loaded rule for the global cache.
   * @param aInsKey the key of the rule to search for.
   * @return a reference to the rule in the cache, or null if the rule hasn't been loaded.
   */
  BaseRuleImpl getRuleIfPresent (String aInsKey)
    {
    // No lock is taken. mRuleCache is a ConcurrentHashMap, so a lock-free read is consistent but
    // may miss a rule that is being inserted at the same moment.
    return mRuleCache.get(aInsKey);
    }

  /**
   * @return the number of global classes currently loaded
   */
  synchronized int getSizeOfGlobalClasses()
    {
    return mGlobalClasses.size();
    }

  /**
   * Returns the {@link CacheDetail} for the global cache and its root level classes
   * @param aCacheKey the unique key of the cache
   */
  synchronized CacheDetail getCacheDetail(String aCacheKey)
    {
    // The iterator is handed out over the live values view of the concurrent map, so entries
    // changed later may or may not show up.
    return new CacheDetailImpl(null, mGlobalClasses.values().iterator());
    }

  /**
   * @return the number of rules currently loaded in the global cache.
   */
  synchronized int getRuleCacheCount()
    {
    return mRuleCache.size();
    }

  /**
   * @return the total rule reference count in the global cache for all classes
   */
  synchronized int getRuleReferencesCount()
    {
    int count = 0;
    Iterator<GlobalDeclarativeClass> iter = mGlobalClasses.values().iterator();
    while (iter.hasNext())
      {
      count += iter.next().getNumRuleReferences();
      }
    return count;
    }

  /**
   * @return the total changeDef reference count for all GlobalDeclarativeClass's.
   */
  synchronized int getChangeReferencesCount()
    {
    int count = 0;
    Iterator<GlobalDeclarativeClass> iter = mGlobalClasses.values().iterator();
    while (iter.hasNext())
      {
      count += iter.next().getNumChangeReferences();
      }
    return count;
    }

  /**
   * @return the CacheClassDetail for a given class or <em>null</em> if the
   * class is not loaded in the global cache
   */
  synchronized CacheClassDetail getCacheClassDetail(String aNormalizedClassName)
    {
    GlobalDeclarativeClass gdcEntry = mGlobalClasses.get(aNormalizedClassName);
    if (gdcEntry == null)
      {
      return null;
      }
    return new CacheClassDetailImpl(null, gdcEntry);
    }

  /**
   * Removes the designated rules from the rule cache.
   * @param aRuleKeys Set of the rule keys to invalidate. Keys of rules
   *  that are not in the cache are ignored.
   */
  synchronized void invalidateRules(Set aRuleKeys)
    {
    Iterator iterRuleKeys = aRuleKeys.iterator();
    while (iterRuleKeys.hasNext())
      {
      String sRuleInsKey = (String)iterRuleKeys.next();
      // Only keys that were actually cached count as invalidations. Unknown keys and duplicates in
      // the set are ignored.
      BaseRule removed = mRuleCache.remove(sRuleInsKey);
      if (removed != null)
        {
        getManager().recordRuleInvalidate();
        }
      }
    }

  /**
   * Removes a rule from the rule cache.
   * @param aRuleKey the instance key (pzInsKey) of the rule to discard.
   */
  synchronized void discardRule(String aRuleKey)
    {
    mRuleCache.remove(aRuleKey);
    }

  /**
   * Records that one global class depends on another, so that removing
   *  the base class also removes the dependent class.
   * @param aBaseClass the base class.
   * @param aDependentClass the class depending on the base class.
   */
  void noteGlobalClassRelationship (String aBaseClass, String aDependentClass)
    {
    // Both names are normalized so they match the upper-case keys used by
    // noteChangeApplyingToClass.
    String sNormBaseClass = aBaseClass.toUpperCase();
    String sNormDepClas = aDependentClass.toUpperCase();

    // A class that depends on itself is not recorded, so removal does not queue the class again.
    if (sNormBaseClass.equals(sNormDepClas))
      {
      return;
      }

    // mGlobalDeps is a HashMap, so every access has to hold this monitor.
    synchronized (this)
      {
      List<String> lstDeps = mGlobalDeps.get (sNormBaseClass);
      if (lstDeps == null)
        {
        lstDeps = new ArrayList<String> ();
        mGlobalDeps.put (sNormBaseClass, lstDeps);
        }
      // Duplicates are skipped, so each dependent appears at most once per base list however often
      // the relationship is reported.
      if (!lstDeps.contains(sNormDepClas))
        {
        lstDeps.add (sNormDepClas);
        }
      }
    }

  /**
   * Return a rule loaded from a StringMap fetched earlier by some
   * other object. See {@link #getOrCreateRule(IPRThread, String)} for the
   * version where the ClipboardPage lookup is done here.
   * @param aSource data of the referenced rule.
   * @throws DatabaseException
   */
  BaseRuleImpl getOrCreateRule (IPRThread aThread, StringMap aSource)
        throws DatabaseException
    {
    String sObjClass = aSource.getString("pxObjClass");
    String sInsKey = null;
    // System-Declare-Changes rows carry the rule's key in pxRuleKey. Other sources use their own
    // pzInsKey.
    if (sObjClass.equals("System-Declare-Changes"))
      {
      sInsKey = aSource.getString("pxRuleKey");
      }
    else
      {
      sInsKey = aSource.getString("pzInsKey");
      }

    BaseRuleImpl brRetVal = null;

    synchronized (this)
      {
      // the add of the new rule to the rule cache is done in a synchronized
      //  block, as is the clearing of the rule cache

      brRetVal = (BaseRuleImpl)mRuleCache.get(sInsKey);
      if (brRetVal == null)
        {
        // The type is taken from the key itself and not from the source's pxObjClass. For a change
        // row this yields the underlying rule class.
        sObjClass = PREngineProvider.getExec().getDeclareChangesHelper().getObjClassFromKey(aThread, sInsKey);

        if (sObjClass.equalsIgnoreCase("Rule-Declare-Constraints"))
          {
          brRetVal = new ConstraintRuleImpl (aThread, aSource, getManager());
          }
        else if (sObjClass.equalsIgnoreCase("Rule-Declare-Expressions"))
          {
          brRetVal = new ExpressionRuleImpl (aThread, aSource, getManager());
          }
        else if (sObjClass.equalsIgnoreCase("Rule-Declare-Index"))
          {
          brRetVal = new IndexRuleImpl (aThread, aSource, getManager());
          }
        else if (sObjClass.equalsIgnoreCase("Rule-Declare-OnChange"))
          {
          brRetVal = new OnChangeRuleImpl (aThread, aSource, getManager());
          }
        else if (sObjClass.equalsIgnoreCase("Rule-Declare-Trigger"))
          {
          brRetVal = new TriggerRuleImpl (aThread, aSource, getManager());
          }
        else if (sObjClass.equalsIgnoreCase("Rule-Obj-Property"))
          {
          brRetVal = new AutoPopulateRuleImpl (aThread, aSource, getManager());
          }
        else if (DictionaryName.oDeclarativeKeyNames.containsKey(sObjClass))
          {
          brRetVal = new DecisionRuleImpl (aThread, aSource, getManager());
          }
        else if (getManager().getDeclareChangesHelper().getClassesThatGenerateDeclareChanges().contains (sObjClass))
          {
          brRetVal = new CustomDeclarativeRuleImpl(aThread, aSource, getManager());
          }
        else
          {
          // An unrecognized type throws, so nothing is cached for that key and the exception
          // reaches the caller.
          throw new IllegalStateException("unknown declarative rule type (\"" + sObjClass + "\"): " + aSource);
          }
        mRuleCache.put (sInsKey, brRetVal);
        }
      }

    return brRetVal;
    }

  /**
   * Get a reference to a loaded rule. The rule will be loaded if it has
   * not been previously.
   * @param aInsKey the key of the rule to load (if necessary).
   * @return reference to the rule, or null if it could not be loaded.
   */
  BaseRuleImpl getOrCreateRule (IPRThread aThread, String aInsKey)
    {
    // This is a lock-free fast path. The lock is taken only on a cache miss, and the map is
    // checked again inside it.
    BaseRuleImpl brRetVal = getRuleIfPresent(aInsKey);

    if (brRetVal == null)
      {
      synchronized (this)
        {
        // the add of the new rule to the rule cache is done in a synchronized
        //  block, as is the clearing of the rule cache
        brRetVal = mRuleCache.get(aInsKey);
        if (brRetVal == null)
          {
          try
            {
            ClipboardPage source = null;
            // The inference engine is switched off only while the rule is opened. The original
            // flag is restored in the finally block even if open throws.
            boolean bOrigValue = aThread.getInferenceEngineEnabled();
            try
              {
              aThread.setInferenceEngineEnabled(false);
              source = aThread.getDatabase().open(aInsKey, false);
              }
            finally
              {
              aThread.setInferenceEngineEnabled(bOrigValue);
              }

            // A missing rule leaves the result null and caches nothing, so every later call tries
            // the database again.
            if (source != null)
              {
              String sObjClass = source.getString("pxObjClass");
              if (sObjClass.equals("Rule-Declare-Constraints"))
                {
                brRetVal = new ConstraintRuleImpl (aThread, source, getManager());
                }
              else if (sObjClass.equals("Rule-Declare-Expressions"))
                {
                brRetVal = new ExpressionRuleImpl (aThread, source, getManager());
                }
              else if (sObjClass.equals("Rule-Declare-Index"))
                {
                brRetVal = new IndexRuleImpl (aThread, source, getManager());
                }
              else if (sObjClass.equals("Rule-Declare-OnChange"))
                {
                brRetVal = new OnChangeRuleImpl (aThread, source, getManager());
                }
              else if (sObjClass.equals("Rule-Declare-Trigger"))
                {
                brRetVal = new TriggerRuleImpl (aThread, source, getManager());
                }
              else if (sObjClass.equalsIgnoreCase("Rule-Obj-Property"))
                {
                brRetVal = new AutoPopulateRuleImpl (aThread, source, getManager());
                }
              else if (DictionaryName.oDeclarativeKeyNames.containsKey(sObjClass))
                {
                brRetVal = new DecisionRuleImpl (aThread, source, getManager());
                }
              else
                {
                throw new IllegalStateException("unknown declarative rule type (\"" + sObjClass + "\"): " + source);
                }

              mRuleCache.put (aInsKey, brRetVal);
              }
            }
          catch (DatabaseException dbex)
            {
            oLog.error("Caught DatabaseException while trying to load rule " + aInsKey + " for declarative network: " +
                dbex.getMessage(), dbex);
            }
          }
        }
      }

    return brRetVal;
    }

  /**
   * Get a reference to a loaded class. The class will be loaded if it
   * has not been previously.
   * @param classDef the definition of the class to load (if necessary).
   * @return reference to the class, or null if the class is already being
   *  loaded in the current load (cyclic dependency).
   */
  GlobalDeclarativeClass getGlobalClass (IPRThread aThread, EngineClassDefinition.I classDef, String className, DeclarativeRulesProvider declarativeData)
    {
    // The test for existence and the add of a new GDC are done together
    //  in one synchronized block.

    // X-case already done on aClassDef.getUCName
    String sNormalizedClassName = classDef.getUCName();

    // The lookup, the cycle check and the put share one lock, so each class gets at most one
    // GlobalDeclarativeClass.
    synchronized (this)
      {
      GlobalDeclarativeClass gdcRef = (GlobalDeclarativeClass)mGlobalClasses.get(sNormalizedClassName);
      if (gdcRef == null)
        {
        // The constructor may re-enter this method on the same thread (Java monitors are
        // reentrant) for classes it depends on. If a class is already being built, null is
        // returned instead of recursing forever, and callers must accept null.
        if (mClassesLoadingInCurrentLoad.contains(sNormalizedClassName))
          {
          if (oLog.isDebugEnabled())
            {
            oLog.debug("Avoided a cyclic dependency during load of global declarative class - " + sNormalizedClassName + ". " +
                "Cycle involves - " + mClassesLoadingInCurrentLoad);
            }

          return null;
          }
        mClassesLoadingInCurrentLoad.add(sNormalizedClassName);
        try
          {
          gdcRef = new GlobalDeclarativeClass(aThread, classDef, getManager(), 
              className, declarativeData, mQuery_propertyRuleDefs);
          getManager().recordGlobalClassBuild(gdcRef.getClassName());
          mGlobalClasses.put (sNormalizedClassName, gdcRef);
          }
        finally
          {
          // The in-progress mark is cleared even when construction throws. Otherwise the class
          // would be reported as cyclic from then on and never loaded.
          mClassesLoadingInCurrentLoad.remove(sNormalizedClassName);
          }
        }
      return gdcRef;
      }
    }

  /**
   * Return the GlobalDeclarativeClass instance associated with the given class
   * <em>only if</em> the instance is loaded in the global cache
   * @param aUpperCaseClassName the normalized (via <code>toUpperCase</code>) name of the class to get the GDC for
   * @return the GlobalDeclarativeClass instance, if any
   */
  GlobalDeclarativeClass getGlobalClassIfPresent(String aUpperCaseClassName)
    {
    return mGlobalClasses.get(aUpperCaseClassName);
    }

  /**
   * Fetches all rule candidates for the given instance id from the global
   *  classes of the object class and each of its ancestors.
   * @param aThread IPRThread used to acquire the class definitions
   * @param aInstanceClass the actual class of the pointed-to instance.
   * @param aObjectClass the declared class of the object
   * @param aInsId the instance id (the value of pxInsId, not the whole pxInsKey) of the instance.
   * @return collection of RuleCandidate objects representing all of the
   *  rule candidates that target the object declared class or its ancestors
   */
  Collection<RuleCandidate> findRuleCandidates (IPRThread aThread, String aInstanceClass, String aObjectClass, String aInsId)
    {
    // getClassDef is expected to return a definition for aObjectClass; null is not handled here.
    Iterator iterAncestors = aThread.getDatabase().getClassDef(aObjectClass).getAncestorIter();

    Collection<RuleCandidate> candidates = new HashSet<> ();
    String sCurrentClass = aObjectClass;
    // Visits the declared class first and then each ancestor in iterator order. Results go into a
    // HashSet, so a candidate found through several classes appears once.
    do
      {
      GlobalDeclarativeClass gdcRef = getManager().getGlobalClass(aThread, sCurrentClass);
      // getManager().getGlobalClass is expected not to return null here, since the result is
      // dereferenced directly.
      candidates.addAll(gdcRef.getAllRuleCandidatesForInsId (aInstanceClass, aInsId));

      if (iterAncestors.hasNext())
        {
        sCurrentClass = ((ClassDefinition)iterAncestors.next()).getName();
        }
      else
        {
        sCurrentClass = null;
        }
      }
    while (sCurrentClass != null);

    return candidates;

    }

    public int loadStartUpClasses(IPRThread thread, DeclarativeRulesProvider declarativeData)
    {
        Set<String> classesToLoad = declarativeData.classesToLoadForStartUp();
        for (String classToLoad : classesToLoad){
            // Classes with no definition are skipped and logged at debug level.
            EngineClassDefinition.I classDef = (EngineClassDefinition.I) thread.getDatabase().getClassDef(classToLoad);
            if (classDef != null)
            {
                getGlobalClass(thread, classDef, classToLoad, declarativeData);
            }else 
            {
            	oLog.debug(() -> String.format("Not loading GDC as class definition is not found for class : %s", classToLoad));
            
            }
        }
        // Returns the number of classes requested, not the number actually loaded.
        return classesToLoad.size();
    }
  }
