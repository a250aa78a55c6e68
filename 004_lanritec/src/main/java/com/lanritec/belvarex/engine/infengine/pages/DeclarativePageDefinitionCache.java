package com.lanritec.belvarex.engine.infengine.pages;

import com.lanritec.belvarex.authentication.Authentication;
import com.lanritec.belvarex.authorization.Authorization;
import com.lanritec.belvarex.authorization.context.BasicApplicationContext;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.IRegisteredInstance;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.collections.map.HashedMap;
import com.lanritec.belvarex.priv.factory.MostRecentlyUsedList;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;
import java.util.Map;

/**
 * Caches declarative page definitions in two levels: mDefinitions maps an instance key to its
 * definition, and mRSLEntries maps a page name plus ruleset list hash to that instance key, or to
 * gEntryNotFound when the lookup found nothing.
 */
public 
class DeclarativePageDefinitionCache
  extends DeclarativePageConstants
  implements IRegisteredInstance
{
  public static final String COPYRIGHT = "Copyright (c) 2006 Example Corp.";
  public static final String VERSION =
    ModuleVersion.register("$Id: DeclarativePageDefinitionCache.java,v 1.35 2007/05/02 14:01:41 jdoe Exp $");
  /**
   * Shared marker returned when a page name is known to have no definition; callers compare
   * against it by identity, so it must be this exact instance.
   */
  public static DeclarativePageDefinition gRDPNotFound;
  /**
   * Stored as an RSL entry value and compared with ==, so only this same string object marks a
   * missing definition.
   */
  public final static String gEntryNotFound = "pzEntryNotFound";
  public static final String gDefaultPageNameList = "pxThread,pxRequestor,pxProcess,pyWorkPage,pyWorkCover,pyDeclarativeContext,OperatorID,AccessGroup,Broadcast,Org,OrgDivision,pyReturnToClient,pyPortal,AppRules,runPathPage,pgWBToolBarSettings,TempExeActPage,portalLayout,pyFormsAccess,portalSkin,RuleToRun,Java,runRulePage,PALPhase";
  /**
   * Every access to the maps below synchronizes on this single instance, so all cache reads and
   * writes are serialized.
   */
  static DeclarativePageDefinitionCache gCache;
  Map mRSLEntries;
  Map mDefinitions;
  /**
   * Tracks RSL entries for size-limited pruning; every entry added to or removed from mRSLEntries
   * is mirrored here.
   */
  MostRecentlyUsedList mMRUList;
  private boolean mIsShutdown;

  /**
  * Produces a map with information about what definitions are
  * currently cached in the memory.
  * <p>
  * <b>NOTE:</b> This method is used only for diagnostics.
  *
  * @return a StringMap object with keys being the definition rule
  * instance keys and the values being the page names of the
  * definitions.
  */
//----------------------------------------------------------------------
  public static StringMap getDefinitionCacheDescription()
//----------------------------------------------------------------------
  {
    StringMap details = new HashStringMap();
    synchronized(gCache)
    {
      Iterator pageNameIter = gCache.mDefinitions.keySet().iterator();
      while (pageNameIter.hasNext())
      {
        String name = (String) pageNameIter.next();
        DeclarativePageDefinition def =
          (DeclarativePageDefinition) gCache.mDefinitions.get(name);
        if (def != null)
        {
          details.putString(name, def.getPageName());
        }
        else
        {
          details.putString(name, "(not defined)");
        }
      }
    }
    return details;
  }

  /**
  * Returns details for a single definition but consulting the same
  * cache as getDefinitionCacheDescription().
  *
  * @param aInstanceKey
  *
  * @return a StringMap containing the details of the definition that
  * was found, or null if a definition with the specified key was not loaded
  * in memory.
  *
  */
//----------------------------------------------------------------------
  public static StringMap getDefinitionDetails(String aInstanceKey)
//----------------------------------------------------------------------
  {
    synchronized(gCache)
    {
      DeclarativePageDefinition def =
        (DeclarativePageDefinition) gCache.mDefinitions.get(aInstanceKey);
      if (def == null)
      {
        return null;
      }
      return def.toStringMap();
    }
  }


  /**
  * Given a requestor, return the key used in the decl page maps.  I.e.
  * the encoded ruleset list and locale.
  *
  * @param aRequestor
  *
  * @return encoded ruleset list and locale of the requestor
  */
//----------------------------------------------------------------------
  public static String getHash(PRRequestor aRequestor)
//----------------------------------------------------------------------
  {
    // The cast assumes every requestor passed in is a PRRequestorImpl; any other type throws
    // ClassCastException.
    Authorization authorization =
      ((PRRequestorImpl) aRequestor).getAuthorization();
    return authorization.getEncodedRuleSetListAndLocale();
  }

  /**
  * Produces a map with information about what ruleset
  * list/page-name combinations are currently cached in the memory.
  * <p>
  * <b>NOTE:</b> This method is used only for diagnostics.
  *
  * @return a StringMap object with keys being the ruleset list/page name
  * strings and the values being the associated instance keys.
  */
//----------------------------------------------------------------------
  public static StringMap getRSLEntryCacheDescription()
//----------------------------------------------------------------------
  {
    StringMap details = new HashStringMap();
    synchronized(gCache)
    {
      Iterator pageNameIter = gCache.mRSLEntries.keySet().iterator();
      while (pageNameIter.hasNext())
      {
        String name = (String) pageNameIter.next();
        // Passes false so that reading for diagnostics does not refresh the entry's recency in the
        // MRU list.
        String insKey = gCache.getRSLEntry(name, false);
        String value = null;
        // Identity comparison on purpose: only the gEntryNotFound constant itself means "no
        // definition".
        if (insKey == gEntryNotFound)
        {
          value = "(no definition)";
        }
        else
        if (insKey == null)
        {
          value = "(not loaded)";
        } else
        {
          value = insKey;
        }
        details.putString(name, value);
      }
    }
    return details;
  }

  /**
  * Checks whether a declarative page definition exists for the
  * specified page name.
  *
  * @param aThread
  * @param aRequestor
  * @param aName
  *
  * @return true if a declarative page definition was found, otherwise
  *          false.
  */
//----------------------------------------------------------------------
  public static boolean hasName(PRThread aThread, PRRequestorImpl aRequestor,
                                String aName)
//----------------------------------------------------------------------
  {
    // Checks run cheapest first, so the database and PAL statistics are touched only for names
    // that could be declarative pages.
    if (!gEnabled || gCache.mIsShutdown) return false;
    if (!checkBoundaries(aName))
    {
      return false;
    }

    PRRequestorImpl req = aRequestor;
    Authentication auth = req.getAuthentication(false);
    // Unauthenticated requestors never see declarative pages.
    if (auth == null)
    {
      return false;
    }

    // Requestors with a basic application context are not served
    if (req.getAuthorization().getContext() instanceof BasicApplicationContext)
    {
      return false;
    }

    // A null thread falls back to the requestor's own thread.
    if (aThread == null)
    {
      aThread = aRequestor.getThread();
    }

    // No database, no definition lookup
    if ( aThread.getDatabase() == null)
    {
      return false;
    }

    PALImpl pal = (PALImpl) aThread.getPAL();
    ((PALCount) (pal.getStatVal(PALStatistic.oDeclarativePageNameCount)))
      .increment();
    PALDuration timer = (PALDuration)
      (pal.getStatVal(PALStatistic.oDeclarativePageNameTime));
    // Timing stops in the finally block, so a lookup that throws is still counted.
    timer.startTiming();
    try
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("hasName(): '" + aName + "'");
      }
      synchronized(gCache)
      {
        // Lookup and load run under one lock, so two threads cannot both load the same name for
        // the same ruleset list.
        String personalHash = getHash(aRequestor);
        DeclarativePageDefinition def = lookupDef(aName, personalHash);
        if (def == null)
        {
          def = gCache.loadDefinition(aThread, aName, personalHash);
        }
        // A missing definition is cached as gRDPNotFound, so later calls answer false without
        // touching the database.
        return def != gRDPNotFound;
      }
    }
    finally
    {
      timer.stopTiming();
    }
  }

