package com.lanritec.belvarex.session.internal.mgmt.authentication;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.AuthenticationRequiredException;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticateHTTP;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationInterface;

import java.util.Map;

/**
 * OperatorType implementation for the <<belvarex-internal>>AuthenticationScheme authentication
 * scheme
 *
 */
public class SchemePRBasic extends AuthenticationScheme {

  private static final String VERSION = ModuleVersion.register(
      "$Id: SchemePRBasic.java 190293 2016-05-02 09:45:25Z jdoe $");

  private static final LogHelper oLog = new LogHelper(SchemePRBasic.class);

  /**
   * Unique name of this scheme.
   */
  private static final String BELVAREX_SERVICE_NAME = "<<belvarex-internal>>";


  private static final String LOGIN_STREAM = "Web-Login";
  private static final String STARTING_ACTIVITY = "Web-Start";

  /** POJO which holds the single instance of this type */
  private static final SchemePRBasic gInstance = new SchemePRBasic();

  /** Enforce singleton */
  public static synchronized SchemePRBasic getInstance() {
    // The single instance is created eagerly, so synchronizing here only serialises access to an
    // already-built object.
    return gInstance;
  }

  /** Privatize */
  private SchemePRBasic() {
    // Preserve Singleton nature
  }

  public String getUniqueSchemeName() {
    // This name is what matches this scheme to its requests, so it must not clash with the name of
    // any other scheme.
    return BELVAREX_SERVICE_NAME;
  }

