package com.lanritec.belvarex.session.internal.simpleurl;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class SimpleURLServiceSettings
{
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(SimpleURLServiceSettings.class);

	private static final String SIMPLE_URL_ENABLED = "simple-url/enable";

	/**
	 * Enabled only outside multi-tenant systems. The "simple-url/enable" setting defaults to true
	 * when it is absent.
	 */
	public boolean isEnabled()
	{
		// Return false if system is multitenant
		boolean isMT = PREngineProvider.getData().isMultiTenantEnvironment();
		// Return false only if boolean is set to false
		boolean prconfig = PREngineProvider.getExec().getSettings().getAsBoolean(SIMPLE_URL_ENABLED,true);
		return !isMT && prconfig;
	}
}
