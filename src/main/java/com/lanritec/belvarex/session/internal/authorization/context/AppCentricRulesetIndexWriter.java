/*
 * Persists an application's built-on chain and its rulesets into two query tables,
 * System-Application-Hierarchy-Flat and System-Application-RuleSetIndex, and looks up an
 * application's hash in the flat table. AppInfo paths end in populateApplicationRuleHierarchy,
 * which borrows a requestor when the caller has no thread. It walks the chain from the given app
 * downward, checks the flat table with a select for each app not yet written, and writes flat rows
 * and ruleset index rows in all-or-none batches. When the branch setting is on and an app's pure
 * hash differs from its hash, each table also gets rows keyed by pure hashes. Static fields cache
 * the two class definitions and the database type across calls, and AppInfo.setWrittenToDb marks
 * apps so later calls skip them.
 */
package com.lanritec.belvarex.session.internal.authorization.context;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DuplicateKeyException;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;
import com.lanritec.belvarex.session.external.authorization.context.ApplicationSettings;
import com.lanritec.belvarex.session.external.authorization.context.PulseKeyInfo;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility class for writing out app centric ruleset index table
 * to allow further query
 */
public class AppCentricRulesetIndexWriter
{
  private static final String VERSION = ModuleVersion.register("$Id: AppCentricRulesetIndexWriter.java 189705 2016-04-27 18:40:05Z devuser $");

  /** Log helper.  */
  protected static final LogHelper oLog = new LogHelper(AppCentricRulesetIndexWriter.class);

  /**
   * Cached type of the database that stores the flat hierarchy table; -1 means not yet known.
   * getDBType fills it on its first successful lookup and never clears it.
   */
  protected static final AtomicInteger gDBType = new AtomicInteger(-1);
  

  /**
   * Class definition of System-Application-Hierarchy-Flat, kept once its required properties are
   * confirmed; null means not checked yet or not usable, and applicationCentricClassesAreLoaded
   * then repeats the check on its next call.
   */
  private static EngineClassDefinition.I gAppHierarchyFlat = null;
  /**
   * Same caching rule for System-Application-RuleSetIndex; this class is checked only after the
   * flat hierarchy class has passed.
   */
  private static EngineClassDefinition.I gAppRulesetIndex = null;

  // System setting that controls whether pure-hash rows are also written for branched applications;
  // defaults to true when no override is found
  private static boolean enableDistributedAA4Branch = PREngineProvider.getExec().getSettings().getAsBoolean("fua/enabledistributedaa4branch", true);
  
  /**
   * Query the database type. For easier query.
   * 
   * @return db type
   */
  private static int getDBType()
  {
    // Returns the cached type when known; otherwise it asks the database that holds
    // System-Application-Hierarchy-Flat, found through that class definition, and caches the
    // answer. On a DatabaseException the -1 is returned but not cached, so the next call tries
    // again. Threads arriving together may each run the lookup and set the value.
    int dbType = -1;
    Database db;
    try
    {
      dbType = gDBType.get();
      if ( dbType != -1 )
      {
        return  dbType;
        
      }
      db = ThreadContainer.get().getDatabase();
      gDBType.set(db.getDBInfo(((EngineClassDefinition.I)db.getClassDef("System-Application-Hierarchy-Flat")).getDatabase()).getDatabaseType());
      return gDBType.get();
    }
    catch (DatabaseException e)
    {
      oLog.error("Exception while attempting to find db type",e);
    }
    return  dbType;
  }
  
  /**
   * Reports whether both application-centric classes exist and define every property this writer
   * fills in. Each class is probed only while its cached definition is null; a failed probe clears
   * the cache so a later call probes again, and a passed probe lets later calls return true
   * without reading the dictionary.
   */
  private static boolean applicationCentricClassesAreLoaded()
  {
    try
    {
      if (gAppHierarchyFlat == null)
      {
        gAppHierarchyFlat = PREngineProvider.getData().getClassMap().getDef("System-Application-Hierarchy-Flat");
        if(gAppHierarchyFlat == null)
        {
          oLog.debug("System-Application-Hierarchy-Flat class not found, unable to write to System-Application-Hierarchy-Flat");
        }
        else if (ThreadContainer.get() == null)
        {
          oLog.debug("Thread is null, unable to test for properies and write to System-Application-Hierarchy-Flat");
          // Without a thread the dictionary cannot be read, so the definition is dropped instead
          // of being cached unverified.
          gAppHierarchyFlat = null;
        }
        else if (ThreadContainer.get().getDictionary().getClassInfo("System-Application-Hierarchy-Flat").getImmutablePropertyInfo("pzTopAppHash") == null)
        {
          oLog.debug("pzTopAppHash property not found, unable to write to System-Application-Hierarchy-Flat");
          gAppHierarchyFlat = null;
        }
        else if (ThreadContainer.get().getDictionary().getClassInfo("System-Application-Hierarchy-Flat").getImmutablePropertyInfo("pzAppName") == null)
        {
          oLog.debug("pzAppName property not found, unable to write to System-Application-Hierarchy-Flat");
          gAppHierarchyFlat = null;
        }
        else if (ThreadContainer.get().getDictionary().getClassInfo("System-Application-Hierarchy-Flat").getImmutablePropertyInfo("pzAppVersion") == null)
        {
          oLog.debug("pzAppVersion property not found, unable to write to System-Application-Hierarchy-Flat");
          gAppHierarchyFlat = null;
        }
        else if (ThreadContainer.get().getDictionary().getClassInfo("System-Application-Hierarchy-Flat").getImmutablePropertyInfo("pzAppHash") == null)
        {
          oLog.debug("pzAppHash property not found, unable to write to System-Application-Hierarchy-Flat");
          gAppHierarchyFlat = null;
        }
        else
        {
          oLog.debug("Able to write to System-Application-Hierarchy-Flat");
        }
      }
    }
    catch(Exception Ex)
    {
      // Any failure while probing, such as missing class info, is logged at forced info level and
      // not rethrown; the null test below then decides the result.
      oLog.infoForced("System-Application-Hierarchy-Flat class is not available, skipping runtime application stack persistance");
    }

    // False when the flat class is unusable; the ruleset index class is then not probed at all.
    if(gAppHierarchyFlat == null)
    {
      return false;
    }

    try
    {
      if (gAppRulesetIndex == null)
      {
        gAppRulesetIndex = PREngineProvider.getData().getClassMap().getDef("System-Application-RuleSetIndex");
        if(gAppRulesetIndex == null)
        {
          oLog.debug("System-Application-RuleSetIndex class not found, unable to write to System-Application-RuleSetIndex");
        }
        else if (ThreadContainer.get() == null)
        {
          oLog.debug("Thread is null, unable to test for properies and write to System-Application-RuleSetIndex");
          gAppRulesetIndex = null;
        }
        else if (ThreadContainer.get().getDictionary().getClassInfo("System-Application-RuleSetIndex").getImmutablePropertyInfo("pzAppName") == null)
        {
          oLog.debug("pzAppName property not found, unable to write to System-Application-RuleSetIndex");
          gAppRulesetIndex = null;
        }
        else if (ThreadContainer.get().getDictionary().getClassInfo("System-Application-RuleSetIndex").getImmutablePropertyInfo("pzAppVersion") == null)
        {
          oLog.debug("pzAppVersion property not found, unable to write to System-Application-RuleSetIndex");
          gAppRulesetIndex = null;
        }
        else if (ThreadContainer.get().getDictionary().getClassInfo("System-Application-RuleSetIndex").getImmutablePropertyInfo("pzRuleSetIndex") == null)
        {
          oLog.debug("pzRuleSetIndex property not found, unable to write to System-Application-RuleSetIndex");
          gAppRulesetIndex = null;
        }
        else if (ThreadContainer.get().getDictionary().getClassInfo("System-Application-RuleSetIndex").getImmutablePropertyInfo("pzRuleSetName") == null)
        {
          oLog.debug("pzRuleSetName property not found, unable to write to System-Application-RuleSetIndex");
          gAppRulesetIndex = null;
        }
        else if (ThreadContainer.get().getDictionary().getClassInfo("System-Application-RuleSetIndex").getImmutablePropertyInfo("pzRuleSetVersionMajor") == null)
        {
          oLog.debug("pzRuleSetVersionMajor property not found, unable to write to System-Application-RuleSetIndex");
          gAppRulesetIndex = null;
        }
        else if (ThreadContainer.get().getDictionary().getClassInfo("System-Application-RuleSetIndex").getImmutablePropertyInfo("pzRuleSetVersionMinor") == null)
        {
          oLog.debug("pzRuleSetVersionMinor property not found, unable to write to System-Application-RuleSetIndex");
          gAppRulesetIndex = null;
        }
        else if (ThreadContainer.get().getDictionary().getClassInfo("System-Application-RuleSetIndex").getImmutablePropertyInfo("pzRuleSetVersionPatch") == null)
        {
          oLog.debug("pzRuleSetVersionPatch property not found, unable to write to System-Application-RuleSetIndex");
          gAppRulesetIndex = null;
        }
        else if (ThreadContainer.get().getDictionary().getClassInfo("System-Application-RuleSetIndex").getImmutablePropertyInfo("pzRuleSetType") == null)
        {
          oLog.debug("pzRuleSetType property not found, unable to write to System-Application-RuleSetIndex");
          gAppRulesetIndex = null;
        }
        else
        {
          oLog.debug("Able to write to System-Application-RuleSetIndex");
        }
      }
    }
    catch(Exception Ex)
    {
      oLog.infoForced("System-Application-RuleSetIndex class is not available, skipping runtime application stack persistance");
    }
    
    if(gAppRulesetIndex == null)
    {
      return false;
    }
    
    return true;
  }
  
