/*
 * Static helpers for cache invalidation and for the system updates cache. removeFromNodeCache_
 * removes an instance key from every qualifying tenant cache container, splits the key into up to
 * three parts, and passes the change to the node, generator, inference engine, declarative,
 * authorization, tenant, dictionary and settings caches in turn. flushUpdatesCache and
 * addToUpdatesCache each push a reporter on the database's reporter stack and pop it in a finally
 * block. addToUpdatesCache either broadcasts a pulse message or writes a row through the SQL
 * generator, depending on the cluster setting.
 */
package com.lanritec.belvarex.data.internal.access;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.CacheContainer;
import com.lanritec.belvarex.data.external.access.ThreadConnectionStore;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.dictionary.ClassMapImpl;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryCacheImpl;
import com.lanritec.belvarex.data.internal.dictionary.DictionaryImpl;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.monitor.external.database.Reporter;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <p>Methods for removing entries from the node cache and for maintaining
 * the system updates cache.</p>
 * 
 */
public class CacheUtil 
  {
  private static final String VERSION = ModuleVersion.register ("$Id: CacheUtil.java 200194 2016-06-24 05:52:02Z CarolDev $");

  /**
   * Class logger for the debug, warn and error messages below; debugLog checks its debug level
   * first.
   */
  final static LogHelper oLog = new LogHelper(CacheUtil.class);

  /**
   * Separate logger under the name "VTableTrace", used only to trace keys sent to the generator
   * for invalidation.
   */
  public final static LogHelper oVTableTrace = new LogHelper("VTableTrace");

  /**
   * Passed as the second argument of the stored-procedure call in flushUpdatesCache.
   */
  private static final String DATA="Data-";
  /**
   * Property names read from the thread's node page to fill the node and system targets of an
   * updates-cache entry.
   */
  private static final String PXSYSTEM_NODEID="pxSystemNodeID";
  private static final String PXSYSTEM_NAME="pxSystemName";
  
  

  /**
   * Removes an entry (all variants) from the node cache only
   *
   * @param aDBImpl
   * @param aObjClass
   * @param aRuleSet 
   * @param aInsKey
   */
  final static void removeFromNodeCache_(DatabaseImpl aDBImpl, String aObjClass, String aRuleSet, String aInsKey, boolean aNoteChangeInFUA, boolean aThisIsAnOriginalRuleThatIsCheckedOut, boolean aInvalidateInDeclarativeCacheManagerOnly) throws DatabaseException
    {
    // Defaults used when there is no thread; the finally block restores flags only when the thread
    // is non-null, so these values are then never written back.
    boolean wasAutoChainingDisabled = false;    
    boolean wasInferenceEngineEnabled = false;
    final IPRThread thread = aDBImpl.getThread();
    // Both flags are saved before being overridden so the finally block can put them back on every
    // exit, including the early returns and wrapped exceptions.
    if (thread != null)
      {
      wasAutoChainingDisabled = thread.getDisableAutoChaining();
      thread.setDisableAutoChaining(true);
      wasInferenceEngineEnabled = thread.getInferenceEngineEnabled();
      thread.setInferenceEngineEnabled(false);
      }
    try
      {
      // With this flag set, only the declarative cache manager hears of the change; container
      // removal and all other notifications are skipped.
      if (aInvalidateInDeclarativeCacheManagerOnly)
        {
        PREngineProvider.getExec().getDeclarativeCacheManager().notePulseChange(thread, aObjClass, aRuleSet, aInsKey);
        return;
        }

      CacheContainerImpl cache = (CacheContainerImpl) DataProviderBridge.get().getCacheContainer();
      ClassDefinition instClass = DataProviderBridge.get().getClass(aObjClass);

      // Without a class definition nothing is removed or notified, in any tenant.
      if (instClass == null)
        {
        if (oLog.isWarnEnabled())
          {
          oLog.warn("Unable to retrieve class information for class = "+aObjClass+", key = "+aInsKey+"; this entry will not be removed!");
          }
        
        return;
         }

      // The rule name is computed once from the handle and read by each tenant callback below.
      final AtomicReference<String> ruleName = new AtomicReference<String>(DataProviderBridge.get().getInstanceName().getInsNameFromHandle(instClass, aInsKey));
      // The action runs once per cache container the AllOrExactTenantOperation selects, receiving
      // that container and its tenant name.
      DataProviderBridge.get().forEachQualifyingCacheContainer(new CacheContainer.AllOrExactTenantOperation(cache) {
            @Override
            public void action(CacheContainer cc, String tenantName) throws DatabaseException  {
              // The definition is looked up per tenant, so the removals below use the class as
              // that tenant defines it.
              ClassDefinition instClassTmp = DataProviderBridge.get().getClassMap().getDefOrNull(aObjClass, tenantName); // why not use just 'instClass'?
              
              if (instClassTmp == null && oLog.isWarnEnabled()) 
                oLog.warn("Unable to retrieve class information for class = "+aObjClass+", key = "+aInsKey+", tenantName = "+tenantName+"; this entry will not be removed!");
              debugLog("[removeFromNodeCache] Removing Class \"" + aObjClass + "\", instance \"" + aInsKey + "\", tenantName \"" + tenantName + "\" from cache.");
              // The same trace text is added to the thread's trace and kept as the requestor's
              // last diagnostic input.
              String trace = StringUtils.concat(0,"Pulse: ", aObjClass, " ", aInsKey);
              // The thread is checked for null here, as at the top and in the finally
              // block.
              if (thread != null)
                {
                thread.addTraceElement(trace);
                thread.getRequestor().setLastInputForDiagnostic(trace);
                }
              // The instance entry is removed first, then the rule-resolution keys recorded under
              // the rule name derived above.
              cc.remove(instClassTmp, aInsKey, null);
              ((CacheContainerImpl)cc).removeRuleResolutionKeys(instClassTmp, ruleName.get());
            }
      });

      // Parts not found in the key stay empty strings and are passed that way to the conclusion
      // cache.
      String firstKey = "";
      String secondKey = "";
      String thirdKey = "";
      
      
      // For this class, key "X abc!def" gives first key "abc" and second key "def"; only the
      // conclusion cache is notified before returning, skipping the node, generator, inference
      // engine and other notifications below.
      if ("PegaAccel-CEPSetup".equals(aObjClass))
        {
        // first key runs from the first space up to '!', second key is everything after '!'
        firstKey = aInsKey.substring(aInsKey.indexOf(' ') + 1, aInsKey.indexOf('!'));
        secondKey = aInsKey.substring(aInsKey.indexOf('!') + 1);
        PREngineProvider.getExec().getConclusionCache().noteChange(instClass, firstKey, secondKey, thirdKey);
        
        return;
        }
      
      

      // General key parse: for "A B C!D!E" the first key is "B" (between the first two spaces),
      // the second "C" (up to the first '!'), and the third "D" (up to the next '!'); text after
      // that is ignored.
      int iPos = aInsKey.indexOf(' ');
      // A key with no space leaves all three parts empty.
      if (iPos >= 0)
        {
        int iPos2 = aInsKey.indexOf(' ', iPos + 1);
        if (iPos2 >= 0)
          {
          firstKey = aInsKey.substring(iPos + 1, iPos2);

          // A '#' right after the second space leaves the second and third parts empty.
          if (aInsKey.charAt(iPos2+1) != '#')
            {
            int iPos3 = aInsKey.indexOf('!', iPos2+1);
            if (iPos3 >= 0)
              {
              secondKey = aInsKey.substring(iPos2+1, iPos3);
              int iPos4 = aInsKey.indexOf('!', iPos3+1);
              // With no second '!', the third part ends before " #" or runs to the end: "A B C!D
              // #x" gives third key "D".
              if (iPos4 < 0)
                {
                iPos4 = aInsKey.indexOf(" #", iPos3+1);
                }

              if (iPos4 >= 0)
                {
                thirdKey = aInsKey.substring(iPos3+1, iPos4);
                }
              else
                {
                thirdKey = aInsKey.substring(iPos3+1);
                }
              }
            else
              {
              // With no '!', the second part ends before " #" or at the end: "A B C #x" gives "C",
              // and the third part stays empty.
              iPos3 = aInsKey.indexOf(" #", iPos2+1);
              if (iPos3 >= 0)
                {
                secondKey = aInsKey.substring(iPos2+1, iPos3);
                }
              else
                {
                secondKey = aInsKey.substring(iPos2+1);
                }
              }
            }

          }
        else
          {
          // With only one space, the first part is everything after it: "A B" gives "B".
          firstKey = aInsKey.substring(iPos + 1);
          }
        }

      debugLog("pulse: " + aObjClass + " " + aInsKey + " = " + firstKey + " / " + secondKey + " / " + thirdKey);

      // The node is told of the raw class name and full key, not the parsed parts.
      IPRNode aNode = (IPRNode) PREngineProvider.getSession().getNodeContainer();

      aNode.noteChange(aObjClass, aInsKey);

      if (oVTableTrace.isDebugEnabled())
        oVTableTrace.debug("Sending "+aInsKey+" to VTable for invalidation: useAnyVTable? "+PREngineProvider.getGen().useAnyVTable()+" startsWithRule? "+aInsKey.startsWith("RULE-"));
        
      // Checked exceptions from the generator are wrapped as unchecked, so callers see a
      // RuntimeException; the finally block still restores the thread flags.
      try 
        { PREngineProvider.getGen().noteChange(instClass, aInsKey, aNoteChangeInFUA, false); }
      catch (BadClassDefinitionException ce)
        {throw new RuntimeException("caught BadClassDefinitionException during dependency key calculation", ce);}
      catch (BadInputException se)
        {throw new RuntimeException("caught BadInputException during dependency key calculation", se);}

      // notify the inference engine upon a change that was made to the data store
      PREngineProvider.getExec().getInferenceEngine().noteChange(aDBImpl, instClass, aInsKey);

      // update declarative page cache if no rule is checked out
      if (!aThisIsAnOriginalRuleThatIsCheckedOut)
        {
        // Skipped when the change concerns an original rule that is checked out.
        PREngineProvider.getExec().getDeclarativeCacheManager().notePulseChange(thread, aObjClass, aRuleSet, aInsKey);
        }

      // notifying AuthorizationContextManager about pulse related changes in authorization tables
      noteAuthorizationChange(thread, instClass, aInsKey);

      // note change in tenant information table to refresh the tenant model cached table-abstractions
      PREngineProvider.getSession().getTenantInformationCache().noteChange(aInsKey);

      // invoke all cache observers notifying they have to cleanup dependent data
      PREngineProvider.getExec().getConclusionCache().noteChange(instClass, firstKey, secondKey, thirdKey);

      // Dictionary entries are invalidated by class and first key part, while the dictionary cache
      // gets the full key and property info gets the class with the thread.
      DictionaryImpl.noteChange(aObjClass, firstKey);
      DictionaryCacheImpl.noteChange(aInsKey);
      PropertyInfoImpl.noteChange(aObjClass, thread);
      PREngineProvider.getExec().getStaticRulesetList().noteChange(aDBImpl, aObjClass, aInsKey);
      // The pool is notified with an empty string as its first argument.
      PREngineProvider.getExec().getDependentRuleSetListPool().noteChange("", aObjClass, aInsKey);
      PREngineProvider.getExec().getSystemSettings().notePulseChange(aInsKey);

      // The declarative page definition cache is notified only while that global flag is on.
      if (DeclarativePageConstantsAPI.gEnabled) 
        PREngineProvider.getExec().getDeclarativePageDefinitionCache().noteChange(aDBImpl, aObjClass, aInsKey);
      }
    finally
      {
      // Runs on every exit path, including the early returns inside the try.
      if (thread != null)
        {
        thread.setDisableAutoChaining(wasAutoChainingDisabled);
        thread.setInferenceEngineEnabled(wasInferenceEngineEnabled);
        }
      }
    }

  /**
   * Always refreshes the flattener cache for the class name, then calls at most one specific
   * update chosen by exact class-name match; any other class gets only the flattener refresh.
   */
  private static void noteAuthorizationChange(IPRThread aThread, ClassDefinition aObjClass, String aInsKey)
    {
    String sClassName = aObjClass.getName();
    PREngineProvider.getSession().static_AuthorizationContextManager().updateFlattenerCache(sClassName);
    if (sClassName.equals("Data-Admin-Operator-AccessGroup")) //AccessGroup Class
      {
      PREngineProvider.getSession().static_AuthorizationContextManager().updateAccessGroup(aThread, aInsKey);
      }
    else if (sClassName.equals("Rule-Application")) //Application Class
      {
      PREngineProvider.getSession().static_AuthorizationContextManager().updateApplication(aThread, aInsKey);
      }
    else if (sClassName.equals("Rule-Access-Role-Obj") || sClassName.equals("Rule-Access-Deny-Obj")) //ACL's 
      {
      PREngineProvider.getSession().static_AuthorizationContextManager().removeCachedAccessRoles(aInsKey);
      } 
    else if (sClassName.equals("Rule-RuleSet-Name")) //RuleSetName class
      {
      PREngineProvider.getSession().static_AuthorizationContextManager().updateRuleSetName(aThread, aInsKey);
      }
    else if (sClassName.equals("Rule-Access-Role-Name")) //AccessRole class
      {
      PREngineProvider.getSession().static_AuthorizationContextManager().noteRoleChange(aThread, aInsKey);
      }
    }






  /**
   * Calls the stored procedure sppr_sys_updatescache_flush
   * to flush the system updates cache based on the
   * number of minutes that the user has set
   * @param aDBImpl database connection
   * @param aDeltaMinutes delta time in minutes
   * @throws DatabaseException SQL execution error
   */
  final static void flushUpdatesCache(
    DatabaseImpl aDBImpl,
    int aDeltaMinutes)
    throws DatabaseException, BadInputException
    {
    // Start reporting
    Reporter reporter =
      aDBImpl.getReporterStack().push(StringUtils.concat(0, "flush updates cache (", String.valueOf(aDeltaMinutes), ") minutes)"));
    // The finally block pops the reporter pushed above, whether the call succeeds or throws.
    try
      {
      if (oLog.isDebugEnabled())
        {
        oLog.debug("Starting flushUpdatesCache("+aDeltaMinutes+")");
        }

      // Only negative values are rejected; zero passes this check and reaches the stored
      // procedure.
      if (aDeltaMinutes < 0)
        {
        oLog.error("[flushUpdatesCache] Error flushing updates cache: aDeltaMinute < 0");
        throw new BadInputException("Delta minutes less than or 0");
        }

      // The procedure receives one input, the minutes value.
      List<Integer> spInputs = new ArrayList<Integer>();
      spInputs.add(IntegerPool.get(aDeltaMinutes));

      try
        {
        oLog.debug("[flushUpdatesCache] Calling stored procedure.");

        aDBImpl.callStoredProc(
          "sppr_sys_updatescache_flush",
          DATA,
          spInputs,
          null,
          true);
        }
      catch (DatabaseException ex)
        {
        // The error is logged and rethrown unchanged, so callers still receive the original
        // DatabaseException.
        oLog.error("[flushUpdatesCache] Exception while updating system state. Message: "+  ex.getMessage());
        throw ex;
        }
      }
    finally
      {
      // Finish reporting
      aDBImpl.getReporterStack().pop(reporter);
      }
    }

  /**
   * Add an entry to the system updates cache, either through the cluster
   * system pulse or through the System-Updates-Cache table.
   *
   * @param aDBImpl
   * @param aClearType
   * @param aObjClass
   * @param aInsKey
   * @param aParameters
   * @param performOnThisNode
   * @param performOnAllSystems
   */
  final static void addToUpdatesCache(
    DatabaseImpl aDBImpl,
    String aClearType,
    String aObjClass,
    String aInsKey,
    String aParameters,
    boolean performOnThisNode,
    boolean performOnAllSystems)
    throws DatabaseException
    {
    // Start reporting
    Reporter reporter = aDBImpl.getReporterStack().push("add entry to updates cache");
    try
      {
      // Needs a thread on aDBImpl; node ID and system name come from that thread's node page.
      ClipboardPage pProcess = aDBImpl.getThread().getNodePage();

      String nodeID = pProcess.getString(PXSYSTEM_NODEID);
      String sSystemName = pProcess.getString(PXSYSTEM_NAME);

  
      // A clear type longer than five characters is cut to its first four: "ABCDEF" becomes
      // "ABCD", while "ABCDE" stays as is.
      if (aClearType.length() > 5)
        {
        aClearType = aClearType.substring(0,4);
        }

      // These flags blank the node ID and system name in the message or row that gets written.
      if (performOnThisNode)
        nodeID = "";

      if (performOnAllSystems)
        sSystemName = "";
      
      // Either path records the same fields, including the tenant ID from getTenantId, which is
      // null outside a multi-tenant environment.
      if (PREngineProvider.getCluster().useClusterSystemPulse())
        {
        List<PRPulseMessage> pulseMessages = new ArrayList<>();
        pulseMessages.add(new PRPulseMessage(aClearType, aInsKey, nodeID, sSystemName, aObjClass, aParameters, getTenantId(aDBImpl)));
        sendCacheUpdatesToSystemPulse(pulseMessages, performOnThisNode);
        }
      else
        {
        // Without the cluster pulse, the entry is written to the table mapped for
        // "System-Updates-Cache".
        DatabaseTableImpl table = DataProviderBridge.get().getClassMap().getTableName("System-Updates-Cache", aDBImpl);
        
        ThreadConnectionStore connectionStore = aDBImpl.getConnectionStore();
        // The connection is borrowed by the table's database name and returned under that same
        // name in the finally block, even if the insert throws.
        DatabaseConnectionImpl conn = (DatabaseConnectionImpl) connectionStore.getConnection(table.getDBName());
        try
          {
          SQLGenerator gen = SQLSelector.getSQLGenerator((DatabaseInformationImpl) aDBImpl.getDBInfo(table.getDBName()));
          // qualify with tenant
          gen.addEntryToUpdatesCache(conn,table, aClearType, aObjClass, aInsKey, aParameters, nodeID, sSystemName, getTenantId(aDBImpl), aDBImpl);
          }
        finally
          {
          connectionStore.returnConnection(conn, table.getDBName());
          }
        }
      }
    finally
      {
      // Finish reporting
      aDBImpl.getReporterStack().pop(reporter);
      }
    }

  /**
   * Broadcasts every message in one call: to all nodes when performOnThisNode is set, otherwise
   * only to remote nodes.
   */
  @VisibleForTesting
  protected static void sendCacheUpdatesToSystemPulse(Collection<PRPulseMessage> pulseMessages, boolean performOnThisNode)
    {
        if (performOnThisNode)
          {
          PRModulesProvider.get().getSystemPulse().broadcastToAllNodes(pulseMessages);
          }
        else
          {
          PRModulesProvider.get().getSystemPulse().broadcastToRemoteNodes(pulseMessages);
          }
    }
  
  /**
   * Returns null outside a multi-tenant environment, "shared" when the database has no thread, and
   * otherwise the requestor's tenant ID hash.
   */
  private static String getTenantId(DatabaseImpl aDBImpl)
    {
    if (!DataProviderBridge.get().isMultiTenantEnvironment()) return null;
    return (aDBImpl.getThread() == null)?"shared":aDBImpl.getThread().getRequestor().getTenantIDHash();
    }

  /**
   * Logs only when debug is enabled; callers still build the message string before calling.
   */
  private static void debugLog(String msg)
    {
    if (oLog.isDebugEnabled())
      {
      oLog.debug(msg);
      }
    }


  
  }
