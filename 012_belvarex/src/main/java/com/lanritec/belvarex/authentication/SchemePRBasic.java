/*
 * Implements the built-in username and password login as a singleton that registers itself with
 * Authentication the first time getInstance is called. isAuthenticatable reports whether a user
 * name and a plain or hashed password are available, either as HTTP request parameters or in the
 * interface's credential map. authenticateOperator gathers the same credentials, loads the user's
 * Data-Admin-Operator-ID record, refuses imported users, and compares the stored password hash
 * with the supplied or computed hash. Every rejected path notes a reason on aAuth and returns
 * null. The presentation and failure callbacks queue the Web-Login screen so credentials can be
 * entered again.
 */
package com.lanritec.belvarex.authentication;

import com.lanritec.belvarex.crypto.PRCryptoImpl;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.AuthenticationRequiredException;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Map;

/**
 * The BelvaRex internal authentication scheme
 *
 */
public class  SchemePRBasic implements IAuthenticationScheme
{
    public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: SchemePRBasic.java,v 1.15 2006/06/02 21:08:12 jdoe Exp $");
    
    private static final LogHelper oLog = new LogHelper(SchemePRBasic.class);
    
    // Unique name of this scheme.
    private static final String BELVAREX_SERVICE_NAME = "<<belvarex-internal>>";

    /** The only instance. */
    private static final  SchemePRBasic gInstance = new  SchemePRBasic();

    /** Only register once. */
    private static boolean gRegisterScheme = true;

    /**
     * Returns the singleton instance. Provides implementation and client access
     * to the singleton instance.
     */
    public static synchronized  SchemePRBasic getInstance()
    {
        // Lazy registration of the authentication scheme.
        if (gRegisterScheme)
        {
            // Register the singleton authentication scheme, using its unique name as the "key name".
            Authentication.setAuthenticationScheme(gInstance.getUniqueSchemeName(),  gInstance);
            // Clearing the flag while holding the class lock means later calls skip registration
            // and just return the instance; nothing ever sets the flag back to true.
            gRegisterScheme = false;
        }

        return gInstance;
    }

    /**
     * Constructor. Private to enforce singleton behaviour.
     */
    private SchemePRBasic() {}

    /** See IAuthenticationScheme.getUniqueSchemeName() */
    public String getUniqueSchemeName()
    {
        // getInstance registers the instance under this name.
        return BELVAREX_SERVICE_NAME;
    }

