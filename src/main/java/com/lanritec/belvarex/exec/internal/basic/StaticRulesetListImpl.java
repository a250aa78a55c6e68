/*
 * Builds, converts and caches ruleset lists for one tenant. There is one instance per tenant name,
 * kept in a static map and fetched through getInstance. Lists are made from a saved context map,
 * from lists that mix strings and specifications, or from an application stack. The concrete
 * subtype comes from guessRulesetListTypeForBelvaRexVersion, which returns the app-centric type
 * whenever the current authorization context supports it and otherwise reads the base ruleset's
 * major and minor version. Read-only lists are shared through a concurrent map for lists without
 * personal rulesets and a bounded MRU map, locked on itself, for lists with them, while noteChange
 * evicts entries when ruleset name or version rules change.
 */
package com.lanritec.belvarex.exec.internal.basic;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.AppCentricRulesetList;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.RulesetListBuilder;
import com.lanritec.belvarex.exec.external.basic.StaticRulesetList;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.exec.internal.util.UserSpecializationsImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.MostFrequentlyUsedMap;
import com.lanritec.belvarex.priv.collections.map.MostRecentlyUsedMap;
import com.lanritec.belvarex.priv.factory.HashStringMapFactory;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class StaticRulesetListImpl implements StaticRulesetList
{
  private final static String VERSION = ModuleVersion.register("$Id: StaticRulesetListImpl.java 161930 2015-11-05 15:27:12Z jsample $");

  private static final LogHelper oLog = new LogHelper(StaticRulesetListImpl.class);

  /**
   * Holds Boolean answers from doesRuleSetNameExist keyed by ruleset name, capped at 1000 entries.
   * Every read, write and eviction synchronizes on the map itself.
   */
  private final MostFrequentlyUsedMap gExistsCache = new MostFrequentlyUsedMap(1000, oLog);

  /**
   * Shared read-only lists without personal rulesets, keyed by localized hash. Writers use
   * putIfAbsent, so when two threads build the same list, both return the first one stored.
   */
  private final ConcurrentHashMap<String, RulesetList> gCache = new ConcurrentHashMap<String, RulesetList>();
  /**
   * Read-only lists that contain personal rulesets, kept apart from gCache in a bounded MRU map.
   * This map is not concurrent, so every access in this class synchronizes on it.
   */
  private final MostRecentlyUsedMap gMRUPersonalCache = new MostRecentlyUsedMap("rulesetlist/personalcache", 100,
      30, oLog, false);
  /**
   * Maps each tenant name to its single instance. The default shared tenant's instance walks this
   * map in noteChange to forward changes to every other tenant.
   */
  private static final ConcurrentMap<String, StaticRulesetListImpl> oTenantInstances = new ConcurrentHashMap<String, StaticRulesetListImpl>();

  /**
   * Tenant this instance serves, set only by the constructor; noteChange compares it
   * case-insensitively with the default shared tenant's name.
   */
  private String mTenantId;

  private String getTenantId()
  {
    return mTenantId;
  }

  /**
   * The tenant name comes from the current thread's requestor; a missing thread or a null or empty
   * name falls back to the default shared tenant. Two threads may both build an instance for an
   * unseen tenant, but putIfAbsent keeps only the first and the final get returns that stored one,
   * so all callers share it.
   */
  public static StaticRulesetListImpl getInstance()
  {
	PRThread prthread = ThreadContainer.get();
	String tenantId = null;
	if (prthread != null) {
		tenantId = ((IPRRequestor)prthread.getRequestor()).getTenantName();
	}
	if (tenantId == null || tenantId.equals("")) {
		tenantId= TenantIdentifier.oDefaultShared.getTenantName();
	}
    if (!oTenantInstances.containsKey(tenantId))
    {
      StaticRulesetListImpl srsl = new StaticRulesetListImpl(tenantId);
      oTenantInstances.putIfAbsent(tenantId, srsl);
    }
    return oTenantInstances.get(tenantId);
  }

  /**
   * Rebuilds a list from a map of saved fields. mSpecialized and mReadOnly must be present
   * Booleans, because unboxing a missing value throws NullPointerException, and mClass must be a
   * non-null class name.
   */
  @Override
  public RulesetList activate(Map context)
  {
    boolean specialized = ((Boolean) context.get("mSpecialized"));
    boolean readOnly = ((Boolean) context.get("mReadOnly"));
    String rslClass = (String) context.get("mClass");
    String localeID = (String) context.get("mLocale");
    String deviceID = (String) context.get("mDevice");
    // mTenantID is optional; when it is absent the default shared tenant identifier is used,
    // otherwise the tenant information cache resolves the identifier for that name.
    String sTenantID = context.containsKey("mTenantID")?(String) context.get("mTenantID"):null;

    PRRuntimeException activationEx;
    RulesetList rsl = null;
    String errorMsg = null;

    UserSpecializations spec = null;
    try
    {
      spec = new UserSpecializationsImpl(PREngineProvider.getExec().createClientDevice(deviceID),
          PREngineProvider.getExec().ctorBasicLocale(localeID), sTenantID == null?TenantIdentifier.oDefaultShared:PREngineProvider.getSession().getTenantInformationCache().getInfoForName(sTenantID).getTenantIdentifier());
    }
    catch (InvalidLocaleException e)
    {
      // An invalid locale is only logged, so spec stays null and the list below is built with null
      // specializations.
      oLog.error(e);
    }
    // The subtype is chosen by exact match of mClass against the fully qualified class names. The
    // app-centric list takes mUnlocalizedList in its constructor, while the other two types
    // receive it by append just below.
    if (rslClass.equals(StandardRulesetListImpl.class.getName()))
    {
      rsl = new StandardRulesetListImpl(spec, specialized);
    }
    else if (rslClass.equals(ApplicationRulesetListImpl.class.getName()))
    {
      rsl = new ApplicationRulesetListImpl(spec, specialized);
    }
    else if (rslClass.equals(AppCentricRulesetListImpl.class.getName()))
    {
      rsl = new AppCentricRulesetListImpl((List) context.get("mUnlocalizedList"), spec, specialized);
    }
    else
    {
      errorMsg = "Unrecognized RulesetList Type " + rslClass + " encountered during activation";
    }

    if (rsl != null && !(rslClass.equals(AppCentricRulesetListImpl.class.getName())))
    {
      rsl.append((List) context.get("mUnlocalizedList"));
    }

    // Read-only conversion goes through the three-argument getReadOnlyList with the specialized
    // flag as the localize flag, so the list returned may be an existing cached instance rather
    // than the one just built.
    if (readOnly && rsl != null && !(rslClass.equals(AppCentricRulesetListImpl.class.getName())))
    {
      rsl = getReadOnlyList(rsl, spec, specialized);
    }

    if ((errorMsg == null) && (rsl != null))
    {
      return rsl;
    }
    else
    {
      // Before throwing, the requestor page gets pxStopPending set to "true" when a thread exists.
      // The generic message is used only when errorMsg is null.
      PRThread thread = ThreadContainer.get();
      if (thread != null) thread.getRequestorPage().putString("pxStopPending", "true");
      activationEx = new PRRuntimeException(errorMsg == null ? "Unknown error activating RulesetList" : errorMsg);
      throw activationEx;
    }
  }

  /**
   * Every entry must already be a RuleSetSpecification, since each is cast. The method returns
   * false and leaves the list unchanged when any entry has the base ruleset name; otherwise it
   * appends the cached specification for that name and returns true. A BadRulesetException for
   * this fixed name is turned into an Error.
   */
  @Override
  public boolean addBaseRulesetToList(List aList)
  {

    for (int i = 0; i < aList.size(); i++)
    {
      RuleSetSpecification spec = (RuleSetSpecification) aList.get(i);
      if (spec.getName().equals("Pega-RULES"))
        return false;
    }

    try
    {
      aList.add(PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance("Pega-RULES"));

      return true;
    }
    catch (BadRulesetException ex)
    {
      throw new Error("Logic error--cannot create ruleset from base ruleset name!");
    }
  }

  /**
   * Converts an unknown RSS value to an RSS object
   */
  @Override
  public RuleSetSpecification convert(Object aUnknownRss)
  {
    // A null input, an empty string or a string that fails to parse gives null. Strings are
    // trimmed before the cached specification lookup, while parse failures and unexpected types
    // are logged. A RuleSetSpecification is returned as given.
    if (aUnknownRss != null)
    {
      if (aUnknownRss instanceof String)
      {
        String aRssString = (String) aUnknownRss;
        if ((aRssString != null) && (aRssString.length() > 0))
        {
          try
          {
            return PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aRssString.trim());
          }
          catch (BadRulesetException e)
          {
            oLog.error("Could not convert " + aUnknownRss + " to a RuleSetSpecification, format error.", e);
          }
        }
      }
      else if (aUnknownRss instanceof RuleSetSpecification)
      {
        return (RuleSetSpecification) aUnknownRss;
      }
      else
      {
        oLog.error("Could not convert " + aUnknownRss + " to a RuleSetSpecification, unexpected type "
            + aUnknownRss.getClass().getName(), new Throwable());
      }
    }

    return null;
  }

  /**
   * Deduce the correct RulesetList subtype to be created based on the
   * contents of an unknown list and the Pega-RULES version that was included.
   *
   * @param aRssUnknownList a list of unknowns
   * @param returnAppOnUnk if true, return ApplicationRulesetList if the ruleset list is unknown, otherwise return null.
   * @return the newly created RulesetList
   */
  @Override
  public RulesetList createEmptyRulesetListDeducingType(List aRssUnknownList, UserSpecializations aSpecializations,
      boolean aSpecialize, boolean returnAppOnUnk)
  {
    // Entries are scanned in order, and the loop stops at the first entry that yields a type other
    // than -1. Example: an unrelated application ruleset gives -1, then an entry with the base
    // ruleset name at major 5, minor 3 gives 0, so a StandardRulesetListImpl is returned. When the
    // context supports app-centric lists, the first entry already gives 2.
    int type = -1;
    for (int i = 0; type == -1 && i < aRssUnknownList.size(); i++)
    {
      // Try to figure out what type a ruleset list is by looking at the
      // entries in the list and what versions they are.
      RuleSetSpecification r = convert(aRssUnknownList.get(i));
      type = guessRulesetListTypeForBelvaRexVersion(r);
    }
    switch (type)
    {
    case 0:
      return new StandardRulesetListImpl(aSpecializations, aSpecialize);
    case 1:
      return new ApplicationRulesetListImpl(aSpecializations, aSpecialize);
    case 2:
      return new AppCentricRulesetListImpl(aSpecializations, aSpecialize);
    }
    // With no deciding entry, as with an empty list, no base-ruleset entry or a wildcard version,
    // an application list is returned only when returnAppOnUnk is true; otherwise the result is
    // null.
    return returnAppOnUnk ? new ApplicationRulesetListImpl(aSpecializations, aSpecialize) : null;
  }

  /**
   * Deduce the correct RulesetList subtype and create a new RulesetList.
   *
   * @param rssUnknownList a list of unknowns
   */
  @Override
  public RulesetList createRulesetListDeducingType(List rssUnknownList, UserSpecializations specializations,
      boolean localize)
  {
    // Requests the application fallback, so the result is never null here, and passes localize as
    // the specialize flag. The builder's append returns the list to keep, and the session then
    // indexes that list's rulesets and caches it.
    RulesetList result = createEmptyRulesetListDeducingType(rssUnknownList, specializations, localize, true);
    RulesetListBuilder builder = PREngineProvider.getExec().getRulesetListBuilder();
    result = builder.append(result, rssUnknownList);

    PREngineProvider.getSession().populateRuleSetIndexTableAndCache(result);
    return result;
  }

  /**
   * Create an unlocalized RulesetList of the appropriate type based on the given unknowns.
   *
   * @param rssUnknownList - The list of unknowns to convert
   * @return The prepared ruleset list object.
   */
  @Override
  public RulesetList createUnlocalizedRulesetListDeducingType(List rssUnknownList)
  {
    // Unlocalized here means default specializations with the specialize flag false.
    return createRulesetListDeducingType(rssUnknownList, PREngineProvider.getExec().getDefaultSpecializations(), false);
  }


  @Override
  public AppCentricRulesetList createUnspecializedRulesetList(AppCentricRulesetList aBaseRulesetList,
      boolean localized, boolean mobilized) throws IllegalArgumentException
  {
    // Null and empty base lists are both rejected before any filtering.
    if (!(aBaseRulesetList != null && aBaseRulesetList.size() != 0))
    {
      throw (new IllegalArgumentException("AppCentricRulesetListImpl must not be null or empty"));
    }

    // Filtering happens only when at least one of localized or mobilized is false; when both are
    // true the base list itself is returned.
    if (!(localized && mobilized))
    {
      List<String> rssList = new ArrayList<String>(aBaseRulesetList.size());

      for (String ruleset : (List<String>) aBaseRulesetList.toListOfStrings())
      {
        RuleSetSpecification rss = convert(ruleset);
        // filter out mobile and localized rulesets that were not asked for
        if (!rss.isTypeBranch())
        {
          if (rss.getName().indexOf("_") > 0)
          {
            if (!mobilized && rss.getName().indexOf("_mobile") > 0)
            {
              if (oLog.isDebugEnabled())
                oLog.debug("filtering " + rss.getName() + " as mobilized ruleset");
              continue;
            }
            if (!localized && rss.isLocalized())
            {
              continue;
            }
          }

        }
        rssList.add(ruleset);
      }
      // Kept strings stay in their original order and replace the base list's contents through
      // replaceAlt.
      AppCentricRulesetList result = aBaseRulesetList.replaceAlt(rssList, true);
      return result;
    }
    else
    {
      return aBaseRulesetList;
    }
  }

  /**
   * Create a RulesetList of the appropriate type based on the given strings,
   * pre-appending them onto the given base ruleset list.
   *
   * @param aBaseRulesetList
   *          The base list to pre-append.
   * @param aRssStringList
   *          A list of unknown rulesets, as strings.
   * @return The prepared ruleset list object.
   */
  @Override
  public RulesetList createRulesetListDeducingType(RulesetList aBaseRulesetList, List aRssStringList)
  {
    // Specializations and the specialized flag come from the base list. No application fallback is
    // requested, so a list with no deciding entry gives null and a copy of the base list is
    // returned.
    RulesetList result = createEmptyRulesetListDeducingType(aRssStringList,
        aBaseRulesetList.getSpecializations(), aBaseRulesetList.isSpecialized(), false);
    // If we can't determine a ruleset list type, just return a copy of the
    // base ruleset list.
    if (result != null)
    {
      // An app-centric type wraps the base list in a new AppCentricRulesetListImpl. The other
      // types start empty and take the base list's entries through append.
      if (result instanceof AppCentricRulesetListImpl)
      { // can't prepend to an AppCentricRulesetListImpl
        return new AppCentricRulesetListImpl(aBaseRulesetList, aBaseRulesetList.getSpecializations(),
            aBaseRulesetList.isSpecialized());
      }
      else
      {
        ((RulesetListImpl) result).append(aBaseRulesetList);
        return result;
      }
    }
    else
    {
      return aBaseRulesetList.copy();
    }
  }

  /**
   * Create a RulesetList of the appropriate type based on the given string,
   * pre-appending them onto the given base ruleset list.
   *
   * @param aBaseRulesetList
   *          The base list to pre-append.
   * @param aRssString
   *          The string to pre-append onto the base ruleset.
   * @return The prepared ruleset list object.
   */
  @Override
  public RulesetList createRulesetListDeducingType(RulesetList aBaseRulesetList, String aRssString)
  {
    // The type is guessed from this single string, and every constructor below is passed true for
    // the specialized flag. Type 2 casts the base list to AppCentricRulesetListImpl, so the base
    // must be of that class in that case; a result of -1 returns a copy of the base.
    switch (guessRulesetListTypeForBelvaRexVersion(convert(aRssString)))
    {
    case 0:
      return new StandardRulesetListImpl(aBaseRulesetList, aBaseRulesetList.getSpecializations(),
          true);
    case 1:
      return new ApplicationRulesetListImpl(aBaseRulesetList, aBaseRulesetList.getSpecializations(),
          true);
    case 2:
      return new AppCentricRulesetListImpl((AppCentricRulesetListImpl) aBaseRulesetList,
          aBaseRulesetList.getSpecializations(), true);
    }
    return aBaseRulesetList.copy();
  }


  /**
   * Answers from gExistsCache when possible; both true and false results from the database are
   * cached. Without a thread context, a new database connection is built after a warning, and a
   * failure to build it returns true without caching. The lookup opens a Rule-RuleSet-Name
   * instance keyed by pyRuleSetName, and the name counts as existing only if a page comes back
   * whose pyRuleSetName equals the argument exactly.
   */
  public boolean doesRuleSetNameExist(String aRuleSetName)
  {
    Boolean exists = null;
    synchronized (gExistsCache)
    {
      exists = (Boolean) gExistsCache.get(aRuleSetName);
    }
    if (exists != null)
    {
      return exists.booleanValue();
    }
    PRThread thread = ThreadContainer.get();
    Database database = null;
    if (thread != null)
    {
      database = thread.getDatabase();
    }
    else
    {
      try
      {
        oLog.warn(
            "Unexpected state: Ruleset existence requested without thread context, creating database connection from "
                + "scratch.",
            new Throwable());
        database = PREngineProvider.getData().ctorDatabaseImpl(null);
      }
      catch (ConfigurationException conex)
      {
        oLog
        .error(
            "Could not acquire a database connection while checking for RuleSet named " + aRuleSetName
            + "; Continuing assuming the RuleSet exists.",
            conex);
        return true;
      }
    }
    try
    {
      StringMap hsm = HashStringMapFactory.acquire();
      hsm.putString("pxObjClass", "Rule-RuleSet-Name");
      hsm.putString("pyRuleSetName", aRuleSetName);
      ClipboardPage rss = database.open(hsm, false);

      boolean result = (rss != null) && rss.getString("pyRuleSetName").equals(aRuleSetName);
      synchronized (gExistsCache)
      {
        gExistsCache.put(aRuleSetName, result);
      }
      HashStringMapFactory.release(hsm);
      return result;
    }
    catch (DatabaseException dbEx)
    {
      // Couldn't read from the db even though it should be available. We don't
      // know what the caller is going to do with the answer of this method, so
      // just assume that they're enforcing in case the database really does
      // fall over.

      oLog.error("Encountered an error when checking the existence of RuleSet name " + aRuleSetName
          + "; Continuing assuming the RuleSet exists.", dbEx);
      // A database error also returns true and is not cached, so the next call queries again.
      return true;
    }
  }

  @Override
  public RulesetList getNormalizedReadOnlyList(RulesetList aRulesetList, RuleSetSpecification aPersonalRuleset,
      boolean addBaseRuleset)
  {
    // The base ruleset is added only when it is requested and the list reports a base ruleset.
    // When neither addition applies, the given list is used as is.
    boolean includeBase = addBaseRuleset && (aRulesetList.getBaseRuleset() != null);
    boolean includePersonal = aPersonalRuleset != null;
    RulesetList currentList = null;

    if (!includePersonal && !includeBase)
    { // nothing to add, use the given list as is
      currentList = aRulesetList;
    }
    else
    {
      RulesetListBuilder builder = PREngineProvider.getExec().getRulesetListBuilder();
      // Changes are made to a copy, so the caller's list is not altered. The personal ruleset is
      // prepended through the builder before the base ruleset is ensured.
      currentList = aRulesetList.copy();

      if (includePersonal)
      {
        currentList = builder.prepend(currentList, aPersonalRuleset);
      }
      if (includeBase)
      {
        currentList.makeSureBaseRulesetIsIncluded();
      }
    }

    // The final list is looked up or built with its own specializations and localize set to true.
    return getReadOnlyList(currentList, currentList.getSpecializations());
  }

  @Override
  public RulesetList getReadOnlyList(RulesetList aRulesetList)
  {
    // Keeps the list's own specializations and localizes.
    return getReadOnlyList(aRulesetList, aRulesetList.getSpecializations(), true);
  }

  /**
   * Creates or retrieves an unlocalized read-only ruleset list that is based
   * upon the given list, using the default specializations.
   *
   * @param aRulesetList the list to base the read-only list on
   * @return the read-only ruleset list
   */

  @Override
  public RulesetList getReadOnlyListUnlocalized(RulesetList aRulesetList)
  {
    // Uses default specializations without localizing.
    return getReadOnlyList(aRulesetList, PREngineProvider.getExec().getDefaultSpecializations(), false);
  }

  /**
   * Creates or retrieves a ruleset list that is based upon the given list, but
   * has different specializations.
   *
   * @param aRulesetList the list to base the read-only list on
   * @return the read-only ruleset list
   */

  @Override
  public RulesetList getReadOnlyList(RulesetList aRulesetList, UserSpecializations specializations)
  {
    return getReadOnlyList(aRulesetList, specializations, true);
  }

  /**
   * Creates or retrieves a ruleset list that is based upon the given list, but
   * has different specializations.
   *
   * @param aRulesetList the list to base the read-only list on
   * @return the read-only ruleset list
   */

  public RulesetList getReadOnlyList(RulesetList aRulesetList, UserSpecializations specializations, boolean aLocalize)
  {
    // The caches are consulted only when the list already matches the requested specializations
    // and localize flag; otherwise a duplicate is always built. Lists with personal rulesets use
    // the MRU cache, and all others use gCache.
    boolean hasPersonal = (aRulesetList.hasPersonal());
    RulesetList rsl = null;

    if (aRulesetList.doesSpecializationMatch(specializations, aLocalize))
    {
      if (hasPersonal)
      {
        synchronized (gMRUPersonalCache)
        {
          rsl = (RulesetListImpl) gMRUPersonalCache.get(aRulesetList.getLocalizedHash());
        }
      }
      else
      {
        rsl = (RulesetListImpl) gCache.get(aRulesetList.getLocalizedHash());
      }
    }

    if (rsl == null)
    {
      // duplicate the list, with the new specializations (i.e. language)
      if (aRulesetList instanceof AppCentricRulesetListImpl)
      {
        rsl = ((AppCentricRulesetListImpl) aRulesetList).duplicate(specializations, aLocalize);
      }
      else
      {
        rsl = ((RulesetListImpl) aRulesetList).duplicate(specializations, aLocalize);
      }

      // The duplicate is made read-only before it is stored, so every list placed in either cache
      // is read-only. The key is the new list's own localized hash.
      rsl.setReadOnly();

      if (hasPersonal)
      {
        synchronized (gMRUPersonalCache)
        {
          gMRUPersonalCache.put(rsl.getLocalizedHash(), rsl);
        }
      }
      else
      {
        // putIfAbsent returns any list stored first under the same hash, and that earlier list is
        // returned instead, so callers share one instance. The personal cache uses put, which
        // replaces any earlier entry.
        RulesetListImpl existing = (RulesetListImpl) gCache
            .putIfAbsent(rsl.getLocalizedHash(), rsl);
        if (existing != null)
        {
          rsl = existing;
        }
      }
    }

    return rsl;
  }

  /**
   * Retrieves the type to assume for an unknown RuleSetSpecification based on
   * the Pega-RULES version.
   *
   * @param rss
   *          The unknown to assume the RuleSetList type from.
   * @return The type to assume; APPLICATION (1) if a type cannot be determined.
   */
  @Override
  public int getRulesetListTypeForBelvaRexVersion(RuleSetSpecification rss)
  {
    // Values 0, 1 and 2 pass through unchanged. -1 is logged as a warning and mapped to 1, the
    // application type.
    switch (guessRulesetListTypeForBelvaRexVersion(rss))
    {
    case 0:
      return 0;
    case 1:
      return 1;
    case 2:
      return 2;
    }

    oLog.warn("Could not determine the Pega-RULES version of " + String.valueOf(rss)
        + ", assuming that RulesetList type is APPLICATION.");
    return 1;
  }

  /**
   * Needs a current thread, because its authorization context is read with no null check. Returns
   * -1 for a null specification, a name other than the base ruleset, an unknown major version or
   * major 5 with an unknown minor version. Examples: 5.3 gives 0, 5.4 gives 1, 6.1 gives 1 and 4.2
   * gives 0.
   */
  private int guessRulesetListTypeForBelvaRexVersion(RuleSetSpecification rss)
  {
    PRThread thread = ThreadContainer.get();
    IAuthorizationContext ctx = ((IAuthorization)thread.getAuthorization()).getContext();
    if (ctx.supportsAppCentric())
    {
      return 2;
    }
    if (rss == null || !rss.getName().equals("Pega-RULES"))
    {
      return -1;
    }

    int majorVersion = rss.getMajorVersion();
    int minorVersion = rss.getMinorVersion();

    if (majorVersion == -1 || (majorVersion == 5 && minorVersion == -1)) // "*.*"
    {
      // Use default type by returning -1
      return -1;
    }
    else if (majorVersion == 5)
    {
      if (minorVersion < 4)
      {
        return 0;
      }
      else
      {
        return 1;
      }
    }
    else if (majorVersion > 5)
    {
      return 1;
    }
    else
    {
      return 0;
    }
  }

  /**
   * Process db notification of rule change.
   *
   * @param aDB
   *          database instance
   * @param aObjClass
   *          the rule type
   * @param aInsKey
   *          the rule instance key
   */
  @Override
  public void noteChange(Database aDB, String aObjClass, String aInsKey)
  {
    try
    {
      // Only Rule-RuleSet-Name and Rule-RuleSet-Version changes affect the caches; the ruleset
      // name is read from the keys parsed out of the instance key.
      if (aObjClass.equals("Rule-RuleSet-Name") || aObjClass.equals("Rule-RuleSet-Version"))
      {
        StringMap keys = PREngineProvider.getData().getInstanceName().getKeysFromRuleInsKey(aInsKey);
        String rsName = keys.getString("pyRuleSetName");
        List<String> interList = new LinkedList<String>();
        synchronized (gExistsCache)
        {
          // Removes each existence entry whose upper-cased key starts with rsName, using the map's
          // key iterator while holding its lock.
          Iterator it = gExistsCache.keySet().iterator();
          while (it.hasNext())
          {
            if (((String) it.next()).toUpperCase().startsWith(rsName))
            {
              it.remove();
            }
          }
        }

        // Collects the name and each prefix cut at the last underscore. Example: "Sales_FR_mobile"
        // gives "Sales_FR_mobile", "Sales_FR" and "Sales", so lists holding any of these are
        // evicted.
        for(;;)
        {
          interList.add(rsName);
          int idx = rsName.lastIndexOf("_");
          if (idx < 0)
          {
            break;
          }
          rsName = rsName.substring(0, idx);
        }

        // gCache is concurrent and needs no lock here, while the MRU map is changed only under its
        // own lock.
        noteChangeToCache(interList, gCache);
        synchronized (gMRUPersonalCache)
        {
          noteChangeToCache(interList, gMRUPersonalCache);
        }
      }
    }
    catch (DatabaseException de)
    {
      oLog.error("Error processing rule change " + aInsKey, de);
    }
    // Only the default shared tenant's instance forwards changes, and it skips itself. Receiving
    // instances belong to other tenants, so they do not forward again. Forwarding happens for
    // every change, including classes the receivers ignore.
    if(TenantIdentifier.oDefaultShared.getTenantName().equalsIgnoreCase(mTenantId))
    {
    	for (StaticRulesetListImpl one : oTenantInstances.values()){
        	if(!mTenantId.equalsIgnoreCase(one.getTenantId())) {
        		one.noteChange(aDB, aObjClass, aInsKey);
        	}
        }
    }
  }

  /**
   * Copies the keys into a pooled array before removing entries, so removals do not disturb the
   * key walk; null slots in the array are skipped. Only specialized lists are evicted, when they
   * contain any collected name ignoring version and case. The array goes back to the pool in the
   * finally block, even on failure.
   */
  private void noteChangeToCache(List<String> interList, Map aCache)
  {
    Object[] keyArray = ObjectArrayFactory.acquire(aCache.keySet().size());
    try
    {
      aCache.keySet().toArray(keyArray);

      for (int kidx = 0; kidx < keyArray.length; kidx++)
      {
        String key = (String) keyArray[kidx];
        if (key != null)
        {
          RulesetList rsList = (RulesetList) aCache.get(key);
          if (rsList != null && rsList.isSpecialized())
          {
            for (int lIdx = 0; lIdx < interList.size(); lIdx++)
            {
              if (rsList.containsIgnoreVersionIgnoreCase(interList.get(lIdx)))
              {
                aCache.remove(key);
                break;
              }
            }
          }
        }
      }
    }
    finally
    {
      ObjectArrayFactory.release(keyArray);
    }
  }

  @Override
  public void removeRuleSetDuplicates(List aUnknownRssList)
  {
    // Walks from the end and removes a later entry when an earlier entry has the same name,
    // compared case-sensitively, so the first occurrence of each name survives. Example: [A:1,
    // B:1, A:2] becomes [A:1, B:1]. Personal entries and entries that fail to convert are never
    // removed as the later entry.
    if (aUnknownRssList.size() > 1)
    {
      for (int i = (aUnknownRssList.size() - 1); i > 0; i--)
      {
        RuleSetSpecification rs = convert(aUnknownRssList.get(i));
        if ((rs != null) && (!rs.isPersonal()))
        {
          String rsName = rs.getName();
          for (int j = (i - 1); j >= 0; j--)
          {
            RuleSetSpecification curRs = convert(aUnknownRssList.get(j));
            if ((curRs != null) && rsName.equals(curRs.getName()))
            {
              aUnknownRssList.remove(i);
              break;
            }
          }
        }
      }
    }
  }

  @Override
  public void toStringRep(StringBuffer aResult, RulesetList aRulesetList, boolean aIncludePersonal, boolean aLocalized)
  {
    // Unlocalized output uses sizeUnlocalized and getSpecialized instead of size and get. Each
    // entry that is printed is followed by "|", so two entries give "[A|B|]". Personal entries are
    // skipped unless aIncludePersonal is true.
    int size = aLocalized ? aRulesetList.size() : aRulesetList.sizeUnlocalized();

    aResult.append("[");

    for (int idx = 0; idx < size; idx++)
    {
      RuleSetSpecification temp = aLocalized ? aRulesetList.get(idx) : aRulesetList.getSpecialized(idx);

      if (!temp.isPersonal() || aIncludePersonal)
      {
        aResult.append(temp.toString());
        aResult.append("|");
      }
    }

    aResult.append("]");

    UserSpecializations usRef = aRulesetList.getSpecializations();
    // The tenant name is appended after "]" only when the identifier is present and is not the
    // default shared instance, compared by reference.
    if (usRef != null && usRef.getTenantIdentifier() != null && usRef.getTenantIdentifier() != TenantIdentifier.oDefaultShared ) aResult.append(usRef.getTenantIdentifier().getTenantName());

  }

  public StaticRulesetListImpl(String forTenantId)
  {
    // All three caches start empty for each tenant.
    mTenantId = forTenantId;
  }

  @Override
  public RulesetList getNonPersonalRulesetListFromCache(String aRslHash)
  {
    // Only the non-personal cache is searched; lists with personal rulesets are never found here.
    return gCache.get(aRslHash);
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.lanritec.belvarex.exec.external.basic.StaticRulesetList#getReadOnlyList
   * (com.lanritec.belvarex.session.external.authorization.AppInfo)
   */
  @Override
  public RulesetList getReadOnlyList(AppInfo anAppStack)
  {
    // Uses default specializations without localizing.
    return (getReadOnlyList(anAppStack, PREngineProvider.getExec().getDefaultSpecializations(), false));
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * com.lanritec.belvarex.exec.external.basic.StaticRulesetList#getReadOnlyList
   * (com.lanritec.belvarex.session.external.authorization.AppInfo,
   * com.lanritec.belvarex.exec.external.basic.UserSpecializations)
   */
  @Override
  public RulesetList getReadOnlyList(AppInfo anAppStack, UserSpecializations specializations)
  {
    return (getReadOnlyList(anAppStack, specializations, true));
  }

  /**
   * Personal application types use the MRU cache, and all others use gCache. The lookup key is the
   * app stack's effective hash, while a new list is stored under its own localized hash.
   */
  protected RulesetList getReadOnlyList(AppInfo anAppStack, UserSpecializations specializations, boolean aLocalize)
  {
    boolean hasPersonal = (anAppStack.getAppType().equals(AppInfo.AppType.Personal));
    AppCentricRulesetListImpl rsl = null;

    if (hasPersonal)
    {
      synchronized (gMRUPersonalCache)
      {
        rsl = (AppCentricRulesetListImpl) gMRUPersonalCache.get(anAppStack.getEffictiveRSLH());
      }
    }
    else
    {
      rsl = (AppCentricRulesetListImpl) gCache.get(anAppStack.getEffictiveRSLH());
    }

    if (rsl == null)
    {
      // construct the list, with the new specializations (i.e. language)
      rsl = new AppCentricRulesetListImpl(anAppStack, specializations, aLocalize);
      rsl.setReadOnly();

      if (hasPersonal)
      {
        synchronized (gMRUPersonalCache)
        {
          gMRUPersonalCache.put(rsl.getLocalizedHash(), rsl);
        }
      }
      else
      {
        // As in the other getReadOnlyList, putIfAbsent hands back a list already stored under the
        // same hash, and that list replaces the one just built.
        AppCentricRulesetListImpl existing = (AppCentricRulesetListImpl) gCache.putIfAbsent(rsl.getLocalizedHash(), rsl);
        if (existing != null)
        {
          if (oLog.isDebugEnabled())
          {
            oLog.debug(
                "StaticRulesetListImpl.gCache already had this ruleset list hash. Will use existing ruleset list.");
            oLog.debug("  rsl = " + rsl);
            oLog.debug("  existing " + existing);
          }
          rsl = existing;
        }
      }
    }
    else
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("StaticRulesetListImpl.gCache cache hit!");
      }
    }

    return rsl;
  }
}