//----------------------------------------------------------------------
  public static void initialize()
//----------------------------------------------------------------------
  {
  }

  /**
  * Called when the specified instance has changed.  Definition changes
  * and changes to activities, when rules and access groups are handled;
  * other classes are ignored.
  *
  * @param aInstance
  * @param aObjClass
  * @param aInsKey
  * @param aThread
  */
//----------------------------------------------------------------------
  public static void noteChange(ClipboardPage aInstance, String aObjClass,
                                String aInsKey, PRThread aThread)
//----------------------------------------------------------------------
  {
    // Only the three listed rule classes besides Rule-Declare-Pages trigger invalidation; all
    // other classes are ignored.
    if (!gEnabled || gCache.mIsShutdown) return;
    if (aObjClass.equals("Rule-Declare-Pages"))
    {
      handleDefinitionChange(aInstance, aInsKey, aThread);
    }
    else
    if (aObjClass.equals("Rule-Obj-Activity") ||
        aObjClass.equals("Rule-Obj-When") ||
        aObjClass.equals("Data-Admin-Operator-AccessGroup"))
    {
      handleExecutableRuleChange(aInstance);
    }
  }

  /**
  * Called from the system pulse to reveal when an instance of interest has
  * been changed or deleted.  Opens the instance and passes it on to
  * the page based form of noteChange().
  *
  * @param aDb
  *            database used to open the instance
  * @param aObjClass
  *            class of changed/deleted instance
  * @param aInsKey
  *            key of changed/deleted instance
  *
  */