  /**
   * @see AuthenticationScheme
   */
  public ClipboardPage authenticateOperator(IAuthentication aAuth,
      IAuthenticationInterface aInterface, boolean aTimedOut, IExecutable context) {
    String sUserName = null;
    String sPassword = null;
    String sEncryptedPassword = null;

    // HTTP requests may carry credentials as request parameters or in the Authorization header;
    // every other interface can only supply the header map.
    if (aInterface instanceof IAuthenticateHTTP) {
      // Determine if the currently executing activity is okay to run without having to
      // authenticate. If so, exit.
      IAuthenticateHTTP hbHandle = (IAuthenticateHTTP) aInterface;
      String sActivity = hbHandle.getRequestParameter("pyActivity");
      // Requests naming an activity that may run without authentication skip the credential check
      // entirely.
      if ((sActivity != null) && Authentication.isActivityOkWithoutAuthentication(sActivity)) {
        // aAuth.getRequestor() must be non-null here because this method is always
        // called through the oSS.authenticateRequestor(aAuth); statemente and
        // from the same scheme
        if (null != aAuth.getRequestor().getPassivatedStateID()) {
          oLog.error("allowing activation of user: " + aAuth.getRequestor().getPassivatedStateID());
          PREngineProvider.getSession().static_PRNodeImpl()
              .activateRequestorFromPassivatePage(aAuth.getRequestor(), null);
          return aAuth.getRequestor().getPage("OperatorID");
        } else {
          if (oLog.isDebugEnabled())
            oLog.debug("Skipping authentication as the activity : " + sActivity
                + " is ok to execute without authentication.");
          // Null with no exception means no operator page was produced, and the request continues
          // unauthenticated.
          return null;
        }
      }

      // Pick up the credentials from query parameters.
      sUserName = hbHandle.getRequestParameter("UserIdentifier");
      // The password is only logged as empty or not empty, so its value never reaches the log.
      sPassword = hbHandle.getRequestParameter("Password");
      if (oLog.isDebugEnabled())
        oLog.debug("Trying to get credentials from query parameters. UserName : " + sUserName
            + (sPassword == null ? " Password empty" : " Password not empty"));

      /*
       * Look for encrypted password as a query parameter as well
       */
      sEncryptedPassword = hbHandle.getRequestParameter("encryptedPassword");

      // If the query parameters were null, then consult the credentials
      // from the authoritization header.
      if (sUserName == null) {
        // Consulted only when no UserIdentifier parameter was sent; a password parameter without a
        // user name is ignored here.
        Map mapCredentials = hbHandle.getInterfaceCredentials();

        // If we got credentials from the header, then use them. We do not
        // and will not consult both the query parameters as well as the
        // header. That would just be silly.
        if (mapCredentials != null) {
          // Note.. the following will ensure that timeout interceptions will
          // work off of the saved attempt ID
          aAuth.setCredentialsFromAuthHeader(true);
          sUserName = (String) mapCredentials.get("UserIdentifier");
          sPassword = (String) mapCredentials.get("Password");
          if (oLog.isDebugEnabled())
            oLog
                .debug("Trying to get credentials from Authorization header as query params are empty. UserName : "
                    + sUserName
                    + (sPassword == null ? " Password empty" : " Password not empty"));
        }
      }

      // If we could not find any credentials... of course,no authentication takes place
      if (sUserName == null) {
        if (oLog.isDebugEnabled())
          oLog.debug("Not able to retrieve username from query params or authorization header");
        // With no user name, the caller either falls back to the login screen (null) or is sent an
        // authentication challenge, depending on the Authentication settings.
        if (aAuth.isRedirectToLoginScreenEnabled())
          return null;
        else
          throw new AuthenticationRequiredException();
      }

      // If a captcha is being forced due to login in from the client,
      // handleFirstTimeLoginFromClient will return true.
      // We will then punt control back to the client, having set up the stream state and related
      // props
      if (CaptchaUtil.getInstance().handleFirstTimeLoginFromClient(aAuth, sUserName, hbHandle))
        return null;
    } else { // The credentials will come from the Auth header
      // Unlike the HTTP branch, this map is dereferenced without a null check, so non-HTTP
      // interfaces must always return a credentials map.
      Map mapCreds = aInterface.getInterfaceCredentials();
      sUserName = (String) mapCreds.get("UserIdentifier");
      sPassword = (String) mapCreds.get("Password");
      if (oLog.isDebugEnabled())
        oLog.debug("Trying to get credentials from Authorization header. UserName : " + sUserName
            + (sPassword == null ? " Password empty" : " Password not empty"));
      if (sUserName == null) {
        if (oLog.isDebugEnabled())
          oLog.debug("UserName not provided in authorization header");
        // Non-HTTP interfaces have no login screen to fall back to, so a missing user name always
        // raises the challenge.
        throw new AuthenticationRequiredException();
      }
      // Fall through into processing for the username and password
    }

    // For the failure scenario, record the operator name in the Authentication object thus
    // avoiding having to decode it from the URL later.
    aAuth.setAttemptedUserName(sUserName);

    // Runs after the attempted name is recorded, so a failed captcha still shows the name on the
    // login form.
    if (!CaptchaUtil.getInstance().validateCaptcha(aAuth, aInterface, sUserName, sPassword))
      return null;

    // The encrypted password is only ever read from request parameters; for header credentials it
    // stays null and the plain password is used.
    ClipboardPage operPage =
        aAuth.validatePegaCredentials(sUserName, sEncryptedPassword, sPassword);
    // Applied only to a page that validation returned; validation is expected to throw when the
    // credentials are rejected.
    aAuth.expirePasswordIfRequired(operPage);

    return operPage;
  }

  public boolean isAuthenticatable(IAuthentication aAuth, IAuthenticationInterface aInterface,
      boolean aTimedOut) {

    if (aInterface instanceof IAuthenticateHTTP) {
      IAuthenticateHTTP hbHandle = (IAuthenticateHTTP) aInterface;
      String sUserName = hbHandle.getRequestParameter("UserIdentifier");
      String sPassword = hbHandle.getRequestParameter("Password");
      String sEncyptedPassword = hbHandle.getRequestParameter("encryptedPassword");

      // Either a plain or an encrypted password is accepted
      if (sUserName != null && sUserName.length() > 0 && (sPassword != null || sEncyptedPassword != null)) {
        if (oLog.isDebugEnabled())
          oLog.debug("Authentication possible. Credentials available from request parameters.");
        return true;
      }
    }

    Map mapCredentials = aInterface.getInterfaceCredentials();
    if (mapCredentials != null) {
      String sUserName = (String) mapCredentials.get("UserIdentifier");
      String sPassword = (String) mapCredentials.get("Password");
      // The header path accepts only a plain password; an encrypted one is never read from the
      // header.
      if (sUserName != null && sUserName.length() > 0 && sPassword != null) {
        if (oLog.isDebugEnabled())
          oLog.debug("Authentication possible. Credentials available from authorization header.");
        return true;
      }
    }
    if (oLog.isDebugEnabled())
      oLog.debug("Authentication not possible. Credentials not available.");
    return false;
  }

