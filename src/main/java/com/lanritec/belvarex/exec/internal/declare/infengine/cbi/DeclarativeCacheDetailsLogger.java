/*
 * Writes info-level log lines for declarative cache manager events: tenant cache clears, class
 * rebuilds, referencing-info setup and clearing, cluster pulse send and receive, and local or
 * pulse-driven changes. One shared instance is reached through getInstance, the constructor being
 * private. Each method checks isInfoEnabled before formatting, so the String.format call and the
 * node lookup are skipped when info logging is off.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.Date;

public class DeclarativeCacheDetailsLogger
{
	public static final String COPYRIGHT = "Copyright (c) 2020  Example Corp.";
	public static final String VERSION = ModuleVersion . register ( "$Id:$" );
	  
	private static final DeclarativeCacheDetailsLogger gInstance = new DeclarativeCacheDetailsLogger();
	private static final LogHelper olog = new LogHelper(DeclarativeCacheDetailsLogger.class);
	
	public static DeclarativeCacheDetailsLogger getInstance()
	{
		return gInstance;
	}
	
	private DeclarativeCacheDetailsLogger() {
	}
	
	public void logTenantCacheClearEvent(final String tenant)
	{
		if(olog.isInfoEnabled())
		{
			olog.info(String.format("Event: %s fired on node %s for tenant %s", 
					DCMEvents.ClEAR_ALL_TENANT_DCMS,
					getNodeId(), tenant));
		}
	}
	
	public void logGDCRebuildEvent(final String tenant, final String classname)
	{
		if(olog.isInfoEnabled())
		{
			olog.info(String.format("Event: %s fired on node %s for tenant %s for class %s", 
					DCMEvents.REBUILD_GDC,
					getNodeId(), tenant, classname));
		}
	}
	
	public void logInitDeclRefInfoEvent(final String tenant)
	{
		if(olog.isInfoEnabled())
		{
			olog.info(String.format("Event: %s fired on node %s for tenant %s", 
					DCMEvents.INITIALIZE_DECLARATIVE_REFERENCINGINFO,
					getNodeId(), tenant));
		}
	}
	
	public void logClearDeclRefInfoEvent(final String tenant)
	{
		if(olog.isInfoEnabled())
		{
			olog.info(String.format("Event: %s fired on node %s for tenant %s.",
					DCMEvents.CLEAR_DECLARATIVE_REFERENCINGINFO, getNodeId(), tenant));
			// With debug on, a new Throwable logs the current call stack so the code path that
			// cleared the referencing info can be seen.
			if (olog.isDebugEnabled())
				olog.debug("Stack trace", new Throwable());
		}
	}
	
	public void logPulsePublishEvent(final String nodeId, final String tenantId, final String pulseEventInskey)
	{
		if(olog.isInfoEnabled())
		{
			// Uses the nodeId argument instead of the local node lookup.
			olog.info(String.format("Event: %s fired on node %s for tenant %s has InsKey as %s",
					DCMEvents.PUBLISH_PULSE, nodeId, tenantId, pulseEventInskey));
		}
	}
	
	public void logPulseReceiveEvent(final String srcNodeID, final String tenantId, final String pulseEventInskey)	{
		if(olog.isInfoEnabled())
		{
			// The sender's id fills the first node placeholder and the local node id, from
			// getNodeId, fills the last.
			olog.info(String.format("Event: %s fired on node %s for tenant %s has InsKey as %s and  received from node %s ",
					DCMEvents.RECEIVE_PULSE, srcNodeID, tenantId, pulseEventInskey, getNodeId()));		
		}
	}
	
	private String getNodeId()
	{
		// Resolves the node through the current thread's context, requestor and node, so it must
		// be called on a thread whose context has a requestor.
		return ThreadContainer.get().getRequestor().getNode().getNodeUniqueID();
	}
	
	public void logInvalidationIntervalIncEvent(final String tenant, final long resetTime)
	{
		if(olog.isInfoEnabled())
		{
			// resetTime is taken as epoch milliseconds and printed through Date's default text
			// form.
			olog.info(String.format("Event %s fired on tenant %s , reset time set to %s.",
					DCMEvents.INVALIDATE_INTERVAL_INCREASE, tenant, new Date(resetTime)));
		}
	}
	
	public void logLocalChange(final String tenant, final String aInsKey)
	{
		if(olog.isInfoEnabled())
		{
			olog.info(String.format("Event %s fired on tenant %s having InsKey %s.",
					DCMEvents.LOCAL_CHANGE, tenant, aInsKey));
		}
	}
	
	public void logPulseChange(final String tenant, final String aInsKey)
	{
		if(olog.isInfoEnabled())
		{
			olog.info(String.format("Event %s fired on tenant %s having InsKey %s.",
					DCMEvents.PULSE_CHANGE, tenant, aInsKey));
		}
	}
	
}
