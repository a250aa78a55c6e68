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

/**
 * Static interface into the RulesetList section of the Exec component.
 **/
public class StaticRulesetListImpl implements StaticRulesetList {

  //
  // ============================================================
  // Class variables
  // ============================================================
  //

  /** The Version of this Class */
  public static final String VERSION = ModuleVersion.register("$Id: StaticRulesetListImpl.java 0 2019-10-10 14:58:58Z - $");

  /** The Logger for this class */
  private static final LogHelper oLog = new LogHelper(StaticRulesetListImpl.class);

  //
  // ============================================================
  // Instance variables
  // ============================================================
  //

  /** Cache of all rulesets that we have verified to exist. */
  private final MostFrequentlyUsedMap gExistsCache = new MostFrequentlyUsedMap(1000, oLog);

  /** Cache maintaining all shared read only RulesetList's. */
  private final ConcurrentHashMap<String, RulesetList> gCache = new ConcurrentHashMap<String, RulesetList>();

  /** Cache maintaining user specific RulesetList's. */
  private final MostRecentlyUsedMap gMRUPersonalCache = new MostRecentlyUsedMap("rulesetlist/personalcache", 100, 30, oLog, false);
  
  /** The singleton tenant specific instances. */
  private static final ConcurrentMap<String, StaticRulesetListImpl> oTenantInstances = new ConcurrentHashMap<String, StaticRulesetListImpl>();
  
  /** The tenant identifier. */
  private String mTenantId;

  /**
   * Getter for the Tenant Id associated with this instance.
   * @return the tenant id
   */
  private String getTenantId() {
    return mTenantId;
  }
  
  //
  // ============================================================
  // Constructors
  // ============================================================
  //

  /**
   * Get the instance for the tenant of the current thread, creating it if needed.
   *
   * @return the tenant specific instance
   */
  public static StaticRulesetListImpl getInstance() {
    String tenantId = null;
    PRThread thread = ThreadContainer.get();
    if (thread != null) {
      // Assumes the requestor is an IPRRequestor. A missing or empty tenant name falls back to the
      // default shared tenant.
      tenantId = ((IPRRequestor)thread.getRequestor()).getTenantName();
    }
    if (tenantId == null || tenantId.equals("")) {
        tenantId = TenantIdentifier.oDefaultShared.getTenantName();
    }
    // The check and the putIfAbsent are not atomic. Two threads can both build an instance, but
    // only the first one is stored, and both return the stored one through the get below.
    if (!oTenantInstances.containsKey(tenantId)) {
      StaticRulesetListImpl srsl = new StaticRulesetListImpl(tenantId);
      oTenantInstances.putIfAbsent(tenantId, srsl);
    }
    
    return oTenantInstances.get(tenantId);
  }

  //
  // ============================================================
  // StaticRulesetList interfaces
  // ============================================================
  //

