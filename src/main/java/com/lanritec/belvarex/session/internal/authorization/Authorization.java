/*
 * Implements the per-thread authorization handle. Each instance ties one requestor thread to the
 * requestor's shared SessionAuthorization and keeps that thread's current authorization context in
 * mContext. Access-group switches (reset, activate, setActiveAccessGroup, onBeforeThreadUse) take
 * a context from the session authorization, install it, and run onAuthorizationSwitch. That step
 * rebuilds the encoded ruleset strings, republishes requestor information, and applies application
 * properties and clipboard state while auto-chaining and the inference engine are held off.
 * Ruleset and role edits first make the context customizable, alter it, then run the lighter
 * onAuthorizationCustomization. Reads guarded by validateState rebuild derived state whenever the
 * context change count differs from the one recorded at the last switch.
 */
package com.lanritec.belvarex.session.internal.authorization;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.UserSpecializations;
import com.lanritec.belvarex.exec.external.basic.dictionary.IAccessInfo;
import com.lanritec.belvarex.exec.external.util.ClientDevice;
import com.lanritec.belvarex.internal.priv.authorization.ContextHash;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.authorization.IEffectiveDateListCache;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.runtime.mobile.IMobileChannelConfiguration;
import com.lanritec.belvarex.priv.tracer.ActivityTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.AuthenticationRequiredException;
import com.lanritec.belvarex.pub.context.IAuthSettingInfo;
import com.lanritec.belvarex.pub.context.IExecuteRightInfo;
import com.lanritec.belvarex.pub.context.IOTPManager;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.security.ABACSecurityPolicyEngine;
import com.lanritec.belvarex.pub.security.AuthInfoProvider;
import com.lanritec.belvarex.pub.security.PegaSecurityTaskManager;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRSystemSettings;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.AccessRole;
import com.lanritec.belvarex.session.external.authorization.AppInfo;
import com.lanritec.belvarex.session.external.authorization.ContextConfigTuple;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.authorization.IAuthorizationContext;
import com.lanritec.belvarex.session.external.authorization.IRoleNameCache;
import com.lanritec.belvarex.session.external.authorization.PersonalRuleSetData;
import com.lanritec.belvarex.session.external.authorization.context.IAccessEvaluator;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.internal.authorization.access.ABACSecurityPolicyEngineImpl;
import com.lanritec.belvarex.session.internal.authorization.access.AccessEvaluator;
import com.lanritec.belvarex.session.internal.authorization.context.ApplicationContextFactory;
import com.lanritec.belvarex.session.internal.authorization.context.AuthorizationContextManagerImpl;
import com.lanritec.belvarex.session.internal.authorization.context.ContextUtils;
import com.lanritec.belvarex.session.internal.authorization.context.GlobalContextCache;
import com.lanritec.belvarex.session.internal.authorization.context.IContextInternal;
import com.lanritec.belvarex.session.internal.authorization.context.LegacyContext;
import com.lanritec.belvarex.session.internal.authorization.context.LocalizedApplicationContext;
import com.lanritec.belvarex.session.internal.authorization.context.PersonalApplicationContext;
import com.lanritec.belvarex.session.internal.authorization.context.custom.CustomApplicationContext;
import com.lanritec.belvarex.session.internal.authorization.context.custom.CustomApplicationContextImmutableImpl;
import com.lanritec.belvarex.session.internal.authorization.context.custom.SnapshotApplicationContext;
import com.lanritec.belvarex.session.internal.authorization.context.custom.SnapshotApplicationContextImmutableImpl;
import com.lanritec.belvarex.session.internal.authorization.securityanalysis.PegaSecurityTaskManagerImpl;
import com.lanritec.belvarex.session.internal.engineinterface.service.HttpAPI;
import com.lanritec.belvarex.session.internal.mgmt.Executable;
import com.lanritec.belvarex.session.internal.mgmt.PRStackFrameImpl;
import com.lanritec.platform.web.request.internal.HttpRequestMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The fundamental implementation of the IAuthorization interface The Authorization class serves as a handle for
 * managing a linkage between a thread and a SessionAuthorization. This avoids the problem of an IAuthorization
 * implementation being called during thread releases or during session shutdown - the SessionAuthorization is
 * processing those changes.
 *
 */

@SuppressWarnings({"unused", "unchecked" })
public class Authorization implements IAuthorization
{
  // Version string
  private static final String VERSION = ModuleVersion.register("$Id: Authorization.java 207693 2016-08-11 23:17:59Z builder $");
  private static final LogHelper oLog = new LogHelper(Authorization.class);
  // The requestor and thread are fixed at construction. mThreadName is captured then so that
  // onBeforeThreadUse can compare it with the name of the thread the requestor last ran on.
  private final IPRRequestor mRequestor;
  private final IPRThread mThread;
  private final String mThreadName;
  // Current Authorization Specification Information
  private SessionAuthorization mSessionAuthorizationCache;
  // Starts as the bootstrap context set in the constructor, so isBootstrap stays true until a real
  // access group is applied. It is later replaced by group switches, activation, legacy
  // conversion, specialization updates, and by ensureCustomizable before edits.
  private IAuthorizationContext mContext;
  // Internal control fields
  private boolean mDisableStateUpdates = false;
  // The encoded ruleset list including personal rulesets, followed directly by the list's locale.
  // It is rebuilt by rebuildDeclarativeStates and read through getEncodedRuleSetListAndLocale
  // after validateState.
  private String mEncodedRuleSetListAndLocale;
  // Same as the field above, but built from the encoded list without the personal level, that is
  // getEncodedRuleSetList(false).
  private String mEncodedNonPersonalRuleSetListAndLocale;
  // The access group name recorded at the end of each completed switch. onBeforeThreadUse checks
  // whether this name is still among the session's available groups; if it is not, the session
  // default is switched to.
  private String mValidateCurrentAccessGroup;
  // The context change count recorded at the end of each completed switch. validateState and
  // onBeforeThreadUse compare it with mContext.getChangeCount() to detect that the context changed
  // since then.
  private int mValidateConextIndex;
  // Reentrancy guard, true only while onAuthorizationSwitch runs. Nested switch requests raised
  // during the rebuild, for example through validateState inside rebuildDeclarativeStates, return
  // at once.
  private boolean mRebuilding;
  // whether the context has been marked as trusted
  private boolean isTrustedContext = false;
  // Cached results of resolving Code-Security.ApplicationSetup
  private static Boolean gAppSetupResolves_FuzzyMajor;
  // Process-wide cache, read and written only under the class lock in
  // isApplicationSetupResolvable; null means not yet computed. The field above serves a base
  // ruleset with major version -1, and this one serves major 5 with minor -1.
  private static Boolean gAppSetupResolves_FuzzyMinor;

  // Returns the previous flag so callers can restore it. While the flag is true, validateState
  // skips rebuilding derived state even when the context change count has moved.
  @Override
  public boolean setAvoidUpdate(boolean aNewValue)
  {
    boolean oldValue = mDisableStateUpdates;
    if (oLog.isInfoEnabled())
    {
      oLog.info("changing authorization update behavior from " + (oldValue ? "disabled" : "enabled") + " to " + (aNewValue ? "disabled" : "enabled"));
    }
    mDisableStateUpdates = aNewValue;
    return oldValue;
  }

  /**
   * Hook for allocating an Authorization instance for use in bootstrap
   */
  public static Authorization acquireForSessionBootstrap(IPRThread aThread)
  {
    // The new instance holds the bootstrap context until reset or an access-group switch replaces
    // it.
    return new Authorization(aThread);
  }

  /**
   * Rebuild the current authorization.
   */
  @Override
  public void reset() throws BadRulesetException, InvalidConfigurationException
  {
    // Rebuilds without forcing configuration pages. resetUseConfig passes true after it has loaded
    // its own pages.
    reset(false);
  }

  @Override
  public void resetUseConfig(ClipboardPage aOperatorPage, ClipboardPage aOrganizationPage, ClipboardPage aOrgDivisionPage)throws BadRulesetException, InvalidConfigurationException{
    // The operator, organization and division pages on the requestor are replaced with the given
    // pages before the reset. This way the rebuild, run with aForceUseConfig true, sees them.
    mThread.getRequestor().createPage("Data-Admin-Operator-ID","OperatorID").replace(aOperatorPage);
    mThread.getRequestor().createPage("Data-Admin-Organization","Org").replace(aOrganizationPage);
    mThread.getRequestor().createPage("Data-Admin-OrgDivision","OrgDivision").replace(aOrgDivisionPage);
    reset(true);
  }

  @Override
  public void resetForAgent(String aRuleSetName, String aOriginalAccessGroup) throws BadRulesetException, InvalidConfigurationException
  {
    // Only agent requestors may call this; any other requestor gets InvalidConfigurationException
    // before any state changes.
    if (!mRequestor.isAgent())
    {
      // Message: "Cannot be called from non-agent requestor"
      throw new InvalidConfigurationException("Cannot be called from non-agent requestor");
    }
    // if aRuleSetName is not blank, add ruleset to list
    if (aRuleSetName != null && aRuleSetName.length() > 0)
    {
      // The reset comes first so the check below looks at the freshly rebuilt list of the thread's
      // authorization. The name is compared ignoring version and is added with alter mode 0 only
      // when absent. Example: 'MyRS' not in the list leads to alterRuleSetList(0, ['MyRS']).
      this.reset();
      if (!((Authorization) mThread.getAuthorization()).getRuleSets().containsIgnoreVersion(
        aRuleSetName))
      {
        ArrayList alTemp = new ArrayList();
        alTemp.add(aRuleSetName);
        this.alterRuleSetList(0, alTemp);
      }
    }
    // if aOriginalAccessGroup is not blank, add access group
    if (aOriginalAccessGroup != null && aOriginalAccessGroup.length() > 0)
    {
      // find the access group
      try
      {
        // A one-element list makes aOriginalAccessGroup both the only available group and the
        // default. If that call throws LegacyConfigurationException, the current context is
        // converted to a legacy one with the group applied instead.
        List lstAccessGroups = new ArrayList();
        lstAccessGroups.add(aOriginalAccessGroup);
        // will throw legacy configuration exception if legacy
        this.setAvailableAccessGroups(lstAccessGroups, aOriginalAccessGroup);
      }
      catch (LegacyConfigurationException lcEx)
      {
        // do compatibility processing
        this.convertToLegacyAndApply(aOriginalAccessGroup);
      }
    }
  }

  // A bootstrap session authorization is replaced by allocating a new one for this thread;
  // otherwise the existing one is reset in place. In both cases the group chosen by
  // getInitialAccessGroup is then applied, with no availability check and no rollback.
  private void reset(boolean aForceUseConfig) throws BadRulesetException, InvalidConfigurationException
  {
    IPRRequestor prriSession = mRequestor;
    // should check to see if the agent has been recycled.  If so, I need to get a new SA
    // off of the PRRequestor - otherwise I can just reset.
    if (((SessionAuthorization) prriSession.getSessionAuthorization()).isBootstrap())
    {
      prriSession.allocateSessionAuthorization(mThread);
    }
    else
    {
      ((SessionAuthorization) prriSession.getSessionAuthorization()).reset(mThread, aForceUseConfig);
    }
    //The getTheAccessGroup value needs to account for when the user's session
    //is being made back active or when the app was opened right after the
    //portal log in.
    setActiveAccessGroup(getInitialAccessGroup(), false, false, null);
  }

  /**
   * Returns access group name to be used as an inital one.
   *
   */
  protected String getInitialAccessGroup()
  {
    // Order of preference: a redirect group that is still available; then, for the mobile client,
    // the group matching its channel; then the group mapped to the request's app alias; and
    // finally the session default. The mobile step may throw instead of falling through.
    SessionAuthorization saHandle = (SessionAuthorization) mRequestor.getSessionAuthorization();
    String accessGroup = getAccessGroupFromPreviousRequest(saHandle);
    if (StringUtils.isNotBlank(accessGroup))
    {
      return accessGroup;
    }
    if (isPegaMobileClient())
    {
      accessGroup = getInitialAccessGroupForPegaMobileClient();
      if (StringUtils.isNotBlank(accessGroup))
      {
        return accessGroup;
      }
    }
    accessGroup = getAccessGroupFromAlias(saHandle);
    return StringUtils.isBlank(accessGroup) ? saHandle.getDefaultAccessGroup() : accessGroup;
  }

  private boolean isPegaMobileClient()
  {
    // Reads the user agent from the request headers on the requestor page. When that header is
    // absent, the request is not treated as the mobile client.
    ClipboardProperty userAgent = mRequestor.getRequestorPage().getIfPresent(".pyHTTPRequestHeaders.pyUserAgent");
    return (userAgent != null && HttpAPI.isPMC8AppUserAgent(userAgent.getStringValue()));
  }

  private boolean accessGroupMatchesCriteria(ClipboardPage accessGroupPage, String appName, String appVersion)
  {
    // Name and version are both required, so a blank value rejects the group. Both comparisons
    // ignore case. Example: 'Sales' and '01.01.01' match a page whose pyDefaultAppName is 'SALES'
    // and whose pyDefaultAppVersion is '01.01.01'.
    if (StringUtils.isBlank(appName) || StringUtils.isBlank(appVersion))
    {
      return false;
    }
    if (!appName.equalsIgnoreCase(accessGroupPage.getString("pyDefaultAppName")))
    {
      return false;
    }
    if (!appVersion.equalsIgnoreCase(accessGroupPage.getString("pyDefaultAppVersion")))
    {
      return false;
    }
    return true;
  }

  private boolean accessGroupHasAccessToPortal(ClipboardPage accessGroupPage, String portalName)
  {
    // When the channel configuration names no portal, every group passes the portal check.
    if (StringUtils.isBlank(portalName))
    {
      return true;
    }
    ClipboardProperty userPortals = accessGroupPage.getProperty("pyUserPortals");
    // pyUserPortals is a page list indexed from 1. The group passes when any entry's
    // pyPortalLayout equals the portal name ignoring case; an empty list fails.
    for (int i = 1; i <= userPortals.size(); i++)
    {
      if (portalName.equalsIgnoreCase(userPortals.getPageValue(i).getString("pyPortalLayout")))
      {
        return true;
      }
    }
    return false;
  }