  /**
   * @see AuthenticationScheme
   */
  public void onPresentAuthentication(IAuthentication aAuth) {

    // Captcha state is set before the login stream is shown, so the form can include it.
    CaptchaUtil.getInstance().ensureAlwaysShowCaptcha(aAuth);
    // Always present the Login stream
    AuthenticationUtil.showStream(aAuth, LOGIN_STREAM, "", "Code-Security", false);
  }

  /**
   * @see AuthenticationScheme
   */
  public void onAuthenticationFailure(IAuthentication aAuth,
      IAuthenticationInterface aInterface, boolean aTimedOut) {

    // Timed-out or non-HTTP failures return normally and let the caller pick the next step; only
    // HTTP failures without a timeout throw here.
    if ((aInterface instanceof IAuthenticateHTTP) && (!aTimedOut)) {
      CaptchaUtil.getInstance().ensureAlwaysShowCaptcha(aAuth);

      IAuthenticateHTTP hbHandle = (IAuthenticateHTTP) aInterface;
      boolean isSnapStartRequest = hbHandle.isSnapStartRequest();
      // Read before the reset below, because the flag decides both the starting activity and the
      // basic-auth choice.
      boolean areInterfaceCredentials = aAuth.areCredentialsFromAuthHeader();

      // We reset this as "used" so that we don't needlessly pick up stale credentials in
      // the automatic re-authentication phase - which is triggered by the exception.
      aAuth.setCredentialsFromAuthHeader(false);

      // Queue an execution of the starting activity for the requestor
      // unless this is a snapstart request or the credentials came from the interface.

      // If this was through web start, then set the "use basic auth"
      // flag in the exception. Do the same if we have just grabbed interface
      // credentials.

      if (!((isSnapStartRequest) || (areInterfaceCredentials))) {
        if (oLog.isDebugEnabled())
          oLog.debug("Queuing the starting activity for execution as this is not a snapstart request");
        // Queues the operator's starting activity, so a browser login gets the usual start flow
        // once re-authentication succeeds.
        executeStartingActivity(aAuth);
      }

      // Basic auth is requested for snap-start requests or for header credentials; it is the same
      // as isSnapStartRequest || areInterfaceCredentials.
      boolean isUseBasic = isSnapStartRequest ? isSnapStartRequest : areInterfaceCredentials;

      AuthenticationRequiredException are = new AuthenticationRequiredException();
      are.setUseBasic(isUseBasic);
      // The exception starts the automatic re-authentication phase, so this method never returns
      // normally for HTTP requests that have not timed out.
      throw are;
    }
  }

