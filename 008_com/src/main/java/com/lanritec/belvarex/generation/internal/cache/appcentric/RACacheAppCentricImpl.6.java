package com.lanritec.belvarex.generation.internal.cache.appcentric;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.generation.external.cache.AppCentricCacheSysMgmt;
import com.lanritec.belvarex.generation.external.cache.RAEntryBase;
import com.lanritec.belvarex.generation.external.cache.appcentric.AppCentricEntry;
import com.lanritec.belvarex.generation.internal.assembly.FUAHelperImpl;
import com.lanritec.belvarex.generation.internal.cache.AssembledClassEntry;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheBase;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheInternal;
import com.lanritec.belvarex.generation.internal.cache.AssemblyInvalidationFilter;
import com.lanritec.belvarex.generation.internal.cache.InvalidateRuleHistoryEntry;
import com.lanritec.belvarex.generation.internal.cache.InvalidatedRuleInfo;
import com.lanritec.belvarex.generation.internal.cache.RACommonLog;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.PerformanceSettings;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

public class RACacheAppCentricImpl extends AssemblyCacheBase implements AssemblyCacheInternal, AppCentricCacheSysMgmt
{
  protected static final LogHelper oLog = new LogHelper(RACacheAppCentricImpl.class);

  private static String oAsmIDValue = null;

  private static final AppCentricCacheAssemblyStats mRuleAssemblyStats = AppCentricCacheAssemblyStats.getInstance();

  /**
   * Both settings are read once when the class is loaded, so later changes to them have no effect
   * on this class.
   */
  protected static boolean enableSkipDBLoadIfRuleInvalidated = PREngineProvider.getExec().getSettings()
      .getAsBoolean("fua/enableSkipDBLoadIfRuleInvalidated", false);
  private static boolean gEnablePostgresPerformanceOpt = PREngineProvider.getExec().getSettings()
	      .getAsBoolean("fua/enablepostgresperformanceopt", true);
	  

  /**
   * Keys of the shortcuts invalidated on this node by a rule change, with the time of invalidation.
   */
  protected ConcurrentMap<AppCentricEntry.Key, Long> mInvalidatedRuleThisNode;
  
  
  
