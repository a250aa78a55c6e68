/*
 * Provides a JSR-94 RuleServiceProvider that registers itself with RuleServiceProviderManager when
 * the class is loaded, under the URI held in RULE_SERVICE_PROVIDER_URI. Each instance owns one
 * PRAdministrator: getRuleAdministrator returns it and getRuleRuntime asks it for its runtime.
 * Class loading and both accessors log warnings that name a newer provider class.
 */
package com.lanritec.belvarex.services.jsr94;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.services.jsr94.PRAdministrator;

import javax.rules.ConfigurationException;
import javax.rules.RuleRuntime;
import javax.rules.RuleServiceProvider;
import javax.rules.RuleServiceProviderManager;
import javax.rules.admin.RuleAdministrator;

/**
 * Pega Rules Rule Service Provider Implementation
 */
public class PRServiceProvider extends RuleServiceProvider
{

    /**
     * Define the Revision String...
     */
    public static final String COPYRIGHT =
            "Copyright (c) 2003  Example Vendor Corp.";
    public static final String VERSION = ModuleVersion.register(
            "$Id: PRServiceProvider.java,v 1.10 2006/09/15 18:45:14 bjones Exp $");

    // The URI under which this provider is registered with the RuleServiceProviderManager
    public static  String RULE_SERVICE_PROVIDER_URI =  "com.lanritec.belvarex.services.jsr94.PRServiceProvider";

    // Instantiate our logger messages
    final static LogHelper oLog = new LogHelper( PRServiceProvider.class );

    // Provider Specific Rule Administrator
    PRAdministrator mRuleAdministrator = new PRAdministrator();

    /**
     * Recognize we are loaded and register the Rule Service Provider
     */
    static
    {
        // This block uses oLog and RULE_SERVICE_PROVIDER_URI. Static initializers run in textual
        // order, so both fields must stay declared above it or they would still be null here.
        oLog.warnForced("Using deprecated ServiceProvider com.lanritec.belvarex.services.jsr94.PRServiceProvider.");
        oLog.warnForced("Latest provider is com.lanritec.belvarex.pub.services.jsr94.PRuleServiceProvider");
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Registering Provider");
        }

        // Register the Rule Service Provider
        try
        {
            // A client obtains this provider by passing the same URI to
            // RuleServiceProviderManager.getRuleServiceProvider. A ConfigurationException here is
            // only logged, so class loading still completes even when registration fails.
            RuleServiceProviderManager.registerRuleServiceProvider( RULE_SERVICE_PROVIDER_URI,
                                                                    PRServiceProvider.class );
        }
        catch (ConfigurationException aCE)
        {
            // Distinct message if it failed to register
            oLog.error( "Exception while registering the RuleServiceProvider", aCE );

        }

    }

    /**
     * Constructor to access our underlying Rule Administrator
     *
     * @exception ConfigurationException thrown if configuration error occurs
     */
    public PRServiceProvider() throws ConfigurationException
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Constructor - Start ");
        }
        // Create the Rule Administrator
        mRuleAdministrator = new PRAdministrator();

        if (oLog.isDebugEnabled())
        {
            oLog.debug("Constructor - End ");
        }
    }

    /**
     * Obtain a RuleAdministrator objects specific to this Rule Service Provider
     *
     * @return a RuleAdministrator to administor Rule Execution Sets.
     * @exception ConfigurationException thrown if configuration error occurs
     */
    public RuleAdministrator getRuleAdministrator() throws ConfigurationException
    {
        // These two warnings are logged on every call, unlike the debug messages elsewhere, which
        // are guarded by isDebugEnabled.
        oLog.warnForced("Using deprecated ServiceProvider com.lanritec.belvarex.services.jsr94.PRServiceProvider.");
        oLog.warnForced("Latest provider is com.lanritec.belvarex.pub.services.jsr94.PRuleServiceProvider");
        // Every call returns the same PRAdministrator object for this provider instance, so all
        // callers of one provider work with one administrator.
        return mRuleAdministrator;
    }

    /**
     * Obtain a Rule Runtime objects specific to this Rule Service Provider
     *
     * @return a RuleRuntime to interface with Rule Execution Sets.
     * @exception ConfigurationException thrown if configuration error occurs
     */
    public RuleRuntime getRuleRuntime() throws ConfigurationException
    {
        oLog.warnForced("Using deprecated ServiceProvider com.lanritec.belvarex.services.jsr94.PRServiceProvider.");
        oLog.warnForced("Latest provider is com.lanritec.belvarex.pub.services.jsr94.PRuleServiceProvider");
        // The runtime comes from the administrator, so it is tied to this provider's
        // PRAdministrator rather than created separately here.
        return mRuleAdministrator.getRuleRuntime();
    }
}