  /***
   * Writes application centric data to database.
   * Actually writes to tables as followed:
   * Flat hierarchy: one record for every app in the stack with top app hash is the same
   * RuleSetIndex: one record for every rulesets in the stack
   * @param aContext authorization context holding the appInfo object
   */
  public static void writeApplicationInfoToDatabase(IAuthorizationContext aContext)
  {
    // Writes only when both tables' classes are usable; otherwise the call returns silently.
    if(applicationCentricClassesAreLoaded())
    {
      populateApplicationRuleHierarchy(aContext);
    }
  }

  /***
   * Writes application centric data to database.
   * Actually writes to tables as followed:
   * Flat hierarchy: one record for every app in the stack with top app hash is the same
   * RuleSetIndex: one record for every rulesets in the stack
   * @param appInfo topmost appInfo object
   */
  public static void writeApplicationInfoToDatabase(AppInfo appInfo)
  {
    // Goes straight to the hierarchy writer, without the class availability check that the context
    // overload runs.
    populateApplicationRuleHierarchy(appInfo);
  }

  /***
   * 
   * Insert all the rulesets for the application into System-Application-RuleSetIndex table
   * @param aAppInfo
   * @return returns true if the application data was saved into the DB.
   */
  private static boolean populateApplicationRulesetIndexTable(AppInfo aAppInfo)
  {
    // Builds one System-Application-RuleSetIndex row per ruleset, in list order, and saves them in
    // one all-or-none batch unless the existence check finds the first row already stored. Returns
    // the outcome of that first save only, and false on null input, a null or empty ruleset list,
    // or a skipped save. Duplicate-key and database failures are logged and rethrown as
    // IllegalStateException.
    boolean isSaved = false;
    
    if (aAppInfo == null)
    {
      oLog.debug("The required information aAppInfo is null. Cannot continue to persist this data in the db");
      return isSaved;
    }

    // The hash keys the main rows; the pure hash is compared with it later to decide whether
    // branch-free rows are also written.
    List<RuleSetSpecification> aRulesetList = aAppInfo.getRuleSets();
    String appHash         = aAppInfo.getHash();
    String appPureHash     = aAppInfo.getPureHash();
    if (aRulesetList != null)
    { 
      // Rows are pooled maps from the thread-local factory; every acquired map goes back through
      // release, either in the per-batch loops or in the finally block below.
      StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
      List<StringMap> instances = new ArrayList<StringMap>();
      try
      {
        IPRThread thread = (IPRThread) ThreadContainer.get();
        String nodeId;
        // Stays empty when there is no thread, so rows written through a standalone database carry
        // an empty operator name.
        String createOperator="";
        String minorpatch="";
        EngineDatabase database ;
        // the thread may be null; fall back to a standalone database and the node's id
        if(thread==null){
          database = (EngineDatabase) PREngineProvider.getData().ctorDatabaseImpl(null);
          nodeId = PREngineProvider.getSession().getNodeContainer().getNodeUniqueID();
        }
        else{
          createOperator = thread.getRequestorPage().getString("pxUserName");
          nodeId = thread.getRequestor().getNode().getNodeUniqueID();
          database = (EngineDatabase) thread.getDatabase();
        }
        // Tenant hash of the application, stored on each row only in a multitenant environment.
        String appTenantId = aAppInfo.getTenantIDHash();
        for (int i=0; i<aRulesetList.size(); i++)
        {
          RuleSetSpecification rss = aRulesetList.get(i);
          StringMap instance = smFactory.acquire();

          // adding tenant id to the row. Only for multitenant environment.
          if ( PREngineProvider.getData().isMultiTenantEnvironment() )
        {
          instance.putString("pzTenantId", appTenantId);
          // Apps of the shared default tenant are exempt; for any other app a mismatch with the
          // current requestor's tenant is only logged, and the row is still built and saved.
          if (!TenantIdentifier.oDefaultShared.getTenantHash().equalsIgnoreCase(appTenantId)) {
            String currTenantId = database.getThread().getRequestor().getTenantIDHash();
            if ( !appTenantId.equalsIgnoreCase(currTenantId) ) {
              oLog.error("Tenant %s accessing an Application associated with another Tenant. TenantId for Application Hash %s is %s.", 
                  currTenantId, aAppInfo.getHash(), appTenantId);
            }
          }
          }
        
          
          // Creation fields use the node id and operator chosen above, with the current time
          // formatted separately for each row.
          instance.putString("pxObjClass", "System-Application-RuleSetIndex");
          instance.putString("pxCreateDateTime", PRDateFormat.formatIDT(System.currentTimeMillis()));
          instance.putString("pxCreateSystemID", nodeId);
          instance.putString("pxCreateOpName", createOperator); 
          instance.putString("pzAppName", aAppInfo.getName());
          instance.putString("pzAppVersion", aAppInfo.getVersion());
          // Position in the ruleset list, starting at 0 and stored as text, which keeps the stack
          // order queryable.
          instance.putString("pzRuleSetIndex", Integer.toString(i));
          instance.putString("pzRuleSetName", rss.getName());
          instance.putString("pzRuleSetVersionMajor", Integer.toString(rss.getMajorVersion()));
          instance.putString("pzRuleSetVersionMinor", Integer.toString(rss.getMinorVersion()));
          instance.putString("pzRuleSetVersionPatch", Integer.toString(rss.getRevision()));
          // Minor-patch text: major -1 gives -1; a 5-character version string such as 01-02 gives
          // 02-999; an 8-character one such as 01-02-03 gives 02-03, its characters from position
          // 3 on.
          if(rss.getMajorVersion() == -1) 
          {
            minorpatch = Integer.toString(-1);
          }
          else if(rss.getVersionString().length() == 5)
          {
            minorpatch = rss.getVersionString().substring(3, 5)+"-999";
          }
          else if(rss.getVersionString().length() == 8)
          {
            minorpatch = rss.getVersionString().substring(3, 8);
          }
          
          instance.putString("pzRuleSetVersionMinorPatch", minorpatch);
          // Stays null when the ruleset has no type, so the row then gets a null pzRuleSetType.
          String ruleSetChar = null;
          if ( rss.getRuleSetType() != null )
          {
            String ruleSetType = rss.getRuleSetType(); 
            // Case-insensitive mapping: BRANCH to B, PRODUCTION to P, COMPONENT to C, SHARED to S,
            // and STANDARD plus the two other listed types to A.
            if ( ruleSetType.compareToIgnoreCase("BRANCH") == 0 )
            {
              ruleSetChar = "B";
            }
            else if ( ruleSetType.compareToIgnoreCase("STANDARD") == 0 )
            {
              ruleSetChar = "A";
            }
            else if ( ruleSetType.compareToIgnoreCase("PEGA") == 0 )
            {
              ruleSetChar = "A";
            }
            else if ( ruleSetType.compareToIgnoreCase("PEGAFW") == 0 )
            {
              ruleSetChar = "A";
            }
            else if ( ruleSetType.compareToIgnoreCase("PRODUCTION") == 0 )
            {
              ruleSetChar = "P";
            }
            else if ( ruleSetType.compareToIgnoreCase("COMPONENT") == 0 )
            {
              ruleSetChar = "C";
            }
            else if ( ruleSetType.compareToIgnoreCase("SHARED") == 0 )
            {
              ruleSetChar = "S";
            }
            else
            {
              oLog.error("Error: unexpected ruleSetType %s, ruleSetName %s, pzRuleSetIndex %s, pzAppName %s and pzAppVersion %s.", 
                        ruleSetType, 
                        rss.getName(), 
                        Integer.toString(i),
                        aAppInfo.getName(), 
                        aAppInfo.getVersion());
              // An unknown type is logged with the row's identity and stored as A, so the row is
              // still written.
              ruleSetChar = "A";
            }
          }
          instance.putString("pzRuleSetType", ruleSetChar);
          // Main rows are keyed by the app's full hash, not its pure hash.
          instance.putString("pzAppHash", appHash);
          instances.add(instance);
        }
        // Empty only when the ruleset list itself is empty, since every loop pass adds a row.
        if(instances.isEmpty())
        {
          if (oLog.isDebugEnabled())
            oLog.debug("populateApplicationRulesetIndexTable, ruleset data row is null or empty, AppInfo hash=" + aAppInfo.getHash());
        }
        else
        {
          if (oLog.isDebugEnabled())
            oLog.debug("populateApplicationRulesetIndexTable, trying persist the app ruleset index data, AppInfo hash=" + aAppInfo.getHash());
          
          // Only the first row's app hash and ruleset name are checked. If that pair already
          // exists the whole batch is skipped; if not, every row is inserted together.
          if (doRuleSetsForAppHashNeedToBeInsertedIntoIndex(instances.get(0), thread))
          {
          // saveAllOrNone stores the batch in one transaction, and its boolean becomes this
          // method's result.
          isSaved = database.getTransactionalSaver().saveAllOrNone(instances.iterator()); 
          
            if (oLog.isDebugEnabled())
            {
              if(isSaved)
                oLog.debug("populateApplicationRulesetIndexTable, persisted the app ruleset index data, AppInfo hash=" + aAppInfo.getHash());
              else
                oLog.debug("populateApplicationRulesetIndexTable, problem in persisting the app ruleset index data, AppInfo hash=" + aAppInfo.getHash());
            }
          }
          else
          {
            if (oLog.isDebugEnabled())
              oLog.debug("doRuleSetsForAppHashNeedToBeInsertedIntoIndex call returned false, AppInfo hash=" + aAppInfo.getHash());
          }
          // Maps go back to the pool as soon as the batch is done, and the list is cleared so the
          // finally block does not release them a second time.
          for (StringMap instance: instances)
          {
          smFactory.release(instance);
          }
          instances.clear();
        }

        // for a branched application, also write the non-branch rulesets keyed by the pure hash
        if (enableDistributedAA4Branch) {
          // Runs only when the setting is on and a pure hash exists that differs from the hash;
          // with equal hashes these rows would repeat the ones above under the same key.
          if ((appPureHash != null) && !appPureHash.equals(appHash)) {
            if (oLog.isDebugEnabled())
            {
              oLog.debug("populateApplicationRulesetIndexTable branch, appPureHash != appHash, appPureHash=" + appPureHash + " appHash=" + appHash);
            }

            // insert every ruleset that is not of BRANCH type
            instances.clear();
      
            // Index i still counts every ruleset, so skipped branch rulesets leave gaps: for
            // rulesets [branch, X, Y] the rows get indexes 1 and 2.
            for (int i=0; i<aRulesetList.size(); i++)
            {
              RuleSetSpecification rss = aRulesetList.get(i);
              
              // Rulesets for which isTypeBranch is true are left out, so the pure-hash rows
              // describe the stack without them.
              if(!rss.isTypeBranch())
              {
                StringMap instance = smFactory.acquire();
      
                // adding tenant id to the row. Only for multitenant environment.
                if ( PREngineProvider.getData().isMultiTenantEnvironment() )
              {
                instance.putString("pzTenantId", appTenantId);
                if (!TenantIdentifier.oDefaultShared.getTenantHash().equalsIgnoreCase(appTenantId)) {
                  String currTenantId = database.getThread().getRequestor().getTenantIDHash();
                  if ( !appTenantId.equalsIgnoreCase(currTenantId) ) {
                    oLog.error("Tenant %s accessing an Application associated with another Tenant. TenantId for Application Hash %s is %s.", 
                        currTenantId, aAppInfo.getHash(), appTenantId);
                  }
                }
                }
                
                
                instance.putString("pxObjClass", "System-Application-RuleSetIndex");
                instance.putString("pxCreateDateTime", PRDateFormat.formatIDT(System.currentTimeMillis()));
                instance.putString("pxCreateSystemID", nodeId);
                instance.putString("pxCreateOpName", createOperator); 
                instance.putString("pzAppName", aAppInfo.getName());
                instance.putString("pzAppVersion", aAppInfo.getVersion());
                instance.putString("pzRuleSetIndex", Integer.toString(i));
                instance.putString("pzRuleSetName", rss.getName());
                instance.putString("pzRuleSetVersionMajor", Integer.toString(rss.getMajorVersion()));
                instance.putString("pzRuleSetVersionMinor", Integer.toString(rss.getMinorVersion()));
                instance.putString("pzRuleSetVersionPatch", Integer.toString(rss.getRevision()));
                if(rss.getMajorVersion() == -1) 
                {
                  minorpatch = Integer.toString(-1);
                }
                else if(rss.getVersionString().length() == 5)
                {
                  minorpatch = rss.getVersionString().substring(3, 5)+"-999";
                }
                else if(rss.getVersionString().length() == 8)
                {
                  minorpatch = rss.getVersionString().substring(3, 8);
                }
                instance.putString("pzRuleSetVersionMinorPatch", minorpatch);
                String ruleSetChar = null;
                if ( rss.getRuleSetType() != null )
                {
                  String ruleSetType = rss.getRuleSetType(); 
                  // Same mapping as the first pass, without the BRANCH entry.
                  if ( ruleSetType.compareToIgnoreCase("STANDARD") == 0 )
                  {
                    ruleSetChar = "A";
                  }
                  else if ( ruleSetType.compareToIgnoreCase("PEGA") == 0 )
                  {
                    ruleSetChar = "A";
                  }
                  else if ( ruleSetType.compareToIgnoreCase("PEGAFW") == 0 )
                  {
                    ruleSetChar = "A";
                  }
                  else if ( ruleSetType.compareToIgnoreCase("PRODUCTION") == 0 )
                  {
                    ruleSetChar = "P";
                  }
                  else if ( ruleSetType.compareToIgnoreCase("COMPONENT") == 0 )
                  {
                    ruleSetChar = "C";
                  }
                  else if ( ruleSetType.compareToIgnoreCase("SHARED") == 0 )
                  {
                    ruleSetChar = "S";
                  }
                  else
                  {
                    oLog.error("Error: unexpected ruleSetType %s, ruleSetName %s, pzRuleSetIndex %s, pzAppName %s and pzAppVersion %s.", 
                              ruleSetType, 
                              rss.getName(), 
                              Integer.toString(i),
                              aAppInfo.getName(), 
                              aAppInfo.getVersion());
                    ruleSetChar = "A";
                  }
                }
                instance.putString("pzRuleSetType", ruleSetChar);
                instance.putString("pzAppHash", appPureHash); // set to branched purehash
                instances.add(instance);
              }
            }

            if(instances.isEmpty())
            {
              if (oLog.isDebugEnabled())
                oLog.debug("populateApplicationRulesetIndexTable branch, ruleset data row is null or empty, appPureHash=" + appPureHash);
            }
            else
            {
              if (oLog.isDebugEnabled())
                oLog.debug("populateApplicationRulesetIndexTable branch, trying persist the app ruleset index data, appPureHash=" + appPureHash); 

              // Existence is again judged by the first row only, now under the pure hash, and this
              // save's outcome does not change the method's return value.
              if (doRuleSetsForAppHashNeedToBeInsertedIntoIndex(instances.get(0), thread))
              {    
                boolean saved = database.getTransactionalSaver().saveAllOrNone(instances.iterator()); 
                
                if (oLog.isDebugEnabled()) {
                  if (saved)
                    oLog.debug("populateApplicationRulesetIndexTable branch, persisted the app ruleset index data, appPureHash=" + appPureHash);
                  else
                    oLog.debug("populateApplicationRulesetIndexTable branch, problem in persisting the app ruleset index data, appPureHash=" + appPureHash);
                }
              }
              else
              {
                if (oLog.isDebugEnabled())
                  oLog.debug("doRuleSetsForAppHashNeedToBeInsertedIntoIndex branch call returned false, appPureHash=" + appPureHash);
              }

              for (StringMap instance: instances)
              {
                smFactory.release(instance);
              }
              instances.clear();
            }

          }
        }
      }
      catch (DuplicateKeyException dupEx)
      {
        // Logs the hash and each pending row's hash and ruleset name before failing, so the
        // conflicting batch can be identified.
        oLog.error("DuplicateKeyException in writing out application rulesets for apphash = %s ", appHash, dupEx);
        // About 256 characters per row plus 100 for the header are reserved up front.
        StringBuilder sb = StringBuilderFactory.acquire(256*instances.size() + 100);
        sb.append("instances passed to saveAllOrNone() are: \n");
        for( StringMap one : instances )
        {
          sb.append((Object) one.get("pzAppHash")).append(" ").append((Object) one.get("pzRuleSetName"));
          sb.append("\n");
        }
        oLog.error(StringBuilderFactory.exchangeForString(sb));
        // Rethrown as IllegalStateException, which populateApplicationRuleHierarchy catches and
        // wraps once more.
        throw new IllegalStateException("Internal state is compromised; cannot write out application rulesets", dupEx);
      }
      catch (DatabaseException ex)
      {
        oLog.error("Exception in writing out application rulesets", ex);
        throw new IllegalStateException("Internal state is compromised; cannot write out application rulesets", ex);
      }
      finally
      {
        // Releases maps still in the list: none after a completed batch, the rows being built or
        // saved after an exception.
        for (StringMap instance: instances) 
        {
          smFactory.release(instance);
        }
      }
    }
    return isSaved;
  }