  private String getInitialAccessGroupForPegaMobileClient()
  {
    PegaAPI pegaApi = (PegaAPI) mThread.getPublicAPI();
    // The channel id header identifies the mobile channel configuration. Without it no group is
    // chosen here, and the caller falls through to the alias and then the default.
    ClipboardProperty mobileChannel = mRequestor.getRequestorPage().getIfPresent(".pyHTTPRequestHeaders.pyChannelId");
    if (mobileChannel == null)
    {
      oLog.warn("The HTTP request from PIMC8 mobile app came without Pega-Channel-Id header.");
      return null;
    }
    // The runtime-features data page confirms what the user agent claims. Requests from the data
    // sync bundler skip selection entirely and return null.
    ClipboardPage pimcRuntimeFeatures = pegaApi.findPage("D_pxPMCRuntimeFeatures");
    if (!(pimcRuntimeFeatures.getBoolean("pxIsPMC8")))
    {
      oLog.warn("The User-Agent HTTP header denotes that it is not really PIMC8-based application.");
      return null;
    }
    if (pimcRuntimeFeatures.getBoolean("pxIsDataSyncBundler"))
    {
      oLog.debug("Skip the Access Group selection for the Data Sync bundler.");
      return null;
    }
    // An unknown channel id yields a null configuration, which returns null so that the normal
    // fallbacks apply.
    IMobileChannelConfiguration mobileChannelConfiguration = pegaApi.getChannelInterface().getMobileChannel().getMobileChannelConfiguration(pegaApi, mobileChannel.getStringValue());
    if (mobileChannelConfiguration == null)
    {
      oLog.warn("Couldn't find Mobile Channel instance identified by: " + mobileChannel.getStringValue());
      return null;
    }
    // The application handle is split on single spaces, and its second and third tokens are taken
    // as application name and version. Example: 'X Sales 01.01.01' gives name 'Sales' and version
    // '01.01.01'. The handle therefore needs at least three tokens.
    String[] appComponents = mobileChannelConfiguration.getApplicationHandle().split(" ");
    String applicationName = appComponents[1];
    String applicationVersion = appComponents[2];
    String portalName = mobileChannelConfiguration.getPortalName();
    String accessGroupName = findValidAccessGroup(applicationName, applicationVersion, portalName, mobileChannel.getStringValue());
    // Unlike the earlier exits, a known channel with no matching group is fatal. An
    // AuthenticationRequiredException flagged as mobile access denied is thrown instead of
    // returning null.
    if (StringUtils.isBlank(accessGroupName))
    {
      oLog.error("Couldn't find any suitable access group available for the '" + mRequestor.getAuthentication().getUserName() +
        "' operator matching criteria imposed by the Mobile Channel : " + mobileChannel.getStringValue());
      oLog.error("Access denied. Operator does not have access to the app: " + applicationName);
      AuthenticationRequiredException are = new AuthenticationRequiredException("Mobile access denied - operator does not have access to any Access Group matching criteria imposed by Mobile Channel configuration.");
      are.setMobileAccessDenied(true);
      throw are;
    }
    oLog.debug("Initial access group has been set to '" + accessGroupName + "' for the PIMC8-based app.");
    return accessGroupName;
  }

  private String findValidAccessGroup(String applicationName, String applicationVersion, String portalName, String mobileChannelId)
  {
    // Candidates come from the operator's access-group data page in list order, skipping empty
    // names. If none remain, the single pyAccessGroup of the OperatorID page is tried. The first
    // candidate that passes isAccessGroupValid wins, so list order decides between several
    // matches.
    ClipboardProperty operatorAccessGroups = mThread.getPublicAPI().findPage("D_OperatorAccessGroups").getProperty("pxResults");
    List<String> agNames = new ArrayList<String>();
    for (int i = 1; i <= operatorAccessGroups.size(); i++)
    {
      String agName = operatorAccessGroups.getPageValue(i).getString("pyAccessGroup");
      if (!("".equals(agName)))
      {
        agNames.add(agName);
      }
    }
    if (agNames.isEmpty())
    {
      oLog.warn("D_OperatorAccessGroups is empty, taking access group from Data-Admin-Operator-ID.pyAccessGroup");
      String agName = mThread.getPublicAPI().findPage("OperatorID").getString("pyAccessGroup");
      agNames.add(agName);
    }
    for (String agName : agNames)
    {
      if (isAccessGroupValid(agName, applicationName, applicationVersion, portalName, mobileChannelId))
      {
        return agName;
      }
    }
    return null;
  }

  private boolean isAccessGroupValid(String accessGroupName, String applicationName, String applicationVersion, String portalName, String mobileChannelId)
  {
    // The access group instance is opened by class and name. A missing instance or a
    // DatabaseException makes this one group invalid rather than failing the whole selection.
    StringMap keyMap = new HashStringMap();
    keyMap.putString("pxObjClass", "Data-Admin-Operator-AccessGroup");
    keyMap.putString("pyAccessGroup", accessGroupName);
    try
    {
      ClipboardPage accessGroupPage = mThread.getPublicAPI().getDatabase().open(keyMap, false);
      if (accessGroupPage == null)
      {
        oLog.warn("Couldn't retrieve Access Group page from the database :" + accessGroupName);
        return false;
      }
      if (!accessGroupMatchesCriteria(accessGroupPage, applicationName, applicationVersion))
      {
        return false;
      }

      if (accessGroupHasAccessToPortal(accessGroupPage, portalName))
      {
        return true;
      }
      oLog.debug("The access group '" + accessGroupName + "' does not match criteria for Mobile Channel with id :" + mobileChannelId);
      return false;
    }
    catch (DatabaseException e)
    {
      oLog.warn("Database exception while trying to retrieve '" + accessGroupName + "` page.", e);
      return false;
    }
  }

  private String getAccessGroupFromPreviousRequest(SessionAuthorization saHandle)
  {
    // A redirect group is used only when it is non-blank and still among the session's available
    // groups (exact match). Otherwise null lets the caller try the next source.
    String accessGroupForRedirect = mRequestor.getAccessGroupForRedirect();
    return (!(StringUtils.isBlank(accessGroupForRedirect)) && saHandle.isAnAvailableAccessGroup(accessGroupForRedirect)) ? accessGroupForRedirect
      : null;
  }

  private String getAccessGroupFromAlias(SessionAuthorization aHandle)
  {
    // The alias comes from pxReqAppAliasName on the requestor page, and a blank alias yields null.
    // Otherwise the first match of the alias session-id pattern is stripped before the group
    // mapped to that alias is looked up.
    String aliasName = mRequestor.getRequestorPage().getString("pxReqAppAliasName");
    if (!(StringUtils.isNotBlank(aliasName)))
    {
      return null;
    }
    return aHandle.getAccessgroupForAlias(HttpRequestMapper.APP_ALIAS_SESSIONID_REGEX_PATTERN.matcher(aliasName).replaceFirst(""));
  }

  /**
   * Private constructor - use acquire
   */
  private Authorization(IPRThread aThread)
  {
    // The bootstrap context is installed here so that every query has a context before the first
    // reset or switch.
    mThread = aThread;
    mThreadName = aThread.getName();
    mRequestor = mThread.getRequestor();
    mContext = AuthorizationContextManagerImpl.getInstance().getBootstrapContext();
  }

  /**
   * Returns the session authorization associated with this instance.
   */
  public SessionAuthorization getSessionAuthorization()
  {
    // Only a non-bootstrap session authorization is cached. While the requestor still holds a
    // bootstrap one, it is returned but fetched again on each call, so the cache picks up the real
    // one once it has been allocated.
    if (mSessionAuthorizationCache == null)
    {
      SessionAuthorization saRef = (SessionAuthorization) mRequestor.getSessionAuthorization();
      if (!(saRef.isBootstrap()))
      {
        mSessionAuthorizationCache = saRef;
      }
      return saRef;
    }
    return mSessionAuthorizationCache;
  }
  /**
   * Allows for the removal of a strong-ref i.e. SA can be GC'ed
   */
  public void clearSessionAuthorizationReference()
  {
    // After this call, the next getSessionAuthorization call fetches from the requestor again.
    mSessionAuthorizationCache = null;
  }
  /**
   * Returns the encoded RuleSet list and locale associated with this instance.
   */
  @Override
  public String getEncodedRuleSetListAndLocale()
  {
    // validateState runs first, so the cached string is rebuilt when the context changed since the
    // last switch.
    validateState();
    return mEncodedRuleSetListAndLocale;
  }

  public String getEncodedNonPersonalRuleSetListAndLocale()
  {
    validateState();
    return mEncodedNonPersonalRuleSetListAndLocale;
  }

  public Map passivateData()
  {
    // A context that returns a passivation map is stored under mContext; otherwise only its access
    // group name is stored under mContextName, for activate to switch back to. The change count
    // and the node process start time let activate tell whether the stored context is still
    // current.
    Map mapAuthorization = new HashMap();
    Map mapPassivated = mContext.passivateData();
    if (mapPassivated == null)
    {
      mapAuthorization.put("mContextName", mContext.getAccessGroupName());
    }
    else
    {
      mapAuthorization.put("mContext", mapPassivated);
    }
    mapAuthorization.put("mContextChangeCount",mContext.getChangeCount());
    mapAuthorization.put("mSystemStartupTime", PREngineProvider.getSession().getNodeContainer().getPage("pxProcess").getString("pxProcessStartedWall"));
    return mapAuthorization;
  }

  // Restores state saved by passivateData with auto-chaining and the inference engine off; both
  // are restored in nested finally blocks. A saved context map is rebuilt by its mContextType
  // (Legacy, Custom or Snapshot) and installed directly. Otherwise the saved group name is
  // switched to. If neither is present, IllegalStateException is thrown.
  public void activate(Map aPassivatedState)
  {
    // Save the current auto-chaining setting
    boolean previousAutoChainSetting = mThread.getDisableAutoChaining();
    // Disable auto-chaining
    mThread.setDisableAutoChaining(true);
    try
    {
      // Save the current inference engine setting
      boolean previousInfEngineEnabled = mThread.getInferenceEngineEnabled();
      // Disable the automatic processing of the inference engine
      mThread.setInferenceEngineEnabled(false);
      try
      {
        // The session authorization is activated for this thread before any context is rebuilt,
        // because the switch paths below read from it.
        getSessionAuthorization().activate(mThread);
        String sContextName = (String) aPassivatedState.get("mContextName");
        Map mapPassivatedDef = (Map) aPassivatedState.get("mContext");
        boolean skipApplyApplicationProperties = false;
        if (mapPassivatedDef != null)
        {
          IAuthorizationContext activatedCtx = null;
          if( "Legacy".equals(mapPassivatedDef.get("mContextType")) )
          {
            activatedCtx = new LegacyContext(mapPassivatedDef);
          }
          else if( "Custom".equals(mapPassivatedDef.get("mContextType")) )
          {
            try{
              activatedCtx =  ApplicationContextFactory.createCustomApplicationContext();
              if (oLog.isDebugEnabled())
              {
                oLog.debug("created a new context " + activatedCtx);
              }
              ((CustomApplicationContext)activatedCtx).restorePassivatedData(mThread,mapPassivatedDef);
              // A restored custom context skips reapplying application properties only when the
              // saved change count equals the context's count and the node start time is
              // unchanged. Snapshot contexts always skip. Any failure while restoring becomes
              // IllegalStateException.
              skipApplyApplicationProperties=skipApplyingApplicationProperties(aPassivatedState,activatedCtx);
            }catch(Exception ice){
              throw new IllegalStateException("Invalid authorization map configuration",ice);
            }
          }
          else if( "Snapshot".equals(mapPassivatedDef.get("mContextType")) )
          {
            try{
              activatedCtx =  ApplicationContextFactory.createSnapshotApplicationContext();
              if (oLog.isDebugEnabled())
              {
                oLog.debug("created a new context " + activatedCtx);
              }
              ((SnapshotApplicationContext)activatedCtx).restorePassivatedData(mThread,mapPassivatedDef);
              skipApplyApplicationProperties=true;
            }catch(Exception ice){
              throw new IllegalStateException("Invalid authorization map configuration",ice);
            }
          }

          mContext = activatedCtx;
          onAuthorizationSwitch(skipApplyApplicationProperties);
        }
        else if (sContextName != null)
        {
          try{
            // State saved by name alone goes through the normal switch without availability check
            // or rollback. The saved map is passed along so the init activity can be skipped when
            // the context is unchanged. Checked configuration errors become PRSecurityException.
            setActiveAccessGroup(sContextName,false,false,aPassivatedState);
          }catch(BadRulesetException brsEx){
            throw new PRSecurityException("Unable to activate requestor", brsEx);
          }catch(InvalidConfigurationException icEx){
            throw new PRSecurityException("Unable to activate requestor",icEx);
          }
        }
        else
        {
          throw new IllegalStateException("Unexpected authorization map configuration");
        }
      }
      finally
      {
        // Reset inference engine auto-processing
        mThread.setInferenceEngineEnabled(previousInfEngineEnabled);
      }
    }
    finally
    {
      // Reset cascading
      mThread.setDisableAutoChaining(previousAutoChainSetting);
    }
  }

  /**
   * Returns the encoded RuleSet list associated with this instance.
   */
  @Override
  public final String getEncodedRuleSetList()
  {
    // Includes the personal ruleset level.
    return getEncodedRuleSetList(true);
  }

  /**
   * Returns the encoded RuleSet list associated with this instance.
   */

  @Override
  public final String getEncodedRuleSetList(boolean aIncludePersonal)
  {
    // Returns the hash of the most specific level present. Level 0 is considered only when
    // personal rulesets are included, then levels 1, 2 and 3 in turn. Example: personal excluded,
    // level 1 absent and level 2 present gives level 2's hash. When no level has a hash, the
    // result is the empty string, never null.
    String sHashValue = null;
    validateState();

    if (aIncludePersonal)
    {
      sHashValue = getHash(0);
    }
    if (sHashValue == null)
    {
      sHashValue = getHash(1);
    }

    if (sHashValue == null)
    {
      sHashValue = getHash(2);
    }
    if (sHashValue == null)
    {
      sHashValue = getHash(3);
    }
    return sHashValue != null ? sHashValue : "";
  }

  /**
   * Returns the encoded Role list associated with this instance.
   */
  @Override
  public final String getEncodedRoleList()
  {
    // This and the following first-ancestor accessors read mContext directly without
    // validateState, so they do not trigger a rebuild when the context has changed.
    return mContext.getEncodedRoleList();
  }

  @Override
  public final List getRuleSetListForFirstAncestorApplication()
  {
    return mContext.getRuleSetListForFirstAncestorApplication();
  }

  @Override
  public Set getAllSpecializedRuleSetListForFirstAncestorApplication() {
    return mContext.getAllSpecializedRuleSetListForFirstAncestorApplication();
  }

  @Override
  public final String getRuleSetListHashForFirstAncestorApplication()
  {
    return mContext.getRuleSetListHashForFirstAncestorApplication();
  }

  @Override
  public final String getFirstAncestorApplicationName()
  {
    return mContext.getFirstAncestorApplicationName();
  }

  @Override
  public final String getFirstAncestorApplicationVersion()
  {
    return mContext.getFirstAncestorApplicationVersion();
  }

  /**
   * returns whether the current context is valid for shared entries
   */
  @Override
  public boolean isValidContextForSharedEntry()
  {
    return mContext.isValidContextForSharedEntry();
  }


  /**
   * returns the application name in the current context
   */
  @Override
  public String getApplicationName()
  {
    validateState();
    return mContext.getApplicationName();
  }

