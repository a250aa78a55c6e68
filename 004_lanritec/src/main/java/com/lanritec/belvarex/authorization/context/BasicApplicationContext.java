/*
 * Holds the authorization context for one access group: its application name and version, a
 * read-only rule set list, an unmodifiable role list, and a per-class cache of access entries
 * built from those roles. A private constructor builds one bootstrap instance, kept in a static
 * field. The protected constructor and updateDefinition() read an access group clipboard page,
 * while updateApplication() rebuilds only the rule set list from the stored page. Each replacement
 * raises a change count under the object lock, and getAccess() checks that count so that entries
 * built from replaced roles are not cached. registerUse() and deregisterUse() keep a use count,
 * adding the instance to GlobalContextCache on the first use and removing it when the count
 * returns to zero; each localized edition holds one use.
 */
package com.lanritec.belvarex.authorization.context;

import com.lanritec.belvarex.authorization.Authorization;
import com.lanritec.belvarex.authorization.AuthorizationUtils;
import com.lanritec.belvarex.authorization.IAuthorizationContext;
import com.lanritec.belvarex.authorization.access.AccessCacheEntry;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.priv.IRegisteredInstance;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.authorization.ContextHash;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.util.PRCryptoUtils;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;
import com.lanritec.belvarex.util.RulesetList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * <p>This is a utility class that wraps a Context-specific ruleset list 
 * and role set access tracking.</p>
 *
 * <p>An instance of this class observes this lifecycle:</p>
 * <ol>
 * <li>Instance created</li>
 * <li>registerUse() is called - This instance is considered in use.</li>
 * <li>Zero or more updateDefinition(), registerUse() and deregisterUse()
 *     calls are made, in any order</li>
 * <li>When deregisterUse() leaves the use count at zero, this instance is
 *     deregistered from the GlobalContextCache.</li>
 * </ol>
 *
 */
