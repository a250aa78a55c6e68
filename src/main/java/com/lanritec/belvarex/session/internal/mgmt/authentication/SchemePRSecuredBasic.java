/*
 * Moves a browser login from a runtime servlet to a secure one and back. A plain-http request is
 * redirected to the same URI on https with the secure servlet name swapped in. The https side
 * validates the interface credentials, and a successful login redirects to the runtime servlet
 * once that servlet's port is known. One instance is kept per secure servlet name in a shared
 * synchronized map and is registered with Authentication when created. calculateRedirect builds
 * each redirect URL by replacing the servlet name in the request URI and appending the original
 * query string.
 */
package com.lanritec.belvarex.session.internal.mgmt.authentication;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.HTTPRedirectException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.AuthenticationRequiredException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticateHTTP;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationInterface;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SchemePRSecuredBasic extends AuthenticationScheme
  {
    private static final LogHelper oLog = new LogHelper(SchemePRSecuredBasic.class);
    private String mSecureServletName;
    private String mRuntimeServletName;
    private String mSecureServerPort;
    /**
     * Set from the pxReqServerPort of the first http request that reaches the redirect step, and
     * never reset afterwards. It is shared by all later requests through this instance.
     */
    private String mRuntimeServerPort;
    /**
     * Maps each SecureServletName value to its scheme, so configurations that share a secure
     * servlet name share one instance whatever their runtime servlet name.
     */
    private static final Map oConfigurations = Collections.synchronizedMap(new HashMap());
    
    private SchemePRSecuredBasic(String aRuntimeServletName, String aSecureServletName)
      {
        mSecureServletName      = aSecureServletName;
        mRuntimeServletName     = aRuntimeServletName;
      }

    /**
     * A null map or a missing servlet name throws IllegalArgumentException. With SecureServletName
     * s and RuntimeServletName r, the first call creates and registers the scheme "<<
     * PRSecuredBasic (s)>>". A later call with s and r2 returns that same instance, which still
     * uses r.
     */
    public static final SchemePRSecuredBasic getInstance(Map aParams)
      {
        if ((aParams==null) ||
	    (aParams.get("SecureServletName") == null) ||
	    (aParams.get("RuntimeServletName") == null))
	  throw new IllegalArgumentException("PRSecuredBasic requires non-null initialization parameters");

        SchemePRSecuredBasic handle =
	  (SchemePRSecuredBasic) oConfigurations.get(aParams.get("SecureServletName"));
	if (handle == null)
	  {
	    handle =
	      new SchemePRSecuredBasic((String) aParams.get("RuntimeServletName"),
			               (String) aParams.get("SecureServletName"));
            oConfigurations.put(aParams.get("SecureServletName"), handle);
            Authentication.setAuthenticationScheme(handle.getUniqueSchemeName(), handle);
	  }
	return handle;
      }

    /**
     * The scheme for these servlet names, registered with the scheme registry as well.
     */
    public static final SchemePRSecuredBasic getInstance(Map aParams, SchemeRegistryFactory aSchemeFactory)
      {
        // The scheme registry is told about the scheme on every call, even when getInstance
        // returned a cached instance.
        SchemePRSecuredBasic handle = getInstance(aParams);
        aSchemeFactory.registerScheme(handle.getUniqueSchemeName(), handle);
        return handle;
      }

    public ClipboardPage authenticateOperator(IAuthentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut, IExecutable context)
      {
        String sUserName = null;
        String sPassword = null;

        // only HTTP requests are handled by this scheme
        if (aInterface instanceof IAuthenticateHTTP)
          {
            IAuthenticateHTTP hbHandle = (IAuthenticateHTTP) aInterface;

            // do nothing for the special case startup activity
            String sActivity = hbHandle.getRequestParameter("pyActivity");
            // This is the same bypass as in the basic scheme. Listed activities reactivate a
            // passivated requestor and return its OperatorID page, or return null.
            if (sActivity != null && Authentication.isActivityOkWithoutAuthentication(sActivity))
              {
                IPRRequestor requestor = aAuth.getRequestor();
                if (requestor.getPassivatedStateID() != null) 
                  {
                    oLog.error("allowing activation of user: " + requestor.getPassivatedStateID());
                    PRNodeImpl.getInstance().activateRequestorFromPassivatePage(requestor, null);
                    return requestor.getPage("OperatorID");
                  }
                else return null;
              }

            // get the scheme of the request
            String sScheme = aAuth.getRequestor().getRequestorPage().getString("pxReqScheme");
            // pxReqScheme must be present. http leads to a redirect, https to a credential check,
            // and any other value to a noted error and a null result.
            if (sScheme.equalsIgnoreCase("http"))
              {
                // if http then construct the URL of the secure servlet and throw an exception
                // so that the request is redirected there
                ClipboardPage cpRequestorPage = aAuth.getRequestor().getRequestorPage();
                // The port is captured only once, so later http requests on other ports do not
                // change it.
                if (mRuntimeServerPort == null)
                  mRuntimeServerPort = cpRequestorPage.getString("pxReqServerPort");
                String sSecureRedirect = calculateRedirect(aAuth, (IAuthenticateHTTP) aInterface,
                                                           cpRequestorPage, mSecureServletName, mSecureServerPort);
                throw new HTTPRedirectException("https://" + sSecureRedirect.substring("http://".length()));
              }
              // if we are here then we are HTTPS
            else if (sScheme.equalsIgnoreCase("https"))
              {
                Map mapCreds = aInterface.getInterfaceCredentials();
                // Credentials are validated only when a map exists and the fail count is not zero.
                // For example, with a map present and a fail count of 0, a failure is noted and
                // AuthenticationRequiredException asks for credential entry.
                if ((mapCreds != null) && (aAuth.getAuthenticationFailCount() != 0))
                  {
                    sUserName = (String) mapCreds.get("UserIdentifier");
                    sPassword = (String) mapCreds.get("Password");
                    aAuth.setAttemptedUserName(sUserName);
                    // Here the map's password goes in the second argument position and null in the
                    // third.
                    ClipboardPage operPage = aAuth.validatePegaCredentials(sUserName, sPassword, null);
                    // The redirect-required flag is set to aTimedOut.
                    if (aInterface instanceof IAuthenticateHTTP)
                      ((IAuthenticateHTTP) aInterface).setRedirectRequired(aTimedOut);
                    return operPage;
                  }
                // if the scheme is https then throw an AuthenticationRequiredException
                aAuth.noteAuthenticationFailure("Credential entry is required");
                throw new AuthenticationRequiredException();
              }
            else
              {
                // Unknown scheme, bail
                aAuth.noteAuthenticationError("Unknown protocol", null);
                return null;
              }
          }
        else
          {
            aAuth.noteAuthenticationError("PRSecuredBasic must be used in conjunction with HTTP requests only", null);
            return null;
          }
      }


    public String getUniqueSchemeName()
      {
        // Includes the secure servlet name, so each instance cached by getInstance registers under
        // its own key.
        return "<< PRSecuredBasic (" + mSecureServletName + ")>>";
      }

    /**
     * @return true if this is an HTTP request using https AND interface credentials are present.
     */
    public boolean isAuthenticatable(IAuthentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
      {
        if ( aInterface instanceof IAuthenticateHTTP)
          {
            // always use protocol to decide for redirect if http to https, signal authentication if on https already
            String sScheme = aAuth.getRequestor().getRequestorPage().getString("pxReqScheme");
            // An http request is never authenticatable here. On https only the presence of the
            // credentials map is tested, not its contents.
            if (sScheme.equalsIgnoreCase("https"))
              {
	        Map mapCreds = aInterface.getInterfaceCredentials();
		if (mapCreds != null) return true;
              }
          }
        return false;
      }

    public void onAuthenticationSuccess(IAuthentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
      {
	if (aInterface instanceof IAuthenticateHTTP)
	  {
	    // The redirect back to the runtime servlet happens only after an http request through this
	    // instance has set the runtime port. It is signalled by throwing HTTPRedirectException.
	    if (mRuntimeServerPort != null)
	      throw new HTTPRedirectException(calculateRedirect(aAuth, (IAuthenticateHTTP)aInterface,
						                aAuth.getRequestor().getRequestorPage(),
						                mRuntimeServletName, mRuntimeServerPort));
	  }
        
      }

    public void onPresentAuthentication(IAuthentication aAuth)
      {
        // Queues the Web-Login-SecuredBasic form, the same rule onAuthenticationFailure queues
        // after a failure without a timeout.
        aAuth.getThread().appendActivity(
                0,
                "Rule-Obj-HTML",
                "Code-Security",
                "Web-Login-SecuredBasic", null,
                new ParameterPage());
      }

    public void onAuthenticationFailure(IAuthentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
      {
        if ((aInterface instanceof IAuthenticateHTTP) && !aTimedOut)
          {
            // go back to the login screen
            aAuth.getThread().appendActivity(
                0,
                "Rule-Obj-HTML",
                "Code-Security",
                "Web-Login-SecuredBasic", null,
                new ParameterPage());
          }
      }

    public boolean supportsPegaTimeout()
      {
        return true;
      }

    public int getFailedLoginBias(boolean aTimedOut)
      {
	// Returns 1 whatever aTimedOut is, whereas the other schemes return 0.
	return 1;
      }

    private static String calculateRedirect(IAuthentication aAuth, IAuthenticateHTTP aInterface,
                                            ClipboardPage aRequestorPage,
                                            String aNewServlet, String aOnPort)
      {
        String sServletContext = aRequestorPage.getString("pxReqURI");
        String sOperationServletName = aRequestorPage.getString("pxReqServletNameReal");
        int nServletNameStart = sServletContext.indexOf(sOperationServletName);
        // indexOf finds the first occurrence of the servlet name. If the name is absent, an error
        // is noted but the unchanged URI is still used to build the URL.
        if (nServletNameStart == -1)
          {
            aAuth.noteAuthenticationError("ASSERTION FAILURE: Missing servlet name from calculated URI", null);
          }
        else
          {
            String sSuffix = "";
	    // The suffix stays empty when the servlet name ends the URI, so nothing follows the new
	    // name.
	    if (nServletNameStart + sOperationServletName.length() != sServletContext.length())
              sSuffix = sServletContext.substring(nServletNameStart + sOperationServletName.length());
	    sServletContext = sServletContext.substring(0, nServletNameStart) + aNewServlet + sSuffix;
          }
        String sNewURL = StringUtils.concat(
		0,
		"http://",
		aRequestorPage.getString("pxReqServer"),
		aOnPort == null ? "" : ":", aOnPort, sServletContext, "?",
		aInterface.getUnmodifiedQueryString());
        return sNewURL;
      }

    /**
     * Return true if the name aName is an activity name that is allowed to run
     * without authentication. Always false in this scheme.
     */
    public boolean isPriviledgedAuthActivity(String aName)
      {
        return false;
      }

    public void onPreContextInitCheck(IAuthentication aAuth, Map aRequestorDataMap)
      {
      }

    /**
     * The attempted user is the one named in the interface credentials.
     */
    public void setAttemptedUserName(Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
      {
        // The attempted name is set only when the credentials contain a non-null UserIdentifier.
        // Otherwise any earlier value is left as it was.
        Map mapCreds = aInterface.getInterfaceCredentials();
        if (mapCreds != null && mapCreds.get("UserIdentifier") != null)
          aAuth.setAttemptedUserName((String) mapCreds.get("UserIdentifier"));
      }

    public int getMaxLoginAttemptsCount(boolean aTimedOut)
      {
        // Returns defaultLoginAttemptsCount whether or not the session timed out.
        return defaultLoginAttemptsCount;
      }

    public boolean supportsPwdLockOut()
      {
        return true;
      }

    public boolean shouldHonorMaxConcurrentSessions()
      {
        return true;
      }

	public static final String COPYRIGHT = "Copyright (c) 2005  Acme Software Corp.";
	/**
	 * Registers the id string with ModuleVersion during class initialisation.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: SchemePRSecuredBasic.java,v 1.23 2006/12/20 22:00:38 jdoe Exp $");
  }
