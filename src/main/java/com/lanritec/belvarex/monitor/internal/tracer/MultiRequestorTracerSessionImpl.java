/*
 * Fans each lifecycle and settings change out to the sessions of associated requestors, which are
 * registered by id through addAssociateRequestorSession. Each override applies the change to this
 * session through the superclass first, then repeats it on every registered session. Closing the
 * event writer does not close the associated sessions directly; it asks the main session rack to
 * delete each one by id. Commands put to this session are dropped, and the session count covers
 * only the associated sessions.
 */
package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.monitor.external.tracer.TracerSessionRack;
import com.lanritec.belvarex.monitor.external.tracer.TracerSettings;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Tracer session that also forwards its state changes to the sessions of
 * associated requestors, which it keeps in a map by requestor id.
 */
class MultiRequestorTracerSessionImpl extends TracerSessionImpl implements IMultiRequestorSessionTracer
{
	private static final String VERSION = ModuleVersion.register("$Id:$");
	/**
	 * The concurrent map lets the forwarding loops run while other threads register sessions,
	 * without a ConcurrentModificationException; registering an id again replaces the earlier
	 * session, and null ids or sessions are rejected.
	 */
	private final Map<String, TracerSession> mAllAssociatedSessions = new ConcurrentHashMap<>();
	/**
	 * Every constructor sets this except the two-argument one, where it stays null;
	 * closeEventWriter uses it once per associated id, so such a session needs no associated
	 * sessions when it is closed.
	 */
	private TracerSessionRack mMainSessionRack;

	MultiRequestorTracerSessionImpl(final String aTargetRequestorId, final String aTargetOperatorId)
	{
		super(aTargetRequestorId, aTargetOperatorId);
	}

	MultiRequestorTracerSessionImpl(final TracerSessionRack aSessionRack, final String aSourceRequestorId, final String aTargetRequestorId,
			final String aSourceOperatorId, final String aTargetOperatorId, final Map aParamMap)
	{
		super(aSourceRequestorId, aTargetRequestorId, aSourceOperatorId, aTargetOperatorId, aParamMap);

		mMainSessionRack = aSessionRack;
	}

	MultiRequestorTracerSessionImpl(final TracerSessionRack aSessionRack, final String aSourceRequestorId, final String aTargetRequestorId,
			final String aSourceOperatorId, final String aTargetOperatorId, final TracerSettings settings)
	{
		super(aSourceRequestorId, aTargetRequestorId, aSourceOperatorId, aTargetOperatorId, settings);

		mMainSessionRack = aSessionRack;
	}

	MultiRequestorTracerSessionImpl(final boolean aIsAssociateRequestorSession, final TracerSessionRack aTracerSessionRack,
			final String aSourceRequestorId, final String aTargetRequestorId, final String aSourceOperatorId, final String aTargetOperatorId,
			final Map aParamMap)
	{
		super(aIsAssociateRequestorSession, aSourceRequestorId, aTargetRequestorId, aSourceOperatorId, aTargetOperatorId, aParamMap);

		mMainSessionRack = aTracerSessionRack;
	}

	MultiRequestorTracerSessionImpl(final TracerSessionRack aTracerSessionRack,
			final String aTargetRequestorId, final String aTargetOperatorId)
	{
		super(aTargetRequestorId, aTargetOperatorId);

		mMainSessionRack = aTracerSessionRack;
	}

	@Override
	public Map<String, TracerSession> getAllAssociateRequestorsSessions()
	{
		// Returns the live map, not a copy, so changes a caller makes here affect forwarding and
		// getSessionCount.
		return mAllAssociatedSessions;
	}

	@Override
	public void setClientConnected(final boolean value)
	{
		super.setClientConnected(value);
		// The superclass runs first, so this session is updated even if forwarding to an
		// associated session then throws; a throw stops the loop for the remaining sessions.
		mAllAssociatedSessions.values().forEach(session -> session.setClientConnected(value));
	}

	@Override
	public void reset()
	{
		super.reset();
		mAllAssociatedSessions.values().forEach(TracerSession::reset);
	}

	@Override
	public void closeQueue()
	{
		super.closeQueue();
		mAllAssociatedSessions.values().forEach(TracerSession::closeQueue);
	}

	@Override
	public void setSettings(final TracerSettings value)
	{
		super.setSettings(value);
		mAllAssociatedSessions.values().forEach(session -> session.setSettings(value));
	}

	@Override
	public void putCommand(final TraceCommand aCommand)
	{
		// Commands are ignored for this session
	}

	@Override
	public void closeEventWriter()
	{
		super.closeEventWriter();
		// Removal goes through the rack by id rather than calling closeEventWriter on each
		// associated session.
		mAllAssociatedSessions.keySet().forEach(id -> mMainSessionRack.deleteSession(id));
	}

	@Override
	public void updateSettings(final Map aParamMap)
	{
		super.updateSettings(aParamMap);
		mAllAssociatedSessions.values().forEach(session -> session.updateSettings(aParamMap));
	}

	@Override
	public void addAssociateRequestorSession(final String id, final TracerSession session)
	{
		mAllAssociatedSessions.put(id, session);
	}

	@Override
	public void setWatchRack(final TracerWatchRack rack)
	{
		// Assigns the inherited field only; unlike the other setters, nothing reaches the
		// associated sessions.
		watchRack = rack;
	}

	@Override
	public void setBreakPointRack(final TracerBreakPointRack rack)
	{
		breakPointRack = rack;
	}

	@Override
	public int getSessionCount()
	{
		// Counts associated sessions only, so a session with none registered reports 0 although it
		// exists itself.
		return mAllAssociatedSessions.size();
	}
}