  /***
   * 
   * Insert all the flatten app hierarchy ancestors chain into System-Application-Hierarchy-Flat table.
   * @param appInfo
   * @param thread
   */
  protected static void populateApplicationRuleHierarchy(AppInfo appInfo, IPRThread thread) 
  {
    // order is from "latest"-child to "oldest"-ancestor
    List<AppInfo> appInfoFullList = new ArrayList<AppInfo>();


    // Collects the app and its built-on ancestors, leaving out Personal apps, then walks them
    // top-down. Apps already marked written are skipped. For the others the flat table is checked,
    // and either the flat and index rows are written, or, when the flat rows already exist, only
    // the index rows are retried and the walk stops. Returns early with an error log when no
    // thread is given.
    if (thread == null) 
    {
      oLog.error("unable to borrow a PRThread doWithRequestorLocked");
      return;
    }

    // Personal (embedded) applications are not persisted.
    do
    {
      // if AppType not 'Personal' then add to list
      if (appInfo.getAppType() != AppInfo.AppType.Personal)
      {
        // List order runs from the given app down to the oldest ancestor, so the loop below visits
        // an app before the apps it is built on.
        appInfoFullList.add(appInfo);
      }
    } while((appInfo = appInfo.getBuiltOn()) != null );
    
    // Rule chaining is switched off for the writes and restored to its earlier value in the outer
    // finally, even when a write fails.
    IPRThread mThread = (IPRThread) ThreadContainer.get();
    boolean previousAutoChainSetting = mThread.getDisableAutoChaining();
    mThread.setDisableAutoChaining(true);
    try
    {
      // Same save-and-restore for the inference engine, nested inside so the two settings are
      // restored in reverse order.
      boolean previousInfEngineEnabled = mThread.getInferenceEngineEnabled();
      mThread.setInferenceEngineEnabled(false);
      try
      {
        Iterator<AppInfo> appStackIter = appInfoFullList.iterator();
		// Goes down the stack starting from topmost app to see if we shud store it in the database. 
		// If we have written an appinfo's info in db then all the parents of the stack have already been written.
        while(appStackIter.hasNext())
        {
          AppInfo aInfo = appStackIter.next();

          if (oLog.isDebugEnabled())
            oLog.debug("populateApplicationRuleHierarchy call for AppInfo hash=" + aInfo.getHash());

          // Set after a successful write or after the flat rows were found, so repeated calls with
          // the same AppInfo object skip this app.
          if(aInfo.isWrittenToDb()){
            if (oLog.isDebugEnabled())
              oLog.debug("populateApplicationRuleHierarchy call for AppInfo hash=" + aInfo.getHash() + " and isWrittenToDb is true.");
            continue;
          }

          // check if data should be inserted into the flattened table or not
          if ( doesTopAppHashNeedToBeInsertedIntoFlattenedHierarchy( aInfo.getHash(), thread ) )
          {
            // Reached when no flat row has this app as both top and member, so the app's whole
            // chain is written under its hash.
            if (oLog.isDebugEnabled())
              oLog.debug("doesTopAppHashNeedToBeInsertedIntoFlattenedHierarchy call returned true for AppInfo hash=" + aInfo.getHash());

            // populate rule set index table and flattened app hierarchy
            if (( populateFlattenedHierarchyTable(aInfo)) 
                && (populateApplicationRulesetIndexTable(aInfo)) )
            {
              if (oLog.isDebugEnabled())
                oLog.debug("populateFlattenedHierarchyTable and populateApplicationRulesetIndexTable calls returned true for AppInfo hash=" + aInfo.getHash());

              // The && short-circuits, so index rows are not attempted when the flat save fails;
              // the flag then stays false and the app is tried again on a later call.
              aInfo.setWrittenToDb(true);
            }
          }
          else
          {
            // the ruleset index rows may still be missing if an earlier save failed after the flat rows;
            // the index writer skips rows that already exist
            populateApplicationRulesetIndexTable(aInfo);

            // mark this hierarchy as persisted
            aInfo.setWrittenToDb(true);

            if (oLog.isDebugEnabled())
              oLog.debug("doesTopAppHashNeedToBeInsertedIntoFlattenedHierarchy call returned false for AppInfo hash=" + aInfo.getHash());

            // Stops at the first app whose flat rows already exist; ancestors further down are not
            // visited.
            break;
          }
        }
      }
      catch (Throwable t)
      {
        if (oLog.isDebugEnabled())
          oLog.debug("populateApplicationRuleHierarchy, unexpected exception,", t);  
        
        // Any failure, including the IllegalStateExceptions from the writers, is rethrown as a new
        // IllegalStateException after a debug log, and the finally blocks still restore both
        // thread settings.
        throw new IllegalStateException("Internal state is compromised; cannot write out application hierarchy and/or rulesets", t);
      }
      finally
      {
        mThread.setInferenceEngineEnabled(previousInfEngineEnabled);
      }
    }
    finally
    {
      mThread.setDisableAutoChaining(previousAutoChainSetting);
    }
  }