  /**
   * returns the application Rule Security Mode
   */
  @Override
  public String getRuleSecurityMode()
  {
    validateState();
    // Read from the current context's access group definition under pyRuleSecurityMode.
    return mContext.getFromAccessGroupDefinition("pyRuleSecurityMode");
  }
  /**
   * returns the application version in the current context
   */
  @Override
  public String getApplicationVersion()
  {
    validateState();
    return mContext.getApplicationVersion();
  }

  /**
   * Returns the RuleSet list associated with this instance.
   */
  @Override
  public RulesetList getRuleSets()
  {
    validateState();
    return mContext.getRuleSetList();
  }

  /**
   * Returns the Role list associated with this instance.
   */
  @Override
  public List getRoles()
  {
    validateState();
    return mContext.getRoles();
  }

  /**
   * Checks if access group name is included in Available AccessGroup list
   */
  @Override
  public boolean isValidAccessGroup(String aAccessGroupName)
  {
    // This is an exact, case-sensitive membership test on the session's available groups, whereas
    // setActiveAccessGroup checks availability ignoring case.
    return (getSessionAuthorization().getAvailableAccessGroups().contains(aAccessGroupName));
  }

  @Override
  public String getCurrentAccessGroup()
  {
    // Read from mContext, not from pxCurrentAccessGroup on the thread page; the two can differ
    // until a rebuild runs.
    return mContext.getAccessGroupName();
  }

  @Override
  public boolean isBootstrap()
  {
    // Identity comparison: true only while mContext is the very bootstrap context instance.
    return mContext == ApplicationContextFactory.getBootstrapContext();
  }

  @Override
  public String getDefaultAccessGroup()
  {
    return getSessionAuthorization().getDefaultAccessGroup();
  }

  @Override
  public void replaceAccessGroup(PRThread aThread, String aAccessGroup) throws BadRulesetException, InvalidConfigurationException
  {
    // Restricted to BATCH requestors. The switch skips the availability check but rolls back
    // pending deferred database operations.
    if (!(mRequestor.getTypeName().equals("BATCH")))
    {
      throw new PRRuntimeException("Invalid requestor type " + mRequestor.getTypeName() + "; only " + "BATCH" +
        " requestors are supported by this method.");
    }
    setActiveAccessGroup(aAccessGroup, false, true, null);
  }

  @Override
  public void setAvailableAccessGroups(List aAccessGroups, String aNewDefault) throws BadRulesetException,
    LegacyConfigurationException, InvalidConfigurationException
  {
    // The session's available groups are replaced first, then the new default is activated through
    // the thread-taking overload, which checks availability. A LegacyConfigurationException from
    // the session call propagates before any switch happens.
    if (aAccessGroups == null)
    {
      throw new IllegalArgumentException("aAccessGroups may not be null");
    }
    getSessionAuthorization().setAvailableAccessGroups(mThread, aAccessGroups, aNewDefault);
    setActiveAccessGroup(mThread, aNewDefault);
  }

  @Override
  public IAuthorizationContext getContext()
  {
    validateState();
    return mContext;
  }

  // intentionally package access
  IAuthorizationContext getContext(String aAccessGroup, boolean aIgnoreCase) throws BadRulesetException,
    LegacyConfigurationException, InvalidConfigurationException
  {
    // The context for a group comes from the session authorization, which may throw
    // LegacyConfigurationException for legacy configurations; callers decide whether that is
    // fatal.
    return getSessionAuthorization().getContext(mThread, aAccessGroup, aIgnoreCase);
  }

  // On the first call with no local VER/enabled setting, the dynamic system setting is copied into
  // the local settings, with "false" when it is unset. If there is no current thread container,
  // nothing is cached and false is returned. Later calls read the stored value as a boolean,
  // defaulting to false.
  static boolean isThisAVerNode() 
  {
    if (  PREngineProvider.getExec().getSettings().getSetting("VER/enabled")==null)
    {
        if (ThreadContainer.get() == null)
        {
          return false;
        }
        // get the value from the dynamic system setting
        PRSystemSettings systemSettings = PREngineProvider.getExec().getSystemSettings();
        String verEnabledValue = systemSettings.getDynamic("Pega-VER", "VER/enabled");
        PREngineProvider.getExec().getSettings().setSetting("VER/enabled", (verEnabledValue == null) ? "false" : verEnabledValue);  
    }
    return PREngineProvider.getExec().getSettings().getAsBoolean("VER/enabled", false);
  }
    
  // Tuple-style names containing '*' are first resolved to their configured access group. Only
  // names starting with VER, ignoring case, consult the node setting. Example: 'ver:Admin' on an
  // enabled node gives true; 'Sales:Admin' gives false without reading any setting.
  public static boolean isVerEnabled(String aAccessGroupName)
  {
    boolean result=false;
    String accessGroupName = aAccessGroupName;
    accessGroupName = getAccessGroupNameByTuple(accessGroupName);
    if (accessGroupName !=null && accessGroupName.regionMatches(true, 0, "VER", 0, 3))
    {
        result=isThisAVerNode();
    }
    return result;
  }

  private static String getAccessGroupNameByTuple(String accessGroupName)
  {
	// A name containing '*' is looked up in the session's context map. An unknown tuple turns the
	// name into null, which makes isVerEnabled return false.
	if (accessGroupName != null && accessGroupName.indexOf('*')>-1)
	{
		ContextConfigTuple configTuple = PREngineProvider.getSession().static_ContextMap().getContextConfig(accessGroupName);
		if (configTuple != null)
		{
			accessGroupName = configTuple.getAccessGroup();
		}
	  	else
	  	{
	  		accessGroupName=null;
	  	}
	}
    return accessGroupName;
  }
  
  @Override
  public boolean setActiveAccessGroup(PRThread aThread, String aAccessGroup) throws BadRulesetException, InvalidConfigurationException
  {
	// Passes aAllowAccess false, so the availability check always applies.
	return setActiveAccessGroup(aThread,aAccessGroup,false);
  }
  
  @Override
  public boolean setActiveAccessGroup(PRThread aThread, String aAccessGroup, boolean aAllowAccess) throws BadRulesetException, InvalidConfigurationException
  {
    if (aThread == null)
    {
      throw new IllegalArgumentException("aThread may not be null");
    }
    // The group must normally be available. With aAllowAccess true, the check is dropped only for
    // VER groups on a VER-enabled node. The switch runs on aThread's Authorization, which need not
    // be this instance, and always with rollback enabled.
    boolean checkIfInAvailableApps=true;
    if (aAllowAccess)
    {
    	checkIfInAvailableApps =!isVerEnabled( aAccessGroup);
    }
    return ((Authorization) aThread.getAuthorization()).setActiveAccessGroup(aAccessGroup, checkIfInAvailableApps, true, null);
  }

  @Override
  public boolean setActiveAccessGroup(String aAccessGroup, boolean aCheckIfInAvailableApps,
    boolean aRollbackIfNecessary, Map aPassivatedContext) throws BadRulesetException, InvalidConfigurationException
  {
    // Returns false with nothing changed for a null group or, when checking, for a group that is
    // not available ignoring case. When the check is skipped, a switch to a VER group is
    // registered with the session authorization before continuing.
    if (aAccessGroup == null)
    {
      return false;
    }
    if (aCheckIfInAvailableApps)
    {
      if (!(getSessionAuthorization().isAnAvailableAccessGroupIgnoreCase(aAccessGroup)))
      {
        return false;
      }
    }
    else if (isVerEnabled(aAccessGroup))
    {
    	((SessionAuthorization) mRequestor.getSessionAuthorization()).registerVerAccessGroupChange(mThread,aAccessGroup);
    }
	
    // Handle pyMobileOverride setting if provided. Allow mobile override to be changed even if the
    // current access group is already set (fast -path code below)
    String mobileOverride = mRequestor.getRequestorPage().getStringIfPresent("pzMobileOverride");
    // Set when a recognized override value is present; on the fast path below it forces a rebuild
    // even though the group is unchanged.
    boolean switchingMobileSettings = false;
    // pzMobileOverride selects a new client device. 'full' selects the default device. 'mobile'
    // builds one from pyUserAgent, or from a fixed device string when that is blank. 'none' builds
    // one from pyUserAgent, or uses the default device when it is blank. Other values change
    // nothing. This runs before the fast path so an override applies without a group change.
    if (mobileOverride != null && mobileOverride.length() != 0)
    {
      ClientDevice newDevice = null;
      if ("full".equalsIgnoreCase(mobileOverride))
      {
        newDevice = PREngineProvider.getExec().getDefaultDevice();
        switchingMobileSettings = true;
      }
      else if ("mobile".equalsIgnoreCase(mobileOverride))
      {
        String defaultAgentString = mRequestor.getRequestorPage().getString("pyUserAgent");
        if (defaultAgentString == null || defaultAgentString.length() == 0)
        {
          newDevice = PREngineProvider.getExec().createClientDevice("iPhone");
        }
        else
        {
          newDevice = PREngineProvider.getExec().createClientDevice(defaultAgentString);
        }
        switchingMobileSettings = true;
      }
      else if ("none".equalsIgnoreCase(mobileOverride))
      {
        String defaultAgentString = mRequestor.getRequestorPage().getString("pyUserAgent");
        if (defaultAgentString == null || defaultAgentString.length() == 0)
        {
          newDevice = PREngineProvider.getExec().getDefaultDevice();
        }
        else
        {
          newDevice = PREngineProvider.getExec().createClientDevice(defaultAgentString);
        }
        switchingMobileSettings = true;
      }
      if (newDevice != null)
      {
        // The old ruleset list is captured only when info logging is on, and only for the debug
        // comparison after the specializations change.
        RulesetList oldRuleSets = null;
        boolean wasPersonalContext = (mContext instanceof PersonalApplicationContext);
        if (oLog.isInfoEnabled())
        {
          UserSpecializations currentUserSpecializations = mRequestor.getSpecializations();
          oLog.info("pyMobileOverride set to " + mobileOverride + ", switching from mobile=" + currentUserSpecializations.getDevice().isMobile() + " to mobile=" + newDevice.isMobile());
          oldRuleSets = getRuleSets();
        }
        UserSpecializations newUserSpecializations = PREngineProvider.getExec().createUserSpecializations(mRequestor.getSpecializations().getLocale(), newDevice,
            mRequestor.getTenantIdentifier());
        // New specializations keep the requestor's locale and tenant but use the chosen device.
        // mContext's type is compared before and after setting them, so that a move away from a
        // personal context is logged with a stack trace.
        mThread.setSpecializations(newUserSpecializations);
        if (oLog.isDebugEnabled())
        {
          RulesetList newRuleSets = getRuleSets();
          oLog.debug("old ruleset list: " + oldRuleSets + ", new ruleset list: " + newRuleSets);
        }
        if (wasPersonalContext && !(mContext instanceof PersonalApplicationContext))
        {
          oLog.infoForced("Switched from Personal to " + mContext.getClass().getName() + "!!!", new RuntimeException());
        }
      }
    }
    // Fast-path: if the AG is the same AND we're in the origin servicepackage (which is essentially the runtime), we can skip a bunch of work.
    if ((mContext.getAccessGroupName().equalsIgnoreCase(aAccessGroup)) && StringUtils.isBlank(mRequestor.getServicePackagePoolName()))
    {
      ClipboardPage pxThread = mThread.getThreadPage();
      if (switchingMobileSettings || !(pxThread.getString("pxCurrentAccessGroup").equalsIgnoreCase(aAccessGroup)))
      {
        // If we changed the mobile setting but the AG is the same, we still need to make sure the initializeRecords rule can change
        // things based on requestor/thread data. We also need to make sure we regenerate the RuleSet list.
        onAuthorizationSwitch();
      }
      return true;
    }
    IAuthorizationContext iacNewContext = null;
    try
    {
      // The lookup ignores case. Legacy configurations cannot be switched to here, and the
      // LegacyConfigurationException becomes PRSecurityException.
      iacNewContext = getContext(aAccessGroup, true);
    }
    catch (LegacyConfigurationException lcEx)
    {
      throw new PRSecurityException("You may not switch to a legacy RuleSet list based configuration");
    }
    // Rollback deferred operations
    if (aRollbackIfNecessary)
    {
      // With rollback requested, pending deferred database operations are rolled back before the
      // new context is installed. A rollback failure aborts with mContext unchanged.
      if (((PegaDatabase) mThread.getDatabase()).getDeferredOps().size() != 0)
      {
        try
        {
          mThread.getDatabase().rollback();
        }
        catch (DatabaseException dbEx)
        {
          // Message: "Unable to switch contexts due to problem rolling back deferred operations"
          throw new PRSecurityException("Unable to switch contexts due to problem rolling back deferred operations", dbEx);
        }
      }
    }
    // The init activity only runs for an authenticated requestor, unless the passivated context is still current
    IAuthentication authRef = mRequestor.getAuthentication(false);
    // The init activity is queued only for an authenticated requestor. With a passivated map, it
    // is skipped when the saved change count equals the new context's count and the node start
    // time is unchanged, meaning the same node process and an unchanged context.
    boolean bCallInitActivity = ((authRef != null) && authRef.isAuthenticated());
    if (bCallInitActivity && (aPassivatedContext != null))
    {
      int changeCount=Integer.valueOf(((Integer)aPassivatedContext.get("mContextChangeCount")).intValue());
      String passivatedStartTime = (String)aPassivatedContext.get("mSystemStartupTime");
      String nodeStartTime = PREngineProvider.getSession().getNodeContainer().getPage("pxProcess").getString("pxProcessStartedWall");
      if( (changeCount == iacNewContext.getChangeCount()) && nodeStartTime.equals(passivatedStartTime) )
        bCallInitActivity = false;
    }
    // Selects the setup activity from the base ruleset version. Major -1 probes whether
    // ApplicationSetup resolves. Major above 5 uses ApplicationSetup. Major 5 with minor 4 or more
    // uses ApplicationSetup; with minor -1 it probes; with lower minors it uses
    // InitialProfileSetup. Major below 5 uses InitialProfileSetup. Examples: 5.3 gives
    // InitialProfileSetup, 6.1 gives ApplicationSetup.
    boolean bCallApplicationSetup = true;
    if (bCallInitActivity)
    {
      RuleSetSpecification rssiCoreRS = iacNewContext.getRuleSetList().getBaseRuleset();
      // A context whose list has no base ruleset cannot be switched to. The error is logged and
      // false returned, leaving mContext unchanged.
      if (rssiCoreRS == null)
      {
        oLog.error("Unable to swtich to Access Group \"" + iacNewContext.getAccessGroupName() + "\", as it does not include Pega-RULES in its list: " +
          iacNewContext.getRuleSetList().toString());
        return false;
      }

      int nMajorVersion = rssiCoreRS.getMajorVersion();
      int nMinorVersion = rssiCoreRS.getMinorVersion();

      if (nMajorVersion == -1)
      {
        bCallApplicationSetup = isApplicationSetupResolvable(mThread, iacNewContext, true);
      }
      else if (nMajorVersion > 5)
      {
        bCallApplicationSetup = true;
      }
      else if (nMajorVersion == 5)
      {
        if (nMinorVersion == -1)
        {
          bCallApplicationSetup = isApplicationSetupResolvable(mThread, iacNewContext, false);
        }
        else if (nMinorVersion >= 4)
        {
          bCallApplicationSetup = true;
        }
        else
        {
          bCallApplicationSetup = false;
        }
      }
      else
      {
        bCallApplicationSetup = false;
      }
    }
    // The new context is installed before the rebuild. Application properties are applied with the
    // skip flag set exactly when no init activity will be queued.
    mContext = iacNewContext;
    onAuthorizationSwitch(!bCallInitActivity);
    if (bCallInitActivity)
    {
      if (bCallApplicationSetup)
      {
        mThread.prependActivity(0, "Code-Security", "ApplicationSetup", null, null);
      }
      else
      {
        // Pega-RULES versions before 5.4 use InitialProfileSetup
        mThread.prependActivity(0, "Code-Security", "InitialProfileSetup", null, null);
      }
    }
    return true;
  }

