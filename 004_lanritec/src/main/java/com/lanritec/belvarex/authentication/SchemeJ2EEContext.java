package com.lanritec.belvarex.authentication;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
  * Authenticates using the principal supplied by the J2EE container.
  */
public class SchemeJ2EEContext implements IAuthenticationScheme
{
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Co.";
	public static final String VERSION = ModuleVersion.register("$Id: SchemeJ2EEContext.java,v 1.18 2006/12/20 22:00:38 devuser Exp $");
	private static final  LogHelper oLog = new LogHelper(com.lanritec.belvarex.authentication.SchemeJ2EEContext.class);

	private static final String SCHEME_ID = "<< J2EE Context >>";
	private static final SchemeJ2EEContext oGlobal;

	static
	{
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
	public boolean isAuthenticatable(Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut) { return true; }
    
    /**
	  * Authenticates the User based on IAuthenticationInterface.
	  */
	public ClipboardPage authenticateOperator(Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
	{
		ClipboardPage cpOperator = null;

		if ( aTimedOut )
		{
			cpOperator = aAuth.getThread().getPage("OperatorID");
			if ( cpOperator != null ) return cpOperator;
		}

		ClipboardProperty propPrincipal = null;
        propPrincipal = aAuth.mRequestor.getRequestorPage().getPage("pxSessionContext").getIfPresent("pxWebUserPrincipal");
		if ( propPrincipal == null || propPrincipal.getStringValue().equals("") )
		{
			propPrincipal = aAuth.mRequestor.getRequestorPage().getPage("pxSessionContext").getIfPresent("pxEJBCallerPrincipal");
		}
		if ( propPrincipal != null && !propPrincipal.getStringValue().equals("") )
		{
			// check for a predetermined activity that requires NO authentication either.
			if ( aInterface instanceof IAuthenticateHTTP )
			{
				IAuthenticateHTTP hbHandle = (IAuthenticateHTTP) aInterface;
				String sActivity = hbHandle.getRequestParameter("pyActivity");
				if ( sActivity != null && Authentication.isActivityOkWithoutAuthentication(sActivity) )
				{
					return null;
				}
			}

			String sPrincipal = propPrincipal.getStringValue();

			aAuth.setAttemptedUserName(sPrincipal);

	        // create the page that receives the output of the activity, and pass the page in
	        ParameterPage ppInput;
			cpOperator = aAuth.getThread().createPage("Data-Admin-Operator-ID", null);
	        ppInput = new ParameterPage();
	        ppInput.putString("UserPrincipal", sPrincipal);
	        Throwable t;
	        try
	        {
	            t = AuthenticationUtil.runActivity(aAuth, "Data-Admin-Operator-ID", "EstablishOperator", cpOperator, ppInput);
	        }
	        catch ( Throwable thr )
	        {
	            t = thr;
	        }
	        if ( t != null )
	        {
	            oLog.error("Failure executing Data-Admin-Operator-ID.EstablishOperator", t);
	            aAuth.noteAuthenticationError("An internal error has occurred while authenticating. Contact your System Administrator for assistance.", t);
	            cpOperator = null;
	            return null;
	        }
	        else
	        {
	           String sMessages = cpOperator.getMessagesAll();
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
	public void onPresentAuthentication(Authentication aAuth) { }

	/**
	  * Callback when authentication fails.  For HTTP interfaces the
	  * Web-Authentication-Failure stream is appended to the thread.
	  */
	public void onAuthenticationFailure(Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
	{
		if ( aInterface instanceof IAuthenticateHTTP )
		{
			aAuth.getThread().appendActivity(0, "Rule-Obj-HTML", "Code-Security", "Web-Authentication-Failure", null, new ParameterPage());
		}
		return;
	}

	/**
	  * Callback if the user is successfully authenticated; does nothing here.
	  */
	public void onAuthenticationSuccess(Authentication aAuth, IAuthenticationInterface aInterface, boolean aTimedOut)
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

	public boolean isPriviledgedAuthActivity(String aName) { return false; }
}
