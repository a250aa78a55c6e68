/*
 * Holds the serializable watch state for one traced item, identified by a fixed pzInsKey and owned
 * by a client requestor and operator. Breakpoints and watched variables are kept in maps by their
 * own keys, with the first entry for a key kept. Node ids are appended in order, and the last one
 * counts as current. The entry expires once the configured distributed-watch timeout has passed
 * since its last recorded access.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.monitor.external.tracer.TracerSettings;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RuleWatchMapEntry implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private final String pzInsKey;
	private TracerSettings settings;
	private boolean dibsFlag;
	private boolean serviceEnded;
	private String nodeID;
	private String clientRequestorId;
	private List<String> nodeIDs;
	private HashMap<String, TraceBreakPoint> breakPoints;
	private HashMap<String, TraceWatch> watchedVars;
	private boolean paused;
	private String clientOperatorId;
	/**
	 * Epoch milliseconds of the last access; isExpired counts the timeout from here, so callers
	 * refresh it through setAccessTimestampMillis to keep the entry alive.
	 */
	private long accessTimestampMillis;

	RuleWatchMapEntry(final String pzInsKey, final String clientRequestorId, final String clientOperatorId)
	{
		// Creation time counts as the first access.
		this(pzInsKey, clientRequestorId, clientOperatorId, System.currentTimeMillis());
	}

	RuleWatchMapEntry(final String pzInsKey, final String clientRequestorId, final String clientOperatorId, final long accessTimestampMillis)
	{
		this.pzInsKey = pzInsKey;
		setClientRequestorId(clientRequestorId);
		dibsFlag = false;
		// Settings stay null until setTracerSettings is called, so getTracerSettings can return
		// null.
		settings = null;
		serviceEnded = false;
		nodeIDs = new ArrayList<>();
		breakPoints = new HashMap<>();
		watchedVars = new HashMap<>();
		this.clientOperatorId = clientOperatorId;
		this.accessTimestampMillis = accessTimestampMillis;
	}

	String getPzInsKey()
	{
		return pzInsKey;
	}

	boolean getDibsFlag()
	{
		return dibsFlag;
	}

	void setDibsFlag(final boolean dibs)
	{
		dibsFlag = dibs;
	}

	public TracerSettings getTracerSettings()
	{
		return settings;
	}

	void setTracerSettings(final TracerSettings tracerSettings)
	{
		settings = tracerSettings;
	}

	public HashMap<String, TraceBreakPoint> getBreakPoints()
	{
		// Returns the live map; changes made through it bypass the keep-first rule of
		// addBreakPoint.
		return breakPoints;
	}

	void addBreakPoint(final TraceBreakPoint aBreakPoint)
	{
		String breakKey = aBreakPoint.getKey();
		// The first breakpoint for a key wins: adding another with the same key is ignored, so
		// replacing one requires removeBreakPoint first.
		if (!breakPoints.containsKey(breakKey))
		{
			breakPoints.put(breakKey, aBreakPoint);
		}
	}

	void removeBreakPoint(final String aBreakPointKey)
	{
		breakPoints.remove(aBreakPointKey);
	}

	public HashMap<String, TraceWatch> getWatchedVars()
	{
		return this.watchedVars;
	}

	void addWatchedVar(final TraceWatch aWatch)
	{
		String watchKey = aWatch.getKey();
		// Same keep-first rule as for breakpoints.
		if (!watchedVars.containsKey(watchKey))
		{
			watchedVars.put(watchKey, aWatch);
		}
	}

	void removeWatchedVar(final String aWatchKey)
	{
		watchedVars.remove(aWatchKey);
	}

	boolean isServiceEnded()
	{
		return serviceEnded;
	}

	void setServiceEnded(final boolean serviceEnded)
	{
		this.serviceEnded = serviceEnded;
	}

	String getCurrentNodeID()
	{
		// Throws IndexOutOfBoundsException while no node id has been added, since the constructor
		// starts the list empty.
		return this.nodeIDs.get(this.nodeIDs.size() - 1);
	}

	List<String> getNodeIDs()
	{
		return nodeIDs;
	}

	void addNodeID(final String nodeID)
	{
		nodeIDs.add(nodeID);
	}

	public String getClientRequestorId()
	{
		return clientRequestorId;
	}

	void setClientRequestorId(final String clientRequestorId)
	{
		this.clientRequestorId = clientRequestorId;
	}

	boolean isPaused()
	{
		return paused;
	}

	void setPaused(boolean paused)
	{
		this.paused = paused;
	}

	public String getClientOperatorId()
	{
		return clientOperatorId;
	}

	public void setAccessTimestampMillis(final long accessTimestampMillis)
	{
		this.accessTimestampMillis = accessTimestampMillis;
	}

	public boolean isExpired()
	{
		// Example: access at 1,000,000 ms with a 300-second timeout gives a deadline of 1,300,000
		// ms.
		long secondsToExpire = TracerUtils.getSystemSetting().getDistributedWatchTimeoutSeconds();
		Instant expirationDeadline = Instant.ofEpochMilli(accessTimestampMillis).plusSeconds(secondsToExpire);
		// Strictly after: at exactly the deadline the entry is still live, and with a 0 timeout it
		// expires as soon as the clock passes the access time.
		return Instant.now().isAfter(expirationDeadline);
	}
}
