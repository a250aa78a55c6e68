/*
 * Dispatches one asynchronous work message to the engine part named by its resource type. invoke
 * reads ResourceType and ClientID from the map in the first input slot. If the node is usable, it
 * acknowledges the resource adapter, runs a listener, runs an agent or batch task, or runs the
 * usage or license daemon; otherwise it logs the message and discards it. It keeps no per-call
 * state, so cleanForReuse has nothing to reset, and a normal return always yields null.
 */
package com.lanritec.belvarex.session.internal.engineinterface.etier.impl;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.internal.services.listener.ListenerStateManagerImpl;
import com.lanritec.belvarex.internal.etier.AsyncResource;
import com.lanritec.belvarex.internal.etier.interfaces.EngineServant;
import com.lanritec.belvarex.monitor.internal.UsageDaemonImpl;
import com.lanritec.belvarex.monitor.internal.license.LicenseDaemonImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.GenericPoolable;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.internal.async.Agent;

import java.util.HashMap;
import java.util.Map;

public class AsyncServant implements EngineServant, GenericPoolable
{
  public static final String COPYRIGHT = "Copyright (c) 2005 Pegasystems Inc." ;

  public static final String VERSION = ModuleVersion.register( "$Id: AsyncServant.java,v 1.15 2006/09/11 21:20:51 olsok Exp $" ) ;
  
  public static final LogHelper oLog = new LogHelper(AsyncServant.class) ;  

  public static final int POOL_DEFAULT_SIZE = 100 ;
  public static final int POOL_LIMIT_SIZE = 200 ;
  
  public void cleanForReuse()
  { // No members to clean
  }

  public Object[] invoke(Object[] aInput, Map aInfo )
  { 
    // Requires aInput[0] to be a Map holding a String ResourceType; a missing type fails with
    // NullPointerException at the first equals call.
    Map  inputParams = ( Map )aInput[ 0 ]; 
    
	String resourceType = (String) inputParams.get("ResourceType");
	String clientId = (String) inputParams.get("ClientID");

	// Only handle requests while the node is available
	IPRNode theNode = (IPRNode) PREngineProvider.getSession().getNodeContainer() ;
	// A missing or unusable node is not retried here; the message is only logged and dropped.
	if ((theNode != null) && (theNode.isUsable())) 
	{
		if (resourceType.equals(AsyncResource.ACK_REQUIRED.name()))
		{
			// The resource adapter publishes ACK_REQUIRED until this bean answers; only then does it
			// send the tasks it holds.
			try
			{
				PREngineProvider.getSession().static_BatchUtils().callRAClient(AsyncResource.RESOURCE_ADAPTER, "AcknowledgeMDB", new HashMap());
			}
			catch (PRException ex)
			{
				// Wrapped in an unchecked exception because invoke declares no checked exceptions.
				throw new PRRuntimeException(ex);
			}
			finally
			{
				try
				{
					// Runs whether or not the acknowledgement succeeded; its own failure is only
					// logged, so it does not hide a PRRuntimeException thrown above.
					RAClientContainer.cleanup();
				}
				catch (Exception ex)
				{
					oLog.error("Error cleaning up RAClient after acknowledging the message bean", ex);
				}
			}
		}
		else if (resourceType.equals("Listener"))
		{
			// "Listener" is compared as a plain string rather than an AsyncResource name, and the
			// client id selects which listener runs.
			ListenerStateManagerImpl.getInstance().runListener(clientId) ;
		}
		else if (resourceType.equals(AsyncResource.AGENT.name()))
		{
			Agent a = Agent.getInstance() ;
			// If no Agent instance exists, the task is skipped without any log entry.
			if (a != null)
			{
				a.runAgentTask(clientId) ;
			}
		}
		else if (resourceType.equals(AsyncResource.BATCH.name()))
		{
			Agent a = Agent.getInstance() ;
			if (a != null)
			{
				a.runBatchTask(clientId) ;
			}

		}
		else if (resourceType.equals(AsyncResource.USAGE_DAEMON.name()))
		{
			UsageDaemonImpl ud = UsageDaemonImpl.getInstance();
			if (ud != null)
			{
				ud.run();
			}

		}
		else if (resourceType.equals(AsyncResource.LICENSE_DAEMON.name()))
		{
			LicenseDaemonImpl ld = LicenseDaemonImpl.getInstance();
			if (ld != null)
			{
				ld.run();
			}

		}
		else
		{
			// An unrecognised type throws, unlike an unusable node, which only logs.
			throw new PRRuntimeException("Unknown resource type: " + resourceType) ;
		}
	}
	else
	{
		oLog.error(StringUtils.concat(0, "BelvaRex unavailable, discarding message for: ", resourceType, " with id ", clientId)) ;
	}
    return null;
  }
}