//----------------------------------------------------------------------
  public static void noteChange(DatabaseImpl aDb, String aObjClass,
                                String aInsKey)
//----------------------------------------------------------------------
  {
    if (!gEnabled || gCache.mIsShutdown) return;
    if (oLog.isDebugEnabled())
    {
      oLog.debug("noteChange() (via System Pulse): key='" + aInsKey + "'");
    }
    try
    {
      // A null page means the instance could not be opened; a definition is then treated as
      // deleted and other changes are ignored. Open failures are logged and not rethrown.
      ClipboardPage instancePage = aDb.open(aInsKey, false);
      if (instancePage != null)
      {
        noteChange(instancePage, aObjClass, aInsKey, aDb.getThread());
      }
      else
      if (aObjClass.equals("Rule-Declare-Pages"))
      {
        handleDefinitionChange(null, aInsKey, aDb.getThread());
      }
    }
    catch(BadClassDefinitionException bcdEx)
    {
      oLog.warn("Bad class definition encountered in Declarative Page cache: "
                 + bcdEx.getMessage(), bcdEx);
    }
    catch (DatabaseException de)
    {
      oLog.error("Unable to open specified instance", de);
    }
  }

  /**
  * Resets the static values to their initial values.
  */
//----------------------------------------------------------------------
  public static void pzInitializeSelf()
//----------------------------------------------------------------------
  {
    // Creates a fresh cache and a new not-found marker; any entry still holding the previous
    // marker no longer matches by identity.
    gCache = new DeclarativePageDefinitionCache();
    gRDPNotFound = new DeclarativePageDefinition();
  }

  /**
  * Produces a detailed dump of the current cache
  *
  * @return text description of the cache contents
  */
//----------------------------------------------------------------------
  static String dump()
