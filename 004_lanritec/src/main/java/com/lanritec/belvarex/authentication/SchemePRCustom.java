package com.lanritec.belvarex.authentication;

import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.HTTPRedirectException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.AuthenticationRequiredException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/** Provides support for custom authentication defined in a Data-Admin-AuthService instance.
 *
 * The Authentication Activity (or the Timeout Activity when re-authenticating after a timeout)
 * is run in the Code-Security class with the following parameters:
 *   * UserIdentifier and Password, from the request or from HTTP BASIC authentication headers.
 *   * pyFromBasicAuth = "true" if the Password parameter was from HTTP BASIC auth.
 *   * pyQueryString = query string from HTTP request
 *   * pyUnmodifiedQueryString = unmodified query string from HTTP request
 *   * pyQueryMap = map of the post data being processed
 *   * pyCustomContext = value returned by the last activity run
 *   * AuthService = name of the Data-Admin-AuthService instance
 *   * pyWasTimedOut and pyTimeoutContext, on timeout only
 *
 * The activity returns its results in these parameters:
 *   * pyOperPage = new or retrieved D-A-Op-ID page; leave null unless authentication succeeded
 *   * pyFailMessage = message to note on failure
 *   * pyChallenge = response on failure: <<DEFAULT_CHALLENGE>>, <<DEFAULT_FAIL_STREAM>>,
 *     <<GENERATED_CHALLENGE_STREAM>>, <<DEFAULT_REDIRECT_URL>>, <<GENERATED_REDIRECT_URL>>,
 *     or the name of a stream to show
 *   * pyRedirectTo = URL to redirect to for <<GENERATED_REDIRECT_URL>>
 *   * pyRedirectQuery = query data to append to the default redirect URL, or null if none
 *   * pyPreservePostOnRedirect = true if the post data should be preserved on redirect
 *   * pyCustomContext and pyTimeoutContext = context kept for the next run
 *
 * pyImportedUser on the operator page must not be "true" when Pega credentials are used,
 * nor "false" otherwise.
 */
@SuppressWarnings({"unchecked"})
public class SchemePRCustom implements IAuthenticationScheme
{

