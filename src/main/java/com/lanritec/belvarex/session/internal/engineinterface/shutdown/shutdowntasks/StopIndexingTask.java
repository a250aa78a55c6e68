/*
 * Parallel shutdown step that halts search indexing for this node while holding a requestor lock
 * obtained through the session provider. The work runs inside an EngineRunnable callback. In
 * distributed search mode it shuts down full-text search unless the embedded environment is
 * initialized. Otherwise it interrupts the rule indexer only when this node is the one recorded as
 * indexing, then waits for the interruption to clear.
 */
package com.lanritec.belvarex.session.internal.engineinterface.shutdown.shutdowntasks;

import com.lanritec.belvarex.exec.external.PRExecProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.search.external.IRuleIndexer;
import com.lanritec.belvarex.search.external.PRSearchProvider;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.internal.engineinterface.etier.impl.EngineStartup;

import java.util.Map;

/**
 * This class contains code to stop indexing.
 */
public class StopIndexingTask implements IParallelShutdownTask
{
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(EngineStartup.class);
	private final IPRNode oNode;
	private final PRSessionProviderForModules sessionProvider;
	private final PRSearchProvider searchProvider;
	private final EmbeddedEnvironment embeddedEnvironment;
	private final PRExecProvider prExecProvider;

	StopIndexingTask(IPRNode oNode, PRSessionProviderForModules sessionProvider, PRSearchProvider searchProvider,
					 EmbeddedEnvironment embeddedEnvironment, PRExecProvider prExecProvider)
	{
		this.oNode = oNode;
		this.sessionProvider = sessionProvider;
		this.searchProvider = searchProvider;
		this.embeddedEnvironment = embeddedEnvironment;
		this.prExecProvider = prExecProvider;
	}

	@Override
	public void exec()
	{
		oLog.info("Trying to stop indexing during shutdown.");

		// Runs the callback under a requestor lock; the callback returns null, and exec does not
		// use its result.
		sessionProvider.doWithRequestorLocked(null, 1, 10, null, null, null, null, new EngineRunnable()
		{
			@Override
			public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
			{
				boolean isDistributed = searchProvider.getSettings().isDistributedMode();

				if (isDistributed)
				{
					if (!embeddedEnvironment.isInitialized())
					{
						searchProvider.shutdownFTS(oNode);
					}
				}
				else
				{
					// Compares the node ID stored on the pxProcess page with this node's
					// indexing/hostid setting. Only an exact match makes this node interrupt its
					// indexer.
					String sIndexingNodeID = aRequestor.getPage("pxProcess").getString("pxSystemNodeID");
					String sMyNodeID = prExecProvider.getSettings().getSetting("indexing/hostid");
					if (sIndexingNodeID.equals(sMyNodeID))
					{
						IRuleIndexer oRI = searchProvider.getRuleIndexer();
						oRI.interruptIndexing();

						// Polls every 50 ms, with no time limit, until isInterrupted reports
						// false. An interrupt of the sleep is ignored and polling continues.
						while (oRI.isInterrupted())
						{
							try
							{
								Thread.sleep(50L);
							}
							catch (InterruptedException e)
							{
								//Ignore
							}
						}
					}
				}

				return null;
			}
		}, true, false, null);

		// Logged on every path, including when no indexer was interrupted.
		oLog.info("Indexing stopped successfully.");
	}
}