  /**
   * Set up the web stream activity to run post-authentication
   *
   */
  private void executeStartingActivity(IAuthentication aAuth) {

    String defaultActClass = "Code-";
    String defaultActName = STARTING_ACTIVITY;

    // Non null as this is obtained earlier with no exceptions
    IPRRequestor aRequestor = aAuth.getRequestor();
    String startingActivity =
        aRequestor.getRequestorPage().getString("pyOperatorStartingActivity");
    if (oLog.isDebugEnabled())
      oLog.debug("Starting activity for the operator :" + aAuth.getUserName() + " is :"
          + startingActivity);
    // Assumes the property always yields a non-null string; an empty value keeps the
    // Code-.Web-Start default.
    if (0 < startingActivity.length()) {
      // Tokenize that string to turn it into the components used at runtime
      int dotPos = startingActivity.indexOf(".");

      // Deal with no dot
      if (dotPos < 0) {
        // A name with no dot is resolved against @baseclass, e.g. "MyAct" runs @baseclass.MyAct.
        defaultActClass = "@baseclass";
        defaultActName = startingActivity;
      }
      // Deal with a leading dot, which implies base class
      else if (dotPos == 0) {
        defaultActClass = "@baseclass";
        // A leading dot also means @baseclass, e.g. ".MyAct" runs @baseclass.MyAct.
        defaultActName = startingActivity.substring(1);
      }
      // Deal with inner dot, which is classname.methodname
      else if (dotPos > 0) {
        // The split happens at the first dot only, e.g. "Data-X.Start.Run" gives class "Data-X"
        // and activity "Start.Run".
        defaultActClass = startingActivity.substring(0, dotPos);
        defaultActName = startingActivity.substring(dotPos + 1);
      }
    }
    AuthenticationUtil.runActivity(aAuth, defaultActClass, defaultActName);
  }

  /**
   * @see AuthenticationScheme
   *
   * Do-nothing stub override.
   *
   */
  public void onAuthenticationSuccess(IAuthentication aAuth,
      IAuthenticationInterface aInterface, boolean aTimedOut) {
  }

  /**
   * @see AuthenticationScheme
   */
  public boolean supportsPegaTimeout() {
    return true;
  }

  /**
   * @see AuthenticationScheme
   */
  public int getFailedLoginBias(boolean aTimedOut) {
    // Not used by default for any further biases
    return 0;
  }


  /**
   * @see AuthenticationScheme
   */
  public boolean isPriviledgedAuthActivity(String aName) {
    return false;
  }

  /**
   * @see AuthenticationScheme
   */
  public void onPreContextInitCheck(IAuthentication aAuth, Map requestorDataMap) {
    // Nothing to process
  }

  /**
   * @see AuthenticationScheme
   */
  public void setAttemptedUserName(Authentication aAuth, IAuthenticationInterface aInterface,
      boolean aTimedOut) {
    // Mirrors the credential lookup in authenticateOperator: the request parameter comes first,
    // and the header is checked only when the parameter is absent.
    String userName = null;
    if (aInterface instanceof IAuthenticateHTTP) {
      IAuthenticateHTTP hbHandle = (IAuthenticateHTTP) aInterface;
      // Pick up the credentials from query parameters.
      userName = hbHandle.getRequestParameter("UserIdentifier");
    }
    if (userName == null) {
      Map mapCredentials = aInterface.getInterfaceCredentials();
      // If we got credentials from the header, then use them. We do not
      // and will not consult both the query parameters as well as the
      // header. That would just be silly.
      if (mapCredentials != null) {
        userName = (String) mapCredentials.get("UserIdentifier");
      }
    }
    // A name already recorded on aAuth is never cleared when this request carries none.
    if (userName != null) {
      aAuth.setAttemptedUserName(userName);
    }
  }

  public int getMaxLoginAttemptsCount(boolean aTimedOut) {

    int count = defaultLoginAttemptsCount;
    try {
      String attemptCountValue = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine",
          "authentication/maxLoginAttemptsCount");
      if (null != attemptCountValue) {
        int countValue = Integer.parseInt(attemptCountValue);
        // Zero or a negative setting falls back to the default of 3, e.g. "0" gives 3 and "5"
        // gives 5.
        count = countValue <= 0 ? count : countValue;
      }

    } catch (NumberFormatException e) {
      oLog.error("You have specified an incorrect value in the Dynamic System Setting"
          + " authentication/maxLoginAttemptsCount");
    }
    return count;
  }

  @Override
  public boolean supportsPwdLockOut() {

    return true;

  }

  @Override
  public boolean shouldHonorMaxConcurrentSessions() {
    return true;
  }

}