  /**
   * Invalidates the cached shortcuts and assembled classes that depend on the changed rule.
   *
   * @param aFamilyKey
   * @param aRuleSet
   * @param aKeys
   * @param aInvalidationFilter - The Filter we pass into the assembly Cache to filter our some invalidations.
   * @param isDelete - True if the assembledClass is being deleted from the database. False otherwise. This method
   *          does not look at this parameter.
   * @param fromPulse True if invocation is from the pulse message else false
   */
  @Override
  protected void noteChangeInternal(String aFamilyKey, String aRuleSet, StringMap aKeys,
      AssemblyInvalidationFilter aInvalidationFilter, boolean isDelete, boolean fromPulse)
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("noteChangeInternal(): aFamilyKey=" + aFamilyKey + " aRuleSet=" + aRuleSet + " aKeys=" + aKeys);
    }

    
	// Pruning runs before this change adds keys, so the map can pass 200 entries within one call
	// and is only trimmed on the next call.
	if (mInvalidatedRuleThisNode.size() > 200) {
		cleanUpInvalidatedRuleThisNode();
	}

	// aKeys contains details about the changed rule. This method is used for both
	// invalidaiton and
	// for our invalidation history.
	String ruleName = null;
	if (aKeys.getString("pyRuleName") != null) {
		// Upper-cased so it can match the upper-case name checked in logMessageIfMatchRUFRUL. The
		// fallback below is not upper-cased. Example: "Rule-Obj-Activity:Foo" gives "Foo". With no
		// ':' present, indexOf returns -1, so the whole key is used.
		ruleName = aKeys.getString("pyRuleName").toUpperCase();
	} else {
		// Without a rule name, take the name part of the family key.
		ruleName = aFamilyKey.substring(aFamilyKey.indexOf(':') + 1);
	}
	String ruleType = FUAHelperImpl.getInstance().getClassNameFromFamilyKey(aFamilyKey);

    String depName = aFamilyKey;

    boolean changedRuleIsInPersonalRuleSet = false;
    if (oPersonalRulesetInvalidationEnabled && aRuleSet != null)
    {
      // A '@' in the ruleset name marks a personal ruleset. The checked-out rules cache is then
      // cleared before any dependents are looked at, even if none exist.
      changedRuleIsInPersonalRuleSet = (aRuleSet.indexOf('@')>=0);
    }
    if (changedRuleIsInPersonalRuleSet==true)
    {
      clearCheckedOutRulesCache();
    }

    // This exit happens before the write lock is taken, so a change with no dependents never
    // blocks readers.
    Set<Object> dependentObjectsSet = mRuleIndex.get(depName);
    if (dependentObjectsSet == null)
    {
      // If there is no dependent then short circuit quickly
      if (oLog.isDebugEnabled())
      {
        oLog.debug("noteChange(): No family set found for '" + depName + "'");
      }
      return;
    }

    // Without pxObjClass nothing is invalidated, even though dependents exist for this family.
    if (aKeys.getString("pxObjClass") == null || aKeys.getString("pxObjClass").length() == 0)
    {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("noteChangeInternal(): No pxObjClass (ruleType of rule that is changing) was found in StringMap '" + aFamilyKey + "'");
        }
        return;
    }

    ReadWriteLockUpgrade upgradedWriteLock = null;
    Object[] depObjArray = null;

    try
    {
      // The write lock is held across both loops and the log output. It is released only in the
      // finally block.
      upgradedWriteLock = ReadWriteLockUpgrade.acquireWriteLock(cacheReadWriteLock);

      // The dependents are copied into a pooled array because dropping entries can change this set
      // while we iterate. The array goes back to the pool in the finally block.
      int origNumEntries = dependentObjectsSet.size();

      // Use an array so we dont have to worry about CME's
      depObjArray = ObjectArrayFactory.acquire(origNumEntries);
      // Quick copy to outside of this family set
      dependentObjectsSet.toArray(depObjArray);

      // Prepare the cache that will be used to store transient information about this
      // current invalidation.
      // Then Emit that info at the end of the processing.
      RACommonLog commonLog = null;
      if (oLogConsolidated.isDebugEnabled())
      {
        commonLog = new RACommonLog("noteChangeInternal");
      }

      int numClassesDropped = 0;
      int numShortCutDropped = 0;

      PRThread thread = ThreadContainer.get();
      IAuthorization authorization = (IAuthorization) thread.getAuthorization();

      // Put ACEs here so it will be removed from mAssembledClassCache after iterating depObjArray
      Set<AssembledClassEntry> candidateAceToRemove = new HashSet<AssembledClassEntry>();
      // The map counts invalidated entries per assembled rule for the summary message. It is sized
      // to the number of dependents.
      Map<String, Integer> invalidatedRules = new HashMap<>(origNumEntries);

      // keep track of what got invalidated as a result of this invocation of noteChange
      ArrayList<InvalidatedRuleInfo> dependentRulesList = new ArrayList<InvalidatedRuleInfo>();
      InvalidatedRuleInfo changedRuleInfo = new InvalidatedRuleInfo();
      // If the change came from system declare-changes then use pxRuleKey from
      // aKeys, else use pzInsKey
      if ((aKeys.getString("pxObjClass").equals("System-Declare-Changes")))
      {
        changedRuleInfo.setInskey(aKeys.getString("pxRuleKey"));
      }
      else
      {
        changedRuleInfo.setInskey(aKeys.getString("pzInsKey"));
      }
      changedRuleInfo.setRuleName(ruleName);
      changedRuleInfo.setRuleSet(aKeys.getString("pyRuleSet"));
      changedRuleInfo.setRuleSetVersion(aKeys.getString("pyRuleSetVersion"));
      changedRuleInfo.setRuleSetListHash(authorization.getEncodedRuleSetList());

      String appliesToClass = aKeys.getString("pyClassName");

      // History is keyed by the upper-cased family key. An existing entry is reused, so each
      // change appends to the lists of earlier changes instead of replacing them.
      String invalidateRuleHistoryKey = aFamilyKey.toUpperCase();
      InvalidateRuleHistoryEntry invalidateRuleHistoryEntry = null;

      InvalidateRuleHistoryEntry normalRef = (InvalidateRuleHistoryEntry)mInvalidationHistory.get(invalidateRuleHistoryKey);
      if (normalRef != null)
      {
        invalidateRuleHistoryEntry = normalRef;
      }
      else
      {
        invalidateRuleHistoryEntry = new InvalidateRuleHistoryEntry();
        mInvalidationHistory.put(invalidateRuleHistoryKey, invalidateRuleHistoryEntry);
      }

      // Dependents that are not shortcuts are cast to AssembledClassEntry. Any other type would
      // fail the cast.
      for (Object o : depObjArray)
      {
        // Dependents are either shortcuts or assembled class entries, so both cases are handled here.
        if (o instanceof AppShortcutImpl) // Check if Shortcut which is more common
        {
          AppShortcutImpl entry = (AppShortcutImpl) o;

          logMessageIfMatchRUFRUL(ruleName, ruleType, null);
          // A personal shortcut only clears the checked-out cache here. It then falls through and
          // is dropped without consulting the filter. The filter applies only to non-shared
          // shortcuts that have a class. Shared shortcuts and empty assemblies are always dropped.
          if (shouldInvalidatePersonalShortcut(entry) )
          {
            String persRSName = authorization.getPersonalRuleSetName();
            if (persRSName != null)
            {
              removeCheckedOutRulesCache(persRSName);
            }
          }
          else if (!entry.isShared())
          {
            String className = entry.getAssembledClassName();

            // If className null, the assembly is empty assembly thus not having an entry in the
            // assembled class cache.
            if (className != null)
            {
              String description = parseDescriptionFromAssembledClassName(className) + ":" + ruleName + ":" + ruleType + ":" + appliesToClass;
              AssemblyInvalidationFilter.Result ignoreFilterResult = aInvalidationFilter.ignore(description, entry);

              // Based on the ignore() method of the filter result, we may choose not to invalidate. In this case,
              // we should issue a message to the console indicating which kind of entry we skipped, so the user
              // has better visibility into our caching behavior.
              if (ignoreFilterResult.ignore())
              {
                logSkipInvalidationMessage(entry.getClass().getName(), entry.getKey().toString(),
                    ruleName, ruleType, ignoreFilterResult.getReason(aKeys.getString("pyClassName")));
                // An ignored shortcut keeps its cache entry, its name-index entry and its class.
                continue;
              }
            }
          }
          // Only allow consolidated log to continue if debug is enabled on it.
          if (commonLog != null)
          {
            commonLog.init();
            commonLog.setRuleCausingInvalidation(changedRuleInfo.toString());
          }
          
          // The dependent info is built before disable() is called on the entry.
          dropEntryFromCache(entry, false, commonLog);
          numShortCutDropped++;
          mRuleAssemblyStats.mNumShortcutsInvalidatedByRuleChange.getAndIncrement();
          removeEntryFromNameIndex(entry);
          InvalidatedRuleInfo dependentRule = buildDependentRule(entry);
          String className = entry.getAssembledClassName();
          /* Disables the shortcut so users holding references don't use the shortcut */
          entry.disable();

          if (className != null)
          {
            /*
             * If the assembled class is not null, then remove the main entry from the reference by app list too.
             */
            AssembledClassEntry ace = mAssembledClassCache.get(className);
            if (ace != null)
            {
              ace.getReferenceByAppHash().remove(entry.getOwningAppHash());
            }
            // ace can be null when the class is not in the cache. The null is still added and is
            // then skipped by the second loop.
            candidateAceToRemove.add(ace);
          }
          
          /*
			 * Remember the invalidated shortcut's key on this node when the assembly is
			 * cached in the database and skipping database loads of invalidated rules is enabled.
			 */          
		  if(mCacheAssemblyInDatabase.get() && enableSkipDBLoadIfRuleInvalidated && !fromPulse)
			   mInvalidatedRuleThisNode.put(entry.getKey(), System.currentTimeMillis());
         
          if (oLog.isDebugEnabled())
          {
            oLog.debug("Invalidated shortcut, " + entry.getToString((IPRThread) thread));
          }
          if (commonLog != null)
          {
            oLogConsolidated.debug(commonLog.finishAndGetString());
          }

          // add info about the rule that we invalidated
          dependentRulesList.add(dependentRule);
          if (className != null)
          {
	          String assembledRuleKey = parseDescriptionFromAssembledClassName(className);
	          Integer curCount = invalidatedRules.get(assembledRuleKey);
	          invalidatedRules.put(assembledRuleKey, curCount == null ? 1 : curCount + 1);
          }
        }
        else
        {
          // Class entries reached directly join the same set as those reached through shortcuts,
          // so each class is filtered and dropped only once.
          candidateAceToRemove.add((AssembledClassEntry) o);
        }
      }

      // Shortcuts are handled first and the class last, so no shortcut is left pointing at a
      // dropped class.
      for (AssembledClassEntry assembledClassEntry : candidateAceToRemove)
      {
        if (assembledClassEntry == null)
        {
          continue;
        }

        logMessageIfMatchRUFRUL(ruleName, ruleType, assembledClassEntry.getAssembledClassName());

        String description = parseDescriptionFromAssembledClassName(assembledClassEntry.getAssembledClassName()) + ":" + ruleName + ":" + ruleType + ":" + appliesToClass;
        AssemblyInvalidationFilter.Result ignoreFilterResult = aInvalidationFilter.ignore(description, assembledClassEntry);

        // Based on the ignore() method of the filter result, we may choose not to invalidate. In this case,
        // we should issue a message to the console indicating which kind of entry we skipped, so the user
        // has better visibility into our caching behavior.
        if (ignoreFilterResult.ignore())
        {
          logSkipInvalidationMessage(assembledClassEntry.getClass().getName(),
              assembledClassEntry.getAssembledClassName(), ruleName, ruleType,
              ignoreFilterResult.getReason(aKeys.getString("pyClassName")));
          continue;
        }

        // Start with name index as a class means all shortcuts for it are losing part of its assembly
        Set<RAEntryBase> referencingShortcuts = mNameIndex.remove(assembledClassEntry.getAssembledClassName());
        if (referencingShortcuts != null)
        {
          // These are shortcuts
          for (RAEntryBase entry : referencingShortcuts)
          {
            AppShortcutImpl shortcut = (AppShortcutImpl)entry;
            
            // Only allow consolidated log to continue if debug is enabled on it.
            if (commonLog != null)
            {
              commonLog.init();
              commonLog.setRuleCausingInvalidation(changedRuleInfo.toString());
            }
            boolean removedShortcut = dropEntryFromCache(shortcut, false, commonLog);
            // Shortcuts already dropped in the first loop are expected to return false here. They
            // are not counted or recorded twice.
            if (removedShortcut)
            {
                ++numShortCutDropped;
                mRuleAssemblyStats.mNumShortcutsInvalidatedByRuleChange.getAndIncrement();
                removeEntryFromNameIndex(shortcut);

                String className = shortcut.getAssembledClassName();

              if (className != null)
              {
                AssembledClassEntry ace = mAssembledClassCache.get(className);

                ace.getReferenceByAppHash().remove(shortcut.getOwningAppHash());
              }
              InvalidatedRuleInfo dependentRule = buildDependentRule(shortcut);
              dependentRulesList.add(dependentRule);
              if (className != null)
              {
            	String assembledRuleKey = parseDescriptionFromAssembledClassName(className);
                // In this loop disable() runs only for shortcuts that have a class name.
                shortcut.disable();
                Integer curCount = invalidatedRules.get(assembledRuleKey);
                invalidatedRules.put(assembledRuleKey, curCount == null ? 1 : curCount + 1);
              }
              
              /*
               * Remember the invalidated shortcut's key on this node when the assembly is
               * cached in the database and skipping database loads of invalidated rules is enabled.
               */
              if(mCacheAssemblyInDatabase.get() && enableSkipDBLoadIfRuleInvalidated && !fromPulse)
                mInvalidatedRuleThisNode.put(shortcut.getKey(), System.currentTimeMillis());
              
              if (commonLog != null)
              {
                oLogConsolidated.debug(commonLog.finishAndGetString());
              }
            }
          }
        }
        // Having handled the shortcuts, drop the assembled class itself
        if (commonLog != null)
        {
          commonLog.init();
          commonLog.setRuleCausingInvalidation(changedRuleInfo.toString());
        }

        dropAssembledClassFromCache(assembledClassEntry, false, commonLog);
        if (commonLog != null)
        {
          oLogConsolidated.debug(commonLog.finishAndGetString());
        }

        ++numClassesDropped;
        mRuleAssemblyStats.mNumAssembledClassesInvalidatedByRuleChange.getAndIncrement();
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Invalidated ACE, " + assembledClassEntry.getAssembledClassName());
        }

        // Each class adds one to its rule's count on top of its shortcuts. Example: two shortcuts
        // and their class for the same rule give a count of 3.
        String assembledRuleKey = parseDescriptionFromAssembledClassName(assembledClassEntry.getAssembledClassName());
        Integer curCount = invalidatedRules.get(assembledRuleKey);
        invalidatedRules.put(assembledRuleKey, curCount == null ? 1 : curCount + 1);
      } // For each dependency

      // The list of dependents is recorded even when every entry was skipped by the filter. It can
      // therefore be empty.
      invalidateRuleHistoryEntry.getDependentRules().add(dependentRulesList);
      invalidateRuleHistoryEntry.getInvalidationSource().add(changedRuleInfo);

      int entriesDropped = numClassesDropped + numShortCutDropped;
      // The summary is built when info logging is on, or when the drop count is above the
      // threshold. The alert needs a strictly greater count. Example: with a threshold of 500, 500
      // drops give no alert and 501 do.
      if (oLog.isInfoEnabled() || entriesDropped > mInvalidationAlertThreshold)
      {
        StringBuilder buff = StringBuilderFactory.acquire(256);
        
        buff.append("Change to ").append(aFamilyKey);
        if (aRuleSet != null)
        {
          buff.append(" in ruleset ").append(aRuleSet);
        }
        buff.append(" caused ").append(numShortCutDropped).append(" shortcut and ").append(numClassesDropped)
            .append(" classes to be invalidated.");
        buff.append("Rules invalidated (entry count): ");
        boolean firstEntry = true;
        for (Map.Entry<String, Integer> entry : invalidatedRules.entrySet())
        {
          if (firstEntry)
          {
            firstEntry = false;
          }
          else
          {
            buff.append(", ");
          }
          buff.append(entry.getKey()).append(" (").append(entry.getValue()).append(")");
        }
        String msg = StringBuilderFactory.exchangeForString(buff);
        oLog.info(msg);

        if (entriesDropped > mInvalidationAlertThreshold)
        {
          oLog.alert("PEGA0032", msg, entriesDropped, mInvalidationAlertThreshold, null, null);
        }
        
      } // If a log needs to be outputted
    } finally
    {
      // The lock and the pooled array are released on every path, including exceptions thrown by
      // the drops or the filter.
      if (upgradedWriteLock != null)
      {
        upgradedWriteLock.releaseWriteLock();
      }
      if (depObjArray != null)
      {
        ObjectArrayFactory.release(depObjArray);
      }
    }		
  }
  
  /**
   * Debug logging covers only changes to the rule PZUNRESOLVEDFUNCTION!PEGA-RULES of type
   * Rule-Utility-Library or Rule-Utility-Function. The ruleName passed in must already be
   * upper-case to match. With a class name, the message names the class. Without one, it names the
   * shortcut entry.
   */
  private void logMessageIfMatchRUFRUL(String ruleName, String ruleType, String assemblyClass)
  {
    /**
     * Logs only changes to the unresolved-function RUF/RUL rule, not to every rule.
     */
    if (oLog.isDebugEnabled() && 
        ("Rule-Utility-Library".equals(ruleType) || "Rule-Utility-Function".equals(ruleType)) &&
        "PZUNRESOLVEDFUNCTION!PEGA-RULES".equals(ruleName))
    {
      StringBuilder logMsg = StringBuilderFactory.acquire();
      if (assemblyClass != null)
      {
        logMsg.append("Invalidating cached assembled class ").append(assemblyClass).
               append(" for Rule ").append(ruleName).append(" of type ").append(ruleType).
               append(" without consideration of it's RSL Filter.");
      }
      else
      {
        logMsg.append("Invalidating of fua entry").append(" for Rule ").append(ruleName).append(" of type ").append(ruleType).
               append(" without consideration of its RSL Filter.");
      }
      oLog.debug(StringBuilderFactory.exchangeForString(logMsg));
    }
  }
  
  
  /**
   * Invalidates the cache entry rows in the database for a rule name and type with a single query.
   * It returns the row count from executeRDB, or -1 if any exception occurs. Exceptions are logged
   * and not rethrown, so callers must check for -1.
   */
  private long invalidateEntriesBigHammer(String ruleName, String ruleType, String tenantHash)
  {
    long ret = -1;
    String query = null;

    PRThread thread = ThreadContainer.get();
    ClipboardPage queryDataPage = null;
    // The result page is created outside the try, so a failure here escapes the method instead of
    // returning -1.
    ClipboardPage resultListPage = thread.createPage("Code-Pega-List", "");

    try
    {
    	// create query page with properties 
    	queryDataPage = thread.createPage("System-AppCentric-Cache-Entry", "InvalidateEntryBHQueryPage");

    	((ClipboardPageAPI)queryDataPage).setUseDictionaryLookup(false);
    	queryDataPage.putString("ruleType", ruleType);
    	queryDataPage.putString("ruleName", ruleName);
    	queryDataPage.putString("cacheConfigId", oAsmIDValue);
    	
    	// When tenantHash is null, it is left off the query page and passed to the query builder
    	// as null.
    	if (tenantHash != null)
    	{
    		queryDataPage.putString("tenantHash", tenantHash);
    	}

    	// These query hints are added only when the setting is on, which is the default. They go
    	// on the result page, not the query page.
    	if (gEnablePostgresPerformanceOpt)
    	{
    		ClipboardProperty settings = resultListPage.getProperty("pzPerformanceSettings");
    		settings.add(PerformanceSettings.OPTIMIZE_ABA_INVALIDATION_QUERY.toString());
    		settings.add(PerformanceSettings.OPTIMIZE_DISABLE_BITMAP_SCAN.toString());
    		resultListPage.put(settings);
    	}

    	resultListPage.putString(".pyObjClass", "System-AppCentric-Cache-Entry");
    	// "0" is passed as the record limit. The result page is used only as an execution context,
    	// and the row count is taken from the return value.
    	resultListPage.putString("pyMaxRecords", "0");

    	query = bigHammerInvalidationQuery(queryDataPage.getName(),
        		"entry",
                ruleName,
                ruleType,
                tenantHash);

    	// The query text is logged only after it runs, so a failing query is not logged here.
    	ret = ((EngineDatabase)thread.getDatabase()).executeRDB(query, resultListPage,
        false /*aEncrypted*/,true);

    	if ( oLog.isDebugEnabled() )
    	{
    		oLog.debug("invalidateEntriesBigHammer query = " + query);
    		oLog.debug("invalidateEntriesBigHammer queryDataPage.toString() = " + queryDataPage.toString());
    	}
    }
    catch(Exception exc)
    {
      oLog.error("\n Failed to invalidate the AppCentric cache entries.", exc);
    }
    finally
    {
      // Both pages are removed from the thread whether the query succeeded or not.
      if ( queryDataPage!=null )
      {
        thread.removePage(queryDataPage);
      }
      if ( resultListPage!=null )
      {
        thread.removePage(resultListPage);
      }
    }
    // return number of records affected if successful, -1 otherwise
    return ret;
  }	
  
  /**
   * This is the shortcut counterpart of invalidateEntriesBigHammer. It uses the shortcut class and
   * the "shortcut" query kind, returns the affected row count or -1 on failure, and logs
   * exceptions without rethrowing them.
   */
  private long invalidateShortcutsBigHammer(String ruleName, String ruleType, String tenantHash)
  {
    long ret = -1;
    String query = null;

    PRThread thread = ThreadContainer.get();
    ClipboardPage queryDataPage = null;
    // As in the entry version, a failure creating this page escapes the method instead of
    // returning -1.
    ClipboardPage resultListPage = thread.createPage("Code-Pega-List", "");

    try
    {
    	// create query page with properties 
    	queryDataPage = thread.createPage("System-AppCentric-Cache-Shortcut", "InvalidateShortCutBHQueryPage");

    	((ClipboardPageAPI)queryDataPage).setUseDictionaryLookup(false);
    	queryDataPage.putString("ruleType", ruleType);
    	queryDataPage.putString("ruleName", ruleName);
    	queryDataPage.putString("cacheConfigId", oAsmIDValue);
    	
    	// When tenantHash is null, it is omitted from the query page and passed through to the
    	// query builder as null.
    	if (tenantHash != null)
    	{
    		queryDataPage.putString("tenantHash", tenantHash);
    	}

    	resultListPage.putString(".pyObjClass", "System-AppCentric-Cache-Shortcut");
    	resultListPage.putString("pyMaxRecords", "0");
    	
    	// The hints are set here after the class and limit, unlike the entry version. Both
    	// versions put them on the result page before executing.
    	if (gEnablePostgresPerformanceOpt)
    	{
    		ClipboardProperty settings = resultListPage.getProperty("pzPerformanceSettings");
    		settings.add(PerformanceSettings.OPTIMIZE_ABA_INVALIDATION_QUERY.toString());
    		settings.add(PerformanceSettings.OPTIMIZE_DISABLE_BITMAP_SCAN.toString());
    		resultListPage.put(settings);
    	}    	

    	query = bigHammerInvalidationQuery(queryDataPage.getName(),
        		"shortcut",
                ruleName,
                ruleType,
                tenantHash);

    	ret = ((EngineDatabase)thread.getDatabase()).executeRDB(query, resultListPage,
        false /*aEncrypted*/,true);
    	
    	if ( oLog.isDebugEnabled() )
    	{
    		oLog.debug("invalidateShortcutsBigHammer query = " + query);
    		oLog.debug("invalidateShortcutsBigHammer queryDataPage.toString() = " + queryDataPage.toString());
    	}
    }
    catch(Exception exc)
    {
      oLog.error("\n Failed to invalidate the AppCentric cache shortcuts.", exc);
    }
    finally
    {
      // The pages are removed in finally so the thread does not keep them after a failed query.
      if ( queryDataPage!=null )
      {
        thread.removePage(queryDataPage);
      }
      if ( resultListPage!=null )
      {
        thread.removePage(resultListPage);
      }
    }
    // return number of records affected if successful, -1 otherwise
    return ret;
  }
  
}