  // The answer is computed once per mode for the whole process under the class lock and kept in
  // the static fields, so later switches reuse it for any context. The probe puts the new context
  // in mContext so that the thread's database lookup resolves against it, and restores the
  // original in finally. A DatabaseException counts as not resolvable and is cached as well.
  private boolean isApplicationSetupResolvable(IPRThread aThread, IAuthorizationContext aNewContext, boolean aFuzzyMajor)
  {
    // The result is computed once per fuzzy mode and cached in the static fields.
    Boolean boolResult;
    synchronized (Authorization.class)
    {
      if (aFuzzyMajor)
      {
        boolResult = gAppSetupResolves_FuzzyMajor;
      }
      else
      {
        boolResult = gAppSetupResolves_FuzzyMinor;
      }
      if (boolResult == null)
      {
        HashStringMap hsmKeys = new HashStringMap();
        hsmKeys.putString("pxObjClass", "Rule-Obj-Activity");
        hsmKeys.putString("pyClassName", "Code-Security");
        hsmKeys.putString("pyActivityName", "ApplicationSetup");
        IAuthorizationContext iacOrig = mContext;
        // Push the new context into mContext momentarily so the lookup on the thread resolves against it,
        // then swing mContext back to the original reference.
        try
        {
          mContext = aNewContext;
          if (aThread.getDatabase().open(hsmKeys, false) != null)
          {
            boolResult = Boolean.TRUE;
          }
          else
          {
            boolResult = Boolean.FALSE;
          }
        }
        catch (DatabaseException dbEx)
        {
          oLog.error("Error resolving Code-Security.ApplicationSetup in requirement check; assuming 5.3 or earlier", dbEx);
          boolResult = Boolean.FALSE;
        }
        finally
        {
          mContext = iacOrig;
        }
        if (aFuzzyMajor)
        {
          gAppSetupResolves_FuzzyMajor = boolResult;
        }
        else
        {
          gAppSetupResolves_FuzzyMinor = boolResult;
        }
      }
    }
    return boolResult;
  }

  // The context manager returns a context for the new specializations, which becomes mContext. The
  // customization rebuild then refreshes the encoded strings and clipboard state without
  // reapplying application properties.
  public void updateSpecializations(UserSpecializations specializations)
  {
    mContext = AuthorizationContextManagerImpl.getInstance().setSpecializations(mContext, specializations);
    onAuthorizationCustomization();
  }

  @Override
  public boolean alterRuleSetList(int aAlterMode, List aInput)
  {
    return alterRuleSetList(aAlterMode, aInput, true);
  }

  @Override
  public boolean alterRuleSetList(int aAlterMode, List aInput, boolean aKeepPersonal)
  {
    // ensureCustomizable may return a different context object. It is stored in mContext before
    // the alteration so that the change lands on the context this thread keeps.
    mContext = ContextUtils.ensureCustomizable(mContext);
    boolean bResult = mContext.alterRuleSetList(aAlterMode, aInput, aKeepPersonal);
    // In this overload the customization rebuild runs whatever the alteration returned.
    onAuthorizationCustomization();
    return bResult;
  }

  @Override
  public boolean alterRuleSetList(int aAlterMode, List aInput, String appName, String appVersion)
  {
    return alterRuleSetList(aAlterMode, aInput, true, appName, appVersion);
  }

  public boolean alterRuleSetList(int aAlterMode, List aInput, boolean aKeepPersonal, String appName, String appVersion)
  {
    // After the list is altered, the context's design-time wrapper is reset to the given
    // application name and version.
    boolean bResult = alterRuleSetList(aAlterMode, aInput, aKeepPersonal);
    mContext.resetDesignTimeWrapper(appName, appVersion);
    return bResult;
  }

  @Override
  public boolean alterRoleList(int aAlterMode, List aInput)
  {
    // Same pattern as the ruleset alteration: make the context customizable, alter it, then
    // rebuild regardless of the result.
    mContext = ContextUtils.ensureCustomizable(mContext);
    boolean bResult = mContext.alterRoleList(aAlterMode, aInput);
    onAuthorizationCustomization();
    return bResult;
  }

  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public boolean alterRuleSetListWithPersonalRS(int aAlterMode, List<String> aInput)
  {
    mContext = ContextUtils.ensureCustomizable(mContext);
    // Only internal contexts support the personal-ruleset treatment. Others throw
    // UnsupportedOperationException, after mContext has already been made customizable.
    if (!(mContext instanceof IContextInternal))
    {
      throw new UnsupportedOperationException("cannot call alterRuleSetList(int, List, AlterRulesetListPersonalRulesetTreatment) on non-Application based context" +
        mContext);
    }
    boolean bResult = ((IContextInternal) mContext).alterRuleSetList(aAlterMode, aInput, IContextInternal.AlterRulesetListPersonalRulesetTreatment.ALLOW_DIFFERENT_PERSONAL);
    onAuthorizationCustomization();
    return bResult;
  }

  @Override
  public boolean canUpdateRuleSet(String aRuleSetName, String aRuleSetVersion) throws PRSecurityException
  {

    // Checks update rights with an empty password.
    return getSessionAuthorization().enableUpdateForRuleSet(mThread, aRuleSetName, aRuleSetVersion, "");

  }

  @Override
  public boolean canUpdateRuleSet(String aRuleSetName, ClassDefinition aInstanceClass) throws PRSecurityException
  {
    return getSessionAuthorization().enableUpdateForRuleSet(mThread, aRuleSetName, aInstanceClass);

  }

  @Override
  public boolean enableUpdateRuleSet(PublicAPI aCaller, String aRuleSetName, String aRuleSetVersion, String aPassword) throws PRSecurityException
  {
    ((AuthorizationUtils) PREngineProvider.getSession().static_AuthorizationUtils()).validateCaller(aCaller, "enableUpdateRuleset()");
    // The caller has already been validated by AuthorizationUtils; only then is the password-based
    // enable attempted.
    return getSessionAuthorization().enableUpdateForRuleSet(mThread, aRuleSetName, aRuleSetVersion, aPassword);
  }

  /**
   * method to return the contents of the Cache
   */
  public ClipboardPage getCacheSnapshot()
  {
    // Snapshot of the current context's access cache, built for this thread.
    return mContext.getAccessCacheSnapshot(mThread);
  }

  @Override
  public String getPersonalRuleSetName()
  {
    // Null when the session holds no personal ruleset data.
    PersonalRuleSetData personalRuleSetData = getSessionAuthorization().getPersonalRuleSetData();
    return (personalRuleSetData == null) ? null : personalRuleSetData.getPersonalRuleSetName();
  }

  @Override
  public PersonalRuleSetData getPersonalRuleSetData()
  {
    return getSessionAuthorization().getPersonalRuleSetData();
  }

  @Override
  public boolean haveRole(String aRoleName) throws PRSecurityException
  {
    // Null or blank names are rejected with PRSecurityException. Otherwise the trimmed name is
    // matched case-sensitively against the context roles plus all of their dependent roles.
    // Example: ' Manager ' is checked as 'Manager'.
    boolean specified = false;
    if (aRoleName != null)
    {
      aRoleName = aRoleName.trim();
      specified = (aRoleName.length() > 0);
    }
    if (!specified)
    {
      // Message: "Role is not specified"
      oLog.error("Role is not specified");
      throw new PRSecurityException("Role is not specified");
    }
    return getAllRoles(mContext).contains(aRoleName);
  }

  @SuppressWarnings("unchecked")
  private List<String> getAllRoles(IAuthorizationContext mContext)
  {
    // The direct roles come first in context order, followed by the dependents collected across
    // all of them; duplicates are kept. Roles unknown to the role name cache add no dependents.
    List<String> roleList = new ArrayList<String>();

    Iterator<String> roleIter = (Iterator<String>) mContext.getRoles().iterator();

    List<String> depRoleList = new ArrayList<String>();

    while (roleIter.hasNext())
    {
      String currentRole = roleIter.next();

      roleList.add(currentRole);

      List<String> depRolesListOfCurrentRole = getAllDependentRole(currentRole);

      if (depRolesListOfCurrentRole != null)
      {
        depRoleList.addAll(depRolesListOfCurrentRole);
      }
    }

    if (!depRoleList.isEmpty())
    {
      roleList.addAll(depRoleList);
    }
    return roleList;
  }

  @Override
  public boolean setRoles(PublicAPI aCaller, int aAction, ClipboardProperty aRefValue) throws PRSecurityException
  {
    // A list gives one name per entry, taking pyRoleName from page entries and the value itself
    // otherwise, and skips null values. A scalar gives one name. Any other property type throws
    // PRSecurityException. The names then go through the List overload, which validates the
    // caller.
    ArrayList roleList = new ArrayList();
    if (aRefValue.isList())
    {
      for (int i = 1; i <= aRefValue.size(); i++)
      {
        ClipboardProperty listMemberProperty = aRefValue.getPropertyValue(i);
        ClipboardProperty cbp;
        if (listMemberProperty.isPage())
        {
          cbp = listMemberProperty.getPageValue().getProperty("pyRoleName");
        }
        else
        {
          cbp = listMemberProperty;
        }

        if (cbp.getStringValue() != null)
        {
          roleList.add(cbp.getStringValue());
        }
      }
    }
    else if (aRefValue.isScalar())
    {
      roleList.add(aRefValue.getStringValue());
    }
    else
    {
      // Message: "Could not execute setRoles, the aRoles
      // parameter has invalid property type, \n must be list or scalar"
      oLog.error("Could not execute setRoles, the aRoles parameter has invalid property type, \n must be list or scalar");
      throw new PRSecurityException("Could not execute setRoles, the aRoles parameter has invalid property type, \n must be list or scalar");
    }
    return setRoles(aCaller, aAction, roleList);

  }

  @Override
  public boolean setRoles(PublicAPI aCaller, int aAction, List aRoleList) throws PRSecurityException
  {
    ((AuthorizationUtils) PREngineProvider.getSession().static_AuthorizationUtils()).validateCaller(aCaller, "setRoles()");

    boolean bResult = false;

    // The caller is validated first. The rebuild runs only when alterRoleList reports a change.
    mContext = ContextUtils.ensureCustomizable(mContext);
    bResult = mContext.alterRoleList(aAction, aRoleList);
    if (bResult)
    {
      onAuthorizationCustomization();
    }

    return bResult;
  }

  @Override
  public boolean setRuleSets(PublicAPI aCaller, int aAction, ClipboardProperty aRefValue) throws PRSecurityException
  {
    ((AuthorizationUtils) PREngineProvider.getSession().static_AuthorizationUtils()).validateCaller(aCaller, "setRuleSets(PublicAPI, int, ClipboardProperty)");

    // The context is made customizable before the input is read. A property that is neither scalar
    // nor list then returns false, and the rebuild runs only when the alteration reports true.
    mContext = ContextUtils.ensureCustomizable(mContext);

    ArrayList<String> alTemp = new ArrayList<String>();
    if (aRefValue.isScalar())
    {
      alTemp.add(aRefValue.getStringValue());
    }
    else if (aRefValue.isList())
    {
      for (int i = 1; i <= aRefValue.size(); i++)
      {
        ClipboardProperty propValue = aRefValue.getPropertyValue(i);
        // Page entries contribute their pyRuleSet; other entries contribute their string value at
        // the same index.
        if (propValue.isPage())
        {
          alTemp.add(propValue.getPageValue().getString("pyRuleSet"));
        }
        else
        {
          alTemp.add(aRefValue.getStringValue(i));
        }
      }
    }
    else
    {
      return false;
    }
    // alTemp contains a list of rulesets as strings
    boolean bResult = mContext.alterRuleSetList(aAction, alTemp, true);
    if (bResult)
    {
      onAuthorizationCustomization();
    }
    return bResult;
  }

  /**
   * Support for alter RuleSet due to KV changes
   */
  @Override
  public boolean setRuleSets(ClipboardProperty aOriginals, ClipboardProperty aReplacements)
  {
    // Originals and replacements must both be scalars, or both lists of equal size; mixed types
    // throw PRSecurityException and lists of unequal size throw IllegalArgumentException. Entries
    // are replaced pairwise in index order. The first failed replacement returns false without a
    // rebuild, and earlier replacements stay in the context.
    mContext = ContextUtils.ensureCustomizable(mContext);
    if (aOriginals.isScalar() && aReplacements.isScalar())
    {
      boolean bStatus = mContext.alterRuleSetEntry(aOriginals.getStringValue(), aReplacements.getStringValue());
      if (!bStatus)
      {
        return false;
      }
    }
    else if (aOriginals.isList() && aReplacements.isList())
    {
      boolean bStatus = false;
      int nSize = aOriginals.size();
      if (nSize != aReplacements.size())
      {
        throw new IllegalArgumentException("Error applying RuleSet changes - the list do not match in size (" + nSize + ", " + aReplacements.size());
      }
      for (int i = 1; i <= nSize; i++)
      {
        bStatus = mContext.alterRuleSetEntry(aOriginals.getStringValue(i), aReplacements.getStringValue(i));
        if (!bStatus)
        {
          return false;
        }
      }
    }
    else
    {
      throw new PRSecurityException("Unable to alter RuleSet List; inconsitant property types.");
    }
    onAuthorizationCustomization();
    return true;
  }