//----------------------------------------------------------------------
  {
    // The buffer goes back to the factory via exchangeForString on both return paths.
    StringBuffer buf = StringBufferFactory.acquire();
    buf.append("DeclarativePageDefinitionCache @ ")
       .append(System.currentTimeMillis())
       .append(": Enabled = ")
       .append(gEnabled)
       .append("\n");
    if (!gEnabled || gCache.mIsShutdown)
    {
      return StringBufferFactory.exchangeForString(buf);
    }
    synchronized (gCache)
    {
      buf.append("Number of definitions loaded: ")
         .append(gCache.mDefinitions.size())
         .append("\n");
      buf.append("Number of RSL entries: ")
         .append(gCache.mRSLEntries.size())
         .append("\n");
      buf.append("MRU cache size (max=")
         .append(gCache.mMRUList.getSizeLimit())
         .append("):")
         .append(gCache.mMRUList.size())
         .append("\n");
      buf.append("MRU pruning age:")
         .append(gCache.mMRUList.getAgeSetting())
         .append("\n");
      buf.append("Definitions:\n");
      Iterator valueIter = gCache.mDefinitions.values().iterator();

      while (valueIter.hasNext())
      {
        DeclarativePageDefinition value =
          (DeclarativePageDefinition) valueIter.next();
        buf.append(value.toString()).append("\n");
      }
      buf.append("Ruleset list/page name to instance key associations:\n");
      Iterator pageNameIter = gCache.mRSLEntries.keySet().iterator();
      while (pageNameIter.hasNext())
      {
        String name = (String) pageNameIter.next();
        // Keys are built by key(), which puts the page name before sKeyDelim. The first part
        // labelled rshash here is therefore the page name, and the second part is the hash.
        int tab = name.indexOf(sKeyDelim);
        String rshash = name.substring(0, tab);
        String pageName = name.substring(tab + 1);
        String insKey = gCache.getRSLEntry(name, false);
        buf.append(rshash).append(" ").append(pageName).append(": ");
        if (insKey == gEntryNotFound)
        {
          buf.append("(no definition)");
        }
        else
        if (insKey == null)
        {
          buf.append("(not loaded)");
        } else
        {
          buf.append((DeclarativePageDefinition) gCache.mDefinitions.get(insKey));
        }
        buf.append("\n");
      }
    }
    return StringBufferFactory.exchangeForString(buf);
  }


  /**
    * Finds the definition for the specified page name in the ruleset
    * list of the thread's requestor, loading it if needed.
    *
    * @param aThread
    * @param aScope
    * @param aPageName
    *
    * @return the definition, or null if none exists or it has another
    * scope
    */
//----------------------------------------------------------------------
  public static DeclarativePageDefinition getDefinition(PRThread aThread, int aScope, String aPageName)
//----------------------------------------------------------------------
  {
    // Only scopes 0 and 1 are accepted; any other value throws.
    if (aScope<0 || aScope>=2)
    {
      throw new InvalidParameterException(
        "unknown scope" + aScope, "DeclarativePageDefinitionCache",
        "getDefinition", "unknown");
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug("getDefinition(): " + aScope + " " + aPageName);
    }


    DeclarativePageDefinition def = gRDPNotFound;
    // The hash is taken before locking so the authorization call stays outside the cache lock.
    String rsList = getHash(aThread.getRequestor());
    synchronized(gCache)
    {
      def = lookupDef(aPageName, rsList);
      if (def == null)
      {
        def = gCache.loadDefinition(aThread, aPageName, rsList);
      }
    }

    // The not-found marker is turned into null so it never reaches callers.
    if (def == gRDPNotFound)
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("getDefinition(): Not found");
      }
      def = null;
    } else
    // A found definition is only returned if it has the requested scope.
    if (def!=null)
    {
      // A definition with another scope is treated as absent, but it stays cached for callers that
      // ask for its own scope.
      if (def.getScope()!=aScope)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("getDefinition(): Wrong scope");
        }
        def = null;
      } else
      if (oLog.isDebugEnabled())
      {
        oLog.debug("getDefinition(): Found");
      }
    }

    return def;
  }

  /**
  * Simplest form of the lookup: the definition cached under the
  * specified ins-key.
  *
  * @param aInsKey instance key to resolve
  *
  * @return definition for the specified ins-key
  */