  /**
   * Rebuild the RulesetList from the serialized object.
   *
   * @param aClipboard Map containing the serialized state of the RulesetList
   *
   * @return The copied RulesetList.
   */
  public RulesetList activate(Map aClipboard) {
    // The mSpecialized and mReadOnly entries must be present Booleans, and mClass must be present,
    // or this throws before the type is checked.
    boolean specialized = ((Boolean)aClipboard.get("mSpecialized")).booleanValue();
    boolean readOnly = ((Boolean)aClipboard.get("mReadOnly")).booleanValue();
    String rslClass = (String)aClipboard.get("mClass");
    String localeID = (String)aClipboard.get("mLocale");
    String deviceID = (String)aClipboard.get("mDevice");
    String sTenantID = (aClipboard.containsKey("mTenantID") ? (String)aClipboard.get("mTenantID") : null);
    RulesetList rsl = null;
    String errorMsg = null;
    UserSpecializations spec = null;

    try {
      spec = new UserSpecializationsImpl(PREngineProvider.getExec().createClientDevice(deviceID), PREngineProvider.getExec().ctorBasicLocale(localeID),
                                         (sTenantID == null ? TenantIdentifier.oDefaultShared : PREngineProvider.getSession().getTenantInformationCache().getInfoForName(sTenantID).getTenantIdentifier()));
    } catch (InvalidLocaleException e) {
      oLog.error(e);
    }
    if (rslClass.equals(StandardRulesetListImpl.class.getName())) {
      rsl = new StandardRulesetListImpl(spec, specialized);
    } else if (rslClass.equals(ApplicationRulesetListImpl.class.getName())) {
      rsl = new ApplicationRulesetListImpl(spec, specialized);
    } else if (rslClass.equals(AppCentricRulesetListImpl.class.getName())) {
      rsl = new AppCentricRulesetListImpl((List)aClipboard.get("mUnlocalizedList"), spec, specialized);
    } else {
      errorMsg = "Unrecognized RulesetList Type " + rslClass + " encountered during activation";
    }
    // The app-centric constructor already received the unlocalized list, so only the other types
    // are filled in here.
    if ((rsl != null) && !rslClass.equals(AppCentricRulesetListImpl.class.getName())) {
      rsl.append((List)aClipboard.get("mUnlocalizedList"));
    }
    // Read-only lists are routed through the shared caches, so an activated list may come back as
    // an existing cached instance.
    if (readOnly && (rsl != null) && !rslClass.equals(AppCentricRulesetListImpl.class.getName())) {
      rsl = getReadOnlyList(rsl, spec, specialized); // save for future use
    }
    if ((errorMsg != null) || (rsl == null)) {
      PRThread thread = ThreadContainer.get();
      if (thread != null) {
        // Marks the requestor to stop before failing activation.
        thread.getRequestorPage().putString("pxStopPending", "true");
      }
      throw new PRRuntimeException(errorMsg == null ? "Unknown error activating RulesetList" : errorMsg);
    } else {
      return rsl;
    }
  }


  /**
   * Adds the BelvaRex ruleset to the list specified if not already present
   *
   * @param aList The list to add it to
   *
   * @return true if did not already contain the ruleset
   */
  public boolean addBaseRulesetToList(List aList) {
    // Every element must be a RuleSetSpecification; a string here causes a ClassCastException.
    for(int i=0;i<aList.size();i++) {
      RuleSetSpecification spec = (RuleSetSpecification) aList.get(i);
      if (spec.getName().equals("Pega-RULES")) {
        return false;
      }
    }

    try {
      aList.add(PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance("Pega-RULES"));
      return true;
    } catch (BadRulesetException ex) {
      // The fixed name "Pega-RULES" is expected always to parse, so a failure is treated as an
      // internal error.
      throw new Error("Logic error--cannot create ruleset from base ruleset name!");
    }
  }