  /**
   * Replace originals with replacements after processing the effective date on each.
   *
   * @param aOriginals
   * @param aReplacements
   * @param aEffectiveAsOfDate
   */
  @Override
  public boolean setRuleSets(ClipboardProperty aOriginals, ClipboardProperty aReplacements, ClipboardProperty aEffectiveAsOfDate)
  {
    // Each replacement is parsed into a specification and resolved for the effective date through
    // AuthorizationUtils. A bad specification becomes IllegalArgumentException, and no match
    // becomes PRSecurityException. Resolved values go into a cleared copy of aReplacements, in
    // input order, and that copy is passed to the two-argument overload. A property that is
    // neither scalar nor list returns false.
    if (aReplacements == null)
    {
      throw new IllegalArgumentException("Replacement is null");
    }
    if (aReplacements.isScalar())
    {
      String sValue = aReplacements.getStringValue();
      RuleSetSpecification rssReplacement = null;
      try
      {
        rssReplacement = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(sValue);
      }
      catch (BadRulesetException brEx)
      {
        // Message: "Attempted to replace ruleset list using bad ruleset: "
        oLog.error("Attempted to replace ruleset list using bad ruleset: " + sValue + "; " + brEx.getMessage());
        throw new IllegalArgumentException("Bad argument: " + sValue);
      }
      RuleSetSpecification rssProcessed = ((AuthorizationUtils) PREngineProvider.getSession().static_AuthorizationUtils()).getRuleSetForDate(mThread,
        rssReplacement, aEffectiveAsOfDate);
      if (rssProcessed == null)
      {
        // Message: "Could not find match for RuleSet Specification: "
        throw new PRSecurityException("Could not find match for RuleSet Specification: " + sValue);
      }
      ClipboardProperty propProcessed = ((ClipboardPropertyAPI) aReplacements).copy();
      propProcessed.clearValue();
      propProcessed.setValue(rssProcessed.toString());
      return setRuleSets(aOriginals, propProcessed);
    }
    else if (aReplacements.isList())
    {
      ClipboardProperty propProcessed = ((ClipboardPropertyAPI) aReplacements).copy();
      propProcessed.clearValue();
      // return true if everything successful
      for (int i = 1; i < (aReplacements.size() + 1); i++)
      {
        String sValue = aReplacements.getStringValue(i);
        RuleSetSpecification rssReplacement = null;
        try
        {
          rssReplacement = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(sValue);
        }
        catch (BadRulesetException brEx)
        {
          // Message: "Attempted to replace ruleset list using bad ruleset: "
          oLog.error("Attempted to replace ruleset list using bad ruleset: " + sValue + "; " + brEx.getMessage());
          throw new IllegalArgumentException("Invalid argument: " + sValue);
        }

        RuleSetSpecification rssProcessed = ((AuthorizationUtils) PREngineProvider.getSession().static_AuthorizationUtils()).getRuleSetForDate(
          mThread, rssReplacement, aEffectiveAsOfDate);
        if (rssProcessed == null)
        {
          // Message: "Could not find match for RuleSet Specification: "
          throw new PRSecurityException("Could not find match for RuleSet Specification: " + sValue);
        }
        propProcessed.add(rssProcessed.toString());
      }
      return setRuleSets(aOriginals, propProcessed);
    }
    return false;
  }

  /**
   * Supporting method for request processing and replacing rulesets due to effective date settings
   *
   * @param aCaller
   * @param aAction
   * @param aRefValue
   * @param aEffectiveAsOfDate
   * @throws PRSecurityException
   */
  @Override
  public boolean setRuleSets(PublicAPI aCaller, int aAction, ClipboardProperty aRefValue, ClipboardProperty aEffectiveAsOfDate) throws PRSecurityException
  {
    // A scalar is resolved for the date directly. For a list, the effective-date list cache is
    // tried first with the date's string value. On a cache miss, each entry is resolved in turn,
    // where a bad specification returns false rather than throwing. The processed copy then goes
    // through the caller-validating overload.
    if (aRefValue == null)
    {
      throw new IllegalArgumentException("aRefValue is null");
    }
    // The copy keeps the property's definition; its value is cleared so that only resolved entries
    // end up in it.
    ClipboardProperty propProcessed = ((ClipboardPropertyAPI) aRefValue).copy();
    propProcessed.clearValue();
    if (aRefValue.isScalar())
    {
      String sValue = aRefValue.getStringValue();
      RuleSetSpecification rssCandidate = null;
      try
      {
        rssCandidate = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(sValue);
      }
      catch (BadRulesetException brEx)
      {
        throw new IllegalArgumentException(sValue + " is not a valid ruleset: " + brEx.getMessage());
      }
      RuleSetSpecification rssProcessed = ((AuthorizationUtils) PREngineProvider.getSession().static_AuthorizationUtils()).getRuleSetForDate(mThread,
        rssCandidate, aEffectiveAsOfDate);
      if (rssProcessed == null)
      {
        // Message: "Could not find match for RuleSet Specification: "
        throw new PRSecurityException("Could not find match for RuleSet Specification: " + sValue);
      }
      propProcessed.setValue(rssProcessed.toString());
    }
    else if (aRefValue.isList())
    {
      // A non-null cached list is used as it is, in order, and no per-entry resolution happens.
      List<String> lstResult = EffectiveDateListCacheImpl.getListForDate(mThread, aRefValue, aEffectiveAsOfDate.getStringValue());
      if (lstResult == null)
      {
        // Clip list and process each
        for (int i = 1; i < (aRefValue.size() + 1); i++)
        {
          String sValue = aRefValue.getStringValue(i);
          RuleSetSpecification rssReplacement = null;
          try
          {
            rssReplacement = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(sValue);
          }
          catch (BadRulesetException brEx)
          {
            // Message: "Attempted to replace ruleset list using bad ruleset: "
            oLog.error("Attempted to replace ruleset list using bad ruleset: " + sValue + "; " + brEx.getMessage());
            return false;
          }
          RuleSetSpecification rssProcessed = ((AuthorizationUtils) PREngineProvider.getSession().static_AuthorizationUtils()).getRuleSetForDate(
            mThread, rssReplacement, aEffectiveAsOfDate);
          if (rssProcessed == null)
          {
            // Message: "Could not find match for RuleSet Specification:"
            throw new PRSecurityException("Could not find match for RuleSet Specification: " + sValue);
          }
          propProcessed.add(rssProcessed.toString());
        }
      }
      else
      {
        for (int i = 0; i < lstResult.size(); i++)
        {
          propProcessed.add(lstResult.get(i));
        }
      }
    }
    else
    {
      throw new IllegalArgumentException("aRefValue is not scalar, nor a list");
    }
    return setRuleSets(aCaller, aAction, propProcessed);
  }

  /**
   * method to install a RuleSet from the stream and return the specification
   *
   * @return true if the supplied RuleSet was installed and false otherwise
   */
  @Override
  public boolean setRuleSets(PublicAPI aCaller, ClipboardPage aRuleData, boolean aAllowHigherRulesetVersions) throws PRSecurityException
  {

    // Both a caller and rule data are required. A missing caller is a security error; missing rule
    // data is an IllegalArgumentException.
    if (aCaller == null)
    {
      // Message: "You must specify a context when invoking setRuleSets(PublicAPI, ClipboardPage, boolean)"
      throw new PRSecurityException("You must specify a context when invoking setRuleSets(PublicAPI, ClipboardPage, boolean)");
    }

    if (aRuleData == null)
    {
      throw new IllegalArgumentException("aRuleData is null");
    }

    // Decides whether the ruleset version named on aRuleData may be used with the current list. An
    // exact entry returns true at once. An entry that includes it, or a same-name entry when
    // aAllowHigherRulesetVersions is set, adds it together with its prerequisites. A same-name
    // entry without that permission is a security violation. No relation at all returns false.
    PRRequestor callerReq = mRequestor;
    RulesetList cpRuleSetList = ((Authorization) mThread.getAuthorization()).getRuleSets();
    ClipboardPage ruleSetPage = mThread.createPage("Rule-RuleSet-Version", "");
    ruleSetPage.putString(".pyRuleSetName", aRuleData.getString("pyRuleSet"));
    ruleSetPage.putString(".pyRuleSetVersionID", aRuleData.getString("pyRuleSetVersion"));
    try
    {
      // The page is opened through aCaller's database, not this thread's. A null database throws
      // PRRuntimeException naming the requestor id, a DatabaseException returns false, and a
      // missing instance throws PRSecurityException.
      Database db = aCaller.getDatabase();
      if (db == null)
      {
        // Message: "No database found for requestor "
        throw new PRRuntimeException(StringUtils.concat(0, "No database found for requestor ", callerReq.getId()));
      }
      else
      {
        ruleSetPage = db.open(ruleSetPage, true);
      }
    }
    catch (DatabaseException e)
    {
      // Message: "An exception occured in database processing"
      oLog.error("An exception occured in database processing", e);
      return false;
    }
    if (ruleSetPage == null)
    {
      // Message: "Cannot find Rule-Ruleset-Version instance for: "
      String errorMsg = StringUtils.concat(0, "Cannot find Rule-Ruleset-Version instance for: ", aRuleData.getString("pyRuleSet"), ":",
        aRuleData.getString("pyRuleSetVersion"));
      oLog.error(errorMsg);

      throw new PRSecurityException(errorMsg);
    }

    boolean isRulesetIncluded = false;
    boolean isStreamRuleVersionHigher = false;
    String streamRuleSetName = ruleSetPage.getString("pyRuleSetName");
    String streamRuleSet = StringUtils.concat(0, streamRuleSetName, ":", ruleSetPage.getString("pyRuleSetVersionID"));

    try
    {
      RuleSetSpecification streamRulesetImpl = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(streamRuleSet);
      String userRuleset = "";
      String userRulesetName = "";
      // Scans the user list in order and stops at the first entry that equals the requested
      // 'name:version', includes it, or shares its name. Each entry's name is cut at its first
      // ':'. Example: request 'App:01-05' with first entry 'App:01-02', which neither equals nor
      // includes it, is flagged as a same-name match.
      for (int i = 0; i < cpRuleSetList.size(); i++)
      {
        userRuleset = cpRuleSetList.get(i).toString();
        userRulesetName = userRuleset.substring(0, userRuleset.indexOf(':'));
        RuleSetSpecification userRulesetImpl = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(userRuleset);
        if (userRuleset.equals(streamRuleSet))
        {
          return true;
        }
        else if (userRulesetImpl.isRulesetIncluded(streamRulesetImpl))
        {
          isRulesetIncluded = true;
          break;
        }
        else if (userRulesetName.equals(streamRuleSetName))
        {
          isStreamRuleVersionHigher = true;
          break;
        }
      }
    }
    catch (BadRulesetException e)
    {
      // Message: "Problem restoring ruleset specification: "
      oLog.error(StringUtils.concat(0, "Problem restoring ruleset specification: ", e));
      return false;

    }
    // The list is extended only when an entry includes the version, or when a same-name entry was
    // found and higher versions are allowed.
    if ((!isRulesetIncluded) && !(isStreamRuleVersionHigher && aAllowHigherRulesetVersions))
    {
      if (isStreamRuleVersionHigher && !aAllowHigherRulesetVersions)
      {
        // Message: "Security violation attempting to access a rule that is not in the user RuleSet list"
        oLog.error("Security violation attempting to access a rule that is not in the user RuleSet list");
        throw new PRSecurityException("Security violation attempting to access a rule that is not in the user RuleSet list");
      }
      else if (!isRulesetIncluded && !isStreamRuleVersionHigher)
      {
        return false;
      }
    }
    else
    {
      // A scratch page's pyRuleSetList receives the prerequisites in order, then the requested
      // version at position 1. It is applied with action 1 between activityProlog and
      // activityEpilog, and the epilog runs even when applying throws.
      ClipboardPage cpPage = ClipboardPageFactory.acquire(aCaller.getThread(), false);
      cpPage.putString(".pyRuleSetList(1)", "");

      ClipboardProperty cpRuleSets = cpPage.getProperty("pyRuleSetList");
      try
      {
        // Get prerequisite rulesets and add them;
        List preReqs = (List) ((PegaAPI) aCaller).getRuleSetPrerequisites(streamRuleSet);
        for (int preReqIdx = 0; preReqIdx < preReqs.size(); preReqIdx++)
        {
          cpRuleSets.add(preReqs.get(preReqIdx).toString());
        }
      }
      catch (DatabaseException e)
      {
        // Message: "An exception occured in database processing"
        oLog.error("An exception occured in database processing", e);
        return false;
      }

      // add the new ruleset version to the beginning of the list
      cpRuleSets.add(1, streamRuleSet);
      String userID = callerReq.getRequestorPage().getStringIfPresent("pyUserIdentifier");
      ActivityTraceInfo atiStub = new ActivityTraceInfo("RULE-OBJ-ACTIVITY CODE-SECURITY", "Rule-Obj-Activity Code-Security", userID, "01-01-01", true,
        false, "", "", (PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp()), "Rule-Obj-Activity");
      try
      {
        ((PegaAPI) aCaller).activityProlog(null, atiStub);
        setRuleSets(aCaller, 1, cpRuleSets);
      }
      finally
      {
        ((PegaAPI) aCaller).activityEpilog(null, atiStub);
      }
    }
    return true;
  }

  // Reloads the context for the current group, matched exactly, from the session. This drops
  // customizations, and derived state is rebuilt. Checked failures become PRSecurityException.
  @Override
  public boolean restoreRuleSetList()
  {
    try
    {
      mContext = getContext(getCurrentAccessGroup(), false);
      onAuthorizationCustomization();
      return true;
    }
    catch (final BadRulesetException brsEx)
    {
      throw new PRSecurityException("Unable to restore previous ruleset list", brsEx);
    }
    catch (final LegacyConfigurationException lcEx)
    {
      throw new PRSecurityException("Unable to restore previous ruleset list", lcEx);
    }
    catch (final InvalidConfigurationException icEx)
    {
      throw new PRSecurityException("Unable to restore previous ruleset list", icEx);
    }
  }