//----------------------------------------------------------------------
  static public DeclarativePageDefinition lookupDef(String aInsKey)
//----------------------------------------------------------------------
  {
    // Returns null when the cache is disabled or shut down, just as for an unknown key.
    if (!gEnabled || gCache.mIsShutdown) return null;
    if (oLog.isDebugEnabled())
    {
      oLog.debug("lookupDef(): " + aInsKey);
    }
    synchronized(gCache)
    {
      return (DeclarativePageDefinition) gCache.mDefinitions.get(aInsKey);
    }
  }

  /**
  * Lookup by page name and ruleset list combination.
  *
  * @param aPageName page name
  * @param aRsListHash ruleset list hashcode
  *
  * @return the cached definition, gRDPNotFound if known to be missing,
  * or null if not cached
  */
//----------------------------------------------------------------------
  static DeclarativePageDefinition lookupDef(String aPageName, String aRsListHash)
//----------------------------------------------------------------------
  {
    // Three outcomes: gRDPNotFound when the name is known to be missing, a definition, or null
    // when the RSL entry is absent or its definition has been evicted.
    if (!gEnabled || gCache.mIsShutdown) return null;
    String cacheKey = key(aPageName, aRsListHash);
    if (oLog.isDebugEnabled())
    {
      oLog.debug("lookupDef(): " + cacheKey);
    }
    synchronized(gCache)
    {
      // This lookup touches the entry, keeping frequently used associations from being pruned.
      String insKey = gCache.getRSLEntry(cacheKey);
      if (insKey == gEntryNotFound)
      {
        return gRDPNotFound;
      } else
      {
        return
          (DeclarativePageDefinition) gCache.mDefinitions.get(insKey);
      }
    }
  }

  /**
   * Returns the stored instance key, which may be gEntryNotFound or null, without resolving it to
   * a definition.
   */
  public static String lookupInsKey(String aPageName, String aRsListHash)
  {
    if (!gEnabled || gCache.mIsShutdown) return null;
    String cacheKey = key(aPageName, aRsListHash);
    if (oLog.isDebugEnabled())
    {
      oLog.debug("lookupInsKey(): " + cacheKey);
    }
    synchronized(gCache)
    {
      return gCache.getRSLEntry(cacheKey);
    }
  }
  /**
  * Called to check whether the passed name may be a declarative page.
  *
  * @param aName
  *
  * @return true if ok to check, otherwise false.
  */
//----------------------------------------------------------------------
  private static boolean checkBoundaries(String aName)
//----------------------------------------------------------------------
  {
    if (!gEnabled || gCache.mIsShutdown) return false;
    if (aName==null ||
        aName.trim().length()==0)
    {
      return false;
    }
    // Only names with the "Declare_" prefix qualify; the check is case-sensitive.
    if (!aName.startsWith("Declare_"))
    {
      return false;
    }
    if (PropertyReference.reservedPageName(aName))
    {
      return false;
    }
    return true;
  }

  /**
  * Extract the page name from the provided key
  *
  * @param aKey name/ruleset list key
  *
  * @return page name
  */
//----------------------------------------------------------------------
  private static String getPageName(String aKey)
//----------------------------------------------------------------------
  {
    // Takes the part before the delimiter, which key() fills with the page name. A key without
    // sKeyDelim would throw.
    return aKey.substring(0, aKey.indexOf(sKeyDelim));
  }

  /**
  * Removes a changed definition and all ruleset list entries for its
  * page name from the cache.
  *
  * @param aInstance instance page of the changed definition
  * @param aInsKey instance key
  * @param aThread thread
  */
//----------------------------------------------------------------------
  private static void handleDefinitionChange(ClipboardPage aInstance,
                                             String aInsKey, PRThread aThread)
