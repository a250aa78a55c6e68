package com.lanritec.belvarex.pub.services.jsr94;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.services.jsr94.PRAdministrator;

import javax.rules.ConfigurationException;
import javax.rules.RuleRuntime;
import javax.rules.RuleServiceProvider;
import javax.rules.RuleServiceProviderManager;
import javax.rules.admin.RuleAdministrator;

/**
 *  PRuleServiceProvider is the implementation of RuleServiceProvider. This class 
 *  is registered to the RuleServiceProviderManager with URI 'com.lanritec.belvarex.priv.services.JSR94.PRuleServiceProvider'.
 *  It provides entry point to RuleAdministrator which will let you deploy and register rule execution
 *  set and delete deployed rule execution sets.
 */
public class PRuleServiceProvider extends RuleServiceProvider
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
	public static final String VERSION   = ModuleVersion.register("$Id: PRuleServiceProvider.java,v 1.1 2006/05/01 20:46:37 jdoe Exp $");
	
	/**
	 * Lookup key under which the static block registers this class; clients must ask
	 * RuleServiceProviderManager for this exact string.
	 */
	public static final String RULE_SERVICE_PROVIDER_URI="com.lanritec.belvarex.priv.services.JSR94.PRuleServiceProvider";
	
	// Logger instance
	static final LogHelper oLog = new LogHelper(PRuleServiceProvider.class);
	
	// Rule Administator for this Service Provider
	PRAdministrator mRuleAdministrator = new PRAdministrator();
	
	/* Register to RuleServiceProviderManager  */
	static
	{
		// The guard skips building the debug message when debug logging is off.
		if (oLog.isDebugEnabled())
		{
			oLog.debug("Registering Provider");
		}
		
		try {
			// Registration runs once, when the class is loaded. The manager is given the class
			// rather than an instance, so it creates the provider itself through the public
			// no-argument constructor.
			RuleServiceProviderManager.registerRuleServiceProvider(RULE_SERVICE_PROVIDER_URI, PRuleServiceProvider.class);
		} catch (ConfigurationException aCE) {
			// A failed registration is only logged and class loading still completes, so later
			// lookups by RULE_SERVICE_PROVIDER_URI will not find this provider.
			oLog.error("Exception while registering the RuleServiceProvider", aCE);
		}
	}
	
	/**
	 * PRuleServiceProvider Constructor
	 * 
	 * @throws ConfigurationException
	 */
	public PRuleServiceProvider() throws ConfigurationException
	{
	    if(oLog.isDebugEnabled())
        {
            oLog.debug("Constructor - Start ");
        }
	    
		// Each provider instance gets its own administrator.
		mRuleAdministrator = new PRAdministrator();
		
		if (oLog.isDebugEnabled())
		{
			oLog.debug("Constructor - End ");
		}
		
	}

	/* 
	 * @see javax.rules.RuleServiceProvider#getRuleAdministrator()
	 */
	public RuleAdministrator getRuleAdministrator() throws ConfigurationException
	{
		return mRuleAdministrator;
	}
	
	/* 
	 * @see javax.rules.RuleServiceProvider#getRuleRuntime()
	 */
	public RuleRuntime getRuleRuntime() throws ConfigurationException
	{
	    // The runtime comes from the same administrator that getRuleAdministrator returns, so both
	    // views belong to one provider instance.
	    return mRuleAdministrator.getRuleRuntime();
	}
}