  public static final String COPYRIGHT = "Copyright (c) 2006  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: SchemePRCustom.java,v 1.19 2007/03/09 19:05:41 builder Exp $");
  protected static final LogHelper oLog = new LogHelper(SchemePRCustom.class);

  private static final String CUSTOM_PREFIX_NAME = "<<PRCustom: ";
  private static final String UNDEFINED_SERVICE_NAME = "[none]";
  private static final String CUSTOM_SUFFIX_NAME = ">>";

  /** Builds the unique scheme name from the AuthService name and the secure servlet name */
  private static String makeUniqueSchemeName(String sAuthService, String sSecureServlet)
  {
    if (sAuthService == null) sAuthService = UNDEFINED_SERVICE_NAME;
    if (sAuthService.length() == 0) sAuthService = UNDEFINED_SERVICE_NAME;
    return StringUtils.concat(0, CUSTOM_PREFIX_NAME, sAuthService, ":", sSecureServlet == null ? UNDEFINED_SERVICE_NAME : sSecureServlet, CUSTOM_SUFFIX_NAME);
  }

  /** Creates an interface to this authentication scheme. */
  public static synchronized IAuthenticationScheme getInstance(Authentication oAuth, String sAuthService, Map oPrivateParms)
  {
    String sRuntimeServletName = null;
    String sSecureServletName = null;
    if (oPrivateParms != null)
    {
      sRuntimeServletName = (String)oPrivateParms.get("RuntimeServletName");
      sSecureServletName = (String)oPrivateParms.get("SecureServletName");
    }

    // Check to see if we have scheme already in place
    String sUniqueSchemeName = makeUniqueSchemeName(sAuthService, sSecureServletName);
    IAuthenticationScheme oScheme = Authentication.getAuthenticationScheme(sUniqueSchemeName);
    if (oScheme != null) return oScheme;

    // Create the new instance
    oScheme = (IAuthenticationScheme)new SchemePRCustom(oAuth, sAuthService, sRuntimeServletName, sSecureServletName);

    // Check for AuthService validation
    if (! (((SchemePRCustom)oScheme).mAuthServiceValid) )
    {
      throw new PRRuntimeException(StringUtils.concat(0, "Custom authentication failed: invalid Data-Admin-AuthService instance: ", ((SchemePRCustom)oScheme).mAuthServiceKey, "."));
    }

    // Return the created instance
    Authentication.setAuthenticationScheme(sUniqueSchemeName, oScheme);
    return oScheme;
  }

  /** The correct way to create an instance is to call the static getInstance(...) method! */
  private SchemePRCustom()
  {
  }

  /** The correct way to create an instance is to call the static getInstance(...) method! */
  private SchemePRCustom(Authentication oAuth, String sAuthService, String sRuntimeServletName, String sSecureServletName)
  {

    // Construct the Data-Admin-AuthService instance reference
    mAuthServiceKey = sAuthService;
    mSecureServletName = sSecureServletName;
    mRuntimeServletName = sRuntimeServletName;
    mUniqueSchemeName = makeUniqueSchemeName(mAuthServiceKey, mSecureServletName);
    ClipboardPage oAuthServicePage = oAuth.mRequestor.createPage("Data-Admin-AuthService", null);
    oAuthServicePage.putString("pyName", mAuthServiceKey);

    if (oLog.isDebugEnabled())
      oLog.debug("Retrieving the Data-Admin-AuthService instance.");

    // Retrieve the information
    try
    {
      PRThread oDefThread = (PRThread)oAuth.mRequestor.getOrCreateThread("STANDARD");
      oAuthServicePage = oDefThread.getDatabase().open(oAuthServicePage, false);
      if (oAuthServicePage == null) throw new Exception("Unable to open AuthService definition");
      this.mUseSSL = oAuthServicePage.getBoolean("pyUseSSL");
      this.mUseBasicAuthChallenge = oAuthServicePage.getBoolean("pyUseBasicAuthChallenge");
      this.mUseBasicAuthTimeout = oAuthServicePage.getBoolean("pyUseBasicAuthTimeout");
      this.mUsePegaCredentials = oAuthServicePage.getBoolean("pyUsePegaCredentials");
      this.mSupportsPegaTimeout = oAuthServicePage.getBoolean("pySupportsPegaTimeout");
      this.mUseTimeoutWarningDialog = oAuthServicePage.getBoolean("pyUseTimeoutWarningDialog");
      this.mInitialChallengeStream = checkRule(oAuthServicePage.getString("pyInitialChallengeStream"), true);
      this.mChallengeStream = checkRule(oAuthServicePage.getString("pyChallengeStream"), true);
      this.mTimeoutStream = checkRule(oAuthServicePage.getString("pyTimeoutStream"), true);
      this.mFailStream = checkRule(oAuthServicePage.getString("pyFailStream"), true);
      this.mRedirectURL = checkRule(oAuthServicePage.getString("pyRedirectURL"), false);
      this.mCustomAuthenticationActivity = checkRule(oAuthServicePage.getString("pyAuthenticationActivity"), false);
      this.mTimeoutActivity = checkRule(oAuthServicePage.getString("pyTimeoutActivity"), false);
      this.mExternalTimeout = oAuthServicePage.getString("pyExternalTimeout");
      this.mTimeoutWarning = oAuthServicePage.getString("pyTimeoutWarning");
      
      // Check to make sure we have everything we need
      if (mAuthServiceValid)
      {
        if ( mCustomAuthenticationActivity == null )
        {
          mAuthServiceValid = false;
          oLog.error("Custom authentication service invalid, an Authentication Activity is required in the Data-Admin-AuthService instance '" + mAuthServiceKey + "'");
        }
        if ( this.mSupportsPegaTimeout && mTimeoutActivity == null )
        {
          mAuthServiceValid = false;
          oLog.error("Custom authentication service invalid, a Timeout Activity is required in the Data-Admin-AuthService instance '" + mAuthServiceKey + "'");
        }
        if ( mInitialChallengeStream == null ) mInitialChallengeStream = mUseSSL ? "Web-Login-SecuredBasic" : "Web-Login";
        if ( mChallengeStream == null ) mChallengeStream = "Web-Login";
        if ( mTimeoutStream == null ) mTimeoutStream = "Web-TimeOut";
        if ( mFailStream == null ) mFailStream = mUseSSL ? "Web-Login-SecuredBasic" : "Web-Login";
      }
    }
    catch (Exception ioe)
    {
      mAuthServiceValid = false;
      oLog.error("Custom authentication will fail: Couldn't retrieve the Data-Admin-AuthService instance: " + mAuthServiceKey, ioe);
    }

  }

  private String checkRule(String sName, boolean bIsStream)
  {
    boolean bValid = true;
    String sClassName = bIsStream ? "@baseclass." : "Code-Security.";
    String sAssetName = bIsStream ? "stream" : "activity";

    if (sName != null && sName.length() == 0) sName = null;
    if ( sName != null )
    {
      if ( sName.startsWith(sClassName) ) sName = sName.substring(sClassName.length()).trim();
      else if ( sName.indexOf('.') > -1 )
      {
        bValid = false;
        oLog.error("Custom authentication service invalid, invalid " + sAssetName + " class specified in the Data-Admin-AuthService instance '" + this.mAuthServiceKey + "'");
      }
      if ( sName.length() == 0 )
      {
        bValid = false;
        oLog.error("Custom authentication service invalid, invalid " + sAssetName + " name specified in the Data-Admin-AuthService instance '" + this.mAuthServiceKey + "'");
      }
    }
    if (! bValid )
    {
      this.mAuthServiceValid = false;
      sName = null;
    }
    return sName;
  }

  /** Gets the unique name of this authentication scheme */
  public String getUniqueSchemeName()
  {
    return mUniqueSchemeName;
  }

  /** Authenticates the operator by running the custom authentication (or timeout) activity.
   *  @param bForTimeout <b>true</b> if we are getting re-authenticated from a timeout, <b>false</b> otherwise
   *  @return The Operator ID page returned by the activity (possibly null)
   */
  public ClipboardPage authenticateOperator(Authentication oAuth, IAuthenticationInterface oSupplied, boolean bForTimeout)
  {

    // Invalid service... everything fails
    if (! mAuthServiceValid)
    {
      oLog.error("Custom authentication failed: invalid Data-Admin-AuthService instance: " + mAuthServiceKey + ".");
      return null;
    }

    // Make sure we have a HTTP connection
    if ( !(oSupplied instanceof IAuthenticateHTTP) )
    {
      oLog.error("Custom authentication for non-browser instances has not yet been configured!");
      return null;
    }

    // Get/re-create the header custom context information
    CustomContext cctx = (CustomContext)oAuth.getCustomUserContext();
    if (cctx == null)
    {
      cctx = new CustomContext();
      oAuth.setCustomUserContext(cctx);
    }
    cctx.setFailChallenge(null);
    cctx.setFailRedirectTo(null);
    cctx.setFailPreservePost(false);

    // Determine if we are using basic authentication or not
    boolean bUseBasicAuth = bForTimeout ? mUseBasicAuthTimeout : mUseBasicAuthChallenge;

    // Handle the "empty" scheme display activity, used for passivated login
    IAuthenticateHTTP oHBSupplied = (IAuthenticateHTTP)oSupplied;
    String sActivity = (String)oHBSupplied.getRequestParameter("pyActivity");
    if ( sActivity != null )
    {
      if (Authentication.isActivityOkWithoutAuthentication(sActivity))
      {
        if (oAuth.mRequestor.getPassivatedStateID() != null)
        {
          oLog.error("allowing activation of user: " + oAuth.mRequestor.getPassivatedStateID());
          PRNodeImpl.activateRequestorFromPassivatePage(oAuth.mRequestor, null);
          return oAuth.mRequestor.getPage("OperatorID");
        }
        return null;
      }
    }

    // Handle SSL mode: redirect plain HTTP requests, and take BASIC credentials over HTTPS
    String sUserName = null;
    String sPassword = null;
    boolean bPWFromBasicAuth = false;
    if (mUseSSL)
    {
      String sScheme = oAuth.mRequestor.getRequestorPage().getString("pxReqScheme");
      if ( sScheme.equalsIgnoreCase("http") )
      {
        ClipboardPage cpRequestorPage = oAuth.mRequestor.getRequestorPage();
        if (mRuntimeServerPort == null) mRuntimeServerPort = cpRequestorPage.getString("pxReqServerPort");
        if (bForTimeout && cctx.getSavedQueryData() == null)
        {
          cctx.setSavedQueryData(oHBSupplied.getPostDataMap());
          cctx.setSavedPostDataString(oHBSupplied.getPostDataString());
        }
        throw new HTTPRedirectException(calculateRedirect(oAuth, (IAuthenticateHTTP)oSupplied, cpRequestorPage, mSecureServletName, mRuntimeServerPort));
      }
      else if ( ! sScheme.equalsIgnoreCase("https") )
      {
        oAuth.noteAuthenticationError("Unknown protocol", null);
        return null;
      }
      boolean bFail = false;
      if (oAuth.getAuthenticationFailCount() == 0) bFail = true;
      if (bUseBasicAuth)
      {
        Map mapCreds = oSupplied.getInterfaceCredentials();
        if ( (mapCreds == null) || bFail )
        {
          oAuth.noteAuthenticationFailure("Credential entry is required");
          throw new AuthenticationRequiredException();
        }
        sUserName = (String)mapCreds.get("UserIdentifier");
        sPassword = (String)mapCreds.get("Password");
        bPWFromBasicAuth = true;
      }
    }

    // Retrieve the username and password information
    if (sUserName == null)
    {
      sUserName = (String)oHBSupplied.getRequestParameter("UserIdentifier");
      sPassword = (String)oHBSupplied.getRequestParameter("Password");
    }
    if ((sUserName == null) && bUseBasicAuth)
    {
      Map mapCredentials = oHBSupplied.getInterfaceCredentials();
      if (mapCredentials != null)
      {
        sUserName = (String)mapCredentials.get("UserIdentifier");
        sPassword = (String)mapCredentials.get("Password");
        bPWFromBasicAuth = true;
      }
    }
    if (sUserName == null) sUserName = (String)oHBSupplied.getRequestParameter("UserIdentifier");
    oAuth.setAttemptedUserName(sUserName);

    // Retrieve the new operator page if we have an activity to run
    ClipboardPage operPage = null;
    String activityName = bForTimeout ? mTimeoutActivity : mCustomAuthenticationActivity;
    if ( activityName != null )
    {

      //Execute activity
      ClipboardPage thePrimaryPage = oAuth.getThread().createPage("Code-Security", null);
      ParameterPage pp = new ParameterPage();
      Map pdata = Collections.unmodifiableMap(oHBSupplied.getPostDataMap());
      pp.putAll(pdata);
      oAuth.mRequestor.getRequestorPage().putObject(".pxHTTPServletRequest", oHBSupplied.getRequestFacade());
      pp.putString("pyQueryString", oHBSupplied.getQueryString());
      pp.putString("pyUnmodifiedQueryString", oHBSupplied.getUnmodifiedQueryString());
      pp.putObject("pyQueryMap", pdata);
      pp.putString("UserIdentifier", sUserName == null ? "" : sUserName); 
      pp.putString("Password", sPassword == null ? "" : sPassword); 
      pp.putString("pyFromBasicAuth", bPWFromBasicAuth ? "true" : "false"); 
      pp.putString("pyCustomContext", cctx.getCustomContext());
      pp.putString("AuthService", mAuthServiceKey);
      if (bForTimeout)
      {
        pp.putString("pyWasTimedOut", oHBSupplied.isPreviouslyTimedOut() ? "true" : "false");
        pp.putString("pyTimeoutContext", cctx.getTimeoutContext());
      }
      Throwable thr = AuthenticationUtil.runActivity(oAuth, "Code-Security", activityName, thePrimaryPage, pp);
      if ( thr != null ) throw new PRRuntimeException(thr);

      //Extract activity results
      cctx.setCustomContext(pp.getString("pyCustomContext"));
      if (bForTimeout) cctx.setTimeoutContext(pp.getString("pyTimeoutContext"));
      cctx.setFailChallenge(pp.getString("pyChallenge"));
      cctx.setFailRedirectTo(pp.getString("pyRedirectTo"));
      cctx.setFailRedirectQuery(pp.getString("pyRedirectQuery"));
      cctx.setFailPreservePost(pp.getAsBoolean("pyPreservePostOnRedirect"));

      //Check for failure messages
      operPage = (ClipboardPage)pp.getObject("pyOperPage");
      if (operPage == null)
      {

        // If they didn't give us a page, check the explicit fail message
        String failMessage = pp.getString("pyFailMessage");
        if (failMessage != null && failMessage.length() > 0)
        {
          oAuth.noteAuthenticationFailure(failMessage);
        }
      }
      else if (! bForTimeout)
      {

        // validate operPage against the dictionary
        Dictionary dictionary = oAuth.getThread().getDictionary();
        if (!dictionary.validate(operPage, false))
        {
          if (oLog.isDebugEnabled())
            oLog.debug("Invalid Generated D-A-Op-ID page by custom authentication:\n" + operPage.getXML());
          oLog.error("Authentication failed because the constructed Data-Admin-Operator-ID instance failed to pass validation.  The most likely cause for this is that your Data-Admin-AuthService record attempts to map directory attributes to PROPERTIES THAT DO NOT BELONG TO DATA-ADMIN-OPERATOR-ID class.  Check your D-A-AuthService record for bad entries or typos.");
          String errMessage = StringUtils.concat(0, "Error authenticating ", sUserName, " via custom authentication: See log for details.");
          oAuth.noteAuthenticationFailure(errMessage);
          if (!bUseBasicAuth)
          {
            String challenge = cctx.getFailChallenge();
            if ((challenge == null) || (challenge.length() == 0)) cctx.setFailChallenge("<<DEFAULT_CHALLENGE>>");
          }
          return null;
        }
        String sImportedUser = operPage.getString("pyImportedUser");
        if (mUsePegaCredentials)
        {
          if (sImportedUser.equalsIgnoreCase("true"))
          {
            oAuth.noteAuthenticationFailure(StringUtils.concat(0, "Error authenticating ", sUserName, ": This user must NOT use internal BelvaRex authentication."));
            if (!bUseBasicAuth)
            {
              String challenge = cctx.getFailChallenge();
              if ((challenge == null) || (challenge.length() == 0)) cctx.setFailChallenge("<<DEFAULT_CHALLENGE>>");
            }
            return null;
          }
        }
        else
        {
          if (sImportedUser.equalsIgnoreCase("false"))
          {
            oAuth.noteAuthenticationFailure(StringUtils.concat(0, "Error authenticating ", sUserName, ": This user must use internal BelvaRex authentication."));
            if (!bUseBasicAuth)
            {
              String challenge = cctx.getFailChallenge();
              if ((challenge == null) || (challenge.length() == 0)) cctx.setFailChallenge("<<DEFAULT_CHALLENGE>>");
            }
            return null;
          }
        }

      }
    }

    // Post-processing for SSL authentication
    if (mUseSSL) ((IAuthenticateHTTP)oSupplied).setRedirectRequired(bForTimeout);

    // Return the result page
    return operPage;
  }

  public boolean isAuthenticatable(Authentication oAuth, IAuthenticationInterface oSupplied, boolean bForTimeout)
  {
    if (! mAuthServiceValid) return false;
    if ( !(oSupplied instanceof IAuthenticateHTTP) ) return false;

    // Determine if we are using basic authentication or not
    boolean bUseBasicAuth = bForTimeout ? mUseBasicAuthTimeout : mUseBasicAuthChallenge;

    // Handle SSL authentication processing
    if (mUseSSL)
    {
      String sScheme = oAuth.mRequestor.getRequestorPage().getString("pxReqScheme");
      if (! sScheme.equalsIgnoreCase("https") ) return false;
      if ( bUseBasicAuth )
      {
        Map mapCreds = oSupplied.getInterfaceCredentials();
        if (mapCreds != null) return true;
      }
    }

    return true;
  }

  /** Shows the initial challenge stream */
  public void onPresentAuthentication(Authentication oAuth)
  {
    // Ensure valid service
    if (! mAuthServiceValid)
    {
      throw new PRRuntimeException(StringUtils.concat(0, "Custom authentication failed: invalid Data-Admin-AuthService instance: ", mAuthServiceKey, "."));
    }
    oAuth.getThread().appendActivity(0, "Rule-Obj-HTML", "Code-Security", mInitialChallengeStream, null, new ParameterPage());
  }

  /** If we have an authentication failure then we show the challenge or fail stream, or redirect, as set by the
   *  authentication activity. Without a custom context, the fail stream is shown.
   */
  public void onAuthenticationFailure(Authentication oAuth, IAuthenticationInterface oSupplied, boolean bForTimeout)
  {
    if ( !(oSupplied instanceof IAuthenticateHTTP) ) return;

    // Ensure valid service
    if (! mAuthServiceValid)
    {
      throw new PRRuntimeException(StringUtils.concat(0, "Custom authentication failed: invalid Data-Admin-AuthService instance: ", mAuthServiceKey, "."));
    }

    CustomContext cctx = (CustomContext)oAuth.getCustomUserContext();
    if (cctx == null)
    {
      oAuth.getThread().appendActivity(0, "Rule-Obj-HTML", "Code-Security", mFailStream, null, new ParameterPage());
    }
    else
    {
      boolean bBlockable = false;
      String challenge = cctx.getFailChallenge();
      if (challenge != null)
      {
        String redirectTo = null;
        boolean bUseBasicAuth = bForTimeout ? mUseBasicAuthTimeout : mUseBasicAuthChallenge;
        if (challenge.equals("<<DEFAULT_CHALLENGE>>"))
        {
          if (bUseBasicAuth)
          {
            bBlockable = false;
          }
          else
          {
            bBlockable = true;
            AuthenticationUtil.showStream(oAuth, (bForTimeout ? mTimeoutStream : mChallengeStream), "", false);
          }
        }
        else if (challenge.equals("<<DEFAULT_FAIL_STREAM>>"))
        {
          bBlockable = true;
          bUseBasicAuth = false;
          AuthenticationUtil.showStream(oAuth, mFailStream, "", false);
        }
        else if (challenge.equals("<<GENERATED_CHALLENGE_STREAM>>"))
        {
          bBlockable = true;
        }
        else if (challenge.equals("<<DEFAULT_REDIRECT_URL>>"))
        {
          String redirectQuery = cctx.getFailRedirectQuery();
          redirectTo = mRedirectURL;
          if (redirectTo == null) throw new PRRuntimeException("No default redirect URL set in AuthService");
          if ((redirectQuery != null) && (redirectQuery.length() > 0)) redirectTo = StringUtils.concat(0, redirectTo, "?", redirectQuery);
          bBlockable = cctx.isFailPreservePost();
        }
        else if (challenge.equals("<<GENERATED_REDIRECT_URL>>"))
        {
          redirectTo = cctx.getFailRedirectTo();
          bBlockable = cctx.isFailPreservePost();
          if (redirectTo == null) throw new PRRuntimeException("No redirect URL set by custom authentication activity");
        }
        else if (challenge.length() > 0)
        {
          bBlockable = true;
          bUseBasicAuth = false;
          AuthenticationUtil.showStream(oAuth, challenge, "", false);
        }
        if (bForTimeout)
        {
          if (bBlockable)
          {
            if (cctx.getSavedQueryData() == null)
            {
              IAuthenticateHTTP oHBSupplied = (IAuthenticateHTTP)oSupplied;
              cctx.setSavedQueryData(oHBSupplied.getPostDataMap());
              cctx.setSavedPostDataString(oHBSupplied.getPostDataString());
            }
          }
          else
          {
            cctx.setSavedQueryData(null);
            cctx.setSavedPostDataString(null);
          }
        }
        if ( redirectTo != null ) throw new HTTPRedirectException(redirectTo, false);
        AuthenticationRequiredException are = new AuthenticationRequiredException();
        are.setUseBasic(bUseBasicAuth);
        throw are;
      }
      throw new PRRuntimeException("No failure response set by custom authentication activity");
    }
  }

  public void onAuthenticationSuccess(Authentication oAuth, IAuthenticationInterface oSupplied, boolean bForTimeout)
  {
    if ( !(oSupplied instanceof IAuthenticateHTTP) ) return;

    // Ensure valid service
    if (! mAuthServiceValid)
    {
      throw new PRRuntimeException(StringUtils.concat(0, "Custom authentication failed: invalid Data-Admin-AuthService instance: ", mAuthServiceKey, "."));
    }


    // Redirect back to the runtime servlet when SSL is used or post data was saved
    boolean bRedirectRequired = mUseSSL;
    int nPostDataParam = 0;
    CustomContext cctx = (CustomContext)oAuth.getCustomUserContext();
    if (cctx != null)
    {
      Map savedQuery = cctx.getSavedQueryData();
      String savedPost = cctx.getSavedPostDataString();
      if ( (savedQuery != null) && (savedPost != null) )
      {
        bRedirectRequired = true;
        oAuth.mRequestor.setPostDataFromRedirect(savedQuery, savedPost);
        nPostDataParam = savedQuery.hashCode();
        cctx.setSavedQueryData(null);
        cctx.setSavedPostDataString(null);
      }
    }
    if (bRedirectRequired)
    {
      ClipboardPage oRequestorPage = oAuth.mRequestor.getRequestorPage();
      String sServletName = mRuntimeServletName;
      String sPortNumber = mRuntimeServerPort;
      if (sPortNumber == null) sPortNumber = (String)oRequestorPage.getString("pxReqServerPort");
      String sNewURL = calculateRedirect(oAuth, (IAuthenticateHTTP)oSupplied, oRequestorPage, sServletName, sPortNumber);
      HTTPRedirectException hre = new HTTPRedirectException(sNewURL, nPostDataParam == 0);
      if (nPostDataParam != 0) hre.setPostDataParam(nPostDataParam);
      throw hre;
    }

  }

  /** Gets a flag used to indicate if Pega time-out support is implemented by this scheme.
   *  @return <b>true</b> if Pega internal timeout support is enabled in the AuthService
   */
  public boolean supportsPegaTimeout()
  {
    return mSupportsPegaTimeout;
  }

  /** Gets the failed login bias for this scheme.
   *  @param bForTimeout <b>true</b> if we are determining security for a timeout request, <b>false</b> otherwise
   *  @return 1 when SSL is used together with BASIC authentication, 0 otherwise.
   */
  public int getFailedLoginBias(boolean bForTimeout)
  {
    boolean bUseBasicAuth = bForTimeout ? mUseBasicAuthTimeout : mUseBasicAuthChallenge;
    return (mUseSSL && bUseBasicAuth ? 1 : 0);
  }

  private static String calculateRedirect(Authentication oAuth, IAuthenticateHTTP oHBSupplied, ClipboardPage oRequestorPage, String sServletName, String sPortNumber)
  {

    String sServletContext = (String)oRequestorPage.getString("pxReqURI");
    String sOperationServletName = (String)oRequestorPage.getString("pxReqServletNameReal");
    int nServletNameStart = sServletContext.indexOf(sOperationServletName);
    if (nServletNameStart == -1)
    {
      oAuth.noteAuthenticationError("ASSERTION FAILURE: Missing servlet name from calculated URI", null);
    }
    else
    {
      String sSuffix = "";
      if ((nServletNameStart + sOperationServletName.length()) != sServletContext.length())
        sSuffix = sServletContext.substring(nServletNameStart + sOperationServletName.length());
      sServletContext = sServletContext.substring(0, nServletNameStart) + sServletName + sSuffix;
    }
    String sNewURL = StringUtils.concat(0, "http://", oRequestorPage.getString("pxReqServer"), ":", sPortNumber, sServletContext, "?", oHBSupplied.getUnmodifiedQueryString());
    return sNewURL;
  }

  public boolean isPriviledgedAuthActivity(String sName)
  {
    return false;
  }

  /** This class stores the custom context provided by the login activity */
  private static class CustomContext implements Serializable
  {
    CustomContext()
    {
    }

    String getCustomContext()
    {
      return mCustomContext;
    }

    void setCustomContext(String aCustomContext)
    {
      mCustomContext = aCustomContext;
    }

    String getFailChallenge()
    {
      return mFailChallenge;
    }

    void setFailChallenge(String aFailChallenge)
    {
      mFailChallenge = aFailChallenge;
    }

    boolean isFailPreservePost()
    {
      return mFailPreservePost;
    }

    void setFailPreservePost(boolean aFailPreservePost)
    {
      mFailPreservePost = aFailPreservePost;
    }

    String getFailRedirectTo()
    {
      return mFailRedirectTo;
    }

    void setFailRedirectTo(String aFailRedirectTo)
    {
      mFailRedirectTo = aFailRedirectTo;
    }

    String getFailRedirectQuery()
    {
      return mFailRedirectQuery;
    }

    void setFailRedirectQuery(String aFailRedirectQuery)
    {
      mFailRedirectQuery = aFailRedirectQuery;
    }

    String getTimeoutContext()
    {
      return mTimeoutContext;
    }

    void setTimeoutContext(String aTimeoutContext)
    {
      mTimeoutContext = aTimeoutContext;
    }
  
    String getSavedPostDataString()
    {
      return mSavedPostDataString;
    }
  
    void setSavedPostDataString(String aSavedPostData)
    {
      mSavedPostDataString = aSavedPostData;
    }
  
    Map getSavedQueryData()
    {
      return mSavedQueryData;
    }
  
    void setSavedQueryData(Map aSavedQueryData)
    {
      mSavedQueryData = aSavedQueryData;
    }

    private static final long serialVersionUID = 6245779185470584785L;
    private String mCustomContext = "";
    private String mTimeoutContext = "";
    private String mFailChallenge = null;
    private String mFailRedirectTo = null;
    private String mFailRedirectQuery = null;
    private boolean mFailPreservePost = false;

    private Map mSavedQueryData = null;
    private String mSavedPostDataString = null;

  }

  /** Contains information in the Data-Admin-AuthService instance */
  private String mAuthServiceKey = null;
  private String mUniqueSchemeName = null;
  private String mTimeoutActivity = "";
  private String mCustomAuthenticationActivity = null;
  private boolean mAuthServiceValid = true;
  private String mSecureServletName;
  private String mRuntimeServletName;
  private String mSecureServerPort;
  private String mRuntimeServerPort;
  private boolean mUseSSL = false;
  private boolean mUseBasicAuthChallenge = false;
  private boolean mUseBasicAuthTimeout = false;
  private boolean mUsePegaCredentials = false;
  private boolean mSupportsPegaTimeout = false;
  private boolean mUseTimeoutWarningDialog = false;
  private String mInitialChallengeStream = null;
  private String mChallengeStream = null;
  private String mTimeoutStream = null;
  private String mFailStream = null;
  private String mRedirectURL = null;
  private String mExternalTimeout = null;
  private String mTimeoutWarning = null;

}