  /***
   *  
   *  For a given top level apphash, it checks whether data needs to be inserted into the flattened hierarchy table.
   *  Checks for select (SelectFlatInsertQueryPage) count from System-Application-Hierarchy-Flat 
   *  where pzTopAppHash=topLevelAppHash and pzAppHash=topLevelAppHash
   *
   * @param appHash
   * @param aThread stack thread
   * @return true if there are NO records in the table, false otherwise.
   */
  private static boolean doesTopAppHashNeedToBeInsertedIntoFlattenedHierarchy(String appHash, IPRThread aThread) {
    // Runs select 1 against the flat table for rows whose top hash and app hash both equal
    // appHash, with the bound values held on a named clipboard page, and returns true when no row
    // comes back. A database failure is logged and rethrown as IllegalStateException.
    boolean needsToBeInserted = false;
    if ( aThread == null )
    {
      if (oLog.isDebugEnabled()) 
      {
        oLog.debug("Unable to process application context since thread from ThreadContainer is null" );
      }
    }
    // The page name must match the {SelectFlatInsertQueryPage...} references in the statement
    // below, which read the bound values from this page.
    ClipboardPage page = aThread.createPage("System-Application-Hierarchy-Flat", "SelectFlatInsertQueryPage");
    try {
      page.putString("TopAppHash", appHash);
      page.putString("AppHash", appHash);

      StringBuilder selectStmt = StringBuilderFactory.acquire(256);
      selectStmt.append("select 1 from {Class:").append("System-Application-Hierarchy-Flat").append("} where ");
      selectStmt.append("pzTopAppHash = ").append("{SelectFlatInsertQueryPage.TopAppHash} "); 
      selectStmt.append("and pzAppHash = ").append("{SelectFlatInsertQueryPage.AppHash}");

      Database database = ThreadContainer.get().getDatabase();
      // The builder is handed back to the factory in exchange for its string, and result rows land
      // in pxResults on the same page.
      database.executeRDB(StringBuilderFactory.exchangeForString(selectStmt), page);

      ClipboardProperty property = page.getProperty("pxResults");
      // if there is no result row, then the row must be created in the database
      Iterator<ClipboardProperty> iter = property.iterator();
      // Only whether a first result exists matters, which is why select 1 is enough.
      needsToBeInserted = !iter.hasNext();
    } catch (DatabaseException dbEx) {
      oLog.error("Error in counting records in the pr_sys_app_hierarchy_flat table for appHash=" + appHash, dbEx );
      throw new IllegalStateException("Error in counting records in the pr_sys_app_hierarchy_flat table", dbEx);
    }
    finally
    {
      // The query page is removed even when the query fails.
      aThread.removePage("SelectFlatInsertQueryPage");
    }
    if (oLog.isDebugEnabled()) 
    {
      String debugStr = null;
      if (needsToBeInserted)
        debugStr = "There is no row in the flat table with topAppHash = appHash = ";
      else
        debugStr = "row already exists in the flat table with topAppHash = appHash = ";

      oLog.debug(debugStr + appHash);
    } // end of if

    return (needsToBeInserted);
  }

