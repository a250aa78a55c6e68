/*
 * Authenticates operators for HTTP requests in two servlet hops. A plain-HTTP request is answered
 * with a redirect to the secure servlet over HTTPS. There the posted user name and password are
 * checked against the stored Data-Admin-Operator-ID page, and a queued Web-Redirect activity then
 * sends the browser on to the runtime servlet. getInstance keeps one instance per secure servlet
 * name in a static map and registers it with Authentication under getUniqueSchemeName. Each
 * instance remembers two ports taken from live requests, and calculateRedirect leaves the port out
 * of a URL while that port is still unknown.
 */
package com.lanritec.belvarex.authentication;

import com.lanritec.belvarex.crypto.PRCryptoImpl;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.HTTPRedirectException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.AuthenticationRequiredException;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An authentication scheme that checks a user name and a one-way encrypted
 * password against the operator's Data-Admin-Operator-ID instance.
 * 
 * This scheme performs inter-servlet redirection, as described below.
 * 
 * <h3><a id="use">Use</a></h3>
 * 
 * <b>Note that this authentication scheme may NOT be used without HTTPS
 * security.</b>
 * 
 * A request arriving over HTTP is redirected to the secure servlet. There the
 * credentials are requested and checked, and if they are accepted the request
 * is redirected to the runtime servlet.<br>
 * <br>
 * <hr>
 * <center>(HTTP request) --> (redirect to secure servlet) --> (login) --> (if
 * credentials ok, redirect to runtime servlet)</center> <hr>
 * <br>
 * 
 * <h3>Authentication</h3>
 * The authenticator performs two stages of authentication checking: the first
 * one based on the operator's user name, the second one based upon that user's
 * password.
 * 
 * Operators whose pyImportedUser field is set to true are rejected; they must
 * use external authentication.
 * 
 * Only HTTP interfaces are accepted.
 * 
 * Passwords are compared using the value returned by a call to
 * PRCrypto.encryptOneWay(String).
 * 
 * 
 * <h3><a id="init">Instantiation and Initialization</a></h3>
 * 
 * The {@link #getInstance(Map)} accepts a Map of name-value pair arguments. The
 * label <em>SecureServletName</em> names the servlet used for the secure login
 * and identifies the instance. The label <em>RuntimeServletName</em> specifies
 * the name of the servlet to which an HTTPS authenticated user is redirected.
 */

public class SchemePRSecuredBasic implements IAuthenticationScheme {

  public static final String COPYRIGHT = "Copyright (c) 2005  Example Vendor Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: SchemePRSecuredBasic.java,v 1.14 2006/06/02 21:08:12 jdoe Exp $");

  private static final LogHelper oLog = new LogHelper(SchemePRSecuredBasic.class);

  /**
   * Servlet names come from the getInstance parameters. calculateRedirect puts one of them in
   * place of the current servlet name inside the request URI when it builds a URL.
   */
  private String mSecureServletName;
  private String mRuntimeServletName;
  /**
   * The ports are learned from live requests, not configured. The HTTP port is recorded on the
   * first plain request, and the HTTPS port after the first successful HTTPS login. Both stay null
   * until then, which makes redirects omit the port.
   */
  private String mSecureServerPort; // HTTPS
  private String mRuntimeServerPort; // HTTP

  /**
   * Registry keyed by SecureServletName, so every caller naming the same secure servlet shares one
   * instance and its remembered ports.
   */
  private static final Map oConfigurations = Collections
      .synchronizedMap(new HashMap());

  /**
   * Initialize a unique PRSecuredBasic object based on the provided parameters
   * 
   * @param aParams
   *            a Map with name-value pairs of initialization parameters as
   *            described above.
   * @return a PRSecuredBasic instance wrapping the specified parameters which
   *         conforms at least to any previously provided parameters and has
   *         been registered with the authentication subsystem.
   * @throws IllegalArgumentException
   *             if the parameters or either servlet name are missing.
   */
  public static final SchemePRSecuredBasic getInstance(Map aParams) {
    // Both servlet names are required because they become URL segments, and the secure one is also
    // the registry key.
    if (aParams == null || aParams.get("SecureServletName") == null
        || aParams.get("RuntimeServletName") == null)
      throw new IllegalArgumentException(
          "PRSecuredBasic requires non-null initialization parameters");
    SchemePRSecuredBasic handle = (SchemePRSecuredBasic) oConfigurations
        .get(aParams.get("SecureServletName"));
    // A later call with an already registered SecureServletName returns the existing instance
    // unchanged, so a different RuntimeServletName in that call has no effect.
    if (handle == null) { // NOT REGISTERED YET
      handle = new SchemePRSecuredBasic((String) aParams.get("RuntimeServletName"),
          (String) aParams.get("SecureServletName"));
      oConfigurations.put(aParams.get("SecureServletName"), handle);
      // Registration happens only when the instance is first created, under the name built from
      // the secure servlet name.
      Authentication.setAuthenticationScheme(handle.getUniqueSchemeName(),
          handle);
    }
    return handle;
  }

  /**
   * Internal constructor. Does no argument checking.
   */
  private SchemePRSecuredBasic(String aRuntimeServletName,
      String aSecureServletName) {
    mSecureServletName = aSecureServletName;
    mRuntimeServletName = aRuntimeServletName;
  }

  /**
   * Performs the authentication process.
   */
  public ClipboardPage authenticateOperator(Authentication aAuth,
      IAuthenticationInterface aInterface, boolean aTimedOut) {
    String sUserName = null;
    String sPassword = null;

    ClipboardPage cpOperatorPage = null;

    // Redirects and form credentials need the HTTP interface. Any other interface ends with an
    // error note and no operator page.
    if (!(aInterface instanceof IAuthenticateHTTP)) {
      aAuth.noteAuthenticationError(
          "PRBasicSSL must be used in conjunction with HTTP requests only",
          null);
      return null;
    }

    // At this point, we have an HTTP authentication Interface
    IAuthenticateHTTP hbHandle = (IAuthenticateHTTP) aInterface;

    // Some pyActivity values are let through without credentials. For those, the method either
    // reactivates a passivated requestor and returns its existing OperatorID page, or returns null
    // without noting a failure.
    String sActivity = hbHandle.getRequestParameter("pyActivity");

    // see if we are just performing a simple action like reauth or reactivate
    // to get on with our task
    if (sActivity != null
        && aAuth.isActivityOkWithoutAuthentication(sActivity)) {

      // if the requestor was passivated, reactivate it

      if (aAuth.mRequestor.getPassivatedStateID() != null) {
        oLog.error("allowing activation of user: "
            + aAuth.mRequestor.getPassivatedStateID());
        // Reactivation restores the passivated requestor, so its stored OperatorID page can be
        // handed back as the authenticated operator.
        PRNodeImpl.activateRequestorFromPassivatePage(
            aAuth.mRequestor, null);
        return aAuth.mRequestor.getPage("OperatorID");

      }

      return null; // nothing to do here
    }

    // The request scheme picks the branch: http redirects, https checks credentials, and anything
    // else falls through to the unknown-protocol error at the end.
    String sScheme = aAuth.mRequestor.getRequestorPage().getString("pxReqScheme");

    if (sScheme.equalsIgnoreCase("http")) {
      // ----------------------------------------- PERFORM REDIRECT
      // to the secure servlet
      ClipboardPage cpRequestorPage = aAuth.mRequestor.getRequestorPage();
      // The port of the plain request is kept as the runtime port and used later to send the
      // logged-in user back.
      if (mRuntimeServerPort == null)
        // memoize
        mRuntimeServerPort = cpRequestorPage.getString("pxReqServerPort");

      String sSecureRedirect = calculateRedirect(aAuth,
          (IAuthenticateHTTP) aInterface, cpRequestorPage, mSecureServletName,
          mSecureServerPort);
      throw new HTTPRedirectException("https://"
          + sSecureRedirect.substring("http://".length()));
    } else if (sScheme.equalsIgnoreCase("https")) {
      // ------------------------------------ CHECK FOR CREDENTIALS, REDIRECT TO
      // RUNTIME IF OK
      Map mapCreds = aInterface.getInterfaceCredentials();
      // While the fail count is zero the login form is forced, even if the request already carries
      // credentials. Throwing ends this attempt.
      if (mapCreds == null || aAuth.getAuthenticationFailCount() == 0) {
        // credentials must be entered first
        aAuth.noteAuthenticationFailure("Credential entry is required");
        throw new AuthenticationRequiredException();
      } else {
        // The credential map is read under the keys UserIdentifier and Password.
        sUserName = (String) mapCreds.get("UserIdentifier");
        sPassword = (String) mapCreds.get("Password");
      }

      // now that we have credentials, check whether they authenticate

      aAuth.setAttemptedUserName(sUserName);

      // get the caller's Data-Admin-Operator-ID instance
      StringMap dbOpenMap = new HashStringMap();
      // The operator record is opened by user identifier and class. A read exception is only
      // logged and leaves the page null, which is then reported like an unknown user.
      dbOpenMap.putString("pyUserIdentifier", sUserName);
      dbOpenMap.putString("pxObjClass", "Data-Admin-Operator-ID");

      try {
        cpOperatorPage = aAuth.getThread().getDatabase().open(dbOpenMap, false);
      } catch (Exception e) {
        oLog.error("Problem reading Data-Admin-Operator-ID instance", e);
      }

      // The message given here is the same one used for a wrong password further down.
      if (cpOperatorPage == null) { // NO SUCH USER...

        aAuth
            .noteAuthenticationFailure("Login not accepted. Enter valid user ID and password.");
        return null; // abort
      }

      String sImportedUser = cpOperatorPage.getString("pyImportedUser");

      // Imported operators are rejected here whatever password they supply.
      if (sImportedUser.equalsIgnoreCase("true")) {
        aAuth.noteAuthenticationFailure(StringUtils.concat(0,
            "Error authenticating ", sUserName,
            ": This user must use external authentication."));
        return null;
      }

      // compare the one-way encrypted password with the stored one

      IPRCrypto crypto = PRCryptoImpl.getInstance();

      String sCheckPassword = sPassword;

      // Only the one-way encrypted form is compared. samePassword checks it against pyPwdCurrent,
      // and the stored user identifier must also match the entered name, ignoring case.
      sCheckPassword = crypto.encryptOneWay(sPassword);

      String dbOperPW = cpOperatorPage.getString("pyPwdCurrent");
      String dbOperNm = cpOperatorPage.getString("pyUserIdentifier");

      if (crypto.samePassword(dbOperPW, sCheckPassword)
          && dbOperNm.equalsIgnoreCase(sUserName)) {
        if (oLog.isDebugEnabled())
          oLog.debug(StringUtils.concat(0, sUserName,
              " passed internal credentials check: "));

        // ------------------------------------ Redirect to
        // SPECIFIED RUNTIME SERVLET
        ClipboardPage cpRequestorPage = aAuth.mRequestor.getRequestorPage();

        ParameterPage ppInput = new ParameterPage(); // input parameters

        // The HTTPS port of this successful login is recorded for later HTTP-to-HTTPS redirects.
        if (mSecureServerPort == null)
          // memoize
          mSecureServerPort = cpRequestorPage.getString("pxReqServerPort");

        // Success does not throw a redirect. Instead it clears the thread's queued activities,
        // queues Web-Redirect with the runtime URL as RedirectTo, and returns the operator page as
        // the authenticated operator.
        ppInput.putString("RedirectTo", calculateRedirect(aAuth,
            (IAuthenticateHTTP) aInterface, cpRequestorPage,
            mRuntimeServletName, mRuntimeServerPort));

        aAuth.getThread().clearActivityLists();
        aAuth.getThread().appendActivity(0, "Rule-Obj-HTML",
            "Code-Security", "Web-Redirect", null, ppInput);
        return cpOperatorPage;

      } else {
        aAuth
            .noteAuthenticationFailure("Login not accepted. Enter valid user ID and password.");
        return null;
      }

    }

    aAuth.noteAuthenticationError("Unknown protocol", null);
    return null;
  }

  /**
   * Overridden to distinguish between secure Basic schemes. Each unique
   * PRSecuredBasic object is guaranteed to resolve this method to a distinct
   * value and is required in canonical form as specified by
   * {@link Authentication#setAuthenticationScheme}.
   */
  public String getUniqueSchemeName() {
    // Embedding the secure servlet name keeps the name distinct per instance, matching the
    // registry key used in getInstance.
    return "<< PRSecuredBasic (" + mSecureServletName + ")" + ">>";
  }

  /**
   * Called when a Requestor is created for a new connection defined by some
   * interface.
   * 
   * @param aAuth
   *            the Authentication object which encapsulates this scheme.
   * @param aInterface
   *            the interface which will or will not be used for
   *            authentication.
   * @return true if the interface is HTTP, the request uses HTTPS and
   *         credentials are available; false otherwise.
   */
  public boolean isAuthenticatable(Authentication aAuth,
      IAuthenticationInterface aInterface) {
    if (!(aInterface instanceof IAuthenticateHTTP))
      return false;

    String sScheme = aAuth.mRequestor.getRequestorPage().getString("pxReqScheme");

    // Plain HTTP requests always report false, so the redirect in authenticateOperator is what
    // moves them to HTTPS.
    if (sScheme.equalsIgnoreCase("https")) {
      Map mapCreds = aInterface.getInterfaceCredentials();
      if (mapCreds != null)
        return true;
    }
    return false;
  }

  /**
   * Notification of Authentication impending. Queues the login page.
   * 
   * @param aAuth
   *            the Authentication object which encapsulates this scheme.
   */
  public void onPresentAuthentication(Authentication aAuth) {
    // Queues the Web-Login-SecuredBasic HTML rule with empty parameters, which is the same
    // activity queued after a failure.
    aAuth.getThread().appendActivity(0, "Rule-Obj-HTML",
        "Code-Security", "Web-Login-SecuredBasic", null, new ParameterPage());
  }

  /**
   * Notification of Authentication failure. Queues the login page again for
   * HTTP requests that have not timed out.
   * 
   * @param aAuth
   *            the Authentication object which encapsulates this scheme.
   */
  public void onAuthenticationFailure(Authentication aAuth,
      IAuthenticationInterface aInterface, boolean aTimedOut) {
    if (aInterface instanceof IAuthenticateHTTP) {
      // After a timeout nothing is queued.
      if (!aTimedOut)
        aAuth.getThread().appendActivity(0, "Rule-Obj-HTML",
            "Code-Security", "Web-Login-SecuredBasic", null, new ParameterPage());
    }
  }

  /**
   * Notification of Authentication success. Redirects HTTP requests that have
   * not timed out to the runtime servlet once its port is known.
   * 
   * @param aAuth
   *            the Authentication object which encapsulates this scheme.
   */
  public void onAuthenticationSuccess(Authentication aAuth,
      IAuthenticationInterface aInterface, boolean aTimedOut) {
    if (aInterface instanceof IAuthenticateHTTP) {
      // Without a known runtime port, which is learned only from a plain HTTP request, no redirect
      // is raised and the success passes without one.
      if (!aTimedOut && mRuntimeServerPort != null)
        throw new HTTPRedirectException(calculateRedirect(aAuth,
            (IAuthenticateHTTP) aInterface,
            aAuth.mRequestor.getRequestorPage(), mRuntimeServletName,
            mRuntimeServerPort));

    }
  }

  /*
   * Compute the new URL for the redirect.
   */
  private static String calculateRedirect(Authentication aAuth,
      IAuthenticateHTTP aInterface, ClipboardPage aRequestorPage,
      String aNewServlet, String aOnPort) {
    // -------- compute new URL for redirect
    String sServletContext = aRequestorPage.getString("pxReqURI");

    String sOperationServletName = aRequestorPage.getString("pxReqServletName");

    // replace the servlet name in the URI with the new one, keeping anything
    // that follows it
    int nServletNameStart = sServletContext.indexOf(sOperationServletName);
    // If the servlet name is not in the URI, an error is noted and the URI is used unchanged.
    if (nServletNameStart == -1)
      aAuth.noteAuthenticationError(
          "ASSERTION FAILURE: Missing servlet name from calculated URI", null);
    else {
      // Whatever follows the servlet name, such as a path suffix, is kept after the new name.
      String sSuffix = "";
      // here we compute any additional string as an offset if present
      if ((nServletNameStart + sOperationServletName.length()) != sServletContext
          .length()) {
        sSuffix = sServletContext.substring(nServletNameStart
            + sOperationServletName.length());
      }

      sServletContext = new StringBuffer().append(
          sServletContext.substring(0, nServletNameStart)).append(aNewServlet)
          .append(sSuffix).toString();
    }

    // The port and its colon are both left out when aOnPort is null. The query string is always
    // appended after '?'.
    String sNewURL = StringUtils.concat(0, "http://", aRequestorPage
        .getString("pxReqServer"), aOnPort == null ? "" : ":",
        aOnPort == null ? "" : aOnPort, sServletContext, "?", aInterface
        .getQueryString());

    return sNewURL;
  }
}
