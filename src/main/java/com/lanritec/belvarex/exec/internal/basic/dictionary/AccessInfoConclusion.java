package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionBase;
import com.lanritec.belvarex.exec.external.basic.dictionary.IAccessInfo;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.generation.external.library.LibraryUtility;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.AccessRole;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.IRoleNameCache;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cached per-class access decision built from the role objects (Rule-Access-Role-Obj and
 * Rule-Access-Deny-Obj) of every role in the requestor's access group. It holds eight access
 * slots, indexed through oSettingName, plus privileges and access settings. Each slot holds "N",
 * "Y" or a comma-joined list of "L:" when-condition names. A "Y" in a slot is final and is never
 * overwritten by a later role.
 */
public class AccessInfoConclusion extends ConclusionBase implements IAccessInfo {
	private static final String VERSION = ModuleVersion.register("$Id: AccessInfoConclusion.java 186366 2016-04-07 18:20:11Z jdoe $");

  /** Log for the class. */
  static final LogHelper oLog = new LogHelper(AccessInfoConclusion.class);

  // Version of the contents of this conclusion.
  static final String sVersion = "50";

  public static final String sType = "AccessInfo";
  public static final int sTypeID;

  private static final long serialVersionUID = 3208573459760846168L;

  static {
    sTypeID = PREngineProvider.getExec().getConclusionCache().registerConclusionType(new AccessInfoConclusion());
  }

  /** Differentiate not set from a real setting of zero */
  private static final int UNINITIALIZED = -601;

  /** Production Level for checking roles, rather than use CFG role each time */
  private static int oProductionLevel = UNINITIALIZED;

  private static String sProductionLevel = null;

  /**
   * Get production level (use cached value if possible);
   *
   * @return integer with min level for access
   */
  private static int getProductionLevel() {
    // The level is read once from the node and cached for the life of the JVM, so later changes to
    // pyProductionLevel are not seen. Unsynchronized first reads may compute it twice, with the
    // same result.
    if (oProductionLevel == UNINITIALIZED) {
      ClipboardPage cpProcess = PREngineProvider.getSession().getNodeContainer()
          .getPage("pxProcess");
      oProductionLevel = cpProcess.getPage("pxAdminSystem").getInteger(
          "pyProductionLevel");
    }
    return oProductionLevel;
  }

  /**
   * Get production level (use cached value if possible);
   *
   * @return String with min level for access
   */
  private static String getProductionLevelString() {
    if (sProductionLevel == null) {
      sProductionLevel = Integer.toString(getProductionLevel());
    }
    return sProductionLevel;
  }

  String mClassName;
  boolean mUsesInheritance;

  String[] mAccessSettings;
  String[] mAccessDescr;
  String[] mDenySettings;
  String[] mDenyDescr;

  /** map containing access privileges. */
  ConcurrentHashMap<Object, Object> mAccessPrivileges;

  /** Privilege Descriptions. */
  ConcurrentHashMap<Object, Object> mPrivilegeDescr;

  /** Access privileges granted by AccessManager based on Explicit RARO pages */
  ConcurrentHashMap<Object, Object> mGeneratedPrivilegesExplicit;

  /** Access privileges granted by AccessManager based on absence of RARO pages */
  ConcurrentHashMap<Object, Object> mGeneratedPrivilegesNonExplicit;


  int mAccessResolved = 0;
  int mDenialResolved = 0;

  ConcurrentHashMap<Object, Object> mRuleAccessSettings;

  static final String mDelimiter = ",";

  static final Pattern mGeneratedPrivilegePattern = Pattern.compile("^AM:.*:.*!.*");

  private String mName;

  private String[] mDependencyKeyList = new String[1];

  /** The tenant name for the conclusion */
  private String mTenantName;

  // Does this cache represent default content absent any resolved rules
  private boolean mIsNullObject = false;

  /** Creation time (only retained locally). */
  private long mCreationTime = -1;

  @Override
  public long getCreationTime() {
    return mCreationTime;
  }

  /** true if only the first applicable Multiple RARO rules are to be used, ignoring others */
  private String mStopWhenRelevantRAROFound = "false";

  /**
   * Protected constructor to enforce creation through newInstance method.
   */
  protected AccessInfoConclusion() {
    mUsesInheritance = false;
    mAccessSettings = new String[8];
    mAccessDescr = new String[8];
    mDenySettings = new String[8];
    mDenyDescr = new String[8];

    mAccessPrivileges = new ConcurrentHashMap();
    mPrivilegeDescr = new ConcurrentHashMap();

    for (int idx = 0; idx < 8; idx++) {
      mAccessSettings[idx] = "N"; // Default= "N" - no access
      mDenySettings[idx] = "N"; // Default= "N" - no denial
    }
    mRuleAccessSettings = new ConcurrentHashMap();
    mGeneratedPrivilegesExplicit = new ConcurrentHashMap();
    mGeneratedPrivilegesNonExplicit = new ConcurrentHashMap();
  }

  /**
   * Initialize this custom cached object.
   *
   * @param aCombinedKey
   *          is a string describing the access. It can be any string which has
   *          enough info for the creation of the cache entry.
   * @param tenant
   *          tenant for the conclusion
   */
  @Override
  public void initialize(String aCombinedKey, TenantIdentifier tenant) {
    initialize(aCombinedKey, null, tenant);
  }


  public Map<String, ClipboardPage> populateAccessControls(PRThread prtHandle, String roleName,
      Map<String, ClipboardPage> roleRARO, List<String> dependencyList, ClassDefinition cl) {

    oLog.debug("Populating access controls for class" + cl.getName() + " role name:" + roleName);
    Map<String, ClipboardPage> raroRadoMap = new HashMap<String, ClipboardPage>();

    BitSet unProcessedRARO = new BitSet();

    ClipboardPage raroPage = getRoleObject(prtHandle, roleName, "Rule-Access-Role-Obj", null);
    ClipboardPage radoPage = getRoleObject(prtHandle, roleName, "Rule-Access-Deny-Obj", null);

    raroRadoMap.put("RARO", raroPage);
    raroRadoMap.put("RADO", radoPage);

    // The key is role plus class name, which lets populatePrivileges reuse this merged page
    // instead of reopening it. Dependent pages, below, are stored under the bare role name.
    roleRARO.put(roleName + mClassName, raroPage);
    addRuleAccessDependencies(dependencyList, cl, roleName);
    Iterator<ClassDefinition> ancestorsIter = cl.getAncestorIter();
    while (ancestorsIter.hasNext()) {
      ClassDefinition ancestorDef = ancestorsIter.next();
      addRuleAccessDependencies(dependencyList, ancestorDef, roleName);
    }

    for (int idx = 0; idx < 8; idx++) {
      // A slot still counts as unprocessed when the role has no RARO or leaves that slot blank.
      // Only these slots are filled from dependent roles.
      if (raroPage == null || raroPage.getString(oSettingName[idx]).trim().equals("")) {
        unProcessedRARO.set(idx);
      }
    }

    oLog.debug("unProcessedRARO+" + unProcessedRARO);

    // The role's own RARO answers all eight slots, so dependent roles are not consulted at all.
    if (unProcessedRARO.isEmpty()) {
      return raroRadoMap;
    }
    // process dependent roles
    IRoleNameCache roleNameCache = PREngineProvider.getExec().getSecurityCacheProvider()
        .getRoleNameCache();
    if (roleNameCache == null) {
      return raroRadoMap;
    }
    AccessRole roleCache = roleNameCache.getRoleInfo(prtHandle, roleName);

    // Reaching this point means slots are still open and a role cache exists, but the role itself
    // cannot be resolved. That is treated as a configuration error, not as "no access".
    if (roleCache == null) {
      oLog.error("Role '" + roleName + "' not found for the current ruleset context");
      oLog.error("Current roles " + ((IAuthorization) prtHandle.getAuthorization()).getRoles());
      oLog.error("Current rulesets " + ((IAuthorization) prtHandle.getAuthorization()).getRuleSets());
      oLog.error("Current rulesets in pxSecuritySnapShot"
          + prtHandle.getRequestorPage().getProperty("pxSecuritySnapshot").getPageValue().getXML());
      throw new PRSecurityException("Role '" + roleName
          + "' not found for the current ruleset context "
          + ((IAuthorization) prtHandle.getAuthorization()).getRuleSets() + " for the current roles "
          + ((IAuthorization) prtHandle.getAuthorization()).getRoles());
    }

    if (!roleCache.hasDependents()) {
      oLog.debug("No dependent roles for role" + roleName);
      return raroRadoMap;
    }

    List<String> allRolesCache = roleCache.getAllDependents(prtHandle);

    for (String dependentRoleName : allRolesCache) {
      oLog.debug("Processing dependent role :" + dependentRoleName);
      // Dependents are walked in order, and the walk stops as soon as every slot has a value, so
      // earlier dependents win.
      if (unProcessedRARO.isEmpty()) {
        break;
      }
      ClipboardPage dependentRAROPage = getRoleObject(prtHandle, dependentRoleName,
          "Rule-Access-Role-Obj", null);
      ClipboardPage dependentRADOPage = getRoleObject(prtHandle, dependentRoleName,
          "Rule-Access-Deny-Obj", null);
      roleRARO.put(dependentRoleName, dependentRAROPage);
      if (dependentRAROPage != null) {
        // When the role has no RARO of its own, the first dependent RARO page found becomes the
        // one that is filled in and returned. That means the dependent's page is modified in
        // place.
        if (raroPage == null) {
          raroPage = dependentRAROPage;
        }

        // The first dependent RADO that is adopted gets its already-settled slots blanked, so it
        // only contributes denials for slots that the RARO left open. For example, if slots 0 and
        // 3 are unprocessed, slots 1, 2 and 4 through 7 are cleared.
        if (radoPage == null && dependentRADOPage != null) {
          radoPage = dependentRADOPage;
          for (int i = 0; i < 8; i++) {
            if (unProcessedRARO.nextSetBit(i) != i) {
              radoPage.putString(oSettingName[i], "");
            }
          }

        }

        // idx jumps to the next set bit, and the loop increment then moves past it. Slots that
        // this dependent leaves blank stay set, so a later dependent can fill them.
        for (int idx = 0; idx < 8 && (!unProcessedRARO.isEmpty()); idx++) {
          int index = unProcessedRARO.nextSetBit(idx);
          if (index == -1) {
            continue;
          }
          idx = index;
          String aRAROValue = dependentRAROPage.getString(oSettingName[idx]);
          oLog.debug("raro value for index" + idx + " " + aRAROValue);
          String aRADOValue = "";

          if (dependentRADOPage != null) {
            aRADOValue = dependentRADOPage.getString(oSettingName[idx]);
          }

          // A dependent's denial is copied only into a slot that the current RADO leaves blank, so
          // a denial that is already present is never replaced.
          if (radoPage != null && !"".equals(aRADOValue)
              && "".equals(radoPage.getString(oSettingName[idx]).trim())) {
            radoPage.putString(oSettingName[idx], aRADOValue);
          }
          // A slot is marked done only by a non-blank RARO value. A denial alone does not close
          // the slot.
          if (!"".equals(aRAROValue)) {
            raroPage.putString(oSettingName[idx], aRAROValue);
            unProcessedRARO.clear(idx);
          }
        }
      }

    }


    raroRadoMap.put("RARO", raroPage);
    raroRadoMap.put("RADO", radoPage);

    return raroRadoMap;
  }