public class BasicApplicationContext
implements IContextInternal, IRegisteredInstance
{
   public static final String COPYRIGHT =
      "Copyright (c) 2003  Example Corp.";
   public static final String VERSION =
      ModuleVersion.register("$Id: BasicApplicationContext.java,v 1.12 2007/03/15 17:28:57 jdoe Exp $");
   
   /**
    * The logger is built from this class's Class object, which classForName() loads and stores in
    * cachedBasicApplicationContextClass. That field has no initializer, so it is still null here
    * and the lookup runs.
    */
   private static final LogHelper oLog = new LogHelper(BasicApplicationContext.cachedBasicApplicationContextClass == null ? (BasicApplicationContext.cachedBasicApplicationContextClass = classForName("com.lanritec.belvarex.authorization.context.BasicApplicationContext")) : BasicApplicationContext.cachedBasicApplicationContextClass);
   
   /**
    * Returned by getBootstrapContext(). It is declared after oLog so that the logger exists when
    * the private constructor runs, and pzRemoveSelf() sets it to null.
    */
   private static BasicApplicationContext oInitialization = new BasicApplicationContext();
   /**
    * Set from the definition page's pyAccessGroup property, or to the fixed bootstrap role name.
    */
   private final String mName;
   
   private String mAppName;
   private String mAppVersion;
   private RulesetList mDefinedList;
   private List mRoles;
   /**
    * Maps a class name to its AccessCacheEntry. The map is synchronized because getAccess() and
    * clearAccessCache() use it without the object lock. updateDefinition() clears it whenever it
    * installs new roles.
    */
   private Map mAccessCache = Collections.synchronizedMap(new HashMap());
   /**
    * Maps a locale to its LocalizedApplicationContext. The edition methods guard it with both the
    * object lock and the map's own lock.
    */
   private Map mLocalizedEditions = new HashMap();
   
   private ClipboardPage mAccessGroupDefinition;
   private String mApplicationPath;
   /**
    * Raised each time the rule set list or roles are replaced; getAccess() compares it before and
    * after building an entry.
    */
   private int nChangeCount = 0;
   /**
    * getContextHash() returns this hash and mAccessGroup for levels 3 and 2. Both are passed to
    * ContextUtils on each rebuild; in the bootstrap both hold the digest of the same rule set list
    * text.
    */
   private final ContextHash mApplication;
   private final ContextHash mAccessGroup;
   /**
    * Number of outstanding successful registerUse() calls, guarded by the object lock.
    */
   private int mInUseCount;
   /**
    * Passed to ContextUtils on each rebuild. getProductionRuleSetList() returns this same list,
    * not a copy.
    */
   private final List mProductionRuleSets;
   /**
    * Passed to ContextUtils on each rebuild and read back by getApplicationKey() and
    * getAccessGroupKey(); the bootstrap sets both keys to null.
    */
   private final PulseKeyInfo mKeysForPulse;

   // static methods

   public static void pzInitializeSelf()
   {
      // Replaces the bootstrap instance. The new constructor registers the new instance again as a
      // shutdown singleton.
      oInitialization = new BasicApplicationContext();
   }

   public final void pzShutdown()
   {
      // nothing to do on shutdown
   }

   /**
    * Clears the access cache and the edition map before dropping them, releases the other
    * references under the lock, and then clears the static bootstrap reference.
    */
   public final void pzRemoveSelf()
   {
      synchronized(this)
      {
         mAppName = null;
         mAppVersion = null;
         mDefinedList = null;
         if (mRoles != null)
            mRoles = null;
         if (mAccessCache != null)
         {
            mAccessCache.clear();
            mAccessCache = null;
         }
         if (mLocalizedEditions != null)
         {
            mLocalizedEditions.clear();
            mLocalizedEditions = null;
         }
         mAccessGroupDefinition = null;
         mApplicationPath = null;
         // mProductionRuleSets is final, so it can only be emptied, not released.
         if (mProductionRuleSets != null)
            mProductionRuleSets.clear();
      }
      oInitialization = null;
   }

   /**
    * Builds the bootstrap context. It has the fixed "Pega-RULES:" rule set and the single role
    * "BelvaRex:System-Bootstrap", and both hashes are taken from that one list.
    */
   private BasicApplicationContext()
   {
      mAccessGroupDefinition = null;
      mInUseCount = 0;
      mProductionRuleSets = new ArrayList();
      mKeysForPulse = new PulseKeyInfo();
      mApplication = new ContextHash();
      mAccessGroup = new ContextHash();
      mName = "BelvaRex:System-Bootstrap";
      mAppName = "BelvaRex";
      // The version is major.minor, with each part parsed as an integer, so "05" and "2" give
      // "5.2"; a non-numeric part throws NumberFormatException.
      mAppVersion =
         new StringBuffer().append(Integer.parseInt(
            BuildInfo.getMajorVersion())).append(".").append(Integer.parseInt(
            BuildInfo.getMinorVersion())).toString();
      ArrayList alStartup = new ArrayList();
      // A bad startup rule set spec is only logged at debug level, which leaves the list empty.
      try
      {
         alStartup.add(RuleSetSpecificationImpl.getInstance("Pega-RULES:"));
      }
      catch (BadRulesetException brsEx)
      {
         oLog.debug("error adding Pega-RULES", brsEx);
      }
      RulesetList rslApp = null;
      // The error message treats this list as unlocalized, so a locale error here is rethrown
      // unchecked instead of being handled.
      try
      {
         rslApp =
               RulesetList.getReadOnlyList(alStartup, Locale.getDefault().toString(), false);
      }
      catch (InvalidLocaleException ilEx)
      {
         throw new PRRuntimeException("Got localization error while creating unlocalized RuleSet list", ilEx);
      }
      mDefinedList = rslApp;
      mApplication.setHash(PRCryptoUtils.digestString(rslApp.toString()));
      mAccessGroup.setHash(PRCryptoUtils.digestString(rslApp.toString()));
      ArrayList alRoles = new ArrayList();
      alRoles.add("BelvaRex:System-Bootstrap");
      mRoles = Collections.unmodifiableList(alRoles);
      mKeysForPulse.mAccessGroupKey = null;
      mKeysForPulse.mApplicationKey = null;
   
      mApplicationPath = "webwb";
      // Runs on every construction, including the one made by pzInitializeSelf().
      ShutdownHandlerRegistry.registerSingleton(this);
   }

   /**
    * The final fields are assigned first because updateDefinition() passes the hashes, the
    * production list and the key holder to ContextUtils. mName is read only afterwards, so a
    * definition with no application name fails with LegacyConfigurationException before the name
    * is read.
    */
   protected BasicApplicationContext(PRThread aThread, ClipboardPage aDefinition)
      throws BadRulesetException, 
             LegacyConfigurationException, 
             InvalidConfigurationException
   {
      mInUseCount = 0;
      mProductionRuleSets = new ArrayList();
      mKeysForPulse = new PulseKeyInfo();
      mApplication = new ContextHash();
      mAccessGroup = new ContextHash();
      updateDefinition(aThread, aDefinition);
      mName = aDefinition.getString("pyAccessGroup");
   }

   public static final IAuthorizationContext getBootstrapContext()
   {
      return oInitialization;
   }

   public String getAccessGroupName()
   {
      return mName;
   }

   /**
    * Reads the field under the lock so the caller sees the list last installed by
    * updateDefinition() or updateApplication().
    */
   public RulesetList getRuleSetList()
   {
      RulesetList mDefinedList;
      synchronized(this)
      { mDefinedList = this.mDefinedList; }
      return mDefinedList;
   }

   public com.lanritec.belvarex.authorization.access.AccessCacheEntry getAccess(String aClassName)
   {
      // Two threads missing on the same class can each build an entry;
      // the later put wins. Both entries are built from the same roles, so either one is usable.
      AccessCacheEntry aceClass = (AccessCacheEntry)mAccessCache.get(aClassName);
      if (aceClass != null)
         return aceClass;
      // Reads mRoles and the change count under this object's lock. An entry built while
      // updateDefinition() is swapping roles may use the old list, so it is cached only if the
      // change count is still the same when it is put.
      List lstRoles;
      int nCount;
      synchronized(this)
      {
         lstRoles = mRoles;
         nCount = nChangeCount;
      }
      // The entry is built outside the lock so that a slow build does not block other readers.
      // Example: a thread reads count 4, then another thread's updateDefinition() raises the count
      // to 5 and clears the cache. The first thread's entry is returned to its caller but not
      // stored.
      aceClass = AccessCacheEntry.build(aClassName, lstRoles);
      synchronized(this)
      {
         if (nCount == nChangeCount)
            mAccessCache.put(aClassName, aceClass);
      }
      return aceClass;
   }

   /**
    * Takes one use for each distinct locale, which keeps this context in GlobalContextCache while
    * any edition exists. It returns false, and stores nothing, if the locale is already present or
    * registerUse() fails. Locks are taken as the object first and then the map, the same order
    * used by the other edition methods.
    */
   protected boolean registerLocalizedEdition(LocalizedApplicationContext aLocalized)
   {
      synchronized(this)
      {
         synchronized(mLocalizedEditions)
         {
            if (!mLocalizedEditions.containsKey(aLocalized.getLocale()))
            {
               boolean bRegister = registerUse();
               if (bRegister)
                  mLocalizedEditions.put(aLocalized.getLocale(), aLocalized);
               return bRegister;
            }
            else
               return false;
         }
      }
   }

   /**
    * Gives back a use only if the locale is registered, so a second call for the same locale does
    * not lower the count again. If this brings the count to zero, the context leaves
    * GlobalContextCache.
    */
   protected void deregisterLocalizedEdition(LocalizedApplicationContext aLocalized)
   {
      synchronized(this)
      {
         synchronized(mLocalizedEditions)
         {
            if (mLocalizedEditions.containsKey(aLocalized.getLocale()))
            {
               deregisterUse();
               mLocalizedEditions.remove(aLocalized.getLocale());
            }
         }
      }
   }

   /**
    * Returns null when no edition is registered for the locale.
    */
   public LocalizedApplicationContext getLocalizedEdition(String aLocale)
   {
      LocalizedApplicationContext lacEdition = null;
      synchronized(this)
      {
         synchronized(mLocalizedEditions)
         {
            lacEdition = (LocalizedApplicationContext)mLocalizedEditions.get(aLocale);
         }
      }
      return lacEdition;
   }

   public String getApplicationName()
   {
      String mAppName;
      synchronized(this)
      { mAppName = this.mAppName; }
      return mAppName;
   }

   public String getApplicationVersion()
   {
      String mAppVersion;
      synchronized(this)
      { mAppVersion = this.mAppVersion; }
      return mAppVersion;
   }

   public ClipboardPage getAccessCacheSnapshot(PRThread aThread)
   {
      // The result holds one child page per cached class, each with the class name and whatever
      // the entry's dump() writes.
      ClipboardPage cpCache = aThread.getPage("");
      // Walks a copy of the map taken while holding its lock, so other threads may add or remove
      // entries during the walk.
      Map mapCopy;
      synchronized(mAccessCache)
      {
         mapCopy = new HashMap(mAccessCache);
      }
      Iterator iter = mapCopy.keySet().iterator();
      int         idx = 0;
      while (iter.hasNext())
      {
         String   className = (String)iter.next();
         // Null keys are skipped before the index is raised, so the child names stay gap-free:
         // Class_1, Class_2 and so on, in the copy's iteration order.
         if (className == null)
            continue;
         String   cn = new StringBuffer().append("Class_").append(++idx).toString();
         ClipboardPage classPage = aThread.getPage("");
         classPage.putString("className", className);
         AccessCacheEntry act = (AccessCacheEntry)mapCopy.get(className);
         act.dump(aThread.getRequestor(), classPage);
         cpCache.putPage(cn, classPage);
      }
      return cpCache;
   }

   /**
    * Exact string match against the current role list.
    */
   public boolean hasRole(String aRoleName)
   {
      boolean contains;
      synchronized(this)
      { contains = mRoles.contains(aRoleName); }
      return contains;
   }

   /**
    * There is no reset behavior for this context, so this always reports false.
    */
   public boolean reset()
   {
      return false;
   }

   /**
    * This context's rule set and role lists come only from its definition page, so this and the
    * other alter methods refuse with an unchecked exception.
    */
   public boolean alterRuleSetList(int aAlterMode, List aInput, boolean aKeepPersonal)
   {
      throw new IllegalStateException("BasicApplicationContent instances may not be modified");
   }

   public boolean alterRoleList(int aAlterMode, List aInput)
   {
      throw new IllegalStateException("BasicApplicationContent instances may not be modified");
   }

   /**
    * Returns the unmodifiable list itself. updateDefinition() replaces the list rather than
    * changing it, so a list already returned stays as it was.
    */
   public List getRoles()
   {
      List mRoles;
      synchronized(this)
      { mRoles = this.mRoles; }
      return mRoles;
   }

   /**
    * Only the rule set list is read under the lock; the name, application fields and roles are
    * read directly.
    */
   public String toString()
   {
      RulesetList rslReference = null;
      synchronized (this) {
         rslReference = mDefinedList;
      }
      return new StringBuffer().append("BasicApplicationContext for ")
       .append(mName).append("(").append(mAppName).append(" ")
       .append(mAppVersion).append(") RuleSets = ").append(rslReference.toString())
       .append("; Roles = ").append(mRoles.toString()).toString();
   }

   public boolean alterRuleSetEntry(String aOriginal, String aReplacement)
   {
      throw new IllegalStateException("BasicApplicationContent instances may not be modified");
   }

   /**
    * Copies the stored access group definition onto the requestor's AccessGroup page and then
    * derives requestor properties from it: work pools, develop rule set and version, home
    * directory, portal and authentication timeout. It ends by passing the thread's context
    * properties to the Authorization handle. It reads the definition stored by updateDefinition().
    */
   public void applyApplicationProperties(PRThread aThread)
   {
      ClipboardPage cpCommonAG = aThread.getRequestor().getPage("AccessGroup");
      ClipboardPage cpDefReference = null;
      synchronized(this)
      { cpDefReference = mAccessGroupDefinition; }
      cpCommonAG.replace(cpDefReference);
      ClipboardPage cpRequestor = aThread.getRequestorPage();
      cpRequestor.putString("pxCurrentWorkPool", cpCommonAG.getString("pyCurrentWorkPool"));
      Iterator iterWorkPools = cpCommonAG.getProperty("pyUserWorkPools").iterator();
      ClipboardProperty propReqPageWorkPools = cpRequestor.getProperty("pyUserWorkPools");
      // Cleared first so that pools from an earlier access group do not remain; null entries are
      // skipped.
      propReqPageWorkPools.clearValue();
      while (iterWorkPools.hasNext())
      {
         ClipboardProperty propWorkPool = (ClipboardProperty)iterWorkPools.next();
         if (propWorkPool != null)
            propReqPageWorkPools.add(propWorkPool);
      }
      cpRequestor.putString("pxDevelopRuleSet", cpCommonAG.getString("pyDevelopRuleSet"));
      cpRequestor.putString("pxDevelopVersion", cpCommonAG.getString("pyDevelopVersion"));
      String sHomeDir = cpCommonAG.getString("pyHomeDirectory");
      // The home directory is normalized to forward slashes and a leading slash: empty becomes
      // "/webwb", and "web\wb" becomes "/web/wb". The normalized value is also written back to the
      // AccessGroup page.
      if (sHomeDir.equals(""))
      {
         sHomeDir = "/webwb";
      }
      else
      {
         sHomeDir = sHomeDir.replace('\\', '/');
         if (sHomeDir.charAt(0) != '/')
            sHomeDir = new StringBuffer().append('/').append(sHomeDir).toString();
      }
      cpCommonAG.putString("pyHomeDirectory", sHomeDir);
      cpRequestor.putString("pxHomeDirectory", sHomeDir);
      cpRequestor.putString("pxPortal", cpCommonAG.getString("pyPortal"));
      String sTimeout = cpCommonAG.getString("pyAuthenticationTimeout");
      cpRequestor.putString("pxAuthenticationTimeout", sTimeout);
      // A blank or whitespace-only timeout sets -1, "30" sets 30, and a non-numeric value such as
      // "10m" is logged and also sets -1.
      if (sTimeout.trim().equals(""))
         ((PRRequestorImpl)aThread.getRequestor()).getAuthentication().setTimeoutInterval(-1);
      else
         try
         {
            ((PRRequestorImpl)aThread.getRequestor()).getAuthentication().setTimeoutInterval(Integer.parseInt(sTimeout));
         }
         catch (NumberFormatException e)
         {
            oLog.error(new StringBuffer().append("Invalid authentication timeout interval - ignoring \"").append(sTimeout).append("\"").toString());
            
            ((PRRequestorImpl)aThread.getRequestor()).getAuthentication().setTimeoutInterval(-1);
         }
      ((Authorization)aThread.getRequestor().getAuthorizationHandle()).setThreadAppContextProperties(aThread.getRequestor(), aThread.getName(), aThread.getThreadPage());
   }

   /**
    * Builds the rule set and role lists outside the lock, then installs every field in one
    * synchronized block so readers never see a mix of old and new values. The change count is
    * raised and the cache cleared in that same block, which lets getAccess() discard entries built
    * from old roles. A null or empty pyDefaultAppName is rejected before ContextUtils is called or
    * any field changes.
    */
   protected void updateDefinition(PRThread aThread, ClipboardPage aDefinition)
      throws BadRulesetException, 
             LegacyConfigurationException, 
             InvalidConfigurationException
   {
      String sAppName = aDefinition.getString("pyDefaultAppName");
      String sAppVersion = aDefinition.getString("pyDefaultAppVersion");
      ClipboardProperty propRoles = aDefinition.getProperty("pyUserRoles");
      if ((sAppName != null) && (!sAppName.equals("")))
      {
         List lstRuleSets = ContextUtils.getRuleSetListForAccessGroup(aThread,
            aDefinition, 
            mApplication, 
            mAccessGroup, 
            mProductionRuleSets, 
            mKeysForPulse);
         RulesetList rslApp = null;
         try
         {
            rslApp =
                  RulesetList.getReadOnlyList(lstRuleSets, Locale.getDefault().toString(), false);
         }
         catch (InvalidLocaleException ilEx)
         {
            oLog.fatal("ASSERTION FAILED: Got localization error while creating unlocalized RuleSet list", ilEx);
         }
         ArrayList alRoles = new ArrayList(propRoles.size());
         // Clipboard list values are indexed from 1, so three roles are read at indexes 1, 2 and
         // 3.
         for (int i = 1; i <= propRoles.size(); i++)
         {
            alRoles.add(propRoles.getStringValue(i));
         }
         synchronized(this)
         {
            mAppName = sAppName;
            mAppVersion = sAppVersion;
            mAccessGroupDefinition = aDefinition;
            mApplicationPath = AuthorizationUtils.getApplicationPath(aDefinition);
            mDefinedList = rslApp;
            mRoles = Collections.unmodifiableList(alRoles);
            nChangeCount++;
            mAccessCache.clear();
         }
      }
      else
         throw new LegacyConfigurationException();
   }

   /**
    * Rebuilds only the rule set list from the stored definition page. Roles are unchanged, so the
    * access cache is kept, but the change count still rises.
    */
   protected void updateApplication(PRThread aThread)
      throws BadRulesetException, InvalidConfigurationException
   {
      List lstRuleSets = ContextUtils.getRuleSetListForAccessGroup(aThread,
         mAccessGroupDefinition, 
         mApplication, 
         mAccessGroup, 
         mProductionRuleSets, 
         mKeysForPulse);
      RulesetList rslApp = null;
      try
      {
         rslApp =
               RulesetList.getReadOnlyList(lstRuleSets, Locale.getDefault().toString(), false);
      }
      catch (InvalidLocaleException ilEx)
      {
         oLog.fatal("ASSERTION FAILED: Got localization error while creating unlocalized RuleSet list", ilEx);
      }
      synchronized(this)
      {
         mDefinedList = rslApp;
         nChangeCount++;
      }
   }

   public int getChangeCount()
   {
      int nChangeCount;
      synchronized(this)
      { nChangeCount = this.nChangeCount; }
      return nChangeCount;
   }

   /**
    * Level 2 gives the access group hash, level 3 the application hash, and any other level null.
    * Both objects stay the same instances for the life of this context.
    */
   public ContextHash getContextHash(int aLevel)
   {
      switch (aLevel)
      {
         case 2:
            return mAccessGroup;

         case 3:
            return mApplication;
      }
      return null;
   }

   /**
    * On the first use this context is added to GlobalContextCache. If that fails, the count stays
    * at zero and false is returned, so a later call tries again; later uses only raise the count.
    */
   public boolean registerUse()
   {
      boolean bSuccessful = true;
      synchronized(this)
      {
         if (mInUseCount == 0)
            bSuccessful = GlobalContextCache.registerBasicAppContext(this);
         if (bSuccessful)
            mInUseCount++;
      }
      return bSuccessful;
   }

   /**
    * Each call must match a successful registerUse(). The call that brings the count to zero
    * removes this context from GlobalContextCache.
    */
   public void deregisterUse()
   {
      synchronized(this)
      {
         mInUseCount--;
         if (mInUseCount == 0)
            GlobalContextCache.deregisterBasicAppContext(this);
      }
   }

   /**
    * There is no state to passivate, so this returns null.
    */
   public Map passivateData()
   {
      return null;
   }

   /**
    * Copies the keys into a new list, so callers can change the result without touching the map.
    */
   public List getRegisteredLocales()
   {
      ArrayList alLocales = null;
      synchronized(this)
      {
         Object oKeys[] = mLocalizedEditions.keySet().toArray();
         alLocales = new ArrayList(oKeys.length);
         for (int i = 0; i < oKeys.length; i++)
            alLocales.add(oKeys[i]);
      }
      return alLocales;
   }

   /**
    * Returns the internal list itself, not a copy.
    */
   public List getProductionRuleSetList()
   {
      return mProductionRuleSets;
   }

   /**
    * Read without the lock from the key holder shared with ContextUtils.
    */
   public String getApplicationKey()
   {
      return mKeysForPulse.mApplicationKey;
   }

   public String getAccessGroupKey()
   {
      return mKeysForPulse.mAccessGroupKey;
   }

   public String getApplicationPath()
   {
      String mApplicationPath;
      synchronized(this)
      { mApplicationPath = this.mApplicationPath; }
      return mApplicationPath;
   }

   /**
    * Clears the map without the object lock and without raising the change count, so a getAccess()
    * build already under way may still store its entry afterwards.
    */
   public void clearAccessCache()
   {
      mAccessCache.clear();
   }

   /**
    * Holder with two public fields, shared with ContextUtils through the rebuild calls and read by
    * the two key getters.
    */
   class PulseKeyInfo
   {

      public String mApplicationKey;
      public String mAccessGroupKey;

      PulseKeyInfo()
      {
      }
   }
   
   /**
    * Convert a String class name into the java.lang.Class representation,
    * reporting a missing class as a NoClassDefFoundError.
    */
   static Class classForName(String className)
   {
   	// The checked exception becomes an Error so that the static logger initializer can call this
   	// method.
   	try
   	{
   		return Class.forName(className);
   	}
   	catch (ClassNotFoundException cnfe)
   	{
   		throw new NoClassDefFoundError(cnfe.getMessage());
   	}
   }
   
   /**
    * Cached Class object for this class, filled in when the logger is created.
    */
   static Class cachedBasicApplicationContextClass;
}
