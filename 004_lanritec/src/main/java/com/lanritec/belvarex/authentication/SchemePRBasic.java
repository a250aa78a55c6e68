/*
 * Authenticates an operator by user identifier and password, taken from HTTP request parameters
 * when present and otherwise from the interface credentials map. isAuthenticatable tells the
 * caller whether either source holds enough to try. authenticateOperator reads the values and
 * hands them to the Authentication object for validation. onPresentAuthentication and
 * onAuthenticationFailure queue the Web-Login HTML activity to show the login form again. A single
 * private instance is shared, and getInstance registers it with Authentication under its scheme
 * name on the first call only, guarded by the class lock.
 */
package com.lanritec.belvarex.authentication;

import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.AuthenticationRequiredException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.Map;

public class SchemePRBasic implements IAuthenticationScheme
  {
    /**
     * Used only to record the activation of a passivated requestor on the no-authentication path.
     */
    private static final LogHelper oLog = new LogHelper(SchemePRBasic.class);
    /**
     * getInstance uses this name as the registry key, so changing it changes the entry under which
     * the instance is registered.
     */
    private static final String BELVAREX_SERVICE_NAME = "<<belvarex-internal>>";

    public String getUniqueSchemeName()
      {
        return BELVAREX_SERVICE_NAME;
      }

    /**
     * @return true if this is an HTTP request with a UserIdentifier parameter and a Password or
     * encryptedPassword parameter, or if the interface credentials contain both UserIdentifier and Password.
     */
    public boolean isAuthenticatable(Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
      {
        // The request parameters are checked first. An encrypted password alone is enough here, so
        // UserIdentifier=u1 with only encryptedPassword set returns true at once.
        if (aInterface instanceof IAuthenticateHTTP)
          {
            IAuthenticateHTTP hbHandle = (IAuthenticateHTTP) aInterface;
            String sUserName = hbHandle.getRequestParameter("UserIdentifier");
            String sPassword = hbHandle.getRequestParameter("Password");
            String sEncyptedPassword = hbHandle.getRequestParameter("encryptedPassword");
            if (sUserName != null && (sPassword != null || sEncyptedPassword != null))
              {
                return true;
              }
          }
        // if this is not an HTTP request or we didn't find parameters to check, then look into the interface
        // credentials
        Map mapCredentials = aInterface.getInterfaceCredentials();
        // regardless, if we have user identifier and password specified, return true
        if (mapCredentials != null)
          if (mapCredentials.containsKey("UserIdentifier") && mapCredentials.containsKey("Password"))
            return true;
        // return false if we couldn't get either location's relevant information
        return false;
      }

    /**
     * Read the operator's credentials from the request or the interface and validate them. For activities
     * that need no authentication, a passivated requestor is activated instead.
     */

    public ClipboardPage authenticateOperator(Authentication aAuth, IAuthenticationInterface aInterface,
            boolean aTimedOut)
      {
        // All three stay null unless a source supplies them. The encrypted password is only ever
        // read from the request, so the credentials-map and non-HTTP paths always pass null for
        // it.
        String sUserName = null;
        String sPassword = null;
        String sEncryptedPassword = null;

        // if we are an HTTP connection, then get the username from the request parameters
        if (aInterface instanceof IAuthenticateHTTP)
          {
            IAuthenticateHTTP hbHandle = (IAuthenticateHTTP) aInterface;
            String sActivity = hbHandle.getRequestParameter("pyActivity");
            // Activities on the no-authentication list skip credential checks entirely. A
            // passivated requestor is reactivated and its OperatorID page is returned. Otherwise
            // null is returned and no operator is set.
            if (sActivity != null && Authentication.isActivityOkWithoutAuthentication(sActivity))
              {
                if (aAuth.mRequestor.getPassivatedStateID() != null)
                  {
                    oLog.error("allowing activation of user: " + aAuth.mRequestor.getPassivatedStateID());
                    PRNodeImpl.activateRequestorFromPassivatePage(aAuth.mRequestor, null);
                    return aAuth.mRequestor.getPage("OperatorID");
                  }
                else
                  return null;
              }

            // Request parameters take precedence. The map is consulted only when the request has
            // no UserIdentifier, and then the map's Password, possibly null, replaces the
            // request's password while any request encryptedPassword is kept.
            sUserName = hbHandle.getRequestParameter("UserIdentifier");
            sPassword = hbHandle.getRequestParameter("Password");

            // get the encrypted password, if any
            sEncryptedPassword = hbHandle.getRequestParameter("encryptedPassword");

            // If there is no user name parameter, fall back to the interface credentials
            if (sUserName == null)
              {
                Map mapCredentials = hbHandle.getInterfaceCredentials();
                if (mapCredentials != null)
                  {
                    sUserName = (String) mapCredentials.get("UserIdentifier");
                    sPassword = (String) mapCredentials.get("Password");
                  }
              }

            // With no user name from either source, AuthenticationRequiredException is thrown
            // instead of calling validation with null.
            if (sUserName == null)
              throw new AuthenticationRequiredException();
          }
        else
          {
            // we are not HTTP so we must have been handed credentials
            Map mapCreds = aInterface.getInterfaceCredentials();
            // Only the map is read on this path, so the encrypted password passed to validation
            // stays null.
            sUserName = (String) mapCreds.get("UserIdentifier");
            sPassword = (String) mapCreds.get("Password");

            if (sUserName == null)
              throw new AuthenticationRequiredException();
          }

        // now validate the credentials
        aAuth.setAttemptedUserName(sUserName);
        // The attempted user name is set just above, before validation, so it is recorded whether
        // or not validation succeeds. Validation takes the encrypted password before the plain
        // one, and the operator page it returns, possibly null, is passed straight back.
        ClipboardPage operPage = aAuth.validatePegaCredentials(sUserName, sEncryptedPassword, sPassword);
        return operPage;
      }

    public void onPresentAuthentication(Authentication aAuth)
      {
        // Queues the Code-Security Web-Login HTML rule with an empty parameter page.
        // onAuthenticationFailure queues the same rule again.
        aAuth.getThread().appendActivity(
                0,
                "Rule-Obj-HTML",
                "Code-Security",
                "Web-Login", null,
                new ParameterPage());
      }

    public void onAuthenticationSuccess(Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
      {
        // nothing needed for this scheme
      }

    public void onAuthenticationFailure(Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
      {
        // Non-HTTP and timed-out failures queue nothing, so the login form is shown again only
        // after an HTTP attempt that failed without a timeout.
        if ((aInterface instanceof IAuthenticateHTTP) && !aTimedOut)
          {
            // go back to the login screen
            aAuth.getThread().appendActivity(
                    0,
                    "Rule-Obj-HTML",
                    "Code-Security",
                    "Web-Login", null,
                    new ParameterPage());
          }
      }

    public boolean supportsPegaTimeout()
      {
        return true;
      }

    /**
     * Returns 0 whether or not the session timed out, whereas the secured scheme returns 1.
     */
    public int getFailedLoginBias(boolean aTimedOut)
      {
        return 0;
      }

    /**
     * Return true if the name aName is an activity name that is allowed to run without authentication. Always false in this scheme.
     */
    public boolean isPriviledgedAuthActivity(String aName)
      {
        return false;
      }

    /**
     * Created eagerly when the class loads. gRegisterScheme records whether it still has to be
     * registered.
     */
    private static final SchemePRBasic gInstance = new SchemePRBasic();
    private static boolean gRegisterScheme = true;

    /**
     * Being synchronized, this method lets only the first caller register the instance. Later
     * calls just return it.
     */
    public static synchronized SchemePRBasic getInstance()
      {
        if (gRegisterScheme)
          {
            Authentication.setAuthenticationScheme(gInstance.getUniqueSchemeName(), gInstance);
            gRegisterScheme = false;
          }
        return gInstance;
      }

    /**
     * Private, so gInstance is the only instance that can exist.
     */
    private SchemePRBasic()
      {
      }

    public static final String COPYRIGHT = "Copyright (c) 2005  Acme Software Corp.";
    /**
     * Registers the id string with ModuleVersion during class initialisation.
     */
    public static final String VERSION = ModuleVersion.register("$Id: SchemePRBasic.java,v 1.21 2006/12/20 22:00:37 jdoe Exp $");
  }
