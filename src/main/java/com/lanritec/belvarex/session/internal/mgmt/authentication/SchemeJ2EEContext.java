/*
 * Login scheme that relies on the application container: the operator is the principal the
 * container has already authenticated. That principal is read from pxSessionContext on the
 * requestor page, as the web user principal or else the EJB caller principal. authenticateOperator
 * passes it as UserPrincipal to the Data-Admin-Operator-ID.EstablishOperator activity, which fills
 * a new operator page; errors, or messages left on the page, become a failure and a null result.
 * The single instance registers itself with Authentication when the class loads, and most
 * callbacks do nothing, since passwords and lockout belong to the container.
 */
package com.lanritec.belvarex.session.internal.mgmt.authentication;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticateHTTP;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthenticationInterface;

import java.util.Map;

/**
  * Authenticates using the principal supplied by the J2EE container.
  */
public class SchemeJ2EEContext extends AuthenticationScheme
{
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Co.";
	public static final String VERSION = ModuleVersion.register("$Id: SchemeJ2EEContext.java,v 1.18 2006/12/20 22:00:38 devuser Exp $");
	private static final  LogHelper oLog = new LogHelper(com.lanritec.belvarex.session.internal.mgmt.authentication.SchemeJ2EEContext.class);

	/**
	 * Registration key; it must differ from every other scheme's name.
	 */
	private static final String SCHEME_ID = "<< J2EE Context >>";
	private static final SchemeJ2EEContext oGlobal;

	static
	{
		// Runs once when the class loads; the instance is created before it is registered, so the
		// registry never receives null.
		oGlobal = new SchemeJ2EEContext();
		Authentication.setAuthenticationScheme(oGlobal.getUniqueSchemeName(), oGlobal);
	}
	
    /**
	  * Returns the singleton instance, which is registered with Authentication
	  * when the class is loaded.
	  */
	public static IAuthenticationScheme getInstance() { return oGlobal; }

    /**
	  * Returns a string that uniquely identifies this scheme.
	  */
    public String getUniqueSchemeName() { return SCHEME_ID; }

	/**
	  * Returns flag signifying whether the IAuthenticationInterface can be authenticated against
	  * by this scheme.  Always returns "true".
	  */
	public boolean isAuthenticatable(IAuthentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut) { return true; }
    
    /**
	  * Authenticates the User based on IAuthenticationInterface.
	  */
	public ClipboardPage authenticateOperator(IAuthentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut, IExecutable context)
	{
		ClipboardPage cpOperator = null;

		// After a timeout, an OperatorID page already on the thread is reused without running the
		// activity again; without one, authentication proceeds as for a new session.
		if ( aTimedOut )
		{
			cpOperator = aAuth.getThread().getPage("OperatorID");
			if ( cpOperator != null ) return cpOperator;
		}

		ClipboardProperty propPrincipal = getContainerPrincipal(aAuth.getRequestor().getRequestorPage());
		// An empty principal counts as none and leads to the failure branch.
		if ( propPrincipal != null && !propPrincipal.getStringValue().equals("") )
		{
			// check for a predetermined activity that requires NO authentication either.
			if ( aInterface instanceof IAuthenticateHTTP )
			{
				IAuthenticateHTTP hbHandle = (IAuthenticateHTTP) aInterface;
				String sActivity = hbHandle.getRequestParameter("pyActivity");
				// A request for an activity allowed without authentication gets null back, with no
				// failure noted.
				if ( sActivity != null && Authentication.isActivityOkWithoutAuthentication(sActivity) )
				{
					return null;
				}
			}

			String sPrincipal = propPrincipal.getStringValue();

			// The attempted user is recorded before the lookup, so a later failure is attributed
			// to this principal.
			aAuth.setAttemptedUserName(sPrincipal);

	        // create the page that receives the output of the activity, and pass the page in
	        ParameterPage ppInput;
			// The new operator page is the activity's primary page, and the activity fills it.
			cpOperator = aAuth.getThread().createPage("Data-Admin-Operator-ID", null);
	        ppInput = new ParameterPage();
	        ppInput.putString("UserPrincipal", sPrincipal);
	        Throwable t;
	        try
	        {
	            // runActivity returns activity failures itself; this catch also covers anything
	            // thrown outside its own try, such as while pushing the stack frame.
	            t = AuthenticationUtil.runActivity(aAuth, "Data-Admin-Operator-ID", "EstablishOperator", cpOperator, ppInput);
	        }
	        catch ( Throwable thr )
	        {
	            t = thr;
	        }
	        if ( t != null )
	        {
	            oLog.error("Failure executing Data-Admin-Operator-ID.EstablishOperator", t);
	            // An exception is reported as an internal error with a generic message, not as a
	            // failed login.
	            aAuth.noteAuthenticationError("An internal error has occurred while authenticating. Contact your System Administrator for assistance.", t);
	            cpOperator = null;
	            return null;
	        }
	        else
	        {
	           String sMessages = cpOperator.getMessagesAll();
	           // Messages left on the operator page mean the activity refused the principal; they
	           // become the failure text.
	           if ( sMessages != null && !sMessages.equals("") )
	           {
	        	   aAuth.noteAuthenticationFailure(sMessages);
	               cpOperator = null;
	               return null;
	           }
	        }
		}
		else
		{
			// the container didn't have a user principal, so it's true they failed
			aAuth.noteAuthenticationFailure("No principal provided by application container for this session");
			return null; // there's not a user, so return no OperatorID
		}
		return cpOperator;
	}