  public void populatePrivileges(final PRThread prtHandle, final String roleName,
      final Map<String, ClipboardPage> roleRARO, final int roleIndex, List aRoles,
      Map<String, BitSet> tempGPRoleBitSets, Set privilegesOfSameRole, int productionLevel) {

    Database db = prtHandle.getDatabase();
    // The string comes from the access group. A null value or anything other than "true"
    // (case-insensitive) means false.
    boolean stopWhenRelevantRAROFound = mStopWhenRelevantRAROFound != null ? Boolean
        .valueOf(mStopWhenRelevantRAROFound).booleanValue() : false;

    ClipboardPage roPage = null;
    // If populateAccessControls already produced a merged page for this role, that page is used.
    // Dependent roles are not in the map under this key, so their pages are opened fresh.
    if (roleRARO.containsKey(roleName + mClassName)) {
      roPage = roleRARO.get(roleName + mClassName);
    } else {
      roPage = getRoleObject(prtHandle, roleName, "Rule-Access-Role-Obj", null);
    }

    if (roPage == null) {
      return;
    }

    boolean inheritPrivilegesFromAncestorClasses = getPrivilegeInheritanceSetting(prtHandle,
        roleName);

    ClipboardProperty listMemberProperty = null;
    if (inheritPrivilegesFromAncestorClasses) {
      Iterator privIterator = roPage.getProperty("pyPrivilegeList").iterator();
      if (privIterator != null) {
        while (privIterator.hasNext()) {
          String privName;
          String privValue;
          listMemberProperty = (ClipboardProperty) privIterator.next();

          privName = listMemberProperty.getPageValue().getString("pyPrivilege");
          privValue = listMemberProperty.getPageValue()
              .getString("pyPrivilegeLevel");
          if (privName.trim().equals("")) {
            continue;
          }
          privName = privName.toUpperCase();

          // With stop-when-found on, a privilege already decided by an earlier role (any entry in
          // mAccessPrivileges) is skipped. With it off, only names already seen for this same role
          // are skipped, so later roles can still add grants or conditions.
          if (stopWhenRelevantRAROFound) {
            // Generated privileges always record that this role defines them and always accumulate
            // into the explicit map, whatever the stop flag says.
            if (isAccessManagerGeneratedPrivilege(privName)) {
              computePrivilegeSettingsForAMGeneratedPrivileges(aRoles, tempGPRoleBitSets, privName,
                  roleIndex);
              computePrivilegeSettings(mGeneratedPrivilegesExplicit, privName, privValue,
                  productionLevel, roPage);
            } else if (!privilegesOfSameRole.contains(privName)
                && !mAccessPrivileges.containsKey(privName) && !"".equals(privValue)) {
              privilegesOfSameRole.add(privName);
              computePrivilegeSettings(mAccessPrivileges, privName, privValue, productionLevel,
                  roPage);
            }
          } else {
            if (isAccessManagerGeneratedPrivilege(privName)) {
              computePrivilegeSettingsForAMGeneratedPrivileges(aRoles, tempGPRoleBitSets, privName,
                  roleIndex);
              computePrivilegeSettings(mGeneratedPrivilegesExplicit, privName, privValue,
                  productionLevel, roPage);
            } else if (!privilegesOfSameRole.contains(privName) && !"".equals(privValue)) {
              privilegesOfSameRole.add(privName);
              computePrivilegeSettings(mAccessPrivileges, privName, privValue, productionLevel,
                  roPage);
            }
          }
        }
      }
      // Privilege inheritance walks the ancestors of the class that the RARO was actually found
      // on, which may be above mClassName. Privileges from closer classes are added first and win
      // through privilegesOfSameRole.
      String nearestAncestor = roPage.getString("pyAccessToClass");
      ClassDefinition ancesClassDef = db.getClassDef(nearestAncestor);
      Iterator<ClassDefinition> nearestAncestorsIter = ancesClassDef.getAncestorIter();
      while (nearestAncestorsIter.hasNext()) {
        ClassDefinition ancestorDef = nearestAncestorsIter.next();
        String className = ancestorDef.getName();

        ClipboardPage raroPage = getRoleObject(prtHandle, roleName,
            "Rule-Access-Role-Obj", className);

        if (raroPage == null) {
          if (oLog.isDebugEnabled()) {
            oLog.debug("No RARO for " + className);
          }
          continue;
        }

        if (oLog.isDebugEnabled()) {
          oLog.debug("Computing privileges for Class :" + mClassName);
          oLog.debug("Adding privileges from Class :" + className);
        }

        // An ancestor RARO without a privilege list adds nothing and is skipped.
        if (raroPage.getProperty("pyPrivilegeList") == null) {
          continue;
        }

        Iterator inhertitedPrivilegesIterator = raroPage.getProperty(
            "pyPrivilegeList").iterator();

        ClipboardProperty aPrivilege = null;
        while (inhertitedPrivilegesIterator.hasNext()) {
          String inhPrivName;
          String inhPrivValue;
          aPrivilege = (ClipboardProperty) inhertitedPrivilegesIterator.next();
          inhPrivName = aPrivilege.getPageValue().getString("pyPrivilege");
          inhPrivValue = aPrivilege.getPageValue().getString("pyPrivilegeLevel");
          if (inhPrivName.trim().equals("")) {
            continue;
          }
          inhPrivName = inhPrivName.toUpperCase();

          if (stopWhenRelevantRAROFound) {
            if (!privilegesOfSameRole.contains(inhPrivName)
                && !mAccessPrivileges.containsKey(inhPrivName) && !"".equals(inhPrivValue)) {

              privilegesOfSameRole.add(inhPrivName);
              computePrivilegeSettings(mAccessPrivileges, inhPrivName, inhPrivValue,
                  productionLevel, raroPage);
            }
          } else {
            // The same test appears twice, so with the flag off only privileges already taken for
            // this role are skipped.
            if (!privilegesOfSameRole.contains(inhPrivName)
                && !privilegesOfSameRole.contains(inhPrivName) && !"".equals(inhPrivValue)) {

              privilegesOfSameRole.add(inhPrivName);
              computePrivilegeSettings(mAccessPrivileges, inhPrivName, inhPrivValue,
                  productionLevel, raroPage);
            }

          }
        }

      }

    } else {
      Iterator privIterator = roPage.getProperty("pyPrivilegeList").iterator();
      if (privIterator != null) {
        while (privIterator.hasNext()) {
          String privName;
          String privValue;
          listMemberProperty = (ClipboardProperty) privIterator.next();

          privName = listMemberProperty.getPageValue().getString("pyPrivilege");
          privValue = listMemberProperty.getPageValue()
              .getString("pyPrivilegeLevel");

          if (privName.trim().equals("")) {
            continue;
          }
          privName = privName.toUpperCase();

          if (stopWhenRelevantRAROFound) {
            if (isAccessManagerGeneratedPrivilege(privName)) {
              computePrivilegeSettingsForAMGeneratedPrivileges(aRoles, tempGPRoleBitSets, privName,
                  roleIndex);
              computePrivilegeSettings(mGeneratedPrivilegesExplicit, privName, privValue,
                  productionLevel, roPage);
            } else if (!privilegesOfSameRole.contains(privName)
                && !mAccessPrivileges.containsKey(privName)) {
              privilegesOfSameRole.add(privName);
              computePrivilegeSettings(mAccessPrivileges, privName, privValue, productionLevel,
                  roPage);
            }
          } else {
            if (isAccessManagerGeneratedPrivilege(privName)) {
              computePrivilegeSettingsForAMGeneratedPrivileges(aRoles, tempGPRoleBitSets, privName,
                  roleIndex);
              computePrivilegeSettings(mGeneratedPrivilegesExplicit, privName, privValue,
                  productionLevel, roPage);
            } else {
              if (!privilegesOfSameRole.contains(privName)) {
                privilegesOfSameRole.add(privName);
                computePrivilegeSettings(mAccessPrivileges, privName, privValue, productionLevel,
                    roPage);
              }

            }
          }


        }
      }
    }

  }