  /***
   * 
   * Insert all the flatten app hierarchy ancestors chain into System-Application-Hierarchy-Flat table
   * and rulesets into System-Application-RuleSetIndex
   * @param appInfo
   */
  private static void populateApplicationRuleHierarchy(AppInfo appInfo) {
    // Runs the hierarchy write on the caller's thread when there is one; without a thread it
    // borrows a requestor through doWithRequestorLocked and runs the write inside it.
    IPRThread thread = (IPRThread)ThreadContainer.get();
    if (thread == null)
    {
        //No threads available. Need to borrow one to update System-Application-Hierarchical-Flattened.
        PREngineProvider.getSession().doWithRequestorLocked(
                null,
                1,
                30000L,
                null, null, null, null,
                new EngineRunnable()
                {
                  // Inside the borrowed requestor ThreadContainer supplies the thread passed on;
                  // the null return value is not used.
                  public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
                  {
                    populateApplicationRuleHierarchy(appInfo, (IPRThread) ThreadContainer.get());
                    return null;
                  }
                });
    }
    else
    {
        populateApplicationRuleHierarchy(appInfo, thread);
    }
    
  }

  /***
   * Extracts the AppInfo object from the context and saves its application hierarchy to the DB.
   * @param aContext
   */
  private static void populateApplicationRuleHierarchy(IAuthorizationContext aContext)
  {
    // A null context is logged as a warning, while a context without AppInfo is skipped with no
    // log.
    if (aContext == null) 
    {
      oLog.warn("The required information aContext is null. Cannot continue to persist this data in the db");
      return;
    }

    AppInfo appInfo =  aContext.getAppInfo();
    if(appInfo == null)
    {
      return;
    }

    populateApplicationRuleHierarchy(appInfo);
  }

