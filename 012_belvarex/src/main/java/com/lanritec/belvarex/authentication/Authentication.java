package com.lanritec.belvarex.authentication;

import com.lanritec.belvarex.authorization.AuthorizationUtils;
import com.lanritec.belvarex.authorization.ContextMap;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.runtime.ApplicationProfiler;
import com.lanritec.belvarex.engine.runtime.ApplicationProfilerFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PRAuthentication;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.context.LegacyConfigurationException;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRCryptoUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Authentication
  implements PRAuthentication
{
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";

  /**
   * Module Version
   */
  public static final String VERSION = ModuleVersion.register("$Id: Authentication.java,v 1.46 2006/06/02 21:05:29 devuser Exp $");

  /**
   * Used for writing ERROR, WARN, etc. messages to the log file.
   */
  private static final LogHelper oLog = new LogHelper(Authentication.class);

  /**
   * Values of mState.
   */
  static final int NOT_INITIALIZED = -1;
  static final int NOT_AUTHENTICATED = 0;
  static final int AUTHENTICATED = 1;
  static final int TIMED_OUT = 2;

  /**
   * The shortest time interval that the authentication timeout will allow. The default is 60 seconds.
   */
  private static final int TIMEOUT_MINIMUM = 60;

  // diagnostics output
  private static boolean gVerboseDiagnostics = false;

  // Registered schemes, keyed by their unique scheme name
  static Map gAuthenticationSchemeMap;

  PRRequestorImpl mRequestor;

  private IAuthenticationScheme mSchemeHandler;

  private int mState = NOT_INITIALIZED;

  private boolean mIsExternalAssignment = false;

  /**
   * The authenticated user identifier
   */
  private String mUserName = null;

  /**
   * The user identifier of the current authentication attempt; written to the security audit log when the attempt
   * fails.
   */
  private String mAttemptedUserName = null;

  private boolean mRuleCheckoutAllowed = false;

  private boolean mUsingApplications = false;

  private int mNumAuthFailures = 0;

  private long mAuthenticationTimeoutInterval = -1;

  private long mNextTimeout = -1;

  private boolean mForceBasic = false;

  private String mLoginError = null;

  private ClipboardPage mLoginErrorPage = null;

  transient ParameterPage mParameterPage;

  transient int mPreviousState;

  transient Object mHttpRequestData = null;

  static
  {
    pzInitializeSelf();
  }

  /**
   * Reset the static (class wide) elements to a basic set up.
   */
  public static void pzInitializeSelf()
  {
    // Get current diagnostics settings and save
    gVerboseDiagnostics = Settings.getAsBoolean("authentication/verbosediagnostics", false);
    // Re-running this method replaces the registry with an empty map, so every scheme must be
    // registered again through getScheme().
    gAuthenticationSchemeMap = new HashMap();
    Method shutdownMethod = ShutdownHandlerRegistry.getHandlerMethod(Authentication.class, "shutdownAllSchemes");
    ShutdownHandlerRegistry.register(shutdownMethod, null, "pzInitializeSelf");
  }

  public static final void shutdownAllSchemes()
  {
    if (gAuthenticationSchemeMap != null)
    {
      // The map is cleared under its own lock and then the reference is nulled. After shutdown,
      // getAuthenticationScheme() and setAuthenticationScheme() throw NullPointerException until
      // pzInitializeSelf() runs again.
      synchronized(gAuthenticationSchemeMap)
      {
        gAuthenticationSchemeMap.clear();
      }
      gAuthenticationSchemeMap = null;
    }
  }

  void setAttemptedUserName(String aName)
  {
    mAttemptedUserName = aName;
  }

  /**
   * Performs an authentication attempt through the current IAuthenticationScheme.
   * <p>
   * This method expects that isAuthenticatable(...) has already been called on the current IAuthenticationScheme
   * instance.
   *
   * @param aInterface An incoming interface to perform authentication with.
   */
  public void doAuthentication(IAuthenticationInterface aInterface)
  {
    mAttemptedUserName = null;
    ApplicationProfiler apReference = null;

    if (getThread().getProfileThisThread())
    {
      apReference = ApplicationProfilerFactory.acquire(getThread());
    }

    try
    {
      // The third argument tells the scheme whether this is a re-authentication after a timeout.
      // It must be read here, before initializeUser() sets the state to AUTHENTICATED.
      ClipboardPage cpOperator = mSchemeHandler.authenticateOperator(this, aInterface, (mState == TIMED_OUT));

      if (cpOperator != null)
      {
        // The scheme did authenticate the user.
        initializeUser(cpOperator);

        // initializeUser() can leave the state below AUTHENTICATED even when the operator page is
        // non-null: a concurrent-session refusal, a failure to establish the operator context, or
        // a save error. In those cases no success callback fires and no failure callback fires
        // either.
        if (mState == AUTHENTICATED)
        {
          // mState is always AUTHENTICATED inside this branch, so this flag is always false here.
          mSchemeHandler.onAuthenticationSuccess(this, aInterface, mState == TIMED_OUT);

          if (aInterface instanceof IAuthenticateHTTP)
          {
            String sAGHash = ((IAuthenticateHTTP) aInterface).getAccessGroupHash();
            if (sAGHash != null)
            {
              // The redirect is queued only when the access group named by the request hash is
              // already the requestor's current access group.
              if (mRequestor.getAuthorization().getCurrentAccessGroup().equals(ContextMap.getAccessGroup(sAGHash)))
              {
                // Queue a redirect
                getThread().appendActivity(0, "Rule-Obj-HTML", "Code-Security", "Web-Redirect", null, new ParameterPage());
              }
            }
          }

          mLoginErrorPage = null;
        }
      }
      else
      {
        // A failed attempt is written to the security audit log only when the scheme recorded a
        // non-empty error message. Failures without a message go straight to the failure callback.
        if ((mLoginError != null) && (mLoginError.length() > 0))
        {
          String userid;

          if (mAttemptedUserName == null)
          {
            // Just in case mAttemptUserName has yet to be set.
            userid = "";
          }
          else
          {
            userid = mAttemptedUserName;
          }

          // Place the basic SecurityAlert information on the clipboard
          ClipboardPage logPage = ClipboardPageFactory.acquire();
          logPage.putString("pxObjClass", "Log-SecurityAudit");
          logPage.putString("pyUserIdentifier", userid);
          logPage.putString("pyMessage", mLoginError);
          // Add additional information
          ClipboardPage pxRequestor = mRequestor.getPage("pxRequestor");
          logPage.putString("pyRemoteAddr", pxRequestor.getString("pxReqRemoteAddr"));
          logPage.putString("pyRemoteHost", pxRequestor.getString("pxReqRemoteHost"));
          logPage.putString("pxCreateDateTime", PRDateTimeUtils.getInstance().getCurrentTimeStamp());

          try
          {
            PRThread prtHandle = AuthenticationUtil.getThread(mRequestor);
            // A failure to save the audit record is logged, not thrown, so the failure callback
            // below still runs.
            prtHandle.getDatabase().save(logPage, false, false);
          }
          catch (DatabaseException e)
          {
            oLog.error("Could not save Log-SecurityAlert: " + userid + " - " + mLoginError + "\nerror:" + e.getMessage());
          }
        }

        mSchemeHandler.onAuthenticationFailure(this, aInterface, mState == TIMED_OUT);
      }
    }
    finally
    {
      // The profiler is released in a finally block, so it is returned even when a scheme callback
      // throws.
      if (apReference != null)
      {
        apReference.reportAuthenticationAttempt();
        ApplicationProfilerFactory.release(apReference);
      }
    }
  }

  public boolean isAuthenticationAttemptPossible(IAuthenticationInterface aInterface)
  {
    // The external-assignment scheme is tried before the configured scheme. When it accepts the
    // request, it replaces mSchemeHandler for this object from then on, not just for this request.
    if (SchemePRExtAssign.getInstance().isAuthenticatable(this, aInterface))
    {
      mSchemeHandler = SchemePRExtAssign.getInstance();
      return true;
    }

    return mSchemeHandler.isAuthenticatable(this, aInterface);
  }

  public static boolean isVerboseDiagnosticsEnabled()
  {
    return gVerboseDiagnostics;
  }

  public boolean isActivityOkWithoutAuthentication(String aActivity)
  {
    if (aActivity == null)
    {
      return false;
    }

    // Activities that may run before the operator has been authenticated
    if (aActivity.equalsIgnoreCase("Code-Security.LogOff") ||
        aActivity.equalsIgnoreCase("Code-Security.EndSession") ||
        aActivity.equalsIgnoreCase("Code-Security.AuthenticateSession"))
    {
      return true;
    }

    return false;
  }

  public void presentAuthentication()
  {
    mSchemeHandler.onPresentAuthentication(this);
  }

  /**
   * Used to acquire a scheme handler use the unique name of the scheme.
   *
   * @param aName the unique scheme name
   * @return the registered scheme, or null if none is registered under that name
   */
  static IAuthenticationScheme getAuthenticationScheme(String aName)
  {
    if ((aName == null) || (aName.length() == 0))
    {
      return null;
    }

    IAuthenticationScheme scheme = null;

    synchronized (gAuthenticationSchemeMap)
    {
      scheme = (IAuthenticationScheme) gAuthenticationSchemeMap.get(aName);
    }

    return scheme;
  }

  /**
   * Registers a scheme for use later through the getAuthenticationScheme(name) method.
   * 
   * @param aName    is the unique scheme name
   * @param aScheme  the scheme to register
   */
  static void setAuthenticationScheme(String aName, IAuthenticationScheme aScheme)
  {
    synchronized (gAuthenticationSchemeMap)
    {
      gAuthenticationSchemeMap.put(aName, aScheme);
    }
  }

  private Authentication()
  {
  }

  public Authentication(PRRequestor aRequestor, Map aParams)
  {
    initialize(aRequestor, aParams);
  }

  public void initialize(PRRequestor aRequestor, Map aParams)
  {
    // The requestor, scheme and paths are rebuilt only when the requestor or the resolved scheme
    // has changed. Note that getScheme() runs, and registers its scheme, on every call to this
    // method.
    if (aRequestor != mRequestor || mSchemeHandler == null || mSchemeHandler != getScheme(aParams))
    {
      mRequestor = (PRRequestorImpl) aRequestor;

      PRThread prtHandle = AuthenticationUtil.getThread(mRequestor);

      mSchemeHandler = getScheme(aParams);

      mLoginErrorPage = null;

      AuthorizationUtils.recalculatePaths(mRequestor.getRequestorPage(), prtHandle.getName(), prtHandle.getThreadPage());
    }
  }

  private IAuthenticationScheme getScheme(Map aParams)
  {
    String sAuthType = "";
    String sAuthService = null;
    IAuthenticationScheme scheme = null;
    if (aParams != null)
    {
      sAuthService = (String) aParams.get("AuthService");
      sAuthType = (String) aParams.get("AuthenticationType");
    }

    // A missing, null or empty AuthenticationType falls back to PRBasic.
    if ((sAuthType == null) || (sAuthType.length() == 0))
    {
      sAuthType = "PRBasic";
    }

    if (sAuthType.equalsIgnoreCase("J2EEContext"))
    {
      scheme = SchemeJ2EEContext.getInstance();
    }
    else if (sAuthType.equalsIgnoreCase("PRSecuredBasic"))
    {
      scheme = SchemePRSecuredBasic.getInstance(aParams);
    }
    else if (sAuthType.equalsIgnoreCase("PRExtAssign"))
    {
      scheme = SchemePRExtAssign.getInstance();
    }
    else if (sAuthType.equalsIgnoreCase("PRExternal"))
    {
      scheme = SchemePRExternal.getInstance(this, sAuthService);
    }
    else if (sAuthType.equals("PRBasic"))
    {
      scheme = SchemePRBasic.getInstance();
    }
    else
    {
      oLog.error(StringUtils.concat(0, "Unrecognized authentication scheme \"", sAuthType, "\", using \"PRBasic\""));
      scheme = SchemePRBasic.getInstance();
    }

    // Each scheme that is resolved is registered by its unique name, so that a passivated object
    // can find it again by that name when it is reactivated.
    setAuthenticationScheme(scheme.getUniqueSchemeName(), scheme);

    return scheme;
  }

  /**
   * Reactivate an object from the map passed in.
   * 
   * @param aContext   the map produced by passivateData()
   * @param aRequestor the owning requestor
   */
  public Authentication(Map aContext, PRRequestorImpl aRequestor)
  {
    mRequestor = aRequestor;

    // clear some of the transient objects
    mHttpRequestData = null;
    mParameterPage = null;
    mPreviousState = -1;

    // Each key that is unboxed here must be present, because passivateData() always writes it. A
    // missing key throws NullPointerException. mLoginError and mRuleCheckoutAllowed are the
    // exceptions: they may be absent, and absence leaves the default.
    mAuthenticationTimeoutInterval = ((Long) aContext.get("mAuthenticationTimeoutInterval")).longValue();
    mForceBasic = ((Boolean) aContext.get("mForceBasic")).booleanValue();
    mIsExternalAssignment = ((Boolean) aContext.get("mIsExternalAssignment")).booleanValue();
    mLoginError = (String) aContext.get("mLoginError");
    mNextTimeout = ((Long) aContext.get("mNextTimeout")).longValue();
    mNumAuthFailures = ((Integer) aContext.get("mNumAuthFailures")).intValue();
    mSchemeHandler = getAuthenticationScheme((String) aContext.get("mSchemeHandler"));
    // If the stored scheme name is no longer registered, for example after shutdownAllSchemes()
    // has cleared the map, the object falls back to the default PRBasic scheme.
    if (mSchemeHandler == null)
    {
      mSchemeHandler = getScheme(null);
    }
    mState = ((Integer) aContext.get("mState")).intValue();
    mUserName = (String) aContext.get("mUserName");
    mUsingApplications = ((Boolean) aContext.get("mUsingApplications")).booleanValue();
    Boolean ruleCheckoutAllowed = (Boolean) aContext.get("mRuleCheckoutAllowed");
    if (ruleCheckoutAllowed != null)
    {
      mRuleCheckoutAllowed = ruleCheckoutAllowed.booleanValue();
    }
  }

  public Map passivateData()
  {
    Map theContext = new HashMap();
    theContext.put("mAuthenticationTimeoutInterval", new Long(mAuthenticationTimeoutInterval));
    theContext.put("mForceBasic", new Boolean(mForceBasic));
    theContext.put("mIsExternalAssignment", new Boolean(mIsExternalAssignment));
    if (mLoginError != null)
    {
      theContext.put("mLoginError", mLoginError);
    }
    theContext.put("mNextTimeout", new Long(mNextTimeout));
    theContext.put("mNumAuthFailures", IntegerPool.get(mNumAuthFailures));
    // Only the scheme's name is stored. The reactivating constructor looks it up again in the
    // static registry.
    theContext.put("mSchemeHandler", mSchemeHandler.getUniqueSchemeName());
    theContext.put("mState", IntegerPool.get(mState));
    theContext.put("mUserName", mUserName);
    theContext.put("mUsingApplications", new Boolean(mUsingApplications));
    theContext.put("mRuleCheckoutAllowed", new Boolean(mRuleCheckoutAllowed));

    // The transient and request-bound fields are dropped when the object is passivated, just as
    // the reactivating constructor resets them.
    mHttpRequestData = null;
    mLoginErrorPage = null;
    mParameterPage = null;
    mPreviousState = -1;

    // Take a final usage snapshot before passivating
    mRequestor.takeUsageSnapshot("PASSIVATED");
    return theContext;
  }

  /**
   * @param aClearText
   * @return the digest of the clear text
   */
  public String getEncryptedString(String aClearText)
  {
    return PRCryptoUtils.digestString(aClearText);
  }

  public String getExternalSignature()
  {
    // Generate a random string
    return AuthenticationUtil.getRandomString();
  }

  /**
   * This method is used by the system. It was made public as a convenience.
   * 
   * @return true only if the operator is currently authenticated.
   */
  public boolean isAuthenticated()
  {
    // A pending stop on the requestor drops the authenticated state for good, not just for this
    // check. isAuthenticatedInternal() skips this step.
    if ("true".equalsIgnoreCase(mRequestor.getRequestorPage().getString("pxStopPending")))
    {
      mState = NOT_AUTHENTICATED;
    }
    if (mState == AUTHENTICATED)
    {
      return true;
    }
    return false;
  }

  public boolean isAuthenticatedInternal()
  {
    if (mState == AUTHENTICATED)
    {
      return true;
    }
    return false;
  }

  /**
   * Performs an authentication attempt with the given basic credentials.
   * 
   * @param aUserIdentifier
   * @param aPassword
   * @return true if the operator is authenticated afterwards
   */
  public boolean performAuthentication(String aUserIdentifier, String aPassword)
  {
    // Set up a basic credentials entry
    BasicCredentials bcTemp = new BasicCredentials(aUserIdentifier, aPassword);
    // Perform a doAuthentication with those credentials
    doAuthentication(bcTemp);
    // return the results of the isAuthenticated() check
    return isAuthenticated();
  }

  public void forceAuthentication(String aUserIdentifier)
  {
    // First obtain the operator page for the specified user
    HashStringMap hsmKeys = new HashStringMap();
    hsmKeys.putString("pxObjClass", "Data-Admin-Operator-ID");
    hsmKeys.putString("pyUserIdentifier", aUserIdentifier);

    PRThread prtHandle = AuthenticationUtil.getThread(mRequestor);

    ClipboardPage cpOperator = null;
    try
    {
      cpOperator = prtHandle.getDatabase().open(hsmKeys, false);
    }
    catch (DatabaseException dbEx)
    {
      throw new PRSecurityException("Unable to authenticate as " + aUserIdentifier, dbEx);
    }

    if (cpOperator == null)
    {
      throw new PRSecurityException("Unable to authenticate as " + aUserIdentifier +
          "; the operator definition was not found.");
    }

    // Now perform the initializeUser()
    initializeUser(cpOperator);
  }

  /**
   * This method sets the users current Access Group.
   */
  public boolean setAccessGroup(PublicAPI aCaller, String aAccessGroupName) throws PRSecurityException
  {
    AuthenticationUtil.verifyActivityAccess(aCaller);

    // Set up the new access group
    List lstNewList = new ArrayList();
    lstNewList.add(aAccessGroupName);

    try
    {
      mRequestor.getAuthorization().setAvailableAccessGroups(AuthenticationUtil.getThread(mRequestor), lstNewList,
          aAccessGroupName);

      return true;
    }
    catch (BadRulesetException brsEx)
    {
      oLog.error("Error setting Access Group " + aAccessGroupName, brsEx);
      return false;
    }
    catch (InvalidLocaleException ilEx)
    {
      oLog.error("Error setting Access Group " + aAccessGroupName, ilEx);
      return false;
    }
    catch (LegacyConfigurationException lcEx)
    {
      throw new PRSecurityException("Unable to set Access Group \"" + aAccessGroupName +
          "\"; it uses the deprecated RuleSet list format");
    }
    catch (InvalidConfigurationException icEx)
    {
      oLog.error("Error setting Access Group " + aAccessGroupName, icEx);
      return false;
    }
  }

  public boolean setFailCount(PublicAPI aCaller, int aFailCount) throws PRSecurityException
  {
    AuthenticationUtil.verifyActivityAccess(aCaller);
    // Zero is allowed, so the failure count can be reset. Only negative values are refused.
    if (aFailCount < 0)
    {
      throw new PRSecurityException("FailCount may not be negative");
    }
    mNumAuthFailures = aFailCount;
    return true;
  }

  public boolean setUserAuthenticated(PublicAPI aCaller, boolean aAuthenticationFlag) throws PRSecurityException
  {
    AuthenticationUtil.verifyActivityAccess(aCaller);
    // Passing false demotes only an AUTHENTICATED state. NOT_INITIALIZED and TIMED_OUT are left as
    // they are.
    if (aAuthenticationFlag)
    {
      mState = AUTHENTICATED;
    }
    else
    {
      if (mState == AUTHENTICATED)
      {
        mState = NOT_AUTHENTICATED;
      }
    }
    return true;
  }

  /**
   * This is identical to calling {@link #setUserSecurityProfile(PublicAPI aCaller, String aUserID, ParameterPage
   * aParamPage)} with null for aParamPage.
   * 
   * @param aCaller
   * @param aUserID
   * @return true on success
   * @throws PRSecurityException
   */
  public boolean setUserSecurityProfile(PublicAPI aCaller, String aUserID) throws PRSecurityException
  {
    return setUserSecurityProfile(aCaller, aUserID, (ParameterPage) null);
  }

  /**
   * Similar to {@link #setUserSecurityProfile(PublicAPI aCaller, String aUserID)} but will save the provided
   * aAssignedUserName in the pxUserName and pyUserName properties of the pxRequestor page.
   * 
   * @param aCaller
   * @param aUserID
   * @param aAssignedUserName
   * @return true on success
   * @throws PRSecurityException
   */
  public boolean setUserSecurityProfile(PublicAPI aCaller, String aUserID, String aAssignedUserName)
      throws PRSecurityException
  {
    if (setUserSecurityProfile(aCaller, aUserID))
    {
      ClipboardPage pxRequestor;
      if ((aAssignedUserName != null) && !aAssignedUserName.trim().equals(""))
      {
        pxRequestor = mRequestor.getPage("pxRequestor");
        pxRequestor.putString("pxUserName", aAssignedUserName);
        pxRequestor.putString("pyUserName", aAssignedUserName);
        pxRequestor.putString(".pxSecuritySnapshot.pxUserName", aAssignedUserName);
      }
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * This method sets the current user to be the owner of the specified User ID within the Data-Admin-Operator-ID
   * records. If no such record exists and a ParameterPage is given, a new operator record is created from it (either
   * from the page referenced by pxOperatorPage or from the individual parameter values) and saved.
   *
   * @param aCaller
   * @param aUserID
   * @param aParamPage
   * @return true on success
   * @throws PRSecurityException
   */
  public boolean setUserSecurityProfile(PublicAPI aCaller, String aUserID, ParameterPage aParamPage)
      throws PRSecurityException
  {
    AuthenticationUtil.verifyActivityAccess(aCaller);

    // Clear any previous error tracking
    clearLoginError();

    // First, validate input. If the user ID is unknown then no data can be retrieved and this action fails.
    // Check for null or empty string
    if ((aUserID != null) && !aUserID.trim().equals(""))
    {

      // A user identifier was passed in. Check for an existing operator id page
      ClipboardPage pxRequestor = mRequestor.getPage("pxRequestor");
      PRThreadImpl thisThread = (PRThreadImpl) mRequestor.getOrCreateThread("STANDARD");

      HashStringMap dbOpenMap = new HashStringMap();
      dbOpenMap.putString("pyUserIdentifier", aUserID);
      dbOpenMap.putString("pxObjClass", "Data-Admin-Operator-ID");
      ClipboardPage idPage = null;
      try
      {
        idPage = thisThread.getDatabase().open(dbOpenMap, false);
      }
      catch (Exception e)
      {
        oLog.error("Error getting operator id instance", e);
        if (aParamPage == null)
        {
          throw new PRSecurityException(e.toString(), e);
        }
      }

      if (idPage == null)
      {
        if (oLog.isDebugEnabled())
        {
          oLog.debug(StringUtils.concat(0, "Failed to retrieve Data-Admin-Operator-ID instance for ", aUserID));
        }

        if (aParamPage == null)
        {
          throw new PRSecurityException(StringUtils.concat(0, "Failed to retrieve Data-Admin-Operator-ID instance for ",
              aUserID));
        }
        else
        {
          // Plan for creation of a new operator ID record

          // Initialization of a blank Operator ID page can be done 2 ways.
          // If the ParameterPage contains a property pxOperatorPage, this will be used as the 'blank
          // page' to inherit from.
          if (aParamPage.containsKey("pxOperatorPage"))
          {
            try
            {
              idPage = (ClipboardPage) aParamPage.getObject("pxOperatorPage");
            }
            catch (Exception e)
            {
              oLog.debug("Failed to obtain object", e);
            }

            if (idPage != null)
            {
              // Make a minimal set of modifications to the operator page.
              idPage.putString("pyUserIdentifier", aUserID);

              // All other property values must ALREADY be set in idPage!
              // These include pyUserName, Access Group properties, Organization properties, etc...

              // Save the instance
              try
              {
                if (oLog.isDebugEnabled())
                {
                  oLog.debug("Saving operatorID instance to database.");
                }
                thisThread.getDatabase().save(idPage, false, false);
              }
              catch (Exception e)
              {
                oLog.error("Cannot save OperatorId instance to database.", e);
                throw new PRSecurityException(
                    StringUtils.concat(0, "Failed to create Data-Admin-Operator-ID instance for ", aUserID));
              }
            }
            else
            {
              // The referenced operator page could not be obtained
              throw new PRSecurityException(StringUtils.concat(0,
                  "Failed to retrieve Data-Admin-Operator-ID instance for ", aUserID));
            }

          }
          else
          {
            // If the ParameterPage does not reference a clipboard page, construct minimal set of operator
            // data to define it.
            idPage = ClipboardPageFactory.acquire();

            idPage.putString("pxObjClass", "Data-Admin-Operator-ID");
            idPage.putString("pyUserIdentifier", aUserID);

            String tempstr;
            // Defaults when a parameter is missing: the user name becomes "Guest" and the work
            // group becomes "Default". The organization fields and access groups are left unset.
            if ((tempstr = aParamPage.getString("pyUserName")) != null)
            {
              idPage.putString("pyUserName", tempstr);
            }
            else
            {
              idPage.putString("pyUserName", "Guest");
            }

            if ((tempstr = aParamPage.getString("pyOrganization")) != null)
            {
              idPage.putString("pyOrganization", tempstr);
            }
            if ((tempstr = aParamPage.getString("pyOrgUnit")) != null)
            {
              idPage.putString("pyOrgUnit", tempstr);
            }
            if ((tempstr = aParamPage.getString("pyOrgDivision")) != null)
            {
              idPage.putString("pyOrgDivision", tempstr);
            }
            if ((tempstr = aParamPage.getString("pyWorkGroup")) != null)
            {
              idPage.putString("pyWorkGroup", tempstr);
            }
            else
            {
              idPage.putString("pyWorkGroup", "Default");
            }
            if ((tempstr = aParamPage.getString("pyAccessGroup")) != null)
            {
              idPage.putString("pyAccessGroup", tempstr);
            }
            if ((tempstr = aParamPage.getString("pyAccessGroupsAdditional")) != null)
            {
              idPage.putString("pyAccessGroupsAdditional", tempstr);
            }

            idPage.putString("pxCreateDateTime", PRDateTimeUtils.getInstance().getCurrentTimeStamp());
            if ((tempstr = aParamPage.getString("From")) != null)
            {
              tempstr = StringUtils.concat(0, "External Application: ", tempstr);
              idPage.putString("pxCreateOperator", tempstr);
              idPage.putString("pxCreateOpName", tempstr);
            }
            else
            {
              idPage.putString("pxCreateOperator", "External Application:");
              idPage.putString("pxCreateOpName", "External Application:");
            }

            // Now save the instance as a new instance.

            try
            {
              if (oLog.isDebugEnabled())
              {
                oLog.debug("Saving operatorID instance to database.");
              }
              thisThread.getDatabase().save(idPage, false, false);
            }
            catch (Exception e)
            {
              oLog.error("Cannot save OperatorId instance to database.", e);
              throw new PRSecurityException(
                  StringUtils.concat(0, "Failed to create Data-Admin-Operator-ID instance for ", aUserID));
            }
          }

        }
      }
      else
      {
        // A non-empty pyUserName parameter overrides the value stored in the operator ID instance
        if ((aParamPage != null) && (aParamPage.getString("pyUserName") != null) &&
            !aParamPage.getString("pyUserName").trim().equals(""))
        {
          idPage.putString("pyUserName", aParamPage.getString("pyUserName"));
        }

      }

      // At this point we should have a valid instance of a Data-Admin-Operator-ID in idPage

      // First reset the base RuleSets and such in the requestor
      try
      {
        // The requestor's RuleSets and roles are reset before the operator context is built from
        // idPage. This keeps the previous operator's roles from carrying over.
        mRequestor.resetRuleSetsAndRoles();
      }
      catch (DatabaseException dbEx)
      {
        throw new PRSecurityException("Unable to set RuleSets and Roles", dbEx);
      }

      // And set up the requestor for the data passed in
      if (!AuthorizationUtils.establishOperatorContext(AuthenticationUtil.getThread(mRequestor), idPage) &&
          (mLoginError == null))
      {
        mLoginError = StringUtils.concat(0, "Unable to establish operator context for ", aUserID);
      }

      // Handle error conditions in one place
      if (mLoginError != null)
      {
        noteAuthenticationError(null, null);
        throw new PRSecurityException(mLoginError);
      }

      // Finally establish authenticated state and save off the user name
      mUserName = pxRequestor.getString("pyUserIdentifier");
      mState = AUTHENTICATED;

    }
    else
    {
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Cannot set user security profile, user ID is not specified");
      }
      throw new PRSecurityException("Cannot set user security profile, user ID is not specified");
    }

    return true;
  }

  /**
   * Same as {@link #setUserSecurityProfile(PublicAPI, String, ParameterPage)} but this method accepts an operator page.
   *
   * @param aCaller
   * @param aUserID
   * @param aOperPage
   * @return true on success
   * @throws PRSecurityException
   */
  public boolean setUserSecurityProfile(PublicAPI aCaller, String aUserID, ClipboardPage aOperPage)
      throws PRSecurityException
  {
    // Validate parameters
    if (aOperPage == null)
    {
      throw new PRSecurityException("Operator page can't be null.");
    }
    // The class name check ignores case. The page is then passed on through the pxOperatorPage
    // parameter, so it follows the save-as-is path when no record exists.
    if (!aOperPage.getClassName().equalsIgnoreCase("Data-Admin-Operator-ID"))
    {
      throw new PRSecurityException("Operator page must be of page class Data-Admin-Operator-ID.");
    }

    // Convert operator page to parameter page
    ParameterPage paramPage = new ParameterPage();
    paramPage.putObject("pxOperatorPage", aOperPage);

    return setUserSecurityProfile(aCaller, aUserID, paramPage);
  }

  public int getAuthenticationFailCount()
  {
    return mNumAuthFailures;
  }

  private void clearLoginError()
  {
    mLoginError = null;
    refreshLoginErrorPage();
  }

  private void refreshLoginErrorPage()
  {

    // The error page is created lazily and cached. Clearing mLoginErrorPage elsewhere makes the
    // next refresh create it again. A null error is shown as an empty string.
    if (mLoginErrorPage == null)
    {
      mLoginErrorPage = AuthenticationUtil.getThread(mRequestor).createPage("Code-Security", "LoginError");
    }

    mLoginErrorPage.putString("pxErrorMessage", (mLoginError == null ? "" : mLoginError));
  }

  public String getLoginError()
  {
    return mLoginError;
  }

  public Set getRequestorsForUser(String aName)
  {
    // node is read from mRequestor before the null check below, so a null requestor fails here.
    // Every requestor on the node whose user name matches, ignoring case, is counted, including
    // this one.
    PRNodeImpl node = (PRNodeImpl) mRequestor.getNode();
    HashSet userReqSet = new HashSet();
    if (mRequestor != null)
    {
      String[] reqNames = node.getRequestorNames();
      for (int i = 0; i < reqNames.length; i++)
      {
        String reqName = reqNames[i];
        PRRequestorImpl requestor = (PRRequestorImpl) (PRNodeImpl.retrieveRequestor(reqName, false)); // do not switch
        // to this requestor
        if (requestor != null)
        {
          Authentication a = requestor.getAuthentication();
          // aName must not be null, or equalsIgnoreCase is called on null. An unauthenticated
          // requestor's null user name never matches.
          if (aName.equalsIgnoreCase(a.getUserName()))
          {
            userReqSet.add(requestor);
          }
        }
      }
    }
    return userReqSet;
  }

  public void noteAuthenticationError(String aMessage, Throwable aException)
  {
    // If a message came in - set it as the current message
    if (aMessage != null)
    {
      mLoginError = aMessage;

      if (aException == null)
      {
        oLog.error(aMessage);
      }
      else
      {
        oLog.error(aMessage, aException);
      }
    }

    // Refresh the error page with the current state of the error
    refreshLoginErrorPage();

    // Reset any authorization establishment activity that was in progress at the time of the error
    AuthenticationUtil.getThread(mRequestor).clearActivityLists();

    try
    {
      mRequestor.resetRuleSetsAndRoles();
    }
    catch (DatabaseException dbEx)
    {
      oLog.error("Error resetting Requestor back to base state", dbEx);
    }

    // Set the authentication state as not initialized
    mState = NOT_INITIALIZED;
  }

  void noteAuthenticationFailure(String aMessage)
  {
    mLoginError = aMessage;
    // Only this path increments the failure count. noteAuthenticationError() leaves it unchanged.
    mNumAuthFailures++;
    AuthenticationUtil.getThread(mRequestor).clearActivityLists();

    // Log message for debugging only
    if (oLog.isDebugEnabled())
    {
      oLog.debug(aMessage);
    }

    refreshLoginErrorPage();
  }

  int getAuthenticationState()
  {
    return mState;
  }

  void setAuthenticationState(int aState)
  {
    mState = aState;
  }

  /**
   * This returns the identifier of the authenticated user.
   */
  public String getUserName()
  {
    return mUserName;
  }

  public boolean isRuleCheckoutAllowed()
  {
    return mRuleCheckoutAllowed;
  }

  public void forceTimeout()
  {
    // 1 is a deadline that has already passed, so the next isTimedOut() call on an authenticated
    // requestor reports a timeout. 0 would not work, because isTimedOut() treats a value of 0 or
    // less as no timeout.
    mNextTimeout = 1;
  }

  public void setTimeout()
  {
    // If the timeout interval has not been disabled, set the next stop time.
    if (mAuthenticationTimeoutInterval > 0)
    {
      // The interval is in seconds and the deadline is in milliseconds. For example, an interval
      // of 300 gives now + 300000. A disabled interval (-1) leaves any earlier deadline in place.
      mNextTimeout = System.currentTimeMillis() + (mAuthenticationTimeoutInterval * 1000);
    }
  }

  /**
   * Set the authentication timeout interval. A negative value will disable it. Otherwise, TIMEOUT_MINIMUM is the
   * minimum value. The time interval is in seconds.
   */
  public void setTimeoutInterval(int aValue)
  {
    if (aValue < 0)
    {
      mAuthenticationTimeoutInterval = -1;
    }
    else
    {
      // Any non-negative value below the 60-second floor is raised to it, so 0 and 30 both become
      // 60. Only a negative value disables the timeout.
      if (aValue < TIMEOUT_MINIMUM)
      {
        aValue = TIMEOUT_MINIMUM;
      }
      mAuthenticationTimeoutInterval = aValue;
    }
  }

  public boolean isTimedOut()
  {
    if (mNextTimeout > 0)
    {
      // A deadline of 0 or less means no timeout is armed, so an unset (-1) or disabled interval
      // never times out. The state moves to TIMED_OUT only from AUTHENTICATED, and it moves only
      // once, because later calls see TIMED_OUT and return false.
      if ((mState == AUTHENTICATED) && (System.currentTimeMillis() >= mNextTimeout))
      {
        mState = TIMED_OUT;
        return true;
      }
    }
    return false;
  }

  public boolean hasTimedOut()
  {
    return (mState == TIMED_OUT);
  }

  void setIsExternalAssignment()
  {
    mIsExternalAssignment = true;
  }

  public boolean isExternalAssignment()
  {
    return mIsExternalAssignment;
  }

  public String generateURLSignature(String aURL)
  {
    String sig = "";
    if ((aURL == null) || (aURL.length() == 0))
    {
      return sig;
    }
    // Sign the URL together with the user identifier and connection time
    ClipboardPage pxRequestor = mRequestor.getPage("pxRequestor");
    String uid = pxRequestor.getString("pyUserIdentifier");
    String log = pxRequestor.getString("pxConnectionDateTime");
    // The signature ties the URL to this user and this connection time, so the same URL gives a
    // different digest for a different session. A null or empty URL gives an empty signature.
    String workStr = aURL + uid + log;
    sig = PRCryptoUtils.digestString(workStr);
    return sig;
  }

  private void initializeUser(ClipboardPage aOperatorPage)
  {
    if (aOperatorPage == null)
    {
      return;
    }

    PRThread prtHandle;
    String concurrent;

    // Remove any outstanding error message
    clearLoginError();

    // mUserName is set before the concurrency check, so a refused login still leaves this object
    // carrying the user name.
    mUserName = aOperatorPage.getString("pyUserIdentifier");

    prtHandle = AuthenticationUtil.getThread(mRequestor);

    // The operator is valid if we get here...
    if ((concurrent = prtHandle.getNodePage().getString("pxConcurrentSessions")) != null)
    {
      // With "none", any other requestor on the node that already has this user name refuses the login.
      // The state is not changed here; it stays at its value before the attempt.
      if ("none".equals(concurrent))
      {
        // Browse the requestor space to see if this user is authenticated anywhere.
        Set userRequestors = getRequestorsForUser(mUserName);
        userRequestors.remove(mRequestor);
        if (userRequestors.size() > 0)
        {
          noteAuthenticationFailure("Concurrent sessions not allowed.");
          return;
        }
      }
    }

    if (oLog.isDebugEnabled())
    {
      oLog.debug(StringUtils.concat(0, "User ", mUserName, " authenticated"));
    }
    mState = AUTHENTICATED;

    // Nothing more to set up when re-authenticating after a timeout
    if (mPreviousState == TIMED_OUT)
    {
      return;
    }

    // Check the flag for ability to change rules
    mRuleCheckoutAllowed = aOperatorPage.getBoolean("pyAllowRuleCheckOut");

    // Now we can establish the operator context for this user
    if (!AuthorizationUtils.establishOperatorContext(prtHandle, aOperatorPage))
    {
      // Establishing the context failed - so we'll set this to not authenticated
      mState = NOT_AUTHENTICATED;
      mRuleCheckoutAllowed = false;
      return;
    }

    try
    {
      prtHandle.getDatabase().save(aOperatorPage, false, false);
    }
    catch (Exception e)
    {
      String message;
      message = StringUtils.concat(0, "Cannot save ", aOperatorPage.getClassName(), " instance to database.");
      if (oLog.isWarnEnabled())
      {
        oLog.warn(StringUtils.concat(0, "Invalid page data: ", aOperatorPage.getXML()));
      }
      // update the message only if there is no previous error
      if (mLoginError == null)
      {
        noteAuthenticationError(StringUtils.concat(0, message, e.toString()), e);
      }
    }

    if (mLoginError != null)
    {
      noteAuthenticationError(null, null);
      return;
    }

    // update the broadcast page
    AuthenticationUtil.updateBroadcastPage(this);

    /**
     * clear the LoginError clipboardpage
     */
    prtHandle.removePage("LoginError");
  }

  /**
   * This method should be called when a user un-authenticates.
   */
  public void unauthenticate()
  {
    // send profiling message
    PRThreadImpl prtiRef = getThread();

    if (prtiRef.getProfileThisThread())
    {
      ApplicationProfiler apReportThis = ApplicationProfilerFactory.acquire(prtiRef);
      apReportThis.reportUnauthentication();
      ApplicationProfilerFactory.release(apReportThis);
    }

    mRequestor.takeUsageSnapshot("TERMINATED");

    // Remove the operator related pages
    ClipboardPage cpRequestor = mRequestor.getRequestorPage();

    // The operator pages and the copied requestor properties are removed before the RuleSets are
    // reset, so nothing from the logged-out operator is left on the requestor.
    mRequestor.removePage("Org");
    mRequestor.removePage("OrgDivision");
    mRequestor.removePage("OperatorID");
    mRequestor.removePage("AccessGroup");

    // Properties copied from operator page have to be removed too.
    cpRequestor.remove("pxUserName");
    cpRequestor.remove("pyUserName");
    cpRequestor.remove("pxUserIdentifier");
    cpRequestor.remove("pyUserIdentifier");
    cpRequestor.remove("pxOrganization");
    cpRequestor.remove("pxOrgDivision");
    cpRequestor.remove("pxOrgUnit");
    cpRequestor.remove("pxPersonalRuleSetName");
    cpRequestor.remove("pyUserPortals");

    // Reset instance variables
    mState = NOT_AUTHENTICATED;
    mUserName = null;
    mRuleCheckoutAllowed = false;
    mLoginErrorPage = null;
    mNumAuthFailures = 0;

    try
    {
      mRequestor.resetRuleSetsAndRoles();
    }
    catch (DatabaseException dbEx)
    {
      oLog.error("Error resetting RuleSets and Roles", dbEx);
    }
  }

  /**
   * This method should be called when a service (user name) un-authenticates.
   */
  public void unauthenticateInternal()
  {
    mRequestor.takeUsageSnapshot("TERMINATED");

    mState = NOT_AUTHENTICATED;
    mUserName = null;
    mRuleCheckoutAllowed = false;

    // Unlike unauthenticate(), the operator pages stay in place. Authorization falls back to the
    // system authorization instead of a RuleSet reset.
    mRequestor.getAuthorization().setSystemAuthorization();

    mLoginErrorPage = null;
    mNumAuthFailures = 0;
  }

  protected PRThreadImpl getThread()
  {
    return (PRThreadImpl) AuthenticationUtil.getThread(mRequestor);
  }

}