  /**
   * Initialize this custom cached object.
   *
   * @param aCombinedKey
   *          is a string describing the access. It can be any string
   *          which has enough info for the creation of the cache
   *          entry. Its first token is the class name.
   * @param aInitParams
   *          is any other parameters that need to be passed to data
   *          objects in order to initialize them correctly.
   * @param aTenant
   *          tenant for the conclusion
   */
  @Override
  @SuppressWarnings("unchecked")
  public void initialize(String aCombinedKey, Map aInitParams, TenantIdentifier aTenant) {
    // The thread can come from the init parameters, which happens when the call goes through
    // getAccessInfoConclusion. Otherwise the thread bound to the call stack is used. Construction
    // without either fails.
    PRThread prtHandle = null;

    if (aInitParams != null) {
      prtHandle = (PRThread) aInitParams.get("thread");
    }

    if (prtHandle == null) {
      // if there is a thread on this call stack, use it.
      prtHandle = ThreadContainer.get();

      if (prtHandle == null) {
        throw new PRRuntimeException("no active thread during AccessInfoConclusion construction");
      }
    }

    if (null != aTenant) {
      mTenantName = aTenant.getTenantName();
    } else {
      mTenantName = TenantIdentifier.oDefaultShared.getTenantName();
    }

    mCreationTime = System.currentTimeMillis();

    StringTokenizer sTokenizer = new StringTokenizer(aCombinedKey, " ");
    // Only the first space-separated token is used as the class name. The rest of the key only
    // keeps cache entries apart.
    String aClassName = sTokenizer.nextToken();

    List aRoles = ((IAuthorization) prtHandle.getAuthorization()).getRoles();
    mStopWhenRelevantRAROFound = ((IAuthorization) prtHandle.getAuthorization()).getContext()
        .getFromAccessGroupDefinition("pyStopWhenRelevantRAROFound");
    boolean stopWhenRelevantRAROFound = mStopWhenRelevantRAROFound != null ? Boolean
        .valueOf(mStopWhenRelevantRAROFound).booleanValue() : false;

    mName = StringUtils.toUpperCase(null, aCombinedKey);

    int level = AccessInfoConclusion.getProductionLevel();
    // A "depLevel" that is missing or not numeric keeps the production level. Any valid number
    // overrides it, including one below the production level.
    if (aInitParams != null) {
      try {
        level = Integer.parseInt((String) aInitParams.get("depLevel"));
      } catch (NumberFormatException e) {
      } // keep the production level if no valid level was passed in
    }

    Database db = prtHandle.getDatabase();

    // Rule opens during the build run inside a cache-build section. The finally block restores the
    // previous setting even when the build throws.
    boolean origCacheSetting = PREngineProvider.getData().getCacheContainer()
        .startAssemblyOrOtherCacheBuildSection(prtHandle);

    List<String> dependencyList = new ArrayList();
    try {

      synchronized (this) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("Building access cache entry for class " + aClassName + ", roles " + aRoles);
        }

        mClassName = aClassName;
        // create a dependency for the class itself
        ClipboardPage def = ClipboardPageFactory.acquire();
        def.putString("pxObjClass", "Rule-Obj-Class");
        def.putString("pyClassName", aClassName);
        dependencyList.add(PREngineProvider.getExec()
            .getConclusionCache().deriveDependencyKeyFromInstanceKeys(def, false));

        ClassDefinition cl = db.getClassDef(aClassName);
        // For an unknown class only the class dependency is kept, so defining the class later
        // invalidates this empty conclusion. All slots keep their default "N".
        if (cl == null) {
          mDependencyKeyList = new String[dependencyList.size()];
          dependencyList.toArray(mDependencyKeyList);
          return;
        }

        // create a dependency for each of the ancestors
        Iterator<ClassDefinition> ancestorsIter = cl.getAncestorIter();
        while (ancestorsIter.hasNext()) {
          ClipboardPage ancestorDef = ClipboardPageFactory.acquire();
          ancestorDef.putString("pxObjClass",
              "Rule-Obj-Class");
          ancestorDef.putString("pyClassName", ancestorsIter.next().getName());
          dependencyList.add(PREngineProvider.getExec()
              .getConclusionCache()
              .deriveDependencyKeyFromInstanceKeys(ancestorDef,
                  false));
        }

        Map<String, ClipboardPage> roleRARO = new HashMap<String, ClipboardPage>();

        List<Integer> processedAccessControls = new ArrayList<Integer>();
        mUsesInheritance = cl.usesInheritance();
        ClipboardPage roPage;
        final Iterator iter = aRoles.iterator();
        int roleIndex = 0;

        Map<String, BitSet> tempGPRoleBitSets = new HashMap<String, BitSet>();

        while (iter.hasNext()) {
          String role = (String) iter.next();

          Map<String, ClipboardPage> raroRadoMap = populateAccessControls(prtHandle, role,
              roleRARO, dependencyList, cl);

          ClipboardPage radoPage = raroRadoMap.get("RADO");
          // Denials are applied before access for each role. A forced denial marks its slot as
          // processed, so later roles cannot grant it.
          checkDenials(prtHandle, radoPage, aInitParams, processedAccessControls);

          // process the RARO page, if one was found
          roPage = raroRadoMap.get("RARO");
          if (roPage != null) {

            if (oLog.isDebugEnabled()) {
              oLog.debug("\tProcessing Rule-Access-Role-Obj page "
                  + roPage.getString("pzInsKey"));
            }

            // The loop ends early once all eight slots are decided. processedAccessControls is
            // shared across roles and never cleared.
            for (int idx = 0; idx < 8 && processedAccessControls.size() < 8; idx++) {
              String accessLevel = roPage.getString(oSettingName[idx]);

              if (oLog.isDebugEnabled()) {
                oLog.debug("\t\tSetting for " + oAccessTypeDescriptions[idx] + ": "
                    + accessLevel);
              }
              // A slot that is already denied or already granted is skipped, so the first role to
              // grant wins and no later role can downgrade it.
              if (mDenySettings[idx].equals("Y") || mAccessSettings[idx].equals("Y")
                  || accessLevel.trim().equals("")) {
                continue; // denial or access decided, or role does not specify
              }

              if (!processedAccessControls.contains(new Integer(idx))) {

                try {
                  // Is this a simple level setting? If so add role name and class name
                  int al = Integer.parseInt(accessLevel);
                  // The grant condition is al >= level. For example, with level 5 a RARO value of
                  // 5 grants and a value of 4 does not. A value of 0 never grants when the level
                  // is at least 1.
                  if (al >= level) {
                    mAccessSettings[idx] = "Y";
                    mAccessDescr[idx] = (roPage
                        .getString("pyAccessRole"))
                        .concat(".")
                        .concat(roPage.getString("pyAccessToClass"))
                        .concat("/").concat(accessLevel);
                    mAccessResolved++;
                    processedAccessControls.add(new Integer(idx));

                    if (oLog.isDebugEnabled()) {
                      oLog.debug("Access " + oSettingName[idx] + " is granted by:"
                          + mAccessDescr[idx]);
                    }
                  } else {
                    // A numeric value below the level only closes the slot when stop-when-found is
                    // on. Otherwise the slot stays open for later roles.
                    if (stopWhenRelevantRAROFound) {
                      mAccessSettings[idx] = "N";
                      mAccessDescr[idx] = (roPage
                          .getString("pyAccessRole"))
                          .concat(".")
                          .concat(roPage.getString("pyAccessToClass"))
                          .concat("/").concat(accessLevel);
                      processedAccessControls.add(new Integer(idx));

                      mAccessResolved++;
                      if (oLog.isDebugEnabled()) {
                        oLog.debug("Access " + oSettingName[idx] + " is denied by:"
                            + mAccessDescr[idx]);
                      }
                    }
                  }
                } catch (NumberFormatException e) // Otherwise it must be "L:.." (conditional)
                {
                  // if not already decided by a unconditional result, the conclusion is add
                  // Conditionals are in order, each prepended with L:, and separated by commas
                  if (stopWhenRelevantRAROFound) {
                    // With stop-when-found on, the first conditional closes the slot, so no later
                    // role adds conditions or grants.
                    processedAccessControls.add(new Integer(idx));
                  }
                  if (!mAccessSettings[idx].equals("Y")) {
                    if (mAccessSettings[idx].equals("N")) {
                      mAccessSettings[idx] = "L:".concat(accessLevel);
                      mAccessDescr[idx] = (roPage
                          .getString("pyAccessRole"))
                          .concat(".").concat(
                              roPage.getString("pyAccessToClass"));
                    } else {
                      // Appending builds "L:a,b". A slot set to "N" by the stop branch above also
                      // lands here, but that slot is already processed and is not revisited.
                      mAccessSettings[idx] = mAccessSettings[idx].concat(mDelimiter)
                          .concat(accessLevel);
                      mAccessDescr[idx] = mAccessDescr[idx]
                          .concat(";".concat(
                              roPage.getString("pyAccessRole")
                                  .concat(".").concat(
                                      roPage.getString("pyAccessToClass"))));
                    }

                    if (oLog.isDebugEnabled()) {
                      oLog.debug("Access " + oSettingName[idx] + " is conditonal:\""
                          + mAccessSettings[idx] + "\"");
                    }
                  }
                }
              }

            }


            // One set is shared by the role and all its dependents, so the role's own privilege
            // entries take precedence over those of its dependents.
            Set privilegesOfSameRole = new HashSet();
            populatePrivileges(prtHandle, role, roleRARO, roleIndex, aRoles, tempGPRoleBitSets,
                privilegesOfSameRole, level);


            IRoleNameCache roleNameCache = PREngineProvider.getExec()
                .getSecurityCacheProvider().getRoleNameCache();
            if (roleNameCache != null) {
              AccessRole roleCache = roleNameCache.getRoleInfo(prtHandle, role);
              if (roleCache != null) {
                List<String> dependentRoles = roleCache.getAllDependents(prtHandle);
                if (dependentRoles != null) {
                  for (String dependentRole : dependentRoles) {

                    // Dependencies are registered for every dependent role, so a change to a
                    // dependent's role objects invalidates this entry.
                    addRuleAccessDependencies(dependencyList, cl, dependentRole);

                    Iterator<ClassDefinition> ancestorsIterForDependents = cl.getAncestorIter();
                    while (ancestorsIterForDependents.hasNext()) {
                      ClassDefinition ancestorDef = ancestorsIterForDependents.next();
                      addRuleAccessDependencies(dependencyList, ancestorDef, dependentRole);

                    }

                    populatePrivileges(prtHandle, dependentRole, roleRARO, roleIndex, aRoles,
                        tempGPRoleBitSets, privilegesOfSameRole, level);
                  }
                }
              }
            }



            if (oLog.isDebugEnabled()) {
              for (int i = 0; i < 8; i++) {
                oLog.debug("Access " + oSettingName[i] + " " + mAccessSettings[i]);
                oLog.debug("Deny " + oSettingName[i] + " " + mDenySettings[i]);
              }
            }

            ClipboardProperty propSettingEntries = roPage
                .getProperty("pySettingList");
            // pySettingList is 1-based. A blank name in the first entry skips the whole list,
            // while blank names later are rejected one by one in addSetting.
            for (int i = 1; i <= propSettingEntries.size(); i++) {
              ClipboardPage pgSettingEntry = propSettingEntries.getPageValue(i);
              if (i == 1) // first setting
              {
                // if setting name blank, give up entirely on rest of entries
                String settingName = pgSettingEntry.getString("pySettingName");
                if (settingName == null || settingName.equals("")) {
                  break;
                }
              }
              addSetting(prtHandle, pgSettingEntry);
            }
          }

          roleIndex++;
        }

        // A generated privilege counts as granted unconditionally when every role in the list
        // defined it. Its bit set is then empty, and the explicit value is used instead. For
        // example, with 3 roles where roles 0 and 2 define it, bit 1 stays set and the result is
        // "Y".
        Iterator it = tempGPRoleBitSets.entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry pairs = (Map.Entry) it.next();
          String genPrivName = (String) pairs.getKey();
          BitSet roleBitSet = (BitSet) pairs.getValue();
          String generatedPrivAccess = "Y";
          if (roleBitSet.isEmpty()) {
            generatedPrivAccess = (String) mGeneratedPrivilegesExplicit.get(genPrivName);
          }
          mGeneratedPrivilegesNonExplicit.put(genPrivName, generatedPrivAccess);
        }


      }

      mDependencyKeyList = new String[dependencyList.size()];
      dependencyList.toArray(mDependencyKeyList);
    } finally {
      PREngineProvider.getData().getCacheContainer()
          .endAssemblyOrOtherCacheBuildSection(prtHandle, origCacheSetting);
    }
  }



  private boolean getPrivilegeInheritanceSetting(final PRThread prtHandle, String role) {

    IRoleNameCache roleNameCache = PREngineProvider.getExec().getSecurityCacheProvider()
        .getRoleNameCache();
    return roleNameCache.getRoleInfo(prtHandle, role) != null ? roleNameCache.getRoleInfo(
        prtHandle, role).getIsPrivilegeInheritanceEnabled() : false;

  }


  private void computePrivilegeSettingsForAMGeneratedPrivileges(List aRoles,
      Map<String, BitSet> tempGPRoleBitSets, String privName, int roleIndex) {
    BitSet roleBitSet = tempGPRoleBitSets.get(privName);
    if (roleBitSet == null) {
      // All bits start set, one per role, and each role that defines the privilege clears its own
      // bit.
      roleBitSet = new BitSet(aRoles.size());
      for (int i = 0; i < aRoles.size(); i++) {
        roleBitSet.set(i);
      }
      tempGPRoleBitSets.put(privName, roleBitSet);

    }
    roleBitSet.clear(roleIndex);

  }

  private void computePrivilegeSettings(Map accessPrivileges, String privName, String privValue,
      int deploymentLevel, ClipboardPage roPage) {
    // An existing "Y" is final. A new name starts at "N", so a blank or zero level still leaves an
    // explicit denial entry.
    if (accessPrivileges.containsKey(privName)) {
      String oldValue = (String) accessPrivileges.get(privName);
      if (oldValue.equals("Y")) {
        return; // already decided, do nothing
      }
    } else {
      accessPrivileges.put(privName, "N"); // else not yet decided. assume no access
    }

    // The actual setting is blank. Skip it ...
    if (privValue.trim().equals("")) {
      return;
    }

    try {
      int al = Integer.parseInt(privValue);

      // A level of 0 never grants, even when the deployment level is 0 or below.
      if (al == 0) {
        return;
      }

      // If this is big enough, grant the privilege. If not, let others try
      if (al >= deploymentLevel) {
        accessPrivileges.put(privName, "Y"); // Y can't be changed
        mPrivilegeDescr.put(
            privName,
            (roPage.getString("pyAccessRole"))
                .concat(".")
                .concat(roPage.getString("pyAccessToClass")).concat(
                    "/").concat(privValue));

        if (oLog.isDebugEnabled()) {
          oLog.debug("Privilege " + privName + " is granted by "
              + (String) mPrivilegeDescr.get(privName));
        }
      }
    } catch (NumberFormatException e) {
      // Just concatenate the value. if it is a private CSV-list value,
      // add it as is. Otherwise it must be a L:xxxx or
      // language neutral value to store as an L:xxxx value

      String oldValue = (String) accessPrivileges.get(privName);
      if ("Y".equals(oldValue)) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("Privilege " + privName + " conditional setting '" + privValue
              + "' is ignored since this priviledge is already unconditionally granted with a"
              + " value of '" + (String) mPrivilegeDescr.get(privName) + "'");
        }
      } else {
        // Values are normalized to an "L:" prefix, and a lowercase "l:" is rewritten. For example,
        // "l:IsMgr" becomes "L:IsMgr".
        if (!privValue.startsWith("L:")) {
          StringBuilder val = StringBuilderFactory.acquire(privValue.length() + 2);
          int ofs = 0;
          if (privValue.startsWith("l:")) {
            ofs = 2;
          }

          val.append("L:").append(privValue.substring(ofs));
          privValue = StringBuilderFactory.exchangeForString(val);
        }

        // "N" is replaced by the first condition, and later conditions are joined by commas. For
        // example, "L:A" followed by "L:B" gives "L:A,L:B", which getPrivilegeSetting returns as
        // "A,B".
        if ("N".equals(oldValue)) {
          if (oLog.isDebugEnabled()) {
            oLog.debug("Privilege " + privName + " conditional setting '" + privValue
                + "' is replacing the unconditionally value of '"
                + (String) mPrivilegeDescr.get(privName) + "'");
          }
          accessPrivileges.put(privName, privValue);
        } else {
          StringBuilder val = StringBuilderFactory.acquire(oldValue.length()
              + privValue.length() + 1);
          val.append(oldValue).append(",").append(privValue);

          if (oLog.isDebugEnabled()) {
            oLog.debug("Privilege " + privName + " is getting the conditional setting '"
                + privValue + "' added to the current set of '"
                + (String) mPrivilegeDescr.get(privName) + "'");
          }
          privValue = StringBuilderFactory.exchangeForString(val);
          accessPrivileges.put(privName, privValue);
        }
      }
    }
  }

  private boolean isAccessManagerGeneratedPrivilege(String privilegeName) {
    Matcher matcher = mGeneratedPrivilegePattern.matcher(privilegeName);
    return matcher.find();
  }

  private void addRuleAccessDependencies(List<String> dependencyList, ClassDefinition clDef,
      String role) {
    StringMap aKeys = new HashStringMap();
    aKeys.putString("pxObjClass", "Rule-Access-Role-Obj");
    aKeys.putString("pyAccessRole", role);
    aKeys.putString("pyClassName", clDef.getName());
    dependencyList.add(PREngineProvider.getExec()
        .getConclusionCache().deriveDependencyKeyForAccessInfo(aKeys));

    aKeys.putString("pxObjClass", "Rule-Access-Deny-Obj");
    dependencyList.add(PREngineProvider.getExec().getConclusionCache()
        .deriveDependencyKeyForAccessInfo(aKeys));

    // This key ties the entry to the role name record itself. In a multi-tenant system a change to
    // that record invalidates all conclusions.
    dependencyList.add("Rule-Access-Role-Name:" + role.toUpperCase());
    aKeys.clear();
  }


  private void writeObject(ObjectOutputStream out) throws IOException {
    this.writeAccessInfoConclusion(out);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    this.readAccessInfoConclusion(in);
  }

  @Override
  public void dump(PRThread aThread, ClipboardPage aClassPage) {
    ClipboardPage arPage = aThread.getPage("");

    // Setting results
    for (int idx = 0; idx < 8; idx++) {
      String accessValue = "";
      String denyValue = "";
      String value = "";

      // Dump format: "N=" is an unconditional denial and "N?=" a conditional one. "Y=" and "Y?="
      // are the same for access. A conditional denial is shown together with access, joined by "
      // || ". An unconditional denial hides access.
      if (!mDenySettings[idx].equals("N")) {
        if (mDenySettings[idx].equals("Y")) {
          denyValue = "N=".concat(mDenyDescr[idx]);
        } else {
          denyValue = "N?=".concat(mDenyDescr[idx]);
        }
      }

      if (!mDenySettings[idx].equals("Y") && !mAccessSettings[idx].equals("N")) {
        if (mAccessSettings[idx].equals("Y")) {
          accessValue = "Y=".concat(mAccessDescr[idx]);
        } else // CSV list of: L:...,L:...
        {
          accessValue = "Y?=".concat(mAccessDescr[idx]);
        }
      }

      // One or both descriptions exist. Add separator for both ...
      if (!denyValue.equals("")) {
        value = denyValue;
        if (!accessValue.equals("")) {
          value = value.concat(" || ".concat(accessValue));
        }
      } else {
        value = accessValue;
      }

      arPage.putString(oSettingName[idx], value);
    }

    aClassPage.putPage("AccessSettings", arPage);
    arPage = aThread.getPage("");

    // Privilege Results
    if (!mAccessPrivileges.isEmpty()) {
      Iterator iter = mAccessPrivileges.keySet().iterator();
      String privName;
      String value;
      int idx = 0;

      while (iter.hasNext()) {
        privName = (String) iter.next();
        if (((String) mAccessPrivileges.get(privName)).equals("N")) {
          continue;
        }
        if (((String) mAccessPrivileges.get(privName)).equals("Y")) {
          value = privName + "=" + (String) mPrivilegeDescr.get(privName);
        } else {
          // It is one or more levels. The single L: value was
          // already put into mAccessPrivilege
          value = (String) mAccessPrivileges.get(privName);
        }

        arPage.putString("privilege_" + ++idx, value);
      }
    }

    aClassPage.putPage("Privileges", arPage);
    arPage = aThread.getPage("");

    // Setting information
    Enumeration en = mRuleAccessSettings.keys();
    AccessSetting as;
    int settingCtr = 1;
    while (en.hasMoreElements()) {
      String key = (String) en.nextElement();
      as = (AccessSetting) mRuleAccessSettings.get(key);
      arPage.putString("setting_" + (settingCtr++), as.toString());
    }

    aClassPage.putPage("Settings", arPage);
  }

  /** Initialize a new instance. */
  @Override
  public Conclusion newInstance() {
    return new AccessInfoConclusion();
  }

  /**
   * Dump this object.
   *
   * @param aWriter
   *          is the writer to dump to.
   */
  @Override
  public void dump(PrintWriter aWriter) {
    aWriter.println("Acces Settings");

    // Setting results
    for (int idx = 0; idx < 8; idx++) {
      String accessValue = "";
      String denyValue = "";
      String value = "";

      if (!mDenySettings[idx].equals("N")) {
        if (mDenySettings[idx].equals("Y")) {
          denyValue = "N=".concat(mDenyDescr[idx]);
        } else {
          denyValue = "N?=".concat(mDenyDescr[idx]);
        }
      }

      if (!mDenySettings[idx].equals("Y") && !mAccessSettings[idx].equals("N")) {
        if (mAccessSettings[idx].equals("Y")) {
          accessValue = "Y=".concat(mAccessDescr[idx]);
        } else // CSV list of: L:...,L:...
        {
          accessValue = "Y?=".concat(mAccessDescr[idx]);
        }
      }

      // One or both descriptions exist. Add separator for both ...
      if (!denyValue.equals("")) {
        value = denyValue;
        if (!accessValue.equals("")) {
          value = value.concat(" || ".concat(accessValue));
        }
      } else {
        value = accessValue;
      }

      aWriter.println("Setting Name = " + oSettingName[idx]);
      aWriter.println("Value = " + value);
      aWriter.println();
    }

    aWriter.println("Privileges");
    // Privilege Results
    if (!mAccessPrivileges.isEmpty()) {
      Iterator iter = mAccessPrivileges.keySet().iterator();
      String privName;
      String value;
      int idx = 0;

      while (iter.hasNext()) {
        privName = (String) iter.next();
        if (((String) mAccessPrivileges.get(privName)).equals("N")) {
          continue;
        }
        if (((String) mAccessPrivileges.get(privName)).equals("Y")) {
          value = privName + "=" + (String) mPrivilegeDescr.get(privName);
        } else {
          // It is one or more levels. The single L: value was already
          // put into mAccessPrivilege
          value = (String) mAccessPrivileges.get(privName);
        }

        aWriter.println("Privilege Name = " + privName);
        aWriter.println("privilege_" + ++idx);
        aWriter.println("Value = " + value);
        aWriter.println();
      }
    }

    // Setting information
    Enumeration en = mRuleAccessSettings.keys();
    AccessSetting as;
    int settingCtr = 1;
    while (en.hasMoreElements()) {
      String key = (String) en.nextElement();
      as = (AccessSetting) mRuleAccessSettings.get(key);
      aWriter.println("setting_" + (settingCtr++));
      aWriter.println("Value = " + as.toString());
      aWriter.println();
    }
  }

  /**
   * Get array of dependency keys that this object depends upon.
   *
   * @return the dependency keys of this conclusion
   */
  @Override
  public String[] getDependencies() {
    return mDependencyKeyList;
  }

  /**
   * Returns true if a change to an instance with the given keys should invalidate all
   * conclusions of this type.
   *
   * @param aPotentialDependencyKeys
   *          are the keys of the changed instance.
   * @return true if all conclusions of this type should be invalidated.
   */
  @Override
  public boolean shouldInvalidateAll(StringMap aPotentialDependencyKeys) {
    // Any change to any role or deny object drops every access conclusion, because dependent-role
    // merging makes targeted invalidation unreliable.
    String changedRuleType = aPotentialDependencyKeys.getString("pxObjClass");
    if ((changedRuleType != null)
        && (changedRuleType.equals("Rule-Access-Role-Obj")
            || changedRuleType.equals("Rule-Access-Deny-Obj"))) {
      return true;
    }
    if ("Rule-Access-Role-Name".equals(changedRuleType)
        && PREngineProvider.getData().isMultiTenantEnvironment()) {
      return true;
    }
    return false;
  }

  /** Get age when object is pruned if not used */
  @Override
  public long getPruneAtAge() {
    return 3600000L; // 1 hour
  }

  /** Return name of this object */
  @Override
  public String getName() {
    return mName;
  }

  /** Return fixed type string identifier for this object */
  @Override
  public String getTypeName() {
    return sType;
  }

  /** Return fixed type int identifier for this object */
  @Override
  public int getTypeID() {
    return sTypeID;
  }

  /**
   * Version identifier of the contents of this conclusion.
   *
   * @return String with version for your object
   */
  @Override
  public String getVersion() {
    return sVersion;
  }

  /** Return the absolute minimum size this object should be considered in units */
  @Override
  public int getAbsoluteMinSize() {
    return 10000;
  }

  @Override
  public boolean validate(PRThread thread, PrintWriter writer) {
    return true;
  }

  /**
   * This method is called to get the value for a valid setting. It converts the string
   * representation of that setting into an Object of the correct type and returns it. A null
   * return value indicates that either the setting does not apply to the access control, or that
   * the conversion from string-to-Object failed.
   *
   * @param aSettingName
   *          - the name of the setting to retrieve
   * @return - the java object representation of the setting
   */
  @Override
  public Object getSetting(String aSettingName) {
    if (aSettingName == null) {
      return null;
    }

    AccessSetting as = (AccessSetting) mRuleAccessSettings.get(aSettingName);
    if (as == null) {
      return null;
    }

    return as.getSettingValue();
  }

  /**
   * This method is called to get the data type for a valid setting. If the setting is an
   * unassociated value (not attached to any access control) or doesn't exist at all, null is
   * returned.
   *
   * @param aSettingName
   *          - the name of the setting
   * @return - the data type of the setting, otherwise null
   */
  @Override
  public String getSettingType(String aSettingName) {
    if (aSettingName == null) {
      return null;
    }

    AccessSetting as = (AccessSetting) mRuleAccessSettings.get(aSettingName);
    if (as == null) {
      return null;
    }

    return as.getType();
  }

  /**
   * Returns true of this access control uses inheritance.
   *
   * @return true if this access control uses inheritance.
   */
  @Override
  public boolean usesInheritance() {
    return mUsesInheritance;
  }

  /**
   * Returns 'true' if the given access control should be granted, or 'false' otherwise. Internally
   * this checks for denials and conditional values.
   *
   * @param aCaller
   *          Thread or Executable we are calling on..
   * @param aInstance
   *          is the instance to test.
   * @param aThread
   *          Thread object
   * @param aAccessCode
   *          is one of the type codes.
   * @return true if access, false if denied.
   */
  @Override
  public boolean evaluate(Object aCaller, ClipboardPage aInstance, PRThread aThread, int aAccessCode) {
    // Did we find a way to deny access? If so, just return false.
    String denialValue = mDenySettings[aAccessCode];
    // Denials are checked before grants, so an unconditional denial beats any "Y" access.
    if (denialValue.equals("Y")) {
      return false;
    }

    // A conditional denial only blocks access when one of its when rules is true. Otherwise
    // evaluation falls through to the access setting.
    if (denialValue.startsWith("L:")
        && evaluateConditions(aCaller, aThread, aInstance, denialValue.substring(2))) {
      return false;
    }

    // Did we find a way to permit access? If so, return true
    String value = mAccessSettings[aAccessCode];
    if (value.equals("Y")) {
      return true;
    } else if (value.equals("N")) {
      return false;
    }

    if (value.startsWith("L:")) {
      return evaluateConditions(aCaller, aThread, aInstance, value.substring(2));
    }

    // A slot reaches this form when a conditional is appended to a slot that is neither "N" nor
    // "Y". Stripping ",L:" leaves the first name clean. Any later "L:" prefixes are removed per
    // token in evaluateConditions.
    if (value.startsWith(",L:")) {
      return evaluateConditions(aCaller, aThread, aInstance, value.substring(3));
    }

    oLog.error("Could not evaluate authorization cache value.\n for class:" + mClassName
        + ", access code: " + aAccessCode + ", value: \"" + value + "\"");
    throw new PRSecurityException("Could not evaluate authorization cache value.\n"
        + " for class:" + mClassName + ", access code: " + aAccessCode + ", value: \"" + value
        + "\"");

  }

  /**
   * Returns 'true' if the given privilege (case-insensitive) should be granted, or 'false'
   * otherwise. Note that AccessManagerPrivileges will return true even if no RARO pages are
   * defined, but for normal privileges the absence of a defined RARO page generates a 'false'
   * (denied) setting result.
   *
   * @param aCaller
   *          Thread or Executable we are calling on..
   * @param aInstance
   *          is the instance to test.
   * @param aThread
   *          Thread object
   * @param aPrivilege
   *          is the privilege code.
   * @param aCheckForAccessManagerPrivilege
   *          true to treat an Access Manager privilege without a setting as granted.
   * @return true if access, false if denied.
   */
  @Override
  public boolean evaluate(Object aCaller, ClipboardPage aInstance, PRThread aThread,
      String aPrivilege, boolean aCheckForAccessManagerPrivilege) {
    String value;
    String lPrivilege = aPrivilege.toUpperCase();

    value = (String) mAccessPrivileges.get(lPrivilege);

    // An unknown privilege is denied unless its name matches the generated-privilege pattern
    // "AM:...:...!...". For generated privileges the caller's flag picks the map: the non-explicit
    // map treats absence as granted, and the explicit map treats absence as denied.
    if (value == null) {
      if (!isAccessManagerGeneratedPrivilege(lPrivilege)) {
        return false;
      }
      if (aCheckForAccessManagerPrivilege) {
        if (null == mGeneratedPrivilegesNonExplicit) {
          return true;
        }
        value = (String) mGeneratedPrivilegesNonExplicit.get(lPrivilege);
        if (value == null) {
          return true;
        }
      } else {
        if (null == mGeneratedPrivilegesExplicit) {
          return false;
        }
        value = (String) mGeneratedPrivilegesExplicit.get(lPrivilege);
        if (value == null) {
          return false;
        }
      }

    }

    if (value.equals("Y")) {
      return true;
    } else if (value.equals("N")) {
      return false;
    }

    if (value.startsWith("L:")) {
      // The whole value, with its "L:" prefix, is passed on. evaluateConditions strips the prefix
      // from each token.
      return evaluateConditions(aCaller, aThread, aInstance, value);
    }

    oLog.error("Could not evaluate authorization cache value.\n for class:" + mClassName
        + ", privliege: " + aPrivilege + ", value: \"" + value + "\"");
    throw new PRSecurityException("Could not evaluate authorization cache value.\n"
        + " for class:" + mClassName + ", privliege: " + aPrivilege + ", value: \"" + value + "\"");
  }

  /**
   * Evaluate the conditions of a specific condition
   *
   * @param aCaller
   *          is a PRThread or Executable caller
   * @param aThread
   *          Thread object used when the caller is neither.
   * @param aInstance
   *          is the ClipboardPage.
   * @param aConditions
   *          is the comma separated list identifying the when rules.
   * @return true if access, false if denied.
   */
  @Override
  public boolean evaluateConditions(Object aCaller, PRThread aThread,
      ClipboardPage aInstance, String aConditions) {
    // Conditional access needs a page to test against, so a null instance is reported as
    // indeterminate rather than as allowed or denied.
    if (aInstance == null) {
      throw new IndeterminateConditionalException(
          0,
          "Trying to evaluate Rule-Access-When conditions "
              + aConditions
              + " when there is no page to evaluate them against",
          "");
    }

    StringTokenizer tkz = new StringTokenizer(aConditions, mDelimiter);
    IExecutable exec;
    if (aCaller instanceof PRThread) {
      IPRThread theThread = (IPRThread) aCaller;
      exec = PREngineProvider.getSession().getExecutableInstance(theThread);
    } else if (aCaller instanceof IExecutable) {
      exec = (IExecutable) aCaller;
    } else {
      exec = PREngineProvider.getSession().getExecutableInstance((IPRThread) aThread);
    }
    try {
      // when rule can be in the same class of instance or outside the class of the instance
      HashStringMap keys = new HashStringMap();
      keys.put("pxObjClass", "Rule-Access-When");
      while (tkz.hasMoreTokens()) {
        // Get the when condition description key
        String condName = tkz.nextToken();

        if (condName.startsWith("L:")) {
          condName = condName.substring(2);
        }

        String whenDescription;
        // get the specified class name of when condition
        int pos = condName.indexOf(".");
        // A dot after position 0 means the name is qualified as "Class.When". Otherwise the when
        // rule is looked up on the instance's own class. A leading dot falls to the unqualified
        // branch.
        if (pos > 0 && pos < condName.length()) {
          keys.put("pyClassName", condName.substring(0, pos));
          keys.put("pyBlockName", condName.substring(pos + 1));
          whenDescription = StringUtils.concat(0,
              "Access When ", condName);
        } else {
          String instanceClass = aInstance.getString("pxObjClass");
          keys.put("pyClassName", instanceClass);
          keys.put("pyBlockName", condName);
          whenDescription = StringUtils.concat(0, "Access When ", instanceClass, ".", condName);
        }

        if (oLog.isDebugEnabled()) {
          oLog.debug("Evaluating Rule-Access-When condition: " + whenDescription);
        }

        try {
          PRStackFrame frame = exec.pushStackFrame(null, aInstance, false,
              true, PRStackFrame.Type.ACCESS_WHEN, whenDescription);
          try {
            if (exec.evaluateWhen(keys)) {
              // Conditions are OR'ed together, so the first when rule that is true grants the
              // result. The loop returns false only when every token is false.
              return true;
            }
          } finally {
            exec.popStackFrame(frame, false);
          }
        } catch (Exception e) {
          oLog.error("Error detected while evaluating condition: "
              + keys.get("pyClassName") + "."
              + keys.get("pyBlockName"));
          throw new PRSecurityException("Error detected while evaluating condition: "
              + keys.get("pyClassName") + "."
              + keys.get("pyBlockName"));
        }
      }
    } finally {
      // An executable is obtained here only when the caller is not already one, so only that
      // executable is popped. Popping a caller-supplied executable would corrupt the caller's
      // stack.
      if (!(aCaller instanceof IExecutable)) {
        exec.pop();
      }
    }
    return false;
  }

  private ClipboardPage getRASettingPage(PRThread aThread, String aClassName, String aSettingName) {
    ClipboardPage rasPage;
    HashStringMap dbOpenMap = new HashStringMap();
    dbOpenMap.putString("pxObjClass", "Rule-Access-Setting");
    dbOpenMap.putString("pyClassName", aClassName);
    dbOpenMap.putString("pySettingName", aSettingName);

    rasPage = null;
    try {
      Database db = aThread.getDatabase();
      rasPage = db.open(dbOpenMap, false);
    } catch (Exception e) {
      oLog.error("Exception ocurred while try to retrieve the Rule-Access-Setting "
          + aClassName + "." + aSettingName);
    }

    return rasPage;
  }



  private boolean replaceStandardSetting(AccessSetting oldSetting, AccessSetting newSetting,
      boolean useLargest) {
    String type = oldSetting.getType();
    if ("integer".equalsIgnoreCase(type)) {
      int oldVal = ((Integer) oldSetting.getSettingValue()).intValue();
      int newVal = ((Integer) newSetting.getSettingValue()).intValue();
      if ((useLargest && (newVal > oldVal)) || ((!useLargest) && (oldVal > newVal))) {
        return true;
      }
      return false;
    } else if ("decimal".equalsIgnoreCase(type)) {
      double oldVal = ((Double) oldSetting.getSettingValue()).doubleValue();
      double newVal = ((Double) newSetting.getSettingValue()).doubleValue();
      if ((useLargest && (newVal > oldVal)) || ((!useLargest) && (oldVal > newVal))) {
        return true;
      }
      return false;
    } else if ("datetime".equalsIgnoreCase(type)) {
      Date oldVal = (Date) oldSetting.getSettingValue();
      Date newVal = (Date) newSetting.getSettingValue();
      if ((useLargest && newVal.after(oldVal)) || ((!useLargest) && oldVal.after(newVal))) {
        return true;
      }
      return false;
    } else // string compare
    {
      String oldVal = oldSetting.getValue();
      String newVal = newSetting.getValue();
      if ((useLargest && (newVal.compareTo(oldVal) > 0))
          || ((!useLargest) && (oldVal.compareTo(newVal) > 0))) {
        return true;
      }

      return false;
    }
  }

  private boolean replaceOldSetting(PRThread aThread, ClipboardPage rasPage,
      AccessSetting newSetting, AccessSetting oldSetting) throws Exception {

    String errMsg = "";

    String utilFunc = rasPage.getString("pySortFunction");
    String multivalBehavior = rasPage.getString("pyMultipleSettingBehavior");
    // Any value other than "largest" (case-insensitive) means the smaller value wins.
    boolean bUseLargest = multivalBehavior.equalsIgnoreCase("largest");

    if ((utilFunc == null) || utilFunc.equals("")) {
      return replaceStandardSetting(oldSetting, newSetting, bUseLargest);
    }

    if (oLog.isDebugEnabled()) {
      oLog.debug("Preparing to call Rule-Utility-Function " + utilFunc
          + "to perform the setting comparison for values (" + newSetting + ", " + oldSetting
          + ").");
    }

    // The sort function must be written as "Library.Function". Without a dot, substring(0, -1)
    // throws, and the caller logs that and keeps the old setting.
    String libraryName = utilFunc.substring(0, utilFunc.indexOf("."));
    String functionName = utilFunc.substring(utilFunc.indexOf(".") + 1);

    // Fetch the Rule-Utility-Function instance for utilFunc.
    HashStringMap dbOpenMap = new HashStringMap();
    dbOpenMap.putString("pxObjClass", "Rule-Utility-Function");
    dbOpenMap.putString("pyLibraryName", libraryName);
    dbOpenMap.putString("pyFunctionName", functionName);

    ClipboardPage functionPage = null;
    try {
      functionPage = aThread.getDatabase().open(dbOpenMap, false);
    } catch (DatabaseException e) {
      errMsg = "The following exception ocurred while trying to retrieve "
          + "Rule-Utility-Function " + utilFunc + ": " + e;
      oLog.error(errMsg);
      throw new Exception(errMsg);
    }

    String ruleSetName = functionPage.getString("pyRuleSet");

    // Get the java class name for the Rule-Utility-Function instance.
    StringBuilder javaClassNameBuffer = StringBuilderFactory.acquire(256);
    // The generated class name comes from the lowercased ruleset (dashes replaced by underscores),
    // then "_", then the lowercased library name.
    javaClassNameBuffer.append("com.belvarex.generated.")
        .append(
            StringUtils.toLowerCase(null, ruleSetName).replace('-', '_'))
        .append('_')
        .append(
            (String) StringUtils.toLowerCase(null, libraryName));
    String javaClassName = StringBuilderFactory
        .exchangeForString(javaClassNameBuffer);

    // Try to extract the class
    LibraryUtility util = PREngineProvider.getGen()
        .createLibraryUtility(ThreadContainer.get());
    util.extractLibraryIfNeeded(javaClassName);

    // Try to load the class
    Class clsRUF = aThread.getPublicAPI().getServiceUtils()
        .getDynamicClass(javaClassName, false);
    if (clsRUF == null) {
      errMsg = "Unable to load class: " + javaClassName;
      oLog.error(errMsg);
      throw new Exception(errMsg);
    }

    // Try to get the default constructor
    Constructor c = null;
    try {
      c = clsRUF.getConstructor();
    } catch (Exception e) {
      errMsg = "Couldn't obtain constructor for " + javaClassName + ": " + e;
      oLog.error(errMsg);
      throw new Exception(errMsg);
    }

    // Try to instantiate the class
    Object objPrms[] = {}; // No parameters for the default constructor
    Object objLib = null;

    try {
      objLib = c.newInstance(objPrms);
    } catch (Exception e) {
      errMsg = "Exception ocurred while invoking constructor for " + javaClassName + ": " + e;
      oLog.error(errMsg);
      throw new Exception(errMsg);
    }

    // Try to get the comparison method
    Method method = null;
    try {
      Class[] prmTypes = { String.class, String.class, boolean.class };
      method = clsRUF.getMethod(functionName, prmTypes);
    } catch (Exception e) {
      errMsg = "Method " + functionName
          + "with parameters (String, String, boolean) couldn't be retrieved from "
          + javaClassName + ": " + e;
      oLog.error(errMsg);
      throw new Exception(errMsg);
    }

    // Set up the call to the utility function
    String newVal = newSetting.getValue();
    String oldVal = oldSetting.getValue();

    if (oLog.isDebugEnabled()) {
      oLog.debug("Invoking the Rule-Utility-Function " + utilFunc + ".");
    }

    // Call the utility function method
    Object retVal = null;
    try {
      Object[] objPrms2 = { newVal, oldVal, new Boolean(bUseLargest) };
      retVal = method.invoke(objLib, objPrms2);
    } catch (Exception e) {
      errMsg = "Exception ocurred trying to invoke the Rule-Utility-Function " + utilFunc + ": "
          + e;
      oLog.error(errMsg);
      throw new Exception(errMsg);
    }

    if ((retVal == null) || !retVal.getClass().getName().equals("java.lang.String")) {
      errMsg = "Rule-Utility-Function " + utilFunc
          + " returned null or returned an object of a type" + " other than java.lang.String.";
      oLog.error(errMsg);
      throw new Exception(errMsg);
    } else {
      String compResult = (String) retVal;

      if (oLog.isDebugEnabled()) {
        oLog.debug("Rule-Utility-Function " + utilFunc + " returned " + compResult);
      }

      // The function must return one of its two inputs exactly. Returning the old value keeps it,
      // and any other value is an error.
      if (compResult.equals(oldVal)) {
        return false;
      }
      if (compResult.equals(newVal)) {
        return true;
      }

      errMsg = "Rule-Utility-Function " + utilFunc + " returned a bad value: " + compResult;
      oLog.error(errMsg);
      throw new Exception(errMsg);
    }
  }


  /**
   * Add an association configuration to the collection of known values.
   *
   * @param aThread
   *          is the thread object.
   * @param aSettingEntry
   *          is the setting entry page.
   */
  protected void addSetting(PRThread aThread, ClipboardPage aSettingEntry) {
    String raRoleObjKey = "";
    ClipboardPage parentPage = aSettingEntry.getParentPage();
    String roleName = null;
    String accessToClass = null;

    if (parentPage != null) {
      roleName = parentPage.getString("pyAccessRole");
      accessToClass = parentPage.getString("pyAccessToClass");
      raRoleObjKey = "in Rule-Access-Role-Obj " + roleName + "."
          + accessToClass;
    }

    // The null check on aSettingEntry comes after getParentPage has already been called on it.
    if ((aSettingEntry != null)
        && aSettingEntry.getString("pxObjClass").equals(
            "Embed-AccessSetting")) {
      String aSettingName = aSettingEntry.getString("pySettingName");
      String aClassName = mClassName;
      if ((aSettingName == null) || aSettingName.trim().equals("")) {
        oLog.warn("Wasn't able to add setting " + aClassName + "." + aSettingName + " "
            + raRoleObjKey + ": Bad setting name.");
        return;
      }

      if (oLog.isDebugEnabled()) {
        oLog.debug("Attempting to add Rule-Access-Setting "
            + aClassName + "." + aSettingName + "specified in " + roleName + "." + accessToClass);
      }

      // Is there already a setting entry with that name? If so, we'll
      // put your setting into theNewSetting, retrieve the old one into
      // theOldSetting, and then decide whose setting we should throw away.
      AccessSetting theOldSetting = (AccessSetting) mRuleAccessSettings.get(aSettingName);
      ClipboardPage rasPage = getRASettingPage(aThread, aClassName, aSettingName);

      if (rasPage == null) {
        oLog.warn("Wasn't able to locate Rule-Access-Setting instance "
            + aClassName + "." + aSettingName + ".");
        return;
      }

      String type = rasPage.getString("pyDataType");
      String sortfunction = rasPage.getString("pySortFunction");
      String actualSettingClass = rasPage.getString("pyClassName");

      String settingValue = aSettingEntry.getString("pySettingValue");

      // Create the access setting
      AccessSetting theNewSetting = null;
      try {
        theNewSetting = new AccessSetting(aSettingName, actualSettingClass, type, sortfunction,
            settingValue, roleName, accessToClass);
      } catch (Exception e) {
        oLog.warn("Wasn't able to add Rule-Access-Setting"
            + " instance " + aClassName + "." + aSettingName + " specified in "
            + "Rule-Access-Role-Obj instance " + roleName + "."
            + accessToClass + ": " + e);
        return;
      }

      // Setting not found, so just use the new one
      if (theOldSetting == null) {
        if (oLog.isDebugEnabled()) {
          oLog.debug("Adding this setting (" + theNewSetting + ")");
        }
        mRuleAccessSettings.put(aSettingName, theNewSetting);
      } else {
        // Equal parsed values leave the existing setting in place. Any comparison failure also
        // keeps the old setting.
        if (Objects.equals(theOldSetting.getSettingValue(), theNewSetting.getSettingValue())) {
          return;
        }

        boolean bChooseNew = false;
        try {
          bChooseNew = replaceOldSetting(aThread, rasPage, theNewSetting, theOldSetting);
        } catch (Exception e) {
          oLog.warn("Wasn't able to add setting " + theNewSetting + " " + raRoleObjKey + ": " + e);
        }
        if (bChooseNew) {
          // Add the new setting.
          if (oLog.isDebugEnabled()) {
            oLog.debug("Adding this setting (" + theNewSetting + ")");
          }
          mRuleAccessSettings.put(aSettingName, theNewSetting);
        } else {
          // Keep the old setting.
          if (oLog.isDebugEnabled()) {
            oLog.debug("Keeping the old setting (" + theOldSetting + ")");
          }
        }
      }
    } else {
      oLog.warn("Wasn't able to add setting from " + raRoleObjKey + ": Invalid page was passed.");
    }
  }

  private ClipboardPage getRoleObject(PRThread aThread, String aRole, String aObjectName,
      String className) {
    if (!aObjectName.equals("Rule-Access-Role-Obj")
        && !aObjectName.equals("Rule-Access-Deny-Obj")) {
      oLog.debug("Unsupported Rule-Access- object type " + aObjectName
          + ", must be Rule-Access-Role-Obj or Rule-Access-Deny-Obj");

      return null;
    }

    Database db = aThread.getDatabase();
    ClassDefinition cl = null;
    if (className == null) {
      cl = db.getClassDef(mClassName);
    } else {
      cl = db.getClassDef(className);
    }
    ClipboardPage rqstPage = aThread.createPage(aObjectName, "");
    ClipboardPage newPage;

    rqstPage.putString("pyAccessRole", aRole);

    // Walk up the class hierarchy, most specific class first, and take the first
    // instance found. With an explicit class name only that class is tried.

    Iterator iter = cl.getAncestorIter();
    // Without a class name the search walks from mClassName up through its ancestors, and the
    // first role object found is used. With an explicit class name only that class is tried,
    // because a miss returns immediately.
    while (cl != null) {
      rqstPage.putString("pyAccessToClass", cl.getName());

      try {
        newPage = db.open(rqstPage, false);
        if (newPage != null) {
          if (oLog.isDebugEnabled()) {
            oLog.debug("Using " + aObjectName + " instance \"" + aRole + "!" + cl.getName());
          }
          return newPage;
        } else if (className != null) {
          return null;
        } else if (oLog.isDebugEnabled()) {
          oLog.debug(aObjectName + " instance \"" + aRole + "!" + cl.getName() + "\" not found");
        }

      } catch (DatabaseException e) {
        oLog.error("Caught exception while retrieving" + aObjectName + "instance " + "\"" + aRole
            + "!" + cl.getName() + "\"");
      }

      if (iter.hasNext()) {
        cl = (ClassDefinition) iter.next();
      } else {
        cl = null;
      }
    }

    return null;

  }

  private void checkDenials(PRThread aThread, ClipboardPage roPage, Map aInitParams,
      List processedAccessControls) {

    if (roPage != null) {
      // Setting results
      for (int idx = 0; idx < 8 && (mDenialResolved < 8); idx++) {
        String denyLevel = roPage.getString(oSettingName[idx]);

        // Already decided access on denial. Do not process
        // any more. Also, if there is no entry of this type for the role, just continue and skip
        // this block
        if (mDenySettings[idx].equals("Y") || denyLevel.trim().equals("")) {
          continue; // next setting index
        }

        try {
          // It is a number. If non-zero and big enough, this is a denial.
          int al = Integer.parseInt(denyLevel);
          if (al == 0) {
            continue; // next setting
          }

          int level = AccessInfoConclusion.getProductionLevel();
          if (aInitParams != null) {
            try {
              level = Integer.parseInt((String) aInitParams.get("depLevel"));
            } catch (NumberFormatException e) {
            } // keep the production level if no valid level was passed in
          }

          // An unconditional denial needs a non-zero value at or above the level. For example,
          // with level 5 a deny value of 7 forces the denial and a value of 3 is ignored.
          if (al >= level) {
            mDenySettings[idx] = "Y";
            mDenyDescr[idx] = (roPage.getString("pyAccessRole"))
                .concat(".")
                .concat(roPage.getString("pyAccessToClass"))
                .concat("/").concat(denyLevel);
            mDenialResolved++;
            if (!processedAccessControls.contains(new Integer(idx))) {

              processedAccessControls.add(new Integer(idx));
            }

            if (oLog.isDebugEnabled()) {
              oLog.debug("Denial " + oSettingName[idx] + " is forced by:" + mDenyDescr[idx]);
            }
          }
        } catch (NumberFormatException e) {
          // if not already decided by a denial result, the conclusion is add
          // Conditionals are in order, each prepended with L:, and separated by commas
          if (!mDenySettings[idx].equals("Y")) {
            if (mDenySettings[idx].equals("N")) {
              mDenySettings[idx] = "L:".concat(denyLevel);
              mDenyDescr[idx] = (roPage.getString("pyAccessRole"))
                  .concat(".").concat(
                      roPage.getString("pyAccessToClass"));
            } else {
              mDenySettings[idx] = mDenySettings[idx].concat(",").concat(denyLevel);
              mDenyDescr[idx] = mDenyDescr[idx]
                  .concat(";".concat(
                      roPage.getString("pyAccessRole")
                          .concat(".").concat(
                              roPage.getString("pyAccessToClass"))));
            }

            if (oLog.isDebugEnabled()) {
              oLog.debug("Denial " + oSettingName[idx] + " is conditonal:\""
                  + mDenySettings[idx] + "\"");
            }
          }
        }
      }
    }

  }

  /**
   * Write this conclusion to a stream. Used by the writeObject method.
   *
   * @param out
   *          Stream to output serialized version to
   *
   * @throws IOException
   *           thrown if problems with stream
   */
  protected void writeAccessInfoConclusion(ObjectOutputStream out) throws IOException {
    // The field order here must match readAccessInfoConclusion exactly.
    // mStopWhenRelevantRAROFound, mIsNullObject and mCreationTime are not written, so they stay at
    // their constructor defaults after reading.
    out.writeObject(this.mName);
    out.writeBoolean(mUsesInheritance);
    out.writeInt(mAccessResolved);
    out.writeInt(mDenialResolved);
    out.writeObject(this.mClassName);
    out.writeObject(this.mAccessSettings);
    out.writeObject(this.mAccessDescr);
    out.writeObject(this.mDenySettings);
    out.writeObject(this.mDenyDescr);
    out.writeObject(this.mAccessPrivileges);
    out.writeObject(this.mPrivilegeDescr);
    out.writeObject(this.mGeneratedPrivilegesExplicit);
    out.writeObject(this.mGeneratedPrivilegesNonExplicit);
    out.writeObject(this.mRuleAccessSettings);
    out.writeObject(this.mDependencyKeyList);
    out.writeObject(this.mTenantName);
  }

  /**
   * Read this conclusion from a stream. Used by the readObject method.
   *
   * @param in
   *          Stream to input from
   *
   * @throws IOException
   *           thrown if problems with stream
   * @throws ClassNotFoundException
   *           thrown if some class problem
   */
  protected void readAccessInfoConclusion(ObjectInputStream in) throws IOException,
      ClassNotFoundException {
    mName = internString((String) in.readObject());
    mUsesInheritance = in.readBoolean();
    mAccessResolved = in.readInt();
    mDenialResolved = in.readInt();
    mClassName = internString((String) in.readObject());
    mAccessSettings = internStringArray((String[]) in.readObject());
    mAccessDescr = internStringArray((String[]) in.readObject());
    mDenySettings = internStringArray((String[]) in.readObject());
    mDenyDescr = internStringArray((String[]) in.readObject());
    mAccessPrivileges = internStringsInMap((ConcurrentHashMap) in.readObject());
    mPrivilegeDescr = internStringsInMap((ConcurrentHashMap) in.readObject());
    mGeneratedPrivilegesExplicit = internStringsInMap((ConcurrentHashMap) in.readObject());
    mGeneratedPrivilegesNonExplicit = internStringsInMap((ConcurrentHashMap) in.readObject());
    mRuleAccessSettings = internStringsInMap((ConcurrentHashMap) in.readObject());
    mDependencyKeyList = internStringArray((String[]) in.readObject());
    mTenantName = internString((String) in.readObject());
  }

  /*
   * Helpers that intern deserialized strings (null safe) so that loaded cached objects
   * share string instances.
   */
  private String internString(String str) {
    return str != null ? str.intern() : null;
  }

  private String[] internStringArray(String[] arr) {
    if (arr == null) {
      return null;
    }

    for (int i = 0; i < arr.length; i++) {
      arr[i] = internString(arr[i]);
    }
    return arr;
  }

  /**
   * A new map is always returned, so a null map becomes empty and the lookups in evaluate still
   * see non-null maps.
   */
  private ConcurrentHashMap internStringsInMap(ConcurrentHashMap map) {
    ConcurrentHashMap newMap = new ConcurrentHashMap();
    if (map == null || map.isEmpty()) {
      return newMap;
    }

    map.forEach((k, v) -> {

      Object key = k instanceof String ? internString((String) k) : k;
      Object value = v instanceof String ? internString((String) v) : v;

      newMap.put(key, value);
    });

    return newMap;

  }

  /**** PRIVATE INNER CLASS *****/


  /**
   * Holder for information relating to an access setting.
   */
  private class AccessSetting implements Serializable {
    private static final long serialVersionUID = 3920156482317243756L;
    private String mName = null;
    private String mClass = null;
    private String mType = null;
    private String mSortFunction = null;
    private String mStringRepOfVal = null;
    private String mRoleName = null;
    private String mRoleClass = null;

    public AccessSetting(String aSettingName, String aClassName, String aType,
        String aSortFunction, String aSettingVal, String aRoleName, String aRoleClass)
        throws Exception {
      this.mName = aSettingName;
      this.mClass = aClassName;
      this.mType = aType;
      this.mSortFunction = aSortFunction;
      this.mStringRepOfVal = aSettingVal;
      this.mRoleName = aRoleName;
      this.mRoleClass = aRoleClass;

      // Do some basic data type verification.
      if ((mType != null) && mType.equals("integer")) {
        try {
          Integer.parseInt(mStringRepOfVal);
        } catch (Exception e) {
          throw new Exception("Couldn't parse integer: " + mStringRepOfVal + ": " + e);
        }
      } else if ((mType != null) && mType.equals("decimal")) {
        try {
          Double.parseDouble(mStringRepOfVal);
        } catch (Exception e) {
          throw new Exception("Couldn't parse double: " + mStringRepOfVal + ": " + e);
        }
      } else if ((mType != null) && mType.equals("date")) {
        try {
          DateFormat.getDateInstance().parse(mStringRepOfVal);
        } catch (ParseException pe) {
          try {
            DateTimeUtils dateUtils = PREngineProvider.getExec()
                .getDateTimeUtils();
            dateUtils.parseDateTimeString(mStringRepOfVal);
          } catch (IllegalArgumentException e) {
            throw new Exception("Couldn't parse date: " + mStringRepOfVal + ": " + e);
          }
        }
      }
    }

    public String getName() {
      return this.mName;
    }

    public String getClassName() {
      return this.mClass;
    }

    public String getRoleName() {
      return this.mRoleName;
    }

    public String getRoleClass() {
      return this.mRoleClass;
    }

    public String getType() {
      return this.mType;
    }

    public String getValue() {
      return this.mStringRepOfVal;
    }

    public String getSortFunction() {
      return this.mSortFunction;
    }

    /**
     * Types are compared case-insensitively here but case-sensitively in the constructor. "date"
     * is checked at construction, while "datetime" is parsed here. Any other type is returned as
     * the raw string.
     */
    public Object getSettingValue() {
      if (mType.equalsIgnoreCase("integer")) {
        try {
          return IntegerPool.get(Integer.parseInt(mStringRepOfVal));
        } catch (NumberFormatException nfe) {
          oLog.warn("Unable to parse an Integer from Rule-Access-Setting "
              + this.mClass + "." + this.mName + " entry: " + mStringRepOfVal);
          return null;
        }
      } else if (mType.equalsIgnoreCase("decimal")) {
        try {
          return new Double(Double.parseDouble(mStringRepOfVal));
        } catch (NumberFormatException nfe) {
          oLog.warn("Unable to parse a Double from Rule-Access-Setting "
              + this.mClass + "." + this.mName + " entry: " + mStringRepOfVal);
          return null;
        }
      } else if (mType.equalsIgnoreCase("datetime")) {
        try {
          return DateFormat.getDateInstance().parse(mStringRepOfVal);
        } catch (ParseException e) {
          // Try the engine's date time parsing
          try {
            DateTimeUtils dateUtils = PREngineProvider.getExec()
                .getDateTimeUtils();
            return dateUtils.parseDateTimeString(mStringRepOfVal);
          } catch (IllegalArgumentException e1) {
            oLog.warn("Unable to parse a Date from Rule-Access-Setting "
                + this.mClass + "." + this.mName + " entry: " + mStringRepOfVal);
            return null;
          }
        }
      } else
      // If we can't find a match for th type, just return the string.
      {
        return mStringRepOfVal;
      }
    }

    @Override
    public String toString() {
      return mName + "=" + mRoleName + "." + mRoleClass + "/" + mStringRepOfVal;
    }

  }
  // private class

  /**
   * Fetch an instance of the ({@link com.lanritec.belvarex.priv.dictionary.Conclusion Conclusion})
   * class corresponding to the name of the instance.
   *
   * @param aForTenant
   *          the tenant
   * @param aCombinedKey
   *          is composed of the access type and primary and optional other classes
   *          for the conclusion.
   * @param aDepLevel
   *          is the dependent level to use for testing, or -1 for the production level
   * @param aThread
   *          is the PRThread or null (the current thread is used then).
   * @return an accessInfo conclusion, which may be partially initialized by the
   *         caller.
   */
  public static AccessInfoConclusion getAccessInfoConclusion(TenantIdentifier aForTenant,
      String aCombinedKey, int aDepLevel, PRThread aThread) {
    if (aThread == null) {
      aThread = ThreadContainer.get();
    }

    String stopWhenRAROFound = ((IAuthorization) aThread.getAuthorization()).getContext()
        .getFromAccessGroupDefinition("pyStopWhenRelevantRAROFound");
    stopWhenRAROFound = (stopWhenRAROFound == null || stopWhenRAROFound.isEmpty()) ? "false"
        : stopWhenRAROFound;
    // The flag is normalized to "0" or "1", so an unset flag and "false" map to the same cache
    // entry. Any value other than "false" counts as "1".
    stopWhenRAROFound = stopWhenRAROFound.equals("false") ? "0" : "1";
    // Include the non-personal ruleset hash in the key
    String nonPersonalRuleSetHash = ((IAuthorization) aThread.getAuthorization()).getRuleSets()
        .getNonPersonalHash();
    // The cache key appends the level, a ":", a 0/1 stop flag and the non-personal ruleset hash.
    // Requestors that differ in any of these get separate entries. For example, a production level
    // of 5 with the flag off gives "<key>5:0<hash>".
    String combinedKey = StringUtils.concat(1, aCombinedKey, aDepLevel == -1 ? getProductionLevelString() : Integer.valueOf(aDepLevel), ":", stopWhenRAROFound, nonPersonalRuleSetHash);
    Map initParams = null;
    // aThread was already replaced by the current thread above, so this map is practically always
    // created and always carries the thread. When the current thread is also null,
    // aThread.getAuthorization() above has already failed with a NullPointerException.
    if ((aDepLevel != -1) || (aThread != null)) {
      initParams = new HashMap();
      if (aDepLevel != -1) {
        initParams.put("depLevel", String.valueOf(aDepLevel));
      }
      if (aThread != null) {
        initParams.put("thread", aThread);
      }
    }

    return (AccessInfoConclusion) PREngineProvider.getExec().getConclusionCache()
        .getOrCreate(sTypeID, combinedKey, sVersion, initParams);
  }

  /**
   * Access type setting
   *
   * @param aAccessType
   *          is the desired access type
   * @return the raw setting string.
   */
  @Override
  public String getSetting(int aAccessType) {
    String setting = mAccessSettings[aAccessType];
    // Only the leading "L:" is removed. Later entries of a comma list keep their own prefix.
    if (setting.startsWith("L:")) {
      setting = setting.substring(2);
    }

    return setting;
  }

  /**
   * Privilege type setting
   *
   * @param aPrivilege
   *          is the desired privilege name
   * @param aCheckForAccessManagerPrivilege
   *          true to treat an Access Manager privilege without a setting as granted.
   * @return the raw setting string.
   */
  @Override
  public String getPrivilegeSetting(String aPrivilege, boolean aCheckForAccessManagerPrivilege) {
    String privValue;
    String lPrivilege = aPrivilege.toUpperCase();

    privValue = (String) mAccessPrivileges.get(lPrivilege);
    if (privValue == null) {
      if (!isAccessManagerGeneratedPrivilege(lPrivilege)) {
        return "N";
      }
      if (aCheckForAccessManagerPrivilege) {
        if (null == mGeneratedPrivilegesNonExplicit) {
          return "Y";
        }
        privValue = (String) mGeneratedPrivilegesNonExplicit.get(lPrivilege);
        if (privValue == null) {
          return "Y";
        }
      } else {
        if (null == mGeneratedPrivilegesExplicit) {
          return "N";
        }
        privValue = (String) mGeneratedPrivilegesExplicit.get(lPrivilege);
        if (privValue == null) {
          return "N";
        }
      }
    }

    if (privValue.startsWith("L:")) {
      // Every "L:" in the list is removed. For example, "L:A,L:B" becomes "A,B".
      privValue = privValue.replaceAll("L:", "");
    }

    return privValue;
  }

  /**
   * Access type denial setting
   *
   * @param aAccessType
   *          is the desired access type
   * @return the raw setting string.
   */
  @Override
  public String getDenySetting(int aAccessType) {
    return mDenySettings[aAccessType];
  }

  /**
   * check if the invalid descriptor record is a rule this conclusion depends on
   *
   * @param aClassName
   *          is the class name of the invalid descriptor record
   * @return true if the class is Rule-Access-Role-Obj, Rule-Access-Deny-Obj or
   *         Rule-Access-Role-Name, otherwise false
   */
  @Override
  public boolean checkIfDependentRule(String aClassName) {
    return (aClassName.equals("Rule-Access-Role-Obj")
        || aClassName.equals("Rule-Access-Deny-Obj") || aClassName
          .equals("Rule-Access-Role-Name"));
  }

  /**
   * Return the tenant name for this conclusion
   *
   * @return the tenant name for this conclusion
   */
  @Override
  public String getTenantName() {
    return mTenantName;
  }

  /**
   * @return Returns true if this cached info object represents no specific access control settings
   *         meaning everything returns false.
   */
  @Override
  public boolean isNullObject() {
    return mIsNullObject;
  }

  /**
   * Get search order. This method indicates how this type of conclusion should be cached.
   *
   * @return enum with how conclusion should be cached.
   */
  @Override
  public ConclusionSearchOrder getSearchOrder() {
    return ConclusionSearchOrder.TENANT_USING_SHARED;
  }

  /**
   * Return true if this conclusion instance can have dependencies resolved to the details
   * via PRClass.getDependentRuleInfo.
   *
   * @return true if this supports address by deriveDependencyKeyFromRuleKeys(definitionKey);
   *         false if it must be derived by ClassName.ConclusionTypeName instead.
   */
  @Override
  public boolean canResolveKeyFromDependentRule() {
    return false;
  }

  /**
   * @return the privileges granted to the user.
   */
  @Override
  public ConcurrentHashMap<Object, Object> getAccessPrivileges() {
    return this.mAccessPrivileges;
  }

}