  /***
   * 
   * Checks whether rows for the instance's app hash and ruleset name already exist in System-Application-RuleSetIndex table
   * @param aInstance
   * @param aThread 
   * @return returns true if there are no such rows, so the rulesets need to be inserted.
   */
  private static boolean doRuleSetsForAppHashNeedToBeInsertedIntoIndex(StringMap aInstance, IPRThread aThread)
  {
    // Counts System-Application-RuleSetIndex rows that match the given row's pzAppHash and
    // pzRuleSetName, and returns true when the count is 0, meaning the batch should be inserted.
    int count = 0;
    if ( aThread == null )
    {
      if (oLog.isDebugEnabled()) 
      {
        oLog.debug("doRuleSetsForAppHashNeedToBeInsertedIntoIndex, aThread is null");
      }      
      if (oLog.isDebugEnabled()) 
      {
        oLog.debug("Unable to process application context since thread from ThreadContainer is null");
        return true;
      }
    }
    // The named page holds the values referenced by the {SelectInsertIndexQueryPage...}
    // placeholders, while results go to a separate list page.
    ClipboardPage page = aThread.createPage("System-Application-RuleSetIndex", "SelectInsertIndexQueryPage");
    try {
      page.putString("AppHash", aInstance.getString("pzAppHash"));
      page.putString("RuleSetName", aInstance.getString("pzRuleSetName"));

      StringBuilder selectStmt = StringBuilderFactory.acquire(256);
      // The column is aliased in quotes as count so that the result page property can be read back
      // by that exact name below.
      selectStmt.append("select count(*) as \"count\" from {Class:").append("System-Application-RuleSetIndex").append("} where ");
      selectStmt.append("pzAppHash = ").append("{SelectInsertIndexQueryPage.AppHash} "); 
      selectStmt.append("and pzRuleSetName = ").append("{SelectInsertIndexQueryPage.RuleSetName}");

      // Create a temporary page list to catch the result of the query
      ClipboardPage listPage = aThread.createPage("Code-Pega-List", "");

      Database database = ThreadContainer.get().getDatabase();

      database.executeRDB(StringBuilderFactory.exchangeForString(selectStmt), listPage);

      ClipboardProperty property = listPage.getProperty("pxResults");
      // the first result row holds the count
      Iterator<ClipboardProperty> iter = property.iterator();
      // count(*) yields one row, so the first result is read without a hasNext check.
      count = iter.next().getPageValue().getInteger("count");
    } catch (DatabaseException dbEx) {
      oLog.error("Error in counting records in the pr_sys_app_ruleset_index table" + dbEx.getMessage() );
      throw new IllegalStateException("Error in counting records in the pr_sys_app_ruleset_index table", dbEx);
    }
    finally
    {
      // Only the query page is removed here.
      aThread.removePage("SelectInsertIndexQueryPage");
    }

    return (count == 0);
  }