    /** See IAuthenticationScheme.authenticateOperator(). */
    public ClipboardPage authenticateOperator(Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
    {
        // Handle input of Operator name and password
        String sUserName = null;
        String sPassword = null;
        String sEncyptedPassword = null;

        // HTTP requests are checked for exempt activities and request parameters first, while any
        // other interface must supply everything through its credential map.
        if(aInterface instanceof IAuthenticateHTTP)
        {
            // Try to get the standard pyUserIdentifier and Password parameters from an HTTP request
            IAuthenticateHTTP hbHandle = (IAuthenticateHTTP)aInterface;

            // Activities that are acceptable without authentication skip the credentials check.
            String sActivity = hbHandle.getRequestParameter("pyActivity");
            // An exempt activity skips the credential check entirely; the method returns either
            // the reactivated requestor's OperatorID page or null, and in neither case notes a
            // failure.
            if (sActivity != null && aAuth.isActivityOkWithoutAuthentication(sActivity)) 
            {
                // Reactivate a passivated requestor, if there is one.
                if(aAuth.mRequestor.getPassivatedStateID() != null){
                    oLog.error("allowing activation of user: " + aAuth.mRequestor.getPassivatedStateID());
                    // Restores the passivated requestor so that its existing OperatorID page can
                    // be returned as the authenticated operator without checking a password.
                    PRNodeImpl.activateRequestorFromPassivatePage(aAuth.mRequestor, null);
                    
                    return aAuth.mRequestor.getPage("OperatorID");
                }
                    
                return null;
            }
            sUserName = hbHandle.getRequestParameter("UserIdentifier");
            sPassword = hbHandle.getRequestParameter("Password");
            // A client may send a password that is already hashed; it is read only from request
            // parameters and never from the credential map.
            sEncyptedPassword = hbHandle.getRequestParameter("encryptedPassword");
            // The credential map is consulted only when the UserIdentifier parameter is absent, so
            // a request parameter always takes precedence over the map.
            if (sUserName == null) 
            {
                // failing to get it from the parameter collection might indicate that it is in an
                // interface specific location, like for example a connector's credentials map.
                Map mapCredentials = hbHandle.getInterfaceCredentials();
                
                if (mapCredentials != null) {
                    sUserName = (String) mapCredentials.get("UserIdentifier");
                    sPassword = (String) mapCredentials.get("Password");
                }
            }

            if (sUserName == null)
            {
                // When neither source yields a user name, an exception is thrown instead of
                // returning null, so noteAuthenticationFailure is not called.
                throw new AuthenticationRequiredException();
            }
        }
        else
        {
            // Here getInterfaceCredentials must return a map; only UserIdentifier is required, and
            // Password may be missing.
            Map mapCreds = aInterface.getInterfaceCredentials();
            sUserName = (String)mapCreds.get("UserIdentifier");
            sPassword = (String)mapCreds.get("Password");
            if (sUserName == null)
            {                      
                throw new AuthenticationRequiredException();
            }
        }

        // Note which user we are presently trying to attempt an authentication for.
        aAuth.setAttemptedUserName(sUserName);

        ClipboardPage operPage = null;
        // The open keys select the operator record by user identifier and by the
        // Data-Admin-Operator-ID class.
        StringMap dbOpenMap = new HashStringMap();        
        dbOpenMap.putString("pyUserIdentifier", sUserName);
        dbOpenMap.putString("pxObjClass", "Data-Admin-Operator-ID");
        try
        {
        	operPage = aAuth.getThread().getDatabase().open (dbOpenMap, false);
        }
        catch (Exception e)
        {
        	// A read error is logged and then dropped, so operPage stays null and the user gets
        	// the same generic message as for an unknown ID.
        	oLog.error("Problem reading Data-Admin-Operator-ID instance", e);
        }
        
        if (operPage == null)
        {
            aAuth.noteAuthenticationFailure("Login not accepted. Enter valid user ID and password.");
            return null;
        }
       
        String sImportedUser = operPage.getString("pyImportedUser");
        // Operators flagged as imported are refused whatever password they send. The match ignores
        // case, so "TRUE" is also refused.
        if(sImportedUser.equalsIgnoreCase("true"))
        {
            aAuth.noteAuthenticationFailure(StringUtils.concat(0, "Error authenticating ", sUserName, ": This user must use external authentication."));
            return null;
        }                

  
        // Get crypto algorithm service to encrypt any passed password and compare to the password on file.
        // User may have provided a password or a password digest.
        IPRCrypto crypto = PRCryptoImpl.getInstance();

        // If the password hash was passed use it. Otherwise hash the given password.
        String sCheckPassword = sEncyptedPassword ; 
        // Example: if encryptedPassword is absent or empty and Password is "abc", the hash to
        // check becomes encryptOneWay("abc"). If encryptedPassword is "h1", then "h1" is compared
        // as it is and Password is ignored.
        if (sCheckPassword == null || sCheckPassword.length() == 0)
        {
            sCheckPassword = sPassword;
            sCheckPassword = crypto.encryptOneWay(sPassword);
        }     

        String dbOperPW = operPage.getString("pyPwdCurrent");
        String dbOperNm = operPage.getString("pyUserIdentifier");
        // Both the stored hash and the stored identifier must match. The identifier comparison
        // ignores case, so a record holding "Ann" passes for the entered name "ann".
        if (!crypto.samePassword(dbOperPW, sCheckPassword) || !dbOperNm.equalsIgnoreCase(sUserName))
        {
            // Record the failed authentication attempt.
            aAuth.noteAuthenticationFailure("Login not accepted. Enter valid user ID and password.");
            return null;
        }

        if (oLog.isDebugEnabled())
        {
            oLog.debug(StringUtils.concat(0, sUserName, " passed internal credentials check: "));
        }

        // Returning the operator page signals success; every rejection above returns null after
        // noting a reason.
        return operPage;
    }

    /** See IAuthenticationScheme.isAuthenticatable(). */
    public boolean isAuthenticatable(Authentication aAuth, IAuthenticationInterface aInterface)
    {
        String sUserName = null;
        String sPassword = null;
        String sEncyptedPassword = null;

        // Handle input of Operator name and password
        if(aInterface instanceof IAuthenticateHTTP)
        {
            IAuthenticateHTTP hbHandle = (IAuthenticateHTTP)aInterface;
            sUserName = hbHandle.getRequestParameter("UserIdentifier");
            sPassword = hbHandle.getRequestParameter("Password");
            sEncyptedPassword = hbHandle.getRequestParameter("encryptedPassword");
            // This check needs a user name plus either the plain or the hashed password. Request
            // parameters are tried before the credential map below.
            if (sUserName !=  null && (sPassword != null || sEncyptedPassword != null)) // Does a password parameter exist?
            {
                return true; // Yes, we can do a username/password based authentication based on the request parameters.
            }    
        }

        // Maybe an interface-specific credential map has been provided.
        Map mapCredentials = aInterface.getInterfaceCredentials();
        // Both keys must be present, but their values may still be null; this method only checks
        // that the entries exist.
        if (mapCredentials != null && mapCredentials.containsKey("UserIdentifier") && mapCredentials.containsKey("Password"))
        {
            return true; // yes, we can do a username/password based authentication based on the interface-specific credentials.
        }

        return false; // no, we can't use this scheme, but maybe some other scheme can.

    }

    /** See IAuthenticationScheme.onPresentAuthentication() */
    public void onPresentAuthentication(Authentication aAuth)
    {
        // Tell the client to present a screen to capture the users name and password
        aAuth.getThread().appendActivity(0, "Rule-Obj-HTML", "Code-Security", "Web-Login", null, new ParameterPage());
    }

    /** See IAuthenticationScheme.onAuthenticationFailure() */
    public void onAuthenticationFailure (Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
    {
        // Tell the client to present a screen that will cause the user to re-enter their name and password
        // Unless, of course, the authentication failed due to a timeout.

        if(!aTimedOut && aInterface instanceof IAuthenticateHTTP)
        {
            // Display the login screen again
            aAuth.getThread().appendActivity(0, "Rule-Obj-HTML", "Code-Security", "Web-Login", null, new ParameterPage());
        }
    }

    /** See IAuthenticationScheme.onAuthenticationSuccess() */
    public void onAuthenticationSuccess (Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
    {
    }
}
