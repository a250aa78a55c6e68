/*
 * JSR-94 rule service provider whose two accessors delegate by reflection to a separate
 * implementation class, passing this provider as the target. Both turn any failure that is not
 * already a ConfigurationException into one, keeping the original as its cause, so callers see
 * only the checked type the javax.rules API declares. Only the runtime accessor first asks the
 * engine to start.
 */
package com.lanritec.belvarex.pub.services.jsr94;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBridgeToPega;
import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.belvarex.pub.context.Engine;

import javax.rules.ConfigurationException;
import javax.rules.RuleRuntime;
import javax.rules.RuleServiceProvider;
import javax.rules.admin.RuleAdministrator;

public class PRuleServiceProvider extends RuleServiceProvider
{
    private static final String VERSION = "$Id: PRuleServiceProvider.java 0 2024-03-15 20:51:47Z - $";
    
	/**
	 * The value is this class's own fully qualified name.
	 */
	public static String RULE_SERVICE_PROVIDER_URI = "com.lanritec.belvarex.pub.services.jsr94.PRuleServiceProvider";
    
	private static final Object[][] gDescriptor = {
		{ "com.lanritec.belvarex.pub.services.jsr94.PRuleServiceProviderImpl", PRuleServiceProvider.class  },
		{ "getRuleAdministrator", new Class[0] },
		{ "getRuleRuntime", new Class[0] }
	};

    public PRuleServiceProvider() throws ConfigurationException {}

	public RuleAdministrator getRuleAdministrator() throws ConfigurationException
	{
		try
		{
			return (RuleAdministrator)AppServerBridgeToPega.invokeMethodPropagatingException( gDescriptor, 0, this, new Object[0] );
		}
		catch (Exception e)
		{
			// Rethrown unchanged so a ConfigurationException from the implementation is not
			// wrapped a second time.
			if (e instanceof ConfigurationException) {
				throw (ConfigurationException)e;
			} else {
				throw new ConfigurationException("problem during invocation", e);
			}
		}
	}
	
	public RuleRuntime getRuleRuntime() throws ConfigurationException
	{
		try
		{
			// If the engine cannot be obtained, getEngine throws a RuntimeException, which the
			// catch below also wraps.
			Engine engine = BelvaRex.getEngine();
			// ENGINE_STARTED (1) and ENGINE_RUNNING (0) both pass; only ENGINE_FAILED (-1) stops
			// here, and this plain Exception is then wrapped as a ConfigurationException.
			if (engine.startEngine() == Engine.ENGINE_FAILED) {
				throw new Exception("Unable to start engine.");
			}
			return (RuleRuntime)AppServerBridgeToPega.invokeMethodPropagatingException( gDescriptor, 1, this, new Object[0] );
		}
		catch (Exception e)
		{
			if (e instanceof ConfigurationException) {
				throw (ConfigurationException)e;
			} else {
				throw new ConfigurationException("problem during invocation", e);
			}
		}
	}

}
