package com.lanritec.belvarex.etier.context;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.JNDIEnvironment;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Maintains context information for the enterprise tier.
 * This class is a singleton.
 *
 * Discovery locates the local JNDI context and guesses the type of server we are running on.
 */
public class EtierEnvironment extends JNDIEnvironment
{
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: EtierEnvironment.java,v 1.7 2006/04/26 21:10:59 devuser Exp $");

	/**
	 * Log module for this class.
	 */
	private static final LogHelper oLog = new LogHelper(EtierEnvironment.etierEnvironmentClass == null ? (EtierEnvironment.etierEnvironmentClass = loadClass("com.lanritec.belvarex.etier.context.EtierEnvironment")) : EtierEnvironment.etierEnvironmentClass);

	/**
	 * singleton instance
	 */
	private final static EtierEnvironment gInstance = new EtierEnvironment();

	/**
	 * Environment key for the app server type
	 */
	public static final String APP_SERVER_ENVIRONMENT = "com.lanritec.ejb.server_environment";

	/**
	 * Cached class object used for the log module.
	 */
	static Class etierEnvironmentClass;

	/**
	 * Private constructor.
	 */
	private EtierEnvironment()
	{
	}

	/**
	 * Gets the singleton instance.
	 * @return EtierEnvironment instance.
	 */
	public static EtierEnvironment getInstance()
	{
		// The instance is created eagerly at class load, so every caller shares one environment
		// and one discovery result.
		return gInstance;
	}

	/*
	 * @see com.lanritec.belvarex.priv.context.JNDIEnvironment#runDiscovery()
	 */
	public synchronized void runDiscovery()
	{
		// do nothing if discovery has already been completed
		if (mEnvironment.size() > 0)
			return;

		// ----------------------------------------------------
		// default engine bean name for the enterprise tier
		// ----------------------------------------------------
		final String defaultBeanName = Settings.getSetting("initialization/defaultenginebeanname");
		// The setting is read on every discovery run that finds an empty environment, so a changed
		// setting only takes effect before the first successful run.
		setDefaultEngineBeanName("Enterprise", defaultBeanName);

		//----------------------------------------------------------------------------
		// extract properties from initial context
		//----------------------------------------------------------------------------
		String factory = null, providerUrl = null, nameInNamespace = "(???)";
		InitialContext localContext = null;
		try 
		{
			// Creating the context can itself throw, in which case factory, url and path keep
			// their defaults and the log shows null, null and "(???)".
			localContext = new InitialContext();
			Hashtable env = localContext.getEnvironment();
			factory = (String) env.get(Context.INITIAL_CONTEXT_FACTORY);
			providerUrl = (String) env.get(Context.PROVIDER_URL);
			nameInNamespace = localContext.getNameInNamespace();
			// Empty or null values are replaced only for logging; the factory is logged as is,
			// even when null.
			if ((providerUrl == null) || (providerUrl.length() == 0))
			{
				providerUrl = "<not specified>";
			}
			if ((nameInNamespace == null) || (nameInNamespace.length() == 0))
			{
				nameInNamespace = "<not specified>";
			}

			oLog.infoForced(StringUtils.concat(0,
											   "Enterprise tier using local JNDI context",
											   "\nfactory = ",
											   factory,
											   "\n    url = ",
											   providerUrl,
											   "\n   path = ",
											   nameInNamespace));
		}
		catch (NamingException e)
		{
			oLog.info(StringUtils.concat(0,
										 "Enterprise tier error retrieving local JNDI context",
										 "\nfactory = ",
										 factory,
										 "\n    url = ",
										 providerUrl,
										 "\n   path = ",
										 nameInNamespace), e);
			// A failed lookup still records a null entry under the local context key, so the
			// environment map becomes non-empty and discovery is not retried.
			localContext = null;
		}
		mEnvironment.put("com.lanritec.jndi_local_context", localContext);

		// Server detection runs after the local context entry is stored, so it can rely on that
		// entry being present, possibly as null.
		String appServerEnvironment = guessServerEnvironment();
		mEnvironment.put(APP_SERVER_ENVIRONMENT, appServerEnvironment);

        // clear the string form
        clearStringForm();
        clearCaches();
    }

	static Class loadClass( String className )
	{
		try
		{
			// Any ClassNotFoundException is rethrown as an Error, which static initializers cannot
			// catch and which fails loading of the calling class.
			return Class.forName(className);
		}
		catch( java.lang.ClassNotFoundException ouch )
		{
			throw new java.lang.NoClassDefFoundError(ouch.getMessage());
		}
	}
}