  /**
   * Convert an unknown object into a RuleSetSpecification, if possible.
   *
   * @param aUnknownRss An object that might represent a RuleSetSpecification, or may even be a RuleSetSpecification.
   * <p>
   * Acceptable types for this parameter are String and RuleSetSpecification. Uses the RuleSetSpecificationCache.
   * </p>
   * @return A RuleSetSpecification object or <code>null</code> if aUnknownRss was null, empty, malformed or of unexpected type
   */
  public RuleSetSpecification convert(Object aUnknownRss) {
    if (aUnknownRss != null) {
      if (aUnknownRss instanceof String) { // Go with String
        String aRssString = (String)aUnknownRss;
        // An empty string gives null.
        if ((aRssString != null) && (aRssString.length() > 0)) {
          try {
            return PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aRssString.trim());
          } catch (BadRulesetException e) {
            oLog.error("Could not convert " + aUnknownRss + " to a RuleSetSpecification, format error.", e);
            return null;
          }
        }
      } else if (aUnknownRss instanceof RuleSetSpecification) { // RuleSetSpecification is OK
        return (RuleSetSpecification)aUnknownRss;
      } else { // Bad news
        oLog.error("Could not convert " + aUnknownRss + " to a RuleSetSpecification, unexpected type " + aUnknownRss.getClass().getName(), new Throwable());
        return null;
      }
    }
    return null;
  }

  /**
   * Returns an EMPTY RulesetList of the appropriate type. May return null if versions can't be determined.
   *
   * @param aRssUnknownList A list of ruleset specifications.
   * Anticipated to be a list of RSS instances (but can contain strings)
   *
   * @param aSpecializations is utilized to create a new RSL
   *
   * @param aSpecialize is utilized to create a new RSL
   *
   * @param returnAppOnUnk is true if the caller wants the method to return an ApplicationRulesetList
   * if the method cannot determine what kind of list it should create; if false, the method will
   * return null if the method cannot determine what kind of list it should create.
   * @return A new empty RulesetList of the appropriate type, derived from the RuleSetSpecification for Pega-RULES
   *
   */
  public RulesetList createEmptyRulesetListDeducingType(final List aRssUnknownList,
                                                        final UserSpecializations aSpecializations,
                                                        final boolean aSpecialize,
                                                        boolean returnAppOnUnk) {
    int type = -1;
    int i=0;

    // Try to find first type indicator
    while ((type == -1) && (i < aRssUnknownList.size())) {
      type = guessRulesetListTypeForBelvaRexVersion(convert(aRssUnknownList.get(i)));
      i++;
    }

    switch(type) {
      case 0:
        return new StandardRulesetListImpl(aSpecializations, aSpecialize);
      case 1:
        return new ApplicationRulesetListImpl(aSpecializations, aSpecialize);
      case 2:
        return new AppCentricRulesetListImpl(aSpecializations, aSpecialize);
      default:
        // returnAppOnUnk is true if this method should return an ApplicationRulesetList when the
        // type cannot be determined from the list.
        if (returnAppOnUnk) {
          return new ApplicationRulesetListImpl(aSpecializations, aSpecialize);
        }
        return null;
    }
  }


  /**
   * Create a RulesetList dependant upon the version indicated, indexing and localizing as well.
   *
   * @param rssUnknownList An unknown list of rulesets
   *
   * @param specializations uses specializations to create an appropriate RSList
   *
   * @param localize true to create a specialized list
   * 
   * @return A new RulesetList of the appropriate type by BelvaRex version
   *
   */
  public RulesetList createRulesetListDeducingType(List rssUnknownList, UserSpecializations specializations, boolean localize ) {
    RulesetList result = createEmptyRulesetListDeducingType(rssUnknownList, specializations, localize, true);
    RulesetListBuilder builder = PREngineProvider.getExec().getRulesetListBuilder();
    result = builder.append(result, rssUnknownList);
    // The built list is indexed and cached before it is returned.
    PREngineProvider.getSession().populateRuleSetIndexTableAndCache(result);
    return result;
  }


  /**
   * Create an unlocalized RulesetList dependant upon the version indicated, indexing as well.
   *
   * @param rssUnknownList An unknown list of rulesets
   *
   * @return A new RulesetList of the appropriate type by BelvaRex version
   *
   */
  public RulesetList createUnlocalizedRulesetListDeducingType(List rssUnknownList) {
    return this.createRulesetListDeducingType(rssUnknownList,PREngineProvider.getExec().getDefaultSpecializations(),false);
  }

  /**
   * Create a RulesetList from the given one with localized and/or mobile override rulesets filtered out.
   *
   * @param aBaseRulesetList The ruleset list to filter
   * @param localized true if localized rulesets should be retained
   * @param mobilized true if mobile override rulesets should be retained
   * @return The filtered RulesetList, or the given one if nothing is to be filtered
   * @throws java.lang.IllegalArgumentException if aBaseRulesetList is null or empty
   */
  public AppCentricRulesetList createUnspecializedRulesetList(AppCentricRulesetList aBaseRulesetList,
                                                              boolean localized,
                                                              boolean mobilized)
                                                              throws IllegalArgumentException {
    // No sense continuing if the ruleset list is null, empty or nothing is to be filtered
    if ((aBaseRulesetList == null) || (aBaseRulesetList.size() == 0)) {
      throw new IllegalArgumentException("AppCentricRulesetListImpl must not be null or empty");
    } else if (localized && mobilized) {
      return aBaseRulesetList;  // Nothing to do!
    } else  {
      List<String> rssList = new ArrayList<String>(aBaseRulesetList.size());
      // Branch rulesets and names without "_" after the first character are always kept. A name
      // containing "_mobile" is dropped unless mobilized is set, and localized rulesets are
      // dropped unless localized is set.
      for (String ruleset : aBaseRulesetList.toListOfStrings()) {
        RuleSetSpecification rss = convert(ruleset);
        if (!rss.isTypeBranch()) {
          if (rss.getName().indexOf("_") > 0) {
            if (!mobilized && (rss.getName().indexOf("_mobile") > 0)) {
              if (oLog.isDebugEnabled()) {
                oLog.debug("filtering " + rss.getName() + " as mobilized ruleset");
              }
              continue;
            }
            if (!localized && rss.isLocalized()) {
              continue;
            }
          }
        }
        rssList.add(ruleset);
      }

      // The filtered list keeps the original order of the rulesets that remain.
      AppCentricRulesetList result = aBaseRulesetList.replaceAlt(rssList, true);
      return result;
    }
  }

  /**
   * Create a RulesetList dependant upon the version indicated by an unknown string
   *
   * @param aBaseRulesetList An existing ruleset list with state to be duplicated
   *
   * @param aRssStringList An unknown list of rulesets
   *
   * @return A new RulesetList of the appropriate type by BelvaRex version
   *
   */
  public RulesetList createRulesetListDeducingType(RulesetList aBaseRulesetList, List aRssStringList) {
    RulesetList result = createEmptyRulesetListDeducingType(aRssStringList,
                                                            aBaseRulesetList.getSpecializations(),
                                                            aBaseRulesetList.isSpecialized(),
                                                            false);
    if (result != null) {
      // For app-centric, a copy of the base list is returned, and the empty result is thrown away.
      if (result instanceof AppCentricRulesetListImpl) {
        return new AppCentricRulesetListImpl(aBaseRulesetList, aBaseRulesetList.getSpecializations(), aBaseRulesetList.isSpecialized());
      }
      ((RulesetListImpl)result).append(aBaseRulesetList);
    } else {
      // If the type cannot be deduced, the base list is copied unchanged.
      result = aBaseRulesetList.copy();
    }
    return result;
  }

  /**
   * Create a RulesetList dependant upon the version indicated by an unknown string
   *
   * @param aBaseRulesetList An existing ruleset list with state to be duplicated
   *
   * @param aRssString An unknown string of ruleset
   *
   * @return A new RulesetList of the appropriate type by BelvaRex version
   *
   */
  public RulesetList createRulesetListDeducingType(RulesetList aBaseRulesetList, String aRssString) {
    switch(guessRulesetListTypeForBelvaRexVersion(convert(aRssString))) {
      case 0:
        return new StandardRulesetListImpl(aBaseRulesetList, aBaseRulesetList.getSpecializations(), true);
      case 1:
        return new ApplicationRulesetListImpl(aBaseRulesetList, aBaseRulesetList.getSpecializations(), true);
      case 2:
        // The cast fails unless the base list is an AppCentricRulesetListImpl.
        return new AppCentricRulesetListImpl((AppCentricRulesetListImpl)aBaseRulesetList, aBaseRulesetList.getSpecializations(), true);
      default:
        return aBaseRulesetList.copy();
    }
  }


  /**
   * Is this RuleSet name valid?
   *
   * @param aRuleSetName RuleSet name string (not a RuleSetSpecification).
   *
   * @return Whether the given RuleSet name exists. Set to true if no database connection can be acquired
   *         or if a DatabaseException occurs.
   */
  public boolean doesRuleSetNameExist(String aRuleSetName) {
    Boolean exists = null;

    // The map is not thread safe, so every access is synchronized on it. The database lookup runs
    // outside the lock, so two threads may query the same name at once.
    synchronized(gExistsCache) {
      exists = (Boolean)gExistsCache.get(aRuleSetName);
    }
    if (exists != null) {
      return exists.booleanValue();
    } else {
      PRThread thread = ThreadContainer.get();
      Database database = null;

      if (thread != null) {
        database = thread.getDatabase();
      } else {
        try {
          oLog.warn("Unexpected state: Ruleset existence requested without thread context, creating database connection from scratch.", new Throwable());
          database = PREngineProvider.getData().ctorDatabaseImpl(null);
        } catch (ConfigurationException e) {
          oLog.error("Could not acquire a database connection while checking for RuleSet named " + aRuleSetName + "; Continuing assuming the RuleSet exists.", e);
          return true;
        }
      }

      try {
        StringMap hsm = HashStringMapFactory.acquire();

        hsm.putString("pxObjClass", "Rule-RuleSet-Name");
        hsm.putString("pyRuleSetName", aRuleSetName);
        // The stored name must equal the requested one exactly, case included, for the result to
        // be true.
        ClipboardPage rss = database.open(hsm, false);
        boolean result = ((rss != null) && rss.getString("pyRuleSetName").equals(aRuleSetName));

        synchronized(gExistsCache) {
          // Positive and negative answers are both cached until noteChange drops them.
          gExistsCache.put(aRuleSetName, result);
        }
        // The map goes back to the pool only on success; when the database throws, it is not
        // released.
        HashStringMapFactory.release(hsm);
        return result;
      } catch (DatabaseException dbEx) {
        oLog.error("Encountered an error when checking the existence of RuleSet name " + aRuleSetName + "; Continuing assuming the RuleSet exists.", dbEx);
        // A failing lookup counts as existing and is not cached, so a later call retries it.
        return true;
      }
    }
  }


  /**
   * Return a normalized and read-only ruleset list based on the incoming ruleset list and add personal ruleset and/or
   * base ruleset.
   *
   * @param aRulesetList Ruleset list to be normalized
   *
   * @param aPersonalRuleset Personal ruleset for this user, may be null
   *
   * @param addBaseRuleset If true is passed in, put the base ruleset if not already in the ruleset list
   *
   * @return Normalized read-only ruleset list. May be the same ruleset list as incoming one.
   */
  public RulesetList getNormalizedReadOnlyList(RulesetList aRulesetList, RuleSetSpecification aPersonalRuleset, boolean addBaseRuleset) {
    // check if we need to add any rulesets
    boolean includeBase = addBaseRuleset && (aRulesetList.getBaseRuleset() != null);
    boolean includePersonal = (aPersonalRuleset != null);
    RulesetList currentList = null;

    if (includePersonal || includeBase) {
      RulesetListBuilder builder = PREngineProvider.getExec().getRulesetListBuilder();

      // The list is copied first so the caller's list is never changed. Personal is prepended
      // before the base check.
      currentList = aRulesetList.copy();
      if (includePersonal) {
        currentList = builder.prepend(currentList, aPersonalRuleset);
      }
      if (includeBase) {
        currentList.makeSureBaseRulesetIsIncluded();
      }
    } else {
      currentList = aRulesetList;
    }
    return getReadOnlyList(currentList, currentList.getSpecializations());
  }


  /**
   * Get the specialized, read only RulesetList of the same kind as the one given.
   *
   * @param aRulesetList The RulesetList to duplicate.
   *
   * @return The duplicated RulesetList.
   */
  public RulesetList getReadOnlyList(RulesetList aRulesetList) {
    return getReadOnlyList(aRulesetList, aRulesetList.getSpecializations(), true);
  }
  /**
   * Get the read only unlocalized RulesetList of the same kind as the one given.
   *
   * @param aRulesetList The RulesetList to duplicate.
   *
   * @return The duplicated RulesetList.
   */
  public RulesetList getReadOnlyListUnlocalized(RulesetList aRulesetList ) {
    return getReadOnlyList(aRulesetList, PREngineProvider.getExec().getDefaultSpecializations(), false);
  }


  /**
   * Get the read only RulesetList of the same kind as the one given.
   * WARNING: If the ruleset is localized, duplication only occurs if not already fit for use with the indicated specialization(s)!!
   *
   * @param aRulesetList The RulesetList to duplicate.
   *
   * @param specializations application and user level ruleset contextual specializations
   *
   * @return The duplicated RulesetList.
   */
  public RulesetList getReadOnlyList(RulesetList aRulesetList, UserSpecializations specializations) {
    return getReadOnlyList(aRulesetList, specializations, true);
  }


  /**
   * Get the read only RulesetList of the same kind as the one given.
   *
   * @param aRulesetList The RulesetList to duplicate.
   * @param specializations application and user level ruleset contextual specializations
   * @param aLocalize boolean (true only if the list should be localized)
   * @return The duplicated RulesetList.
   */
  public RulesetList getReadOnlyList(RulesetList aRulesetList, UserSpecializations specializations, boolean aLocalize) {
    boolean hasPersonal = aRulesetList.hasPersonal();
    RulesetList rsl = null;

    // The cached copy is used only if the given list already fits these specializations. Otherwise
    // a new duplicate is always built, keyed by its own localized hash.
    if ( aRulesetList.doesSpecializationMatch(specializations, aLocalize) ) {
      if (hasPersonal) {
        // Lists with personal rulesets go into the bounded, synchronized most-recently-used cache,
        // so each user's lists age out. Shared lists go into the unbounded concurrent map.
        synchronized(gMRUPersonalCache) {
          rsl = (RulesetListImpl)gMRUPersonalCache.get(aRulesetList.getLocalizedHash());
        }
      } else {
        rsl = (RulesetListImpl)gCache.get(aRulesetList.getLocalizedHash());
      }
    }

    if (rsl == null) {
      if (aRulesetList instanceof AppCentricRulesetListImpl) {
        rsl = ((AppCentricRulesetListImpl)aRulesetList).duplicate(specializations, aLocalize);
      } else {
        rsl = ((RulesetListImpl)aRulesetList).duplicate(specializations, aLocalize);
      }
      rsl.setReadOnly();
          if (hasPersonal) {
            synchronized(gMRUPersonalCache) {
          gMRUPersonalCache.put(rsl.getLocalizedHash(), rsl);
        }
      } else {
          // putIfAbsent means that racing threads all end up with one shared instance.
          RulesetListImpl existing = (RulesetListImpl)gCache.putIfAbsent(rsl.getLocalizedHash(), rsl);
        if (existing != null) {

          // there was already an entry in the concurrent hash map.
          // Use the existing value, so that when another thread
          // picks that entry out of the cache, it will get the
          // same object.
          rsl = existing;

        }
      }
    }

    return rsl;
  }


  /**
   * Returns type of RulesetList that the given Pega-RULES version indicates. Defaults
   * to Application if unspecified.
   *
   * @param rss Ruleset specification
   * @return 0 = standard, 1 = application, 2 = app-centric
   */
  public int getRulesetListTypeForBelvaRexVersion(RuleSetSpecification rss) {
    switch(guessRulesetListTypeForBelvaRexVersion(rss)) {
      case 0:
        return 0;
      case 1:
        return 1;
      case 2:
        return 2;
      default:
        // An unknown type falls back to application (1), with a warning.
        oLog.warn("Could not determine the Pega-RULES version of " + rss + ", assuming that RulesetList type is APPLICATION.");
        return 1;
    }
  }

  /**
   * Returns type of RulesetList that the given Pega-RULES version indicates, or -1 if it
   * cannot be determined.
   *
   * @param rss Ruleset specification
   * @return 0 = pre-5.4, 1 = 5.4 or later, 2 = app-centric context, -1 unknown (not Pega-RULES or version unspecified)
   *
   */
  private int guessRulesetListTypeForBelvaRexVersion(RuleSetSpecification rss) {
    int majorVersion = -1;
    int minorVersion = -1;

    PRThread thread = ThreadContainer.get();
    // Needs a thread context: ThreadContainer.get() is used without a null check here. An
    // app-centric context gives type 2 whatever the ruleset is, so it comes before the version
    // checks.
    IAuthorizationContext ctx = ((IAuthorization)thread.getAuthorization()).getContext();
    if (ctx.supportsAppCentric()) {
      return 2;
    }

    if (rss != null && rss.getName().equals("Pega-RULES")) {
      majorVersion = rss.getMajorVersion();
      minorVersion = rss.getMinorVersion();

      // No major version, or a 5 with no minor version, counts as unspecified (-1). With major 5,
      // a minor below 4 gives 0, and 4 or more gives 1. A major version above 5 gives 1, and one
      // below 5 gives 0.
      if (((majorVersion == -1) || ((majorVersion == 5) && (minorVersion == -1)))) {
        return -1;  // Did not care to specify
      } else if (majorVersion == 5) {
        if (minorVersion < 4) {
          return 0; // pre-5.4 (non-app centric)
        } else {
          return 1; // 5.4
        }
      } else if (majorVersion > 5) {
        return 1;   // 5.4
      } else {
        return 0;   // pre-5.4
      }
    }
    return -1;
  }

  public void noteChange(Database aDB, String aObjClass, String aInsKey) {
    try {
      if (aObjClass.equals("Rule-RuleSet-Name") || aObjClass.equals("Rule-RuleSet-Version")) {
        StringMap keys = PREngineProvider.getData().getInstanceName().getKeysFromRuleInsKey(aInsKey);
        String rsName = keys.getString("pyRuleSetName");
        List<String> interList = new LinkedList<String> ();

        // Remove this entry from the exists cache
        synchronized (gExistsCache) {
          for (Iterator it = gExistsCache.keySet().iterator(); it.hasNext();) {
            // The cached name is upper-cased before the prefix test, but rsName is not, so the
            // match succeeds only when rsName is already upper case. Every cached name starting
            // with rsName is dropped, so related rulesets go as well.
            if (((String)it.next()).toUpperCase().startsWith(rsName)) {
              it.remove();
            }
          }
        }

        // Start with the ruleset that changed, then work up through each "_" separated
        // level to the base ruleset itself and drop any cached lists that contain one of them.
        while (true) {
          interList.add(rsName);

          int idx = rsName.lastIndexOf("_");
          // Walks from the changed ruleset up one "_" level at a time, so "A_B_C" yields "A_B_C",
          // "A_B" and "A". The caches are purged once, on the last pass, after every level is in
          // interList; the loop ends when no "_" is left.
          if (idx < 0) {
            noteChangeToCache(interList, gCache);
            synchronized(gMRUPersonalCache) {
              noteChangeToCache(interList, gMRUPersonalCache);
            }
            break;
          } else {
            rsName = rsName.substring(0, idx);
          }
        }
      }
    } catch (DatabaseException de) {
      oLog.error("Error processing rule change " + aInsKey, de);
    }
    
    //in case there are cached RSLs from another tenant's instance, update it
    if (TenantIdentifier.oDefaultShared.getTenantName().equalsIgnoreCase(mTenantId)) {
      for (StaticRulesetListImpl one : oTenantInstances.values()) {
        // Skips the current instance, so it does not call noteChange on itself again.
        if (!mTenantId.equalsIgnoreCase(one.getTenantId()))
          one.noteChange(aDB, aObjClass, aInsKey);
      }
    }
  }

  private void noteChangeToCache(List<String> interList, Map aCache) {
    // Takes a snapshot of the keys before removing anything, so entries can be removed from aCache
    // while looping. The pooled array may be longer than the key set, which is why null slots are
    // skipped below.
    Object keyArray[] = ObjectArrayFactory.acquire(aCache.keySet().size());

    try {
      aCache.keySet().toArray(keyArray);

      for (int kidx = 0; kidx < keyArray.length; kidx++) {
        String key = (String)keyArray[kidx];

        if (key == null) {
          continue;
        }
        RulesetList rsList = (RulesetList)aCache.get(key);
        // Only specialized lists are dropped; unspecialized cached lists are kept by this pass.
        if ((rsList == null) || (rsList.isSpecialized() == false)) { // Not specialized
          continue;
        }
        for (int lIdx = 0; lIdx < interList.size(); lIdx++) {
          if (rsList.containsIgnoreVersionIgnoreCase(interList.get(lIdx))) {
            aCache.remove(key);
            break;
          }
        }
      }
    } finally {
      // Returns the pooled array on every path, including when a cast or lookup throws.
      ObjectArrayFactory.release(keyArray);
    }
  }

  /**
   * Removes duplicate rulesets - except for personal.
   *
   * @param aUnknownRssList The list to be cleaned up
   */
  public void removeRuleSetDuplicates(List aUnknownRssList) {
    if (aUnknownRssList.size() > 1) {
      // Walks backwards, so removing index i does not shift the entries still to be checked. A
      // later duplicate is removed and the first occurrence is kept. Personal entries and entries
      // that cannot be converted are never removed.
      for (int i = aUnknownRssList.size() - 1; i > 0; i--) {
        RuleSetSpecification rs = convert(aUnknownRssList.get(i));

        if ((rs != null) && !rs.isPersonal()) {
          String rsName = rs.getName();

          for (int j = i - 1; j >= 0; j--) {
            RuleSetSpecification curRs = convert(aUnknownRssList.get(j));

            if ((curRs != null) && rsName.equals(curRs.getName())) {
              aUnknownRssList.remove(i);
              break;
            }
          }
        }
      }
    }
  }


  /**
   * Print out just the rulesets from a RulesetList.
   *
   * @param aResult The String Buffer to which to append the ruleset list
   *
   * @param aRulesetList The RulesetList to print out.
   *
   * @param aIncludePersonal Include the personal RuleSets.
   *
   * @param aLocalized Include the localized RuleSets (otherwise, include the unlocalized version). Generally should be set to true unless dealing with unlocalized list.
   *
   */
  public void toStringRep(StringBuffer aResult, RulesetList aRulesetList, boolean aIncludePersonal, boolean aLocalized) {
    // With aLocalized false, the unlocalized count is used and elements come from getSpecialized.
    int size = (aLocalized ? aRulesetList.size() : aRulesetList.sizeUnlocalized());
    aResult.append("[");
    for (int idx = 0; idx < size; idx++) {
      RuleSetSpecification temp = (aLocalized? aRulesetList.get(idx) : aRulesetList.getSpecialized(idx));
      if (!temp.isPersonal() || aIncludePersonal) {
        aResult.append(temp.toString());
        aResult.append("|");
      }
    }
    aResult.append("]");
    UserSpecializations usRef = aRulesetList.getSpecializations();
    // The tenant name is appended only for a tenant other than the default shared one. The test
    // compares references, not names.
    if ( usRef != null && 
         usRef.getTenantIdentifier() != null &&
         usRef.getTenantIdentifier() != TenantIdentifier.oDefaultShared) {
      aResult.append(usRef.getTenantIdentifier().getTenantName());
    }
    
  }

  /**
   * Create an instance for the given tenant.
   */
  public StaticRulesetListImpl(String forTenantId) {
    mTenantId = forTenantId;
  }

  /**
   * Lookup a non personal RS from the cache.
   *
   * @param aRslHash Ruleset list hash
   *
   * @return RulesetList for hash (null if not in the cache)
   */
  public RulesetList getNonPersonalRulesetListFromCache(String aRslHash) {
    return gCache.get(aRslHash);
  }


  /**
   * Get the read-only RulesetList in use for a particular ruleset context
   *
   * @param anAppStack The ruleset in use context
   * @return The duplicated RulesetList.
   */
  public RulesetList getReadOnlyList(AppInfo anAppStack) {
    return getReadOnlyList(anAppStack, PREngineProvider.getExec().getDefaultSpecializations(), false);
  }


  /**
   * Get the read only RulesetList in use for a particular ruleset context
   *
   * @param anAppStack The ruleset in use application context
   * @return The duplicated RulesetList.
   */
  public RulesetList getReadOnlyList(AppInfo anAppStack, UserSpecializations specializations) {
   return getReadOnlyList(anAppStack,specializations, true);
 }


  protected RulesetList getReadOnlyList(AppInfo anAppStack, UserSpecializations specializations, boolean aLocalize) {
    // The lookup uses the application stack's effective hash, but a new list is stored under its
    // own localized hash. A miss followed by a store matches later lookups only when the two
    // hashes are equal.
    boolean hasPersonal = anAppStack.getAppType().equals(AppInfo.AppType.Personal);
    AppCentricRulesetListImpl rsl = null;

    if (hasPersonal) {
      synchronized(gMRUPersonalCache) {
        rsl = (AppCentricRulesetListImpl)gMRUPersonalCache.get(anAppStack.getEffictiveRSLH());
      }
    } else {
      rsl = (AppCentricRulesetListImpl)gCache.get(anAppStack.getEffictiveRSLH());
    }

    if (rsl == null) {
      rsl = new AppCentricRulesetListImpl(anAppStack,specializations,aLocalize);
      rsl.setReadOnly();
      if (hasPersonal) {
        synchronized(gMRUPersonalCache) {
          gMRUPersonalCache.put(rsl.getLocalizedHash(), rsl);
        }
      } else {
        AppCentricRulesetListImpl existing = (AppCentricRulesetListImpl)gCache.putIfAbsent(rsl.getLocalizedHash(), rsl);
        if (existing != null) {
          // there was already an entry in the concurrent hash map.
          // Use the existing value, so that when another thread
          // picks that entry out of the cache, it will get the
          // same object.
          if (oLog.isDebugEnabled()) {
            oLog.debug("StaticRulesetListImpl.gCache already had this ruleset list hash. Will use existing ruleset list.");
            oLog.debug("  rsl = "+rsl);
            oLog.debug("  existing "+existing);
          }
          rsl = existing;

        }
      }
    } else {
      // found it in the cache
      if (oLog.isDebugEnabled()) {
        oLog.debug("StaticRulesetListImpl.gCache cache hit!");
      }
    }
    return rsl;
  }

}