  @Override
  public List getAccessGroupsForClass(String aClassName)
  {
    // Finds the ruleset that defines the class and collects, in scan order, every available group
    // whose unlocalized ruleset list contains a ruleset of that name. The thread page's current
    // group is also scanned if it is not already available. The result is null, not empty, when no
    // group matches. Groups whose context fails are logged and skipped, and undefined classes
    // throw.
    validateState();
    ClassInfo ciReference = mThread.getDictionary().getClassInfo(aClassName);
    if (ciReference.isUndefined())
    {
      throw new IllegalArgumentException("Undefined class \"" + aClassName + "\"");
    }
    String sRuleSet = ciReference.getRuleSet();
    ArrayList<String> alResults = null;
    List<String> lstAvailableApps = getSessionAuthorization().getAvailableAccessGroups();
    // Add in currentAccessGroup if available, if it doesn't exist as an available access group
    ClipboardPage cpThreadPage = mThread.getThreadPage();
    String currentAccessGroup = cpThreadPage.getStringIfPresent("pxCurrentAccessGroup");
    if (currentAccessGroup != null && lstAvailableApps.contains(currentAccessGroup) == false)
    {
      // A new list is built before adding, so the session's own available-group list is not
      // modified.
      lstAvailableApps = new ArrayList(lstAvailableApps);
      lstAvailableApps.add(currentAccessGroup);
    }
    for (int i = 0; i < lstAvailableApps.size(); i++)
    {
      String sAccessGroupEntry = lstAvailableApps.get(i);
      try
      {
        IAuthorizationContext iacEntry = getContext(sAccessGroupEntry, false);
        RulesetList rslCurrent = iacEntry.getRuleSetList();
        for (int j = 0; j < rslCurrent.sizeUnlocalized(); j++)
        {
          if (rslCurrent.getSpecialized(j).getName().equals(sRuleSet))
          {
            if (alResults == null)
            {
              alResults = new ArrayList<String>();
            }
            alResults.add(sAccessGroupEntry);
            // Setting j to the size ends the inner loop, so each group is added at most once.
            j = rslCurrent.sizeUnlocalized();
          }
        }
      }
      catch (BadRulesetException brsEx)
      {
        oLog.warn("Error obtaining context for " + sAccessGroupEntry, brsEx);
      }
      catch (LegacyConfigurationException lcEx)
      {
        oLog.warn("Error obtaining context for " + sAccessGroupEntry, lcEx);
      }
      catch (InvalidConfigurationException icEx)
      {
        oLog.warn("Error obtaining context for " + sAccessGroupEntry, icEx);
      }
    }
    return alResults;
  }

  @Override
  public String getHash(int aLevel)
  {
    // Valid levels are 0 to 3; any other value throws IllegalArgumentException. A level for which
    // the context has no hash returns null.
    validateState();
    if ((aLevel < 0) || (aLevel >= 4))
    {
      throw new IllegalArgumentException("Invalid Hashlevel specified");
    }
    ContextHash chRef = mContext.getContextHash(aLevel);
    if (chRef != null)
    {
      return chRef.getHash();
    }
    return null;
  }

  @Override
  public String getPersonalRuleSetHash()
  {
    PersonalRuleSetData personalRuleSetData = getSessionAuthorization().getPersonalRuleSetData();
    return (personalRuleSetData == null) ? null : personalRuleSetData.getPersonalRuleSetHash();
  }

  @Override
  public void setShrinkJavaScriptEnabled(boolean aShrinkJavaScriptEnabled)
  {
    // The flag is stored in the session authorization under the current access group name.
    getSessionAuthorization().setShrinkJavaScriptEnabled(getCurrentAccessGroup(), aShrinkJavaScriptEnabled);
  }

  protected LegacyContext produceLegacyFromCurrent()
  {
    // Copies the current context's unlocalized ruleset names and its roles into a new legacy
    // context, using alter mode 4 for both lists.
    LegacyContext lcNewLegacy = new LegacyContext(mRequestor);
    RulesetList rslOrignalRSL = mContext.getRuleSetList();
    List lstRoles = mContext.getRoles();
    List lstRuleSets = new ArrayList();
    for (int i = 0; i < rslOrignalRSL.sizeUnlocalized(); i++)
    {
      lstRuleSets.add(rslOrignalRSL.getSpecialized(i).toString());
    }
    lcNewLegacy.alterRuleSetList(4, lstRuleSets, true);
    lcNewLegacy.alterRoleList(4, lstRoles);
    return lcNewLegacy;
  }

  /**
   * Converts the current context into a legacy context, applies the given access group to it and makes it the
   * current context.
   */
  @Override
  public void convertToLegacyAndApply(String aAccessGroup)
  {
    // An existing legacy context is reused; otherwise one is built from the current lists. The
    // group is applied to it through AuthorizationUtils before it becomes mContext. It is then
    // forced as the session's legacy context, and a full switch rebuild runs.
    LegacyContext lcRef = null;
    if (!(mContext instanceof LegacyContext))
    {
      lcRef = produceLegacyFromCurrent();
    }
    else
    {
      lcRef = (LegacyContext) mContext;
    }
    // now ask the authorizationutils to apply the oAccessGroup to the clipboard
    ((AuthorizationUtils) PREngineProvider.getSession().static_AuthorizationUtils()).applyLegacyAccessGroup(mThread, lcRef, aAccessGroup, true);
    if (!(mContext instanceof LegacyContext))
    {
      mContext = lcRef;
    }
    getSessionAuthorization().forceLegacyContext((LegacyContext) mContext);
    onAuthorizationSwitch();
  }

  @Override
  public boolean isClipboardCompatibilityEnabled()
  {
    return (mContext.isClipboardCompatibilityEnabled());
  }

  /**
   * Method to check for state change and if required call update mechanisms
   */
  private void validateState()
  {

    // Does nothing while either this handle or the session is still bootstrap, or while updates
    // are disabled. Otherwise a change count that differs from the recorded one triggers a full
    // switch rebuild. Example: recorded 3, context now 4 gives a rebuild, after which 4 is
    // recorded.
    if (isBootstrap() || getSessionAuthorization().isBootstrap() || mDisableStateUpdates)
    {
      return;
    }

    if (mContext.getChangeCount() != mValidateConextIndex)
    {
      onAuthorizationSwitch();
    }
  }

  // Acts only on a dirty, non-deleted internal context. Immutable custom contexts refresh their
  // parent reference, and immutable snapshots are rebuilt in place. Any other context is replaced
  // by a fresh case-insensitive lookup of the current group, followed by a rebuild. Legacy
  // configurations throw PRSecurityException; other lookup failures keep the current context.
  public void forceChangesToContext()
  {
    if (mContext instanceof IContextInternal)
    {
      if (((IContextInternal) mContext).isDirty())
      {
        if (((IContextInternal) mContext).isDeleted())
        {
          return;
        }
        if(mContext instanceof CustomApplicationContextImmutableImpl){
          ((CustomApplicationContextImmutableImpl)mContext).updateParentReference(mThread);
        }else if(mContext instanceof SnapshotApplicationContextImmutableImpl){
          onAuthorizationSwitch();
        }else{
          try
          {
            IAuthorizationContext iacNewContext = getContext(getCurrentAccessGroup(), true);
            if (iacNewContext != null)
            {
              mContext = iacNewContext;
              onAuthorizationSwitch();
            }
          }
          catch (LegacyConfigurationException e)
          {
            throw new PRSecurityException("You may not switch to a legacy RuleSet list based configuration");
          }
          catch (InvalidConfigurationException e)
          {
            // ignored; the current context stays in use
          }
          catch (BadRulesetException e)
          {
            // ignored; the current context stays in use
          }
        }
      }
    }
  }

