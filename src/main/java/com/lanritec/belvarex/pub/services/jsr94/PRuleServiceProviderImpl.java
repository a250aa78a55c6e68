/*
 * Exposes a JSR-94 rule service provider: when the class loads, a static block registers a
 * provider class with RuleServiceProviderManager under RULE_SERVICE_PROVIDER_URI. Each instance
 * owns one PRAdministrator. Both the administrator and the runtime come from that one object, so
 * they share its state.
 */
package com.lanritec.belvarex.pub.services.jsr94;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.services.jsr94.PRAdministrator;

import javax.rules.ConfigurationException;
import javax.rules.RuleRuntime;
import javax.rules.RuleServiceProvider;
import javax.rules.RuleServiceProviderManager;
import javax.rules.admin.RuleAdministrator;

public class PRuleServiceProviderImpl extends RuleServiceProvider {

	public static final String    COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String    VERSION = ModuleVersion.register("$Id: PRuleServiceProviderImpl.java 0 2019-10-10 14:59:56Z - $");

	/**
	 * The URI is a public non-final static, but the static block below reads it only once, at
	 * class load, so a later change does not re-register anything.
	 */
	public static String 		  RULE_SERVICE_PROVIDER_URI = "com.lanritec.belvarex.pub.services.jsr94.PRuleServiceProvider";
	static final  LogHelper       oLog = new LogHelper(PRuleServiceProvider.class); 
 
	PRAdministrator mRuleAdministrator = new PRAdministrator();

	static {
		if ( oLog.isDebugEnabled() ) 
			oLog.debug("Registering Provider");

		try
		{
			// The class registered here is PRuleServiceProvider, not this class. A
			// ConfigurationException is caught and logged, so class loading still completes even
			// if registration fails.
			RuleServiceProviderManager.registerRuleServiceProvider( RULE_SERVICE_PROVIDER_URI,  PRuleServiceProvider.class );
		}
		catch ( ConfigurationException aCE )
		{
			oLog.error("Exception while registering the RuleServiceProvider", aCE);
		}
	}

	/**
	 * Create an instance 
	 * @throws ConfigurationException
	 */
	public PRuleServiceProviderImpl() throws ConfigurationException
	{
		if ( oLog.isDebugEnabled() ) 
			oLog.debug("Constructor - Start ");

		// This replaces the administrator made by the field initializer. Both getters read this
		// field, so this assignment decides what they return.
		mRuleAdministrator = new PRAdministrator();

		if ( oLog.isDebugEnabled() ) 
			oLog.debug("Constructor - End ");
	}


	public RuleAdministrator getRuleAdministrator()  throws ConfigurationException
	{
		return( mRuleAdministrator );
	}

	public RuleRuntime getRuleRuntime() throws ConfigurationException
	{
		// The runtime is not held separately: each call asks the current administrator for it.
		return( mRuleAdministrator.getRuleRuntime());
	}

}