  /***
   * 
   * Builds data to insert into System-Application-Hierarchy-Flat table
   * Starts from the top level. One vertical line of the hierarchy in the table will have the same top app hash
   *  
   * @param aAppInfo @AppInfo object.
   * @return true if the hierarchy rows were saved
   */
  private static boolean populateFlattenedHierarchyTable(AppInfo aAppInfo)
  {
    // Writes one flat row per app in the chain starting at aAppInfo: height 0 for aAppInfo and one
    // more for each built-on step, all sharing aAppInfo's hash as top hash. Example: C built on B
    // built on A gives C at 0 with built-on B, B at 1 with built-on A, and A at 2 with no built-on
    // fields. Returns the outcome of that save.
    boolean isSaved = false;

    if (aAppInfo == null)
    {
      oLog.debug("The required topAppHash or aAppInfo is null. Cannot continue to persist this flattened data in the db");
      return isSaved;
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Data needs to be inserted into flat table , with app type as "+ aAppInfo.getAppType() + " and appHash as "+ aAppInfo.getHash());
    }
    int appHeight = 0;
    List<StringMap> instances = new ArrayList<StringMap>();
    // The top hash, its pure hash and the type computed from the top app are copied onto every row
    // of the chain.
    String topAppHash = aAppInfo.getHash();
    String topAppPureHash = aAppInfo.getPureHash();
    String topLevelApplicationType = Integer.toString(getTopLevelApplicationType(aAppInfo));
    // The database comes from the current thread when there is one, otherwise from a standalone
    // instance.
    IPRThread thread = (IPRThread) ThreadContainer.get();
    StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();

    try
    {        
      EngineDatabase database;
      // If thread is null, get db assuming a new record is to be recorded into system class.
      if ( thread == null )
      {
        database = (EngineDatabase) PREngineProvider.getData().ctorDatabaseImpl(null);
      }
      else
      {
        database = (EngineDatabase) thread.getDatabase();
      }

      AppInfo current = aAppInfo;
      AppInfo builtOnAppInfo = null;
      
      do
      {
        // An app with a blank name or version anywhere in the chain ends the write with false
        // before this chain is saved, so the caller leaves the app unmarked and retries later; the
        // finally block releases the rows built so far.
        if (current.getName() == null || current.getName().trim().isEmpty() || current.getVersion() == null || current.getVersion().trim().isEmpty())
        {
          oLog.warn("Encountered application with empty name/version, skip populating table System-Application-Hierarchy-Flat; name='" + current.getName() + "', version='" + current.getVersion() + "'");
          // Not allow application which has no name/version which can be used in searching, leave that
          // for next time persistence
          return false;
        }

        long currentTime  = System.currentTimeMillis();
        StringMap instance = smFactory.acquire();

        builtOnAppInfo = current.getBuiltOn();
        // Post-increment: the current app gets the old height and the next ancestor gets one more.
        instance.putString("pzAppHeight", Integer.toString(appHeight++));
        instance.putString("pzTopAppHash", topAppHash);
        instance.putString("pzTopAppType", topLevelApplicationType);
        instance.putString("pxObjClass", "System-Application-Hierarchy-Flat");
        instance.putString("pxCreateDateTime", PRDateFormat.formatIDT(currentTime));
        instance.putString("pxUpdateDateTime", PRDateFormat.formatIDT(currentTime));
        instance.putString("pzAppName", current.getName());
        instance.putString("pzAppVersion", current.getVersion());
        instance.putString("pzAppHash", current.getHash());
        // Built-on fields are set only when there is a parent, so the oldest ancestor's row leaves
        // them unset.
        if (builtOnAppInfo != null)
        {
          instance.putString("pzBuiltOnAppHash", builtOnAppInfo.getHash());
          instance.putString("pzBuiltOnAppName", builtOnAppInfo.getName());
          instance.putString("pzBuiltOnAppVersion", builtOnAppInfo.getVersion());
        }

        instances.add(instance);
        
        current = builtOnAppInfo;
      }
      while (builtOnAppInfo != null);
      
      if (instances.isEmpty())
      {
        if (oLog.isDebugEnabled())
          oLog.debug("populateFlattenedHierarchyTable, flat hierarchy data row is null or empty, AppInfo hash=" + topAppHash);
      }
      else
      {
        if (oLog.isDebugEnabled())
          oLog.debug("populateFlattenedHierarchyTable, trying to persist data into flat hierarchy table with top apphash as "+ topAppHash);
        // All-or-none, so either the whole chain is stored or none of it; this outcome is the
        // method's return value.
        isSaved = database.getTransactionalSaver().saveAllOrNone(instances.iterator());
      
        if (!isSaved)
        {
          if (oLog.isDebugEnabled())
            oLog.debug("populateFlattenedHierarchyTable, Problem persisting data into flat hierarchy table with top apphash as "+ topAppHash);        
        }
        else 
        {
          if (oLog.isDebugEnabled())
            oLog.debug("populateFlattenedHierarchyTable, flat hierarchy data are persisted "+ topAppHash);
        }

        // Released and cleared at once, so the finally block only handles rows left behind by an
        // exception or early return.
        for (StringMap instance: instances) 
        {
          smFactory.release(instance);
        }
        instances.clear();
      }

      // for a branched application, also write the hierarchy keyed by the pure hashes
      if (enableDistributedAA4Branch) {
        // Second chain keyed by pure hashes: top hash, app hash and built-on hash all come from
        // getPureHash, while names, versions, heights and the top type match the first pass. Its
        // save outcome is only logged.
        if ((topAppPureHash != null) && !topAppPureHash.equals(topAppHash)) {
          if (oLog.isDebugEnabled())
            oLog.debug("populateFlattenedHierarchyTable branch, topAppPureHash != topAppHash, topAppPureHash= " + topAppPureHash + " topAppHash=" + topAppHash);
          
          instances.clear();

          // The walk restarts from the top app with the height reset to 0.
          current = aAppInfo;
          builtOnAppInfo = null;
          appHeight = 0;
      
          do
          {
            if (current.getName() == null || current.getName().trim().isEmpty() || current.getVersion() == null || current.getVersion().trim().isEmpty())
            {
              oLog.warn("Encountered application with empty name/version, skip populating table System-Application-Hierarchy-Flat; name='" + current.getName() + "', version='" + current.getVersion() + "'");
              // Not allow application which has no name/version which can be used in searching, leave that
              // for next time persistence
              return false;
            }

            long currentTime  = System.currentTimeMillis();
            StringMap instance = smFactory.acquire();
      
            builtOnAppInfo = current.getBuiltOn();
            instance.putString("pzAppHeight", Integer.toString(appHeight++));
            instance.putString("pzTopAppHash", topAppPureHash); // update purehash
            instance.putString("pzTopAppType", topLevelApplicationType);
            instance.putString("pxObjClass", "System-Application-Hierarchy-Flat");
            instance.putString("pxCreateDateTime", PRDateFormat.formatIDT(currentTime));
            instance.putString("pxUpdateDateTime", PRDateFormat.formatIDT(currentTime));
            instance.putString("pzAppName", current.getName());
            instance.putString("pzAppVersion", current.getVersion());
            instance.putString("pzAppHash", current.getPureHash()); // update purehash
            if (builtOnAppInfo != null)
            {
              instance.putString("pzBuiltOnAppHash", builtOnAppInfo.getPureHash()); // update purehash
              instance.putString("pzBuiltOnAppName", builtOnAppInfo.getName());
              instance.putString("pzBuiltOnAppVersion", builtOnAppInfo.getVersion());
            }
      
            instances.add(instance);
            
            current = builtOnAppInfo;
          }
          while (builtOnAppInfo != null);

          if (instances.isEmpty())
          {
            if (oLog.isDebugEnabled())
              oLog.debug("populateFlattenedHierarchyTable branch, flat hierarchy data row is null or empty, AppInfo hash=" + topAppHash);
          }
          else
          {
            if (oLog.isDebugEnabled())
              oLog.debug("populateFlattenedHierarchyTable branch, trying to persist data into flat hierarchy table with top apphash as "+ topAppPureHash);
            boolean saved = database.getTransactionalSaver().saveAllOrNone(instances.iterator());
          
            if (!saved)
            {
              if (oLog.isDebugEnabled())
                oLog.debug("populateFlattenedHierarchyTable branch, Problem persisting data into flat hierarchy table with topAppPureHash=" + topAppPureHash);        
            }
            else 
            {
              if (oLog.isDebugEnabled())
                oLog.debug("populateFlattenedHierarchyTable branch, persisted data into flat hierarchy table with topAppPureHash=" + topAppPureHash);
            }
    
            for (StringMap instance: instances) 
            {
              smFactory.release(instance);
            }
            instances.clear();
          }
        }
      }
    }
    catch (DatabaseException ex)
    {
      oLog.error("Exception in writing out flattened hierarchy", ex );
      throw new IllegalStateException("Internal state is compromised; cannot write out flattened hierarchy", ex);
    }
    finally
    {
      for (StringMap instance: instances) 
      {
        smFactory.release(instance);
      }
    }
    return isSaved;
  }