//----------------------------------------------------------------------
  {
    if (!gEnabled || gCache.mIsShutdown) return;
    if (aInsKey==null)
    {
      // When no key is given, it is read from the instance page.
      aInsKey = aInstance.getString("pzInsKey");
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug("handleDefinitionChange(): " + aInsKey);
    }
    boolean removedDef = false;
    int rslEntriesRemoved = 0;
    synchronized(gCache)
    {
      String pageName = null;
      // Removing the definition first also yields its page name, which is needed to clear the RSL
      // entries pointing to it.
      DeclarativePageDefinition def =
        (DeclarativePageDefinition) gCache.mDefinitions.remove(aInsKey);
      if (def!=null)
      {
        pageName = def.getPageName();
        // Returns the definition to the factory pool; it must not be used after this.
        DeclarativePageDefinitionFactory.release(def);
        removedDef = true;
      } else
      if (aInstance!=null)
      {
        // Without a cached definition, the page name on the instance page is used to clear stale
        // RSL entries, including not-found markers.
        pageName = aInstance.getString("pyPageName");
      }
      if (pageName!=null)
      {
        // Take a snapshot of the keys so entries can be removed while
        // scanning them.
        Object[] keys = ObjectArrayFactory.acquire(gCache.mRSLEntries.size());
        gCache.mRSLEntries.keySet().toArray(keys);
        try
        {
          for (int i=0; i<keys.length; i++)
          {
            String key = (String) keys[i];
            if (key!=null &&
                getPageName(key).equals(pageName))
            {
              // Clears entries for this page name under every ruleset list, so the next lookup
              // reloads from the database.
              gCache.removeRSLEntry(key);
              rslEntriesRemoved++;
            }
          }
        }
        finally
        {
          ObjectArrayFactory.release(keys);
        }
      }
    }
    // Logs at info only when something was removed, unless debug logging is on.
    if (oLog.isInfoEnabled() &&
        (removedDef || rslEntriesRemoved>0 || oLog.isDebugEnabled()))
    {
      oLog.info("update/delete to decl page definition " + aInsKey + " caused it to be removed from cache along with " + rslEntriesRemoved + " RSL entries.");
    }
  }

  /**
  * Called to remove from the cache any declarative page definitions that
  * use the changed activity, when rule or access group.
  *
  * @param aInstance
  */
//----------------------------------------------------------------------
  private static void handleExecutableRuleChange(ClipboardPage aInstance)
//----------------------------------------------------------------------
  {
    if (!gEnabled || gCache.mIsShutdown) return;
    if (oLog.isDebugEnabled())
    {
      oLog.debug("noting change to executable rule: "
                   + aInstance.getString("pzInsKey"));
    }
    // The first non-null field among activity, block and access group decides the match; the
    // others are ignored.
    String activityName = aInstance.getStringIfPresent("pyActivityName");
    String blockName = aInstance.getStringIfPresent("pyBlockName");
    String accessGroupName = aInstance.getStringIfPresent("pyAccessGroup");

    StringBuffer buff = null;
    if (oLog.isInfoEnabled())
    {
      // The buffer is only allocated when info logging is on; it stays null otherwise.
      buff = StringBufferFactory.acquire(256);
    }
    synchronized(gCache)
    {
      // take a snapshot of the keys as we remove entries from the map
      // while scanning it.
      Object[] keys = ObjectArrayFactory.acquire(gCache.mDefinitions.size());
      gCache.mDefinitions.keySet().toArray(keys);
      try
      {
        for (int i=0; i<keys.length; i++)
        {
          String key = (String) keys[i];
          if (key==null)
          {
            continue;
          }
          DeclarativePageDefinition dfd

            = (DeclarativePageDefinition)
              gCache.mDefinitions.get(key);
          if (dfd!=null)
          {
            boolean invalidateDef = false;
            if (activityName!=null)
            {
              if (dfd.getActivityName().equals(activityName))
              {
                invalidateDef = true;
              }
            } else
            if (blockName!=null)
            {
              // A when name is compared only for definitions that use a when rule.
              if (dfd.useWhen() &&
                  dfd.getWhen().equals(blockName))
              {
                invalidateDef = true;
              }
            } else if (accessGroupName != null)
            {
              if (accessGroupName.equals(dfd.getAccessGroup()))
              {
                invalidateDef = true;
              }
            }
            if (invalidateDef)
            {
              // Only the definition is removed. RSL entries still hold its key, so lookupDef
              // returns null and the caller reloads it.
              gCache.mDefinitions.remove(key);
              DeclarativePageDefinitionFactory.release(dfd);
              if (buff!=null)
              {
                if (buff.length()>0)
                {
                  buff.append(", ");
                } else
                {
                  buff.append(" ");
                }
                buff.append(key);
              }
            }
          }
        }
      }
      finally
      {
        ObjectArrayFactory.release(keys);
      }
    }

    if (oLog.isInfoEnabled())
    {
      // The buffer is returned to the factory on both branches.
      if (buff.length()>0)
      {
        oLog.info("update/delete of instance " + aInstance.getString("pzInsKey") + " caused the following decl page defs to be removed from the cache:" + StringBufferFactory.exchangeForString(buff));
      } else
      {
        StringBufferFactory.release(buff);
      }
    }
  }

  /**
  * Builds the cache key from the page name and ruleset list hash.
  *
  * @param aPageName page name
  * @param aRsListHash ruleset list key
  *
  * @return combined key
  */