    /**
	  * Callback when the Authentication is presented; does nothing here.
	  */
	public void onPresentAuthentication(IAuthentication aAuth) { }

	/**
	  * Nothing to check before the context is initialized; the container has authenticated.
	  */
	public void onPreContextInitCheck(IAuthentication aAuth, Map aRequestorDataMap) { }

	/**
	  * The attempted user is the principal the application container gives for this session.
	  */
	public void setAttemptedUserName(Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
	{
		// Same lookup as authenticateOperator; an absent or empty principal leaves the attempted
		// name unchanged.
		ClipboardProperty propPrincipal = getContainerPrincipal(aAuth.mRequestor.getRequestorPage());
		if ( propPrincipal != null && !propPrincipal.getStringValue().equals("") )
		{
			aAuth.setAttemptedUserName(propPrincipal.getStringValue());
		}
	}

	/**
	  * The web user principal of the session context, else the EJB caller principal.
	  */
	private static ClipboardProperty getContainerPrincipal(ClipboardPage aRequestorPage)
	{
		ClipboardProperty propPrincipal = null;
        // The web principal is preferred. An absent or empty one falls back to the EJB caller
        // principal, which may itself be absent or empty, so callers test the result.
        propPrincipal = aRequestorPage.getPage("pxSessionContext").getIfPresent("pxWebUserPrincipal");
		if ( propPrincipal == null || propPrincipal.getStringValue().equals("") )
		{
			propPrincipal = aRequestorPage.getPage("pxSessionContext").getIfPresent("pxEJBCallerPrincipal");
		}
		return propPrincipal;
	}

	/**
	  * Callback when authentication fails.  For HTTP interfaces the
	  * Web-Authentication-Failure stream is appended to the thread.
	  */
	public void onAuthenticationFailure(IAuthentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
	{
		if ( aInterface instanceof IAuthenticateHTTP )
		{
			// Only HTTP callers get the Rule-Obj-HTML Web-Authentication-Failure of Code-Security
			// appended to the thread, with an empty parameter page.
			aAuth.getThread().appendActivity(0, "Rule-Obj-HTML", "Code-Security", "Web-Authentication-Failure", null, new ParameterPage());
		}
		return;
	}

	/**
	  * Callback if the user is successfully authenticated; does nothing here.
	  */
	public void onAuthenticationSuccess(IAuthentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
	{
		return;
	}
  
	/**
	  * Returns false: this scheme does not support the Pega timeout.
	  */
	public boolean supportsPegaTimeout() { return false; }

	/**
	  * getFailedLoginBias is called to allow biasing of the "number of attempts".
	  */
	public int getFailedLoginBias(boolean aTimedOut ) { return 0; }

	/**
	 * No activity is privileged for this scheme.
	 */
	public boolean isPriviledgedAuthActivity(String aName) { return false; }

	/**
	 * Uses the inherited default count, whether or not the session timed out.
	 */
	public int getMaxLoginAttemptsCount(boolean aTimedOut) { return defaultLoginAttemptsCount; }

	/**
	  * Passwords are the container's: no lockout here.
	  */
	public boolean supportsPwdLockOut() { return false; }

	/**
	 * Concurrent-session limits apply to container-authenticated users too.
	 */
	public boolean shouldHonorMaxConcurrentSessions() { return true; }
}