  /** A helper method. Gets the topmost appliction type in the stack
   *	If the topmost app is one of the CAC applications then it returns a 2
   *	If it is a localized, mobile or production application then it returns a 1
   *	Otherwise it returns a 0
   *
   * @param aAppInfo
   * @return type of app in the topmost level of the app hierarchy. 2 means CAC, 1 means localized, 0 means base class. 
   */
  private static int getTopLevelApplicationType(AppInfo aAppInfo) {
    // Returns 2 when the app's name is exactly one of the five listed names, compared
    // case-sensitively and before the type is read; otherwise 1 for Localized, Mobile or
    // Production apps and 0 for all others. Only the given app is examined, not its ancestors.
    int topLevelApplicationType = 0;                               
    if (aAppInfo.getName().equals("CAC_PER") ||
        aAppInfo.getName().equals("CAC_LOC") ||
        aAppInfo.getName().equals("CAC_MOB") ||
        aAppInfo.getName().equals("CAC") ||
        aAppInfo.getName().equals("CAC_BASE") )
    {
      topLevelApplicationType = 2;
    }
    else if (aAppInfo.getAppType().equals(AppInfo.AppType.Localized)
        || aAppInfo.getAppType().equals(AppInfo.AppType.Mobile) 
        || aAppInfo.getAppType().equals(AppInfo.AppType.Production))
    {
      //check to see if the appType is among the ones considered to be localized (localized mobile and production rulesets) 
      topLevelApplicationType = 1;
    }
    return topLevelApplicationType; 
  }

  /**
   * This abstraction hides potential conflicts arising from several applications developed and built with identical
   * name/version.
   * 
   * @param appName
   * @param appVersion
   * @return appHash or null if application/version name-version pair not found
   * @throws InvalidConfigurationException
   *           when the application name and/or the application version are null or empty strings,
   *           or when no application with that name and version exists
   */
  public static String getAppHashForApplication(String appName, String appVersion)
      throws InvalidConfigurationException
  {
    // Rejects a null or empty name or version before any query runs.
    if (appName == null || appName.equals("") || appVersion == null || appVersion.equals(""))
    {
      throw new InvalidConfigurationException("AppName or the AppVersion is null or empty");
    }
    PRThread aThread = ThreadContainer.get();
    String returnAppHash = null;
    Database db;
    StringBuilder sqlBuffer = null;
    db = aThread.getDatabase();
    int dbType;
    // The type number only selects the row-limit syntax below; a type of -1 adds no limit.
    dbType = getDBType();

    try
    {
      sqlBuffer = StringBuilderFactory.acquire(256);
      sqlBuffer.append("select");
      // Each handled type caps the result at two rows, one more than a unique match needs, so a
      // second matching row can still be detected.
      if ( dbType == 1 )
      {
        sqlBuffer.append(" TOP 2");
      }
      sqlBuffer.append(" pzAppHash as \"pzAppHash\" from {Class:").append("System-Application-Hierarchy-Flat");
      // Single quotes in the name and version are doubled so they stay inside the string literals.
      sqlBuffer.append("} where PZAPPNAME = '").append(appName.replace("'", "''"));
      sqlBuffer.append("' and PZAPPVERSION = '").append(appVersion.replace("'", "''"));
      sqlBuffer.append("'");
      // Height 0 restricts the match to rows where the app is itself the top of its chain.
      sqlBuffer.append(" and PZAPPHEIGHT = 0 ");
      if ( dbType == 4 )
      {
        sqlBuffer.append(" AND ");
        sqlBuffer.append(" ROWNUM < 3 ");
      }
      if ( ( dbType == 2 ) || ( dbType == 6 ) || ( dbType == 3 ) )
      {
        sqlBuffer.append(" FETCH FIRST 2 ROWS ONLY ");
      }
      sqlBuffer.append("");
      // Create a temporary page list to catch the result of the query
      ClipboardPage listPage = aThread.createPage("Code-Pega-List", null);
      listPage.putString("pyObjClass", "Rule-Obj-Class");
      listPage.putString("pyMaxRecords", "0");

      db.executeRDB(sqlBuffer.toString(), listPage);

      // With the two-row cap, a count of 2 shows that more than one top-level row matches, and no
      // hash is taken from either.
      if ( listPage.getInteger("pxResultCount") == 1)
      {
        ClipboardProperty property = listPage.getProperty("pxResults");
        Iterator<ClipboardProperty> iter = property.iterator();
        returnAppHash = iter.next().getPageValue().getString("pzAppHash");
      }
    }
    catch (DatabaseException ex)
    {
      // A query failure is only logged; the hash stays null, so the rule lookup below still runs.
      oLog.error("Exception while executing the query to get app hash from app name and version", ex);
    }
    finally
    {
      if (sqlBuffer != null)
      {
        // Released here because the builder was converted with toString and not exchanged.
        StringBuilderFactory.release(sqlBuffer);
      }
    }

    // No single matching row in the flat table (none or more than one found):
    // open the Rule-Application, build its stack and persist it.
    if( returnAppHash == null)
    {
      // Keys for opening the Rule-Application instance by product name and version.
      StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
      StringMap hsmKeys = smFactory.acquire();
      hsmKeys.putString("pxObjClass", "Rule-Application");
      hsmKeys.putString("pyProductName", appName);
      hsmKeys.putString("pyProductVersion", appVersion);
      ClipboardPage cpDefinition = null;
      try
      {
        cpDefinition =  aThread.getDatabase().open( hsmKeys, false );
        if(cpDefinition == null)
        {
          // A missing application rule ends the call with InvalidConfigurationException, and the
          // finally block still releases the key map.
          throw new InvalidConfigurationException("Application name or version is incorrect");
        }
        PulseKeyInfo mKeysForPulse = new PulseKeyInfo();
        ApplicationSettings mAppSettings = new ApplicationSettings();

        // Builds the application stack from the rule into fresh PulseKeyInfo and
        // ApplicationSettings holders, then persists it so a later lookup can find the height-0
        // row.
        AppInfo appInfo = ((ContextUtils) PREngineProvider.getSession().static_ContextUtils())
            .getAppStackForApplication(aThread, cpDefinition, mKeysForPulse,mAppSettings);
        if(appInfo != null)
        {
          // Write to tables System-Application-Hierarchy-Flat and System-Application-RuleSetIndex
          populateApplicationRuleHierarchy(appInfo);
          // The built stack's hash is returned whether or not the write stored new rows.
          returnAppHash = appInfo.getHash();
        }

      }
      catch (DatabaseException e)
      {
        oLog.error("Exception while attempting to create an AppInfo", e);
      }
      finally
      {
        smFactory.release(hsmKeys);
      }
    }
    // Null only when no unique row was found and the stack could not be built, or when a database
    // call failed.
    return returnAppHash;
  }


}