  // Runs before the thread is used. A bootstrap session triggers a full reset. If the group
  // recorded at the last switch is no longer available, the session default is switched to with
  // rollback. Otherwise a dirty context is refreshed, a change-count mismatch rebuilds, and on a
  // thread change InitialProfileSetup may be queued.
  public void onBeforeThreadUse() throws InvalidConfigurationException, BadRulesetException
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("[onBeforeThreadUse] " + AuthorizationUtils.createDebugInfo(mThread, this, mContext));
    }

    SessionAuthorization saHandle = getSessionAuthorization();
    if (saHandle.isBootstrap())
    {
      reset();
    }
    else if (saHandle.isAnAvailableAccessGroup(mValidateCurrentAccessGroup))
    {
      // Same refresh as forceChangesToContext, except that a BadRulesetException from the lookup
      // propagates to the caller instead of being ignored.
      if ((mContext instanceof IContextInternal) && (((IContextInternal) mContext).isDirty()) && !(((IContextInternal) mContext).isDeleted()))
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug("[onBeforeThreadUse] Context is being updated. " + AuthorizationUtils.createDebugInfo(mThread, this, mContext));
        }
        if(mContext instanceof CustomApplicationContextImmutableImpl){
          ((CustomApplicationContextImmutableImpl)mContext).updateParentReference(mThread);
        }else if(mContext instanceof SnapshotApplicationContextImmutableImpl){
          onAuthorizationSwitch();
        }else{
          try
          {
            IAuthorizationContext iacNewContext = getContext(getCurrentAccessGroup(), true);
            if (iacNewContext != null)
            {
              mContext = iacNewContext;
              onAuthorizationSwitch();
            }
          }
          catch (LegacyConfigurationException e)
          {
            throw new PRSecurityException("You may not switch to a legacy RuleSet list based configuration");
          }
          catch (InvalidConfigurationException e)
          {
            // ignored; the current context stays in use
          }
        }
      }
      // Catches changes made to the context itself since the last switch, even when it was not
      // replaced above.
      if (mContext.getChangeCount() != mValidateConextIndex)
      {
        onAuthorizationSwitch();
      }
      // only when the requestor was last used on a different thread
      String sLastThreadUsed = mRequestor.getLastThreadName();
      // Only when the requestor last ran on a thread with a different name is InitialProfileSetup
      // considered, and then only for an authenticated requestor.
      if (sLastThreadUsed != null && (sLastThreadUsed.equals(mThreadName) == false))
      {
        // Time to evaluate whether or not to prepend InitProfileSetup
        boolean bRunInitProfileSetup = false;

        IAuthentication authRef = mRequestor.getAuthentication(false);
        if ((authRef != null) && authRef.isAuthenticated())
        {
          // InitialProfileSetup is queued when there is no base ruleset, when major is below 5,
          // when major is 5 with minor 0 to 3, or when major is -1 with a minor other than -1. It
          // is not queued for -1/-1, for 5 with minor -1 or 4 and above, or for major above 5.
          // Examples: 5.2 queues; 5.4 and 7.1 do not.
          RuleSetSpecification rssiCoreRS = mContext.getRuleSetList().getBaseRuleset();
          if (rssiCoreRS == null)
          {
            bRunInitProfileSetup = true;
          }
          else
          {
            int nMajorIndex = rssiCoreRS.getMajorVersion();
            int nMinorIndex = rssiCoreRS.getMinorVersion();
            if ((nMajorIndex == -1) && (nMinorIndex == -1))
            {
              bRunInitProfileSetup = false;
            }
            else if ((nMajorIndex == 5) && ((nMinorIndex == -1) || (nMinorIndex >= 4)))
            {
              bRunInitProfileSetup = false;
            }
            else if (nMajorIndex > 5)
            {
              bRunInitProfileSetup = false;
            }
            else
            {
              bRunInitProfileSetup = true;
            }
          }
        }
        if (bRunInitProfileSetup)
        {
          mThread.prependActivity(0, "Code-Security", "InitialProfileSetup", null, null);
        }
      }
    }
    else
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("[onBeforeThreadUse] reset back to default access group");
      }
      // The last-recorded group is no longer available, so the session default replaces it,
      // without availability check and with rollback of deferred operations.
      setActiveAccessGroup(getSessionAuthorization().getDefaultAccessGroup(), false, true, null);
    }
  }

  /**
   * Method to handle an authorization context change
   */
  private void onAuthorizationSwitch()
  {
    onAuthorizationSwitch(false);
  }

  /**
   * Method to handle an authorization context change
   */
  private void onAuthorizationSwitch(boolean aSkipApplyApplicationProperties)
  {
    // Reentrant calls made during a rebuild return immediately; mRebuilding is cleared in the
    // outermost finally block.
    if (mRebuilding)
    {
      return;
    }
    try
    {
      mRebuilding = true;
      IAuthorizationContext parentContext = mContext;
      if (parentContext instanceof IContextInternal)
      {
        IContextInternal parentContextInternal = (IContextInternal) parentContext;
        // When the context or the session-wide setting uses ThreadSet update behavior, localized
        // and personal contexts are first replaced by a snapshot context built from them together
        // with the personal ruleset name. A BadRulesetException from that step becomes
        // PRRuntimeException.
        if ((parentContextInternal.getRuleSetListUpdateBehavior() == SessionAuthorization.RuleSetListUpdateBehavior.ThreadSet)
          || (SessionAuthorization.getRSLUpdateBehavior() == SessionAuthorization.RuleSetListUpdateBehavior.ThreadSet))
        {
          if (mContext instanceof LocalizedApplicationContext || mContext instanceof PersonalApplicationContext)
          {
            try
            {
              mContext = ApplicationContextFactory.createSnapshotApplicationContext((IContextInternal) mContext, getPersonalRuleSetName());
              if (oLog.isDebugEnabled())
              {
                oLog.debug("created a new context " + mContext);
              }
            }
            catch (BadRulesetException brsEx)
            {
              throw new PRRuntimeException(brsEx);
            }
          }
        }
      }
      // Save the current auto-chaining setting
      boolean previousAutoChainSetting = mThread.getDisableAutoChaining();
      // Disable auto-chaining
      mThread.setDisableAutoChaining(true);
      try
      {
        // Save the current inference engine setting
        boolean previousInfEngineEnabled = mThread.getInferenceEngineEnabled();
        // Disable the automatic processing of the inference engine
        mThread.setInferenceEngineEnabled(false);
        try
        {
          // The thread held by ThreadContainer, when it is not mThread, also has auto-chaining and
          // the inference engine turned off for the rebuild. Each of its settings is restored in
          // its own finally block; when it is mThread, it is handled only once.
          IPRThread threadContainerThread = (IPRThread) ThreadContainer.get();
          if (threadContainerThread == mThread)
          {
            // Do not deal with the thread twice
            threadContainerThread = null;
          }
          boolean previousAutoChainSettingForContainerThread = false;
          if (threadContainerThread != null)
          {
            // Save the current auto-chaining setting
            previousAutoChainSettingForContainerThread = threadContainerThread.getDisableAutoChaining();
            // Disable auto-chaining
            threadContainerThread.setDisableAutoChaining(true);
          }
          try
          {
            boolean previousInfEngineEnabledForContainerThread = true;
            if (threadContainerThread != null)
            {
              // Save the current inference engine setting
              previousInfEngineEnabledForContainerThread = threadContainerThread.getInferenceEngineEnabled();
              // Disable the automatic processing of the inference engine
              threadContainerThread.setInferenceEngineEnabled(false);
            }
            try
            {
              // The change count and group are recorded only after application properties and
              // clipboard state have been applied. If either step throws, the recorded values
              // remain those of the previous switch.
              rebuildDeclarativeStates();
              mRequestor.publishInformation(mThread);
              mContext.applyApplicationProperties(mThread,aSkipApplyApplicationProperties);
              ((AuthorizationUtils) PREngineProvider.getSession().static_AuthorizationUtils()).rebuildClipboardState(mThread);
              mValidateConextIndex = mContext.getChangeCount();
              mValidateCurrentAccessGroup = mContext.getAccessGroupName();
              // Rule resolution state on the thread and the root frame's conclusion index cache
              // are reset once the new context is in place. The quiesce admin status is then
              // published to the requestor.
              mThread.resetRuleImpl();
              // Clear the conclusion index cache on the root stack frame, if there is one
              PublicAPI paRef = mThread.getPublicAPI();
              if (paRef != null)
              {
                ((PRStackFrameImpl) paRef.getStackFrame().getRootOfStack()).clearConclusionIndexCache();
              }
              mRequestor.setQuiesceAdmin(this.isQuiesceAdmin());
            }
            finally
            {
              // Reset inference engine auto-processing
              if (threadContainerThread != null)
              {
                threadContainerThread.setInferenceEngineEnabled(previousInfEngineEnabledForContainerThread);
              }
            }
          }
          finally
          {
            if (threadContainerThread != null)
            {
              // Reset cascading
              threadContainerThread.setDisableAutoChaining(previousAutoChainSettingForContainerThread);
            }
          }
        }
        finally
        {
          // Reset inference engine auto-processing
          mThread.setInferenceEngineEnabled(previousInfEngineEnabled);
        }
      }
      finally
      {
        // Reset cascading
        mThread.setDisableAutoChaining(previousAutoChainSetting);
      }
    }
    finally
    {
      mRebuilding = false;
    }
  }

  /**
   * Method to handle any internal customizations to the auth context for an existing thread
   */
  private void onAuthorizationCustomization()
  {
    // A lighter rebuild for edits to the current context. Unlike onAuthorizationSwitch, it does
    // not apply application properties, turn off chaining or inference, record the change count or
    // group, or publish quiesce status.
    rebuildDeclarativeStates();
    mRequestor.publishInformation(mThread);
    ((AuthorizationUtils) PREngineProvider.getSession().static_AuthorizationUtils()).rebuildClipboardState(mThread);
    mThread.resetRuleImpl();
    // Clear the conclusion index cache on the root stack frame, if there is one
    PublicAPI paRef = mThread.getPublicAPI();
    if (paRef != null)
    {
      ((PRStackFrameImpl) paRef.getStackFrame().getRootOfStack()).clearConclusionIndexCache();
    }
  }

  // getRuleSets and getEncodedRuleSetList call validateState, so outside a switch a changed change
  // count can start a full switch from here; during a switch the mRebuilding guard stops it. Each
  // string is the encoded list followed directly by the locale, for example 'H' and 'en_US' give
  // 'Hen_US'. The thread's declarative runtime cache is then dropped.
  private void rebuildDeclarativeStates()
  {
    // rebuild cached properties
    RulesetList rsl = getRuleSets();
    StringBuilder buff = StringBuilderFactory.acquire(256);
    buff.append(getEncodedRuleSetList()).append(rsl.getLocale());
    mEncodedRuleSetListAndLocale = StringBuilderFactory.exchangeForString(buff);
    buff = StringBuilderFactory.acquire(256);
    buff.append(getEncodedRuleSetList(false)).append(rsl.getLocale());
    mEncodedNonPersonalRuleSetListAndLocale = StringBuilderFactory.exchangeForString(buff);
    // drop the declarative runtime cache of the thread
    mThread.getExecThreadState().storeDeclarativeRuntimeCache(null);
  }

  @Override
  public IEffectiveDateListCache getEffectiveDateListCache()
  {
    return EffectiveDateListCacheImpl.getInstance();
  }

  /**
   * method to return true or false given the indicated parameters and the current context
   */
  @Override
  public boolean haveAccess(Object aCaller, String aClassName, int aAccessCode, ClipboardPage aPage) throws PRSecurityException
  {
    // All access checks pass the current context and this thread to the session's access
    // evaluator, without running validateState first.
    return  PREngineProvider.getSession().getAccessEvaluator().haveAccess(aCaller,mContext,mThread,aClassName,aAccessCode,aPage);
  }
  /**
   * private method to return work or data instance back to the caller
   * @param tools
   * @param primaryPage
   * @throws PRRuntimeException
   * @throws BadInputException
   */
  private ClipboardPage getInstancePage(PublicAPI tools, ClipboardPage primaryPage) throws PRRuntimeException, BadInputException{
    // Builds keys for pyTargetClass. Classes descending from Work- are opened by pyCaseId stored
    // as pyID; any other class by each pyKey/pyValue pair in pyDataClassKeys. A missing instance
    // throws BadInputException with the message 'InvalidInstance'. Any other failure becomes
    // PRRuntimeException naming the keys.
    ClipboardPage instancePage;
    StringMap instanceKeys = new HashStringMap();
    try {
      String className = primaryPage.getString("pyTargetClass");
      ClassDefinition classDefForWork = tools.getDatabase().getClassDef("Work-");
      instanceKeys.put("pxObjClass", className);  
      // Work classes are opened by pyCaseId, other classes by the keys in pyDataClassKeys
      if( classDefForWork.isAncestorOf(className))
      { 
    	  instanceKeys.put("pyID", primaryPage.getString("pyCaseId"));
          oLog.debug("Opening work instance "+ instanceKeys);
      }
      else {
    	ClipboardProperty dataClassKeys = primaryPage.getProperty("pyDataClassKeys");
        Iterator it = dataClassKeys.iterator();
        while( it.hasNext() ) {
          ClipboardPage keyPage = ((ClipboardProperty)it.next()).getPageValue();
          String key   = keyPage.getString(".pyKey");
          String value = keyPage.getString(".pyValue");
          instanceKeys.put(key, value);
        }
  	    oLog.debug("Opening instance "+ instanceKeys);      	
      }
      instancePage = tools.getDatabase().open(instanceKeys,false);
      if(instancePage == null)
      {
  	    String message = "InvalidInstance";
        throw new BadInputException(message);
      }
	  oLog.debug("Opening instance completed");
      return instancePage;
    }catch(BadInputException ex) {
      throw new BadInputException(ex.getMessage());
   }catch(Exception ex) {
      throw new PRRuntimeException("Unable to open the work object "+ instanceKeys );
    }
  }
  /**
   * method to return true or false for attribute based access to the class, optionally opening the instance
   * from the database using the key values on aPage
   * @throws DatabaseException
   * @throws BadInputException
   */
  @Override
  public boolean hasABACAccess(String aClassName, String actionName, ClipboardPage aPage, boolean openInstanceFromDB,PublicAPI tools) throws BadInputException, DatabaseException
  {
    // tools must be non-null, and it is cast to Executable for the evaluator. With
    // openInstanceFromDB, the instance is opened by the class's key properties read from aPage. A
    // blank class name skips opening and evaluates a null page. An unknown or non-concrete class
    // throws; a non-concrete class also adds a message to pyTargetClass on the primary page.
    // Without the flag, aPage itself is evaluated.
    IAccessEvaluator accessEvaluator = AccessEvaluator.getInstance();
    if( tools == null)
    {
      throw new BadInputException("parameter tools is passed null");
    }
    ClipboardPage instancePage = null;
    if (openInstanceFromDB)
    {
      StringMap instanceKeys = new HashStringMap();
      instanceKeys.put("pxObjClass", aClassName);
      if(aClassName!= null && aClassName.trim().length() > 0)
      {
        ClassDefinition classDef = null;
        try
        {
          classDef = tools.getDatabase().getClassDef(aClassName);
        }
        catch (Exception ex)
        {
          // Message: Invalid class name
          throw new DatabaseException("Invalid class name");
        }
        if (classDef == null)
        {
          throw new BadInputException("Invalid class name");
        }
        if(!classDef.isConcrete())
        {
          tools.getPrimaryPage().getProperty("pyTargetClass").addMessage(tools.getLocalizedTextForString("pyMessage", "pyIsNotAConcreteClass\t" + aClassName));
          throw new BadInputException(aClassName +" not a concrete class");
        }
        List propList = classDef.getKeyPropertyList();
        Iterator iter = propList.iterator();
        while(iter.hasNext())
        {
          String key = (String) iter.next();
          // Every key property must be present and non-empty on aPage. Example: a blank pyID
          // throws BadInputException naming pyID; a null aPage fails on the first key.
          if(  aPage == null || null == aPage.getString(key) || "".equals(aPage.getString(key)) )
          {
            throw new BadInputException("Missing class key values on primary page " + key);
          }
          instanceKeys.put(key, aPage.getString(key));
        }
        try
        {
          instancePage = tools.getDatabase().open(instanceKeys,false);
        }
        catch (DatabaseException ex)
        {
          // Message: "Unable to open the instance page"
          throw new DatabaseException("Unable to open the instance page");
        }
      }
    }
    else
    {
      instancePage = aPage;
    }
    return accessEvaluator.hasABACAccess((Executable)tools,aClassName,actionName, (IPRThread) tools.getThread(), instancePage);
  }

  /**
   * method to return the authorization setting info for the class given the indicated parameters and the current context
   */
  @Override
  public IAuthSettingInfo getAuthSetting(Object aCaller, String pyClassName, List aRoles, int aDepLevel)
  {

      return  PREngineProvider.getSession().getAccessEvaluator().getAuthSetting(aCaller,mContext,mThread,pyClassName,aRoles,aDepLevel);
  }

  /**
   * method to return true or false given the indicated parameters and the current context
   */
  @Override
  public boolean haveAuthorization(Object aCaller, String aClassName, String aRoles, String aPrivileges, String aConditions, ClipboardPage aPage) throws PRSecurityException
  {

    return  PREngineProvider.getSession().getAccessEvaluator().haveAuthorization(aCaller,mContext,mThread,aClassName,aRoles,aPrivileges,aConditions,aPage);
  }

  /**
   * method to indicate whether to return a privilege for a certain class
   */

  @Override
  public boolean havePrivilege(Object aCaller, String aPrivilegeName, String aClassName, ClipboardPage aPage) throws PRSecurityException
  {
    // Passes false for aCheckForAccessManagerPrivilege.
    return PREngineProvider.getSession().getAccessEvaluator().havePrivilege(aCaller,mContext,mThread,aPrivilegeName,aClassName,aPage,false);
  }
  
  
  /**
   * method to indicate whether to return a privilege for a certain class
   */

  @Override
  public boolean havePrivilege(Object aCaller, String aPrivilegeName, String aClassName, ClipboardPage aPage,boolean aCheckForAccessManagerPrivilege) throws PRSecurityException
  {
    return PREngineProvider.getSession().getAccessEvaluator().havePrivilege(aCaller,mContext,mThread,aPrivilegeName,aClassName,aPage,aCheckForAccessManagerPrivilege);
  }



  // Requests whose client address is the literal '(MBean Access)' are always quiesce admins, and
  // batch-type requestors never are. Other requestors evaluate pxQuiesceAdminControl on @baseclass
  // for their tenant; missing access info or a PRSecurityException counts as false.
  public boolean isQuiesceAdmin() {
		// Let the MBean server take over if invoked via JMX
  	if ("(MBean Access)".equals(mRequestor.getClientIPAddress())) return true;
  	if(mThread.getRequestor().isBatchType()){
  		return false;
  	}else{
    // the quiesce admin setting is evaluated on @baseclass
    try {
    IAccessInfo ace = mContext.getAccess(mThread.getRequestor().getTenantIdentifier(), "@baseclass", mThread);
    return ace == null ? false : ace.evaluate(null, null, null, "pxQuiesceAdminControl", false);
    }catch(PRSecurityException ex)
    {
    	oLog.error("------Returning false as exception occured while building access info conclusion--------------",ex);
    	return false;
    }
    }
	}
  /**
   * method to return an access value given the indicated parameters and thes current context
   */
  @Override
  public String getSettingType(String aClassName, String aSettingName)
  {
    // Setting lookups pass the requestor's tenant identifier along with the context, class,
    // setting name and thread.
    return PREngineProvider.getSession().getAccessEvaluator().getSettingType(mRequestor.getTenantIdentifier(),mContext,aClassName,aSettingName,mThread);
  }

  /**
   * method to return an access value given the indicated parameters and the current context
   */
  @Override
  public String getSettingAsString(String aClassName, String aSettingName)
  {
    return PREngineProvider.getSession().getAccessEvaluator().getSettingAsString(mRequestor.getTenantIdentifier(),mContext,aClassName,aSettingName,mThread);
  }

  /**
   * method to return an access value given the indicated parameters and the current context
   */
  @Override
  public int getSettingAsInt(String aClassName, String aSettingName) throws PRSecurityException
  {
    return PREngineProvider.getSession().getAccessEvaluator().getSettingAsInt(mRequestor.getTenantIdentifier(),mContext,aClassName,aSettingName,mThread);
  }

  /**
   * method to return an access value given the indicated parameters and the current context
   */
  @Override
  public double getSettingAsDouble(String aClassName, String aSettingName) throws PRSecurityException
  {
    return PREngineProvider.getSession().getAccessEvaluator().getSettingAsDouble(mRequestor.getTenantIdentifier(),mContext,aClassName,aSettingName,mThread);
  }

  /**
   * method to return an access value given the indicated parameters and the current context
   */
  @Override
  public Date getSettingAsDate(String aClassName, String aSettingName) throws PRSecurityException
  {
    return PREngineProvider.getSession().getAccessEvaluator().getSettingAsDate(mRequestor.getTenantIdentifier(),mContext,aClassName,aSettingName,mThread);
  }

  /**
   *
   * method to return true or false given the indicated parameters and the current context
   */
  @Override
  public boolean haveAccessWithFrame(Object aCaller, String aClassName, int aAccessCode, ClipboardPage aPage)
  {
     return PREngineProvider.getSession().getAccessEvaluator().haveAccessWithFrame(aCaller,mContext,mThread,aClassName,aAccessCode,aPage);
  }

  /**
   *
   * method to return true or false given the indicated parameters and the current context
   * <p>
   */
  @Override
  public boolean haveAccessWithFrame(Object aCaller, String aClassName, String aDefinedOnClass, int aAccessCode)
  {
    return PREngineProvider.getSession().getAccessEvaluator().haveAccessWithFrame(aCaller,mContext,mThread,aClassName,aDefinedOnClass,aAccessCode);
  }
  /**
   * constructs the personal rule-set for the given user.
   *
   * @param aUserID the user identifier.
   * @return the generated personal rule-set name.
   */
  @Override
  public String generatePersonalRuleSetName(String aUserID) {
    return ((AuthorizationUtils) PREngineProvider.getSession().static_AuthorizationUtils()).generatePersonalRuleSetName(aUserID);
  }
  /**
   * determine what Access Group to use, base on what is populated upstream on pxCurrentAccessGroup, or find the
   * first agName that will do the work
   *
   */
  @Override
  public String determineAccessGroupToUse(PublicAPI aTools, String aClassName)
  {

    // Returns '(none)' when no group contains the class's ruleset. Returns '' when the thread's
    // current group is among the candidates (trimmed entries compared ignoring case) or when the
    // first candidate is empty. Otherwise returns the first candidate. Examples: current 'A' with
    // candidates ['B', 'a'] gives ''; candidates ['B', 'C'] give 'B'.
    PublicAPI tools = aTools;
    // first, get what is currently on pxCurrentAccessGroup	  	
    ClipboardPage cpThreadPage = tools.getThread().getThreadPage();
    ClipboardProperty propCurrentAG = cpThreadPage.getProperty("pxCurrentAccessGroup");
    String strCurrentAG = propCurrentAG.getStringValue();
    String strFirstAG = "";
    boolean bFirst = true;
    boolean bUsesCurrent = false;
    List agList = getAccessGroupsForClass(aClassName);

    if (agList == null)
    {
      return "(none)";
    }
    Iterator itr = agList.iterator();

    while (itr.hasNext())
    {
      String strAGName = ((String) itr.next()).trim();
      if(bFirst){
        strFirstAG = strAGName;
        bFirst = false;
      }
      if (strAGName.equalsIgnoreCase(strCurrentAG))
      {
      	
        bUsesCurrent = true;
        break;
      }
    }

	if (strFirstAG.equals("") || bUsesCurrent){
	  return "";
    }	

	return strFirstAG;

  }

  @Override
  public boolean useStrictPrerequisiteValidation(String aApplication)
  {
    // The application-specific setting takes priority over the global one, and an unset or empty
    // value means strict. Only 'false', in any case, disables strict validation; for example 'no'
    // still returns true.
    String setting = PREngineProvider.getExec().getSettings().getSetting(StringUtils.concat(0, "compatibility/strictRuleSetOrderValidation/", aApplication));
    if (setting==null || setting.length()==0)
    {
        setting = PREngineProvider.getExec().getSettings().getSetting("compatibility/strictRuleSetOrderValidation");
    }
    if (setting==null || setting.length()==0)
    {
        // strict rule order validation is on by default
        return true;
    }    
    return !setting.equalsIgnoreCase("false");
  }

  @SuppressWarnings("unchecked")
  public String getWorkIDPrefix(String className)
  {
    // Returns null for contexts that are not internal, for contexts without a work id map, and for
    // classes missing from the map.
    if (!(mContext instanceof IContextInternal))
    {
      return null;
    }
    Map<String, String> workIdMap = ((IContextInternal)mContext).getWorkIdMap();
    if (workIdMap == null)
    {
      return null;
    }
    return workIdMap.get(className);
  }

  @Override
  public String getApplicationPath()
  {
    return mContext.getApplicationPath();
  }

  @Override
  public String[] findAvailableAccessGroupInfo(String aAccessGroupName)
  {
    // Info is returned only for groups available to this session (exact match); otherwise the
    // result is null.
    if (!((SessionAuthorization)(mRequestor.getSessionAuthorization())).isAnAvailableAccessGroup(aAccessGroupName))
    {
      return null;
    }
    return GlobalContextCache.getInstance().getAccessGroupInfo(aAccessGroupName);
  }

  /*
   * Whether the current context supports app-centric assembly.
   */
  @Override
  public boolean isUsingAppCentricAssembly()
  {
    return mContext.supportsAppCentric();
  }
  
  /**
   *  Get the top level Non Personal wrapper App for the access group
   *  optionally checks for Basic/Specialized Wrapper apps only.
   *  @param aContext 	//context to be passed in here
   *  @param fromConcreteApp	whether to walk down to the first Basic application
   *  @return  String Hash of the App
   */
  protected String getTopNonPersonalAppHash(IAuthorizationContext aContext, boolean fromConcreteApp) 
  {
    // With fromConcreteApp, follows built-on links down to the first Basic application; otherwise
    // only a Personal top application is skipped. An empty string is returned when the walk runs
    // out. Example: Personal built on Basic 'X' gives X's hash in both modes.
    AppInfo appInfo = aContext.getAppInfo();
    
    if (fromConcreteApp)
    {
	    while(appInfo != null && appInfo.getAppType() != AppInfo.AppType.Basic)
	    {
	        appInfo = appInfo.getBuiltOn();
	    }
    }
    else
    {
	    // ignore the topmost app
	    if (appInfo != null && appInfo.getAppType() == AppInfo.AppType.Personal)
	    {
	      appInfo = appInfo.getBuiltOn();
	    }
    } 
    return appInfo==null?"":appInfo.getHash();
  }

  /**
   * Method to retrieve an object containing information about the execute rights
   * of the current authorization context.
   */
  @Override
  public IExecuteRightInfo getExecuteRightInfo(Object aCaller, String aClassName, String aObjClassName, ClipboardProperty aPrivilegeListProp, int aDepLevel, List aRoles, boolean aCheckForAccessManagerPrivilege)
  {
    return PREngineProvider.getSession().getAccessEvaluator().getExecuteRightInfo(aCaller,mContext,mThread,aClassName,aObjClassName,aPrivilegeListProp,aDepLevel,aRoles, aCheckForAccessManagerPrivilege);
  }

  /**
   * Refresh the current context data if for example the underlying database tables have been modified
   */
  @Override
  public boolean refresh()
  {
    return mContext.refresh();
  }

  /**
   * Get access info for privilege
   */
  @Override
  public IExecuteRightInfo getPrivilegeAccessInfo(String aPrivilegeName, String aPrivilegeClass, List aRoles,int aDepLevel)
  {
    return PREngineProvider.getSession().getAccessEvaluator().getPrivilegeAccessInfo(mContext,mThread,aPrivilegeName,aPrivilegeClass,aRoles,aDepLevel );
  }


  /**
   * Method to enable or disable switching mobile specialization in an ruleset list
   */
  @Override
  public boolean switchMobileSpecialization(boolean aEnabled)
  {
    // Only records the override on the requestor page and returns the previous pyIsMobile value,
    // which is false unless it was 'true'. The device change takes effect on a later
    // setActiveAccessGroup, which reads pzMobileOverride.
    boolean priorSetting = Boolean.valueOf(mRequestor.getRequestorPage().getString("pyIsMobile")).booleanValue();
    if (aEnabled)
    {
      mRequestor.getRequestorPage().putString("pzMobileOverride", "mobile"); 
      mRequestor.getRequestorPage().putString("pyIsMobile", "true");
    }
    else
    {
      mRequestor.getRequestorPage().putString("pzMobileOverride", "full"); 
      mRequestor.getRequestorPage().putString("pyIsMobile", "false");
    }
    return priorSetting;
  }

  @Override
  public boolean isTimezoneConversionDisabled()
  {
    ClipboardPage cpThreadPage = mThread.getThreadPage();
    // Only the value 'true', ignoring case, disables conversion; an absent or different value
    // leaves it enabled.
    String isTimezoneConversionDisbaled=cpThreadPage.getStringIfPresent("pyDisableTimezoneConversion");
    if("true".equalsIgnoreCase(isTimezoneConversionDisbaled)){
      return true;
    }
    return false;
  }


  private boolean skipApplyingApplicationProperties(Map aPassivatedState, IAuthorizationContext activatedCtx) {
    // True only when the saved change count equals the activated context's count and the node
    // process start time saved at passivation equals the current one.
    String passivatedStartTime = (String)aPassivatedState.get("mSystemStartupTime");
    String nodeStartTime = PREngineProvider.getSession().getNodeContainer().getPage("pxProcess").getString("pxProcessStartedWall");
    int changeCount=Integer.valueOf(((Integer)aPassivatedState.get("mContextChangeCount")).intValue());
    if( (changeCount == activatedCtx.getChangeCount()) && nodeStartTime.equals(passivatedStartTime) ){
      return true;
    }
    return false;
  }

  public void JUnit_Only_ClearSessionAuthorizationContextCache() {
    mSessionAuthorizationCache.JUnit_Only_ClearContextCache();
  }


  @Override
  public IOTPManager getOTPManager() {
    return OTPManager.getInstance();
  }