//----------------------------------------------------------------------
  private static String key(String aPageName, String aRsListHash)
//----------------------------------------------------------------------
  {
    // For example, page "Declare_X" with hash "H" gives "Declare_X", then sKeyDelim, then "H".
    return StringUtils.concat(0, aPageName, sKeyDelim, aRsListHash);
  }

//----------------------------------------------------------------------
  public DeclarativePageDefinitionCache()
//----------------------------------------------------------------------
  {
    mRSLEntries = new HashedMap();
    mDefinitions = new HashedMap();
    // Size limit and minimum pruning age come from the constants in DeclarativePageConstants.
    mMRUList = new MostRecentlyUsedList("DeclarePages",
                                        oLog,
                                        gMaximumRulesetListAssociations,
                                        gMinimumPruningAge);
    // Registration is what makes pzShutdown run when the system shuts down.
    ShutdownHandlerRegistry.registerSingleton(this);
    mIsShutdown = false;
  }

//----------------------------------------------------------------------
  public void pzRemoveSelf()
//----------------------------------------------------------------------
  {
    mDefinitions = null;
    mRSLEntries =  null;
    gCache = null;
    gRDPNotFound = null;
    mMRUList = null;
  }


//----------------------------------------------------------------------
  public synchronized void pzShutdown()
//----------------------------------------------------------------------
  {
    // Locks gCache as well as this, to match the lock every static method uses.
    synchronized(gCache)
    {
      Iterator appIter = mDefinitions.values().iterator();
      int count = 0;
      while (appIter.hasNext())
      {
        // Every cached definition goes back to the pool before the map is cleared.
        DeclarativePageDefinitionFactory.release((DeclarativePageDefinition) appIter.next());
        count++;
      }
      oLog.infoForced(StringUtils.concat(0, "Cleared ", Integer.toString(count), " cached Rule-Declare-Pages from memory."));
      mDefinitions.clear();
      oLog.infoForced(StringUtils.concat(0, "Cleared ", Integer.toString(mRSLEntries.size()), " cached Rule-Declare-Pages ruleset list associations from memory."));
      mRSLEntries.clear();
      mMRUList.cleanForReuse();
      // Once this is set, all entry points return early or report the cache as disabled.
      mIsShutdown = true;
    }
  }



//----------------------------------------------------------------------
  private String getRSLEntry(String aKey)
//----------------------------------------------------------------------
  {
    return getRSLEntry(aKey, true);
  }

//----------------------------------------------------------------------
  private String getRSLEntry(String aKey, boolean aTouch)
