/*
 * Startup task for the LOAD_SYSTEMCDKCACHE action. It initializes the system CDK cache through the
 * engine's security cache provider, using the thread context that is current when runTask is
 * called.
 */
package com.lanritec.belvarex.session.internal.async.startup;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.async.IStartupTask;

/**
 ** Startup task that loads the system CDK cache
 **
 */
public class SystemCDKCacheTask extends StartupTask {

	public final static LogHelper oLog = new LogHelper(SystemCDKCacheTask.class);
	private static final String VERSION = ModuleVersion.register("$Id: SystemCDKCacheTask.java 199008 2018-03-29 12:06:12Z DevUserC $");

	public SystemCDKCacheTask() {
		super();

		// Sets the action field inherited from StartupTask to this task's action.
		mAction = IStartupTask.ACTION.LOAD_SYSTEMCDKCACHE;
	}

	@Override
	public void runTask()
	{
		try {
			PRThread prThread = ThreadContainer.get();
			oLog.debug("load SystemCDKCacheTask ..starting");

			PREngineProvider.getExec().getSecurityCacheProvider().initializeSystemCDKCache(prThread);
			oLog.debug("load SystemCDKCacheTask ..done");
		} catch (Exception ex) {
			oLog.error("Failed to load SystemCDKCacheTask .. ", ex);
		}
	}
}
