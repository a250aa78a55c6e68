/*
 * Lazily builds one process-wide async services manager and caches it in a static field, under the
 * class lock. It builds the manager only when the "asyncservices/enable" setting is true (default
 * true), the caller has a PRThread context and the node container reports started. If the embedded
 * environment flags a JUnit init, it first tries to load a test implementation by reflection;
 * otherwise, or if that fails, it builds AsyncServicesManager. Until those conditions hold,
 * callers get null, and a later call tries again.
 */
package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.async.IAsyncServicesManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

public class AsyncServiceManagerFactory
{
	
	public static final String VERSION = ModuleVersion.register("$Id: AsyncServiceManagerFactory.java 0 2019-10-10 14:58:58Z - $");

	private static final LogHelper oLog = new LogHelper(AsyncServiceManagerFactory.class);

	private static IAsyncServicesManager oManager;

	/**
	 * The method is static and synchronized, so two first callers cannot both build and overwrite
	 * the cached manager.
	 */
	public synchronized static IAsyncServicesManager getAsyncManager()
	{
		// The setting is read only while nothing is cached, so turning it off after a manager
		// exists does not drop that manager.
		if (oManager == null && (PREngineProvider.getExec().getSettings().getAsBoolean("asyncservices/enable", true)))
		{
			PRThread thread = ThreadContainer.get();
			if (thread != null)
			{
				if (((IPRNode) (PREngineProvider.getSession().getNodeContainer())).isStarted())
				{
					if (Boolean.TRUE.equals(EmbeddedEnvironment.getInstance().getEnvironmentObject("com.lanritec.embedded.init.junit")))
					{
						String jUnitImpl = "com.lanritec.belvarex.exec.internal.async.JUnitAsynchronousServiceManager";

						try
						{
							Class junitImplClass = Class.forName(jUnitImpl);
							oManager = (IAsyncServicesManager) junitImplClass.newInstance();
						}
						catch (Exception e)
						{
							if (oLog.isWarnEnabled())
							{
								oLog.warn("Could not instantatiate JUnitAsynchronousServiceManager", e);
								oLog.warn("Reveting back to AsynchronousServiceManager");
							}
						}
					}

					// This branch is reached both when the JUnit flag is absent and when the
					// reflective load threw.
					if (oManager == null)
					{
						try
						{
							oManager = new AsyncServicesManager();
						}
						catch (PRException p)
						{
							// Nothing is cached on failure, so the next call tries construction
							// again.
							return null;
						}
					}
				}
			}
		}

		return oManager;
	}

}