/**
 * @param roleName
 * @return dependent roles of a given roleName
 */ 
  @Override
  public List<String> getAllDependentRole(String roleName){
	// Returns null, not an empty list, when the role is not in the role name cache.
	IRoleNameCache roleNameCache=PREngineProvider.getExec().getSecurityCacheProvider().getRoleNameCache();
	AccessRole roleInfo = roleNameCache.getRoleInfo(mThread,roleName);
	if(roleInfo!=null){
		 return  roleInfo.getAllDependents(mThread);
	 }
	return null;
  }
  
  @Override
  public boolean doesCyclicDependencyExist(ClipboardPage rolePage){
	  // For each dependent role listed on the page, a cycle is reported when that role's full
	  // dependents contain the page's own role. Example: role A lists B, and B's dependents
	  // include A. At the first hit a message is added to the page and true is returned. Roles
	  // unknown to the cache or without dependents are skipped.
	  IRoleNameCache roleNameCache=PREngineProvider.getExec().getSecurityCacheProvider().getRoleNameCache();
	  @SuppressWarnings("unchecked")
	  Iterator<ClipboardProperty> depIterator=null; 
	  depIterator = rolePage.getProperty("pyDependentRoles").iterator();
	  while(depIterator.hasNext()){
		  ClipboardPage depRole = depIterator.next().getPageValue();
		  AccessRole roleInfo = roleNameCache.getRoleInfo(mThread,depRole.getString("pyAccessRole"));
		  if((roleInfo!=null)&&(roleInfo.getAllDependents(mThread)!=null)&&(roleInfo.getAllDependents(mThread).size()!=0)){
			  if(roleInfo.getAllDependents(mThread).contains(rolePage.getString("pyAccessRole"))){
				  rolePage.addMessage("Cyclic dependency detected for this role due to "+depRole.getString("pyAccessRole")+" dependent role");
				  return true;
			  }
		  }
	  }
	  
	return false;
  }

  @Override
  public ABACSecurityPolicyEngine getABACSecurityPolicyEngine() {
    return ABACSecurityPolicyEngineImpl.getInstance();
  }

// Stack frame labels that mark a trusted context
private enum TrustedContextMode {
	/**
	 * Label values accepted as trusted; each is compared exactly with a stack frame's first label
	 * variable.
	 */
	CBAC, KMS;
}

// The flag alone is not enough. It counts only when some frame on the current executable's stack,
// walking back through previous frames, has CBAC or KMS as its first label. A set flag with no
// executable or no such frame returns false, and any exception also returns false.
@Override
public boolean isTrustedContext() {
	try {
		if (isTrustedContext && null != mThread) {
			Executable exec = (Executable) mThread.retrieveContext();
			PRStackFrame stackFrame = (exec != null) ? exec.getStackFrame() : null;

			if (null != stackFrame && isTrustedContextInStackFrame(stackFrame)) {
				if (oLog.isDebugEnabled()) 
					oLog.info("getting trusted context for: " + stackFrame.getLabelVariable(0) + " : " + stackFrame.getLabelVariable(1));
				return isTrustedContext;
			}
			return false;
		} else if (isTrustedContext) {
			return false;
		}
		return isTrustedContext;
	} catch (Exception ex) {
		oLog.error("exception in setting up trusted context: " +ex);
		return false;
	}
}

  @Override
  public void setTrustedContext(boolean isTrustedContext) {
    // Only sets the flag; isTrustedContext still requires a matching stack frame before reporting
    // true.
    this.isTrustedContext = isTrustedContext;
  }

  /*
   * Looks for a trusted context label in the stack frame or any of its previous frames
   */
  private boolean isTrustedContextInStackFrame(com.lanritec.belvarex.pub.context.PRStackFrame stackFrame) {
    // Recurses from the given frame toward the oldest one through getPrevious and stops at the
    // first match, so the recursion depth can reach the stack depth.
    boolean clientRequestIsParent = false;
    com.lanritec.belvarex.pub.context.PRStackFrame stackFrameCurrent = stackFrame;
    com.lanritec.belvarex.pub.context.PRStackFrame previousStackFrame = stackFrame.getPrevious();
    if (isTrustedContextModeAllowed(stackFrameCurrent)) {
      clientRequestIsParent = true;
      return true;
    } else
      if (null != previousStackFrame) {
        clientRequestIsParent = isTrustedContextInStackFrame(previousStackFrame);
        if (clientRequestIsParent) {
          return true;
        }
      }
    return clientRequestIsParent;
  }

  /*
   * To check whether the stackframe variable label is allowed as part of
   * Trusted context.
   * 
   * @param stackFrameCurrent
   * 
   * @return is allowed (true) or not
   */
  private boolean isTrustedContextModeAllowed(com.lanritec.belvarex.pub.context.PRStackFrame stackFrameCurrent) {
    boolean isTrustedContextModeAllowed = false;
    for (TrustedContextMode mode : TrustedContextMode.values()) {
      if ((null != stackFrameCurrent) && mode.name().equals(stackFrameCurrent.getLabelVariable(0))) {
        isTrustedContextModeAllowed = true;
      }
    }
    return isTrustedContextModeAllowed;
  }

  @Override
  public AuthInfoProvider getAuthInfoProvider() {
    return AuthInfoProviderImpl.getInstance();
  }

  @Override
  public boolean operatorHasPrivilege(PublicAPI tools, String aPrivilegeName, String aClassName, ClipboardPage aPage, String accessGroup)
      throws PRSecurityException {
    // In the embedded JUnit environment every check passes. Otherwise the current group of tools'
    // authorization is saved and the given group activated, then the privilege is checked. The
    // saved group is restored in finally, even when the check throws.
    boolean hasprivilege;
    if (isJunitMode()) {
      return true;
    }
    IAuthorization authorization = (IAuthorization) tools.getAuthorizationHandle();
    String currentAccessGroup = authorization.getCurrentAccessGroup();
    // The current access group is switched temporarily and restored afterwards, also when the
    // privilege check throws.
    switchAccessGroup(tools, accessGroup);
    try {
      hasprivilege = havePrivilege(tools, aPrivilegeName, aClassName, aPage);
    } finally {
      switchAccessGroup(tools, currentAccessGroup);
    }

    return hasprivilege;
  }

  @Override
  public PegaSecurityTaskManager getPegaSecurityTaskManager() {
    return new PegaSecurityTaskManagerImpl();
  }

  // Blank names are ignored. If activation returns false, the available groups are replaced by
  // this single group with it as default, which also activates it. Any failure becomes
  // PRSecurityException naming the group.
  private void switchAccessGroup(PublicAPI tools, String accessGroupToSwitch) {
    if(oLog.isDebugEnabled()){
      oLog.info("Switching access group for :"+accessGroupToSwitch);
    }
    if (StringUtils.isNotBlank(accessGroupToSwitch)) {
      try {
        IAuthorization authorization = (IAuthorization) tools.getAuthorizationHandle();
        if (!authorization.setActiveAccessGroup(tools.getThread(), accessGroupToSwitch)) {
          List<String> accessGroups = Arrays.asList(accessGroupToSwitch);
          authorization.setAvailableAccessGroups(accessGroups, accessGroupToSwitch);
        }
      } catch (Exception e) {
        String exceptionMsg = "Error switching to access group : " + accessGroupToSwitch;
        throw new PRSecurityException(exceptionMsg, e);
      }
    }
  }
  private boolean isJunitMode()
  {
    // True only when the embedded environment holds Boolean.TRUE under the junit init key; a
    // missing object means false.
    return Boolean.TRUE.equals(EmbeddedEnvironment.getInstance().getEnvironmentObject("com.lanritec.embedded.init.junit"));
  }
}