//----------------------------------------------------------------------
  {
    // A null result means no association exists; a gEntryNotFound result means the lookup already
    // failed.
    RSLEntry entry = (RSLEntry) mRSLEntries.get(aKey);
    if (entry!=null)
    {
      if (aTouch)
      {
        entry.touch();
      }
      return entry.getDefinition();
    } else
    {
      return null;
    }
  }

  /**
  * Called to handle situations where the definition cannot be found
  * among the loaded definitions.
  * <p>
  * Attempts to locate an instance that would be used as the
  * definition.  Caches definition if found, otherwise records that it
  * was not found.
  *
  * @param aThread thread where database activity should be done
  * @param aPageName page name
  * @param aRsListHash ruleset list hash
  *
  * @return the definition, or gRDPNotFound
  */
//----------------------------------------------------------------------
  private DeclarativePageDefinition loadDefinition(PRThread aThread, String aPageName, String aRsListHash)
//----------------------------------------------------------------------
  {
    DeclarativePageDefinition def = null;

    HashStringMap keys = new HashStringMap();
    keys.putString("pxObjClass", "Rule-Declare-Pages");
    keys.putString("pyPageName", aPageName);
    // Callers already hold the gCache lock; this also locks this, which is the same object when
    // called through gCache.
    synchronized(this)
    {
      ClipboardPage instance = null;
      try
      {
        // The lookup uses only class and page name; the ruleset list hash is used only to key the
        // stored result.
        instance = ((DatabaseImpl) aThread.getDatabase()).open(keys, false);
      }
      catch (DatabaseException ex)
      {
        // The database failure is rethrown unchecked and nothing is cached, so the next call tries
        // again.
        throw new PRRuntimeException("caught DatabaseException while trying to open Rule-Declare-Pages " + aPageName + ": " + ex.getMessage());
      }
      if (instance == null)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("loadAndCacheDefinition(): Not found.");
        }
        // Record that the instance has not been found so we don't try
        // anymore.
        def = gRDPNotFound;
        storeRSLEntry(key(aPageName, aRsListHash), gEntryNotFound);
      } else
      {
        String insKey = instance.getString("pzInsKey");
        if (oLog.isDebugEnabled())
        {
          oLog.debug("loadAndCacheDefinition(): Found "
                       + insKey + " in "
                       + instance.getString("pyRuleSet")
                       + ":"
                       + instance.getString("pyRuleSetVersion"));
        }
        // The same instance can be reached through several ruleset lists, so an already cached
        // definition is reused instead of acquiring a second one.
        def = (DeclarativePageDefinition) gCache.mDefinitions.get(insKey);
        if (def==null)
        {
          def = DeclarativePageDefinitionFactory.acquire(insKey, instance, aThread);
        }
        gCache.mDefinitions.put(insKey, def);
        storeRSLEntry(key(aPageName, aRsListHash), insKey);
      }
    }
    if (oLog.isInfoEnabled())
    {
      if (def==gRDPNotFound)
      {
        oLog.info("loadDefinition(): page named " + aPageName + " not found.");
      } else
      {
        oLog.info("loadDefinition(): " + def.toString());
      }
    }
    return def;
  }

//----------------------------------------------------------------------
  private void removeRSLEntry(String aKey)
//----------------------------------------------------------------------
  {
    RSLEntry entry = (RSLEntry) mRSLEntries.remove(aKey);
    mMRUList.remove(entry);
  }

//----------------------------------------------------------------------
  private void storeRSLEntry(String aKey, String aValue)
//----------------------------------------------------------------------
  {
    // The entry is added to both the map and the MRU list so the two stay aligned for pruning.
    RSLEntry entry = new RSLEntry(aKey, aValue);
    mRSLEntries.put(aKey, entry);
    mMRUList.add(entry);
  }



  /**
   * Creates the marker before the cache so that gRDPNotFound exists as soon as the class is
   * loaded.
   */
  static
  {
    gRDPNotFound = new DeclarativePageDefinition();
    gCache = new DeclarativePageDefinitionCache();
  }
}
