package com.lanritec.belvarex.engine.tracer;

import com.lanritec.belvarex.authentication.Authentication;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRRequestor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the tracer sessions, keyed by target requestor id.
 */
public class TracerSessionRack {
	
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Ltd.";
	public static final String VERSION = ModuleVersion.register("$Id: TracerSessionRack.java,v 1.16 2007/02/15 14:35:09 devuser Exp $");
	
	/**
	 * Timeout in milliseconds; the configured value is in seconds, and its upper bound of 2147483
	 * keeps the multiplication by 1000 within int range (2147483 * 1000 = 2147483000).
	 */
	public static final int TIMEOUT = Settings.getAsInt("tracer/timeout", 3600, "tracer/queue/file/limit", 0, 2147483)*1000; // 3600 seconds (60 min) by default
	private static final LogHelper oLog = new LogHelper(TracerSessionRack.class);
	
	/**
	 * Maps target requestor id to TracerSession; every access goes through a static synchronized
	 * method so reads and writes see one consistent map.
	 */
	private static final HashMap theRack = new HashMap();

	public static synchronized boolean isTracing (String targetRequestorId) {
		return theRack.containsKey(targetRequestorId);
	}

	public static synchronized boolean deleteSession(String requestorId) {
		return deleteSession(requestorId,null,false);
	}
	
	/**
	 * Returns true only when a session for targetId existed and was removed; queues are destroyed
	 * only when destroyQueue is set and sourceId is non-null.
	 */
	public static synchronized boolean deleteSession(String targetId, String sourceId, boolean destroyQueue) {
		// sourceId is included as a parameter so that the "destroyQueue" option can be called even when
		// no TracerSession for this targetId exists.
		boolean removed = false;
		TracerSession session = (TracerSession)theRack.remove(targetId);
		if (session == null) {
			// The TracerSession was already removed; only the requestor's queues are destroyed here.
			if (sourceId != null && destroyQueue) {
			    if (oLog.isDebugEnabled())
			    {
			        oLog.debug("Destroying any queues with id: " + sourceId);
			    }
				TracerQueueFactory.destroyQueue(sourceId);
			}
		} else {
		    if (oLog.isInfoEnabled())
		    {
		        oLog.info("Tracer session *remove* " + targetId);
		    }
			removed = true;
			// The session is marked disconnected and its queue closed before the command is
			// queued, so nothing new is delivered while it shuts down.
			session.setClientConnected(false);
			session.closeQueue();
			
			TraceCommand traceCommand = new TraceCommand(1);
			session.commandQueue.putCommand(traceCommand);
			session.closeEventWriter();
			
			if (destroyQueue) {
				String realSourceId = session.getSourceRequestorId();
				// A caller's sourceId must match the session's own source id; a mismatch logs a
				// warning and destroys nothing, so one requestor cannot drop another's queue.
				if (realSourceId!=null && realSourceId.equals(sourceId)) {
					TracerQueueFactory.destroyQueue(sourceId);
				} else if (oLog.isWarnEnabled()) {
					oLog.warn("Asked to destroy queue for "+sourceId+" but the real queue is "+realSourceId+". No queues will be destroyed.");
				}
			}
		}
		return removed;
	}
	
	/**
	 * Removes a trace session from the map of sessions
	 * @param requestorId - target requestor id
	 * @return - the removed tracer session or null
	 */
	protected static synchronized TracerSession removeSession(String requestorId) {
		return (TracerSession)theRack.remove(requestorId);
	}

	/**
	 * Establishes a new tracer session
	 * @param aSourceRequestorId - source requestor id
	 * @param aTargetRequestorId - target requestor id
	 * @param aParamMap - parameter map
	 * @return - the (new) tracer session
	 */
	public static synchronized TracerSession establishSession (
			String aSourceRequestorId,
			String aTargetRequestorId,
			Map aParamMap) {
		// An existing session for the target is reused and the new parameters are ignored; only
		// the connected flag is refreshed.
		TracerSession session = (TracerSession)theRack.get(aTargetRequestorId);
		if (session == null) {
			session = new TracerSession(aSourceRequestorId, aTargetRequestorId, aParamMap);
			theRack.put(aTargetRequestorId, session);
		}
		session.setClientConnected(true);
		return session;
	}

	/**
	 * Establishes a new tracer session
	 * @param aSourceRequestorId - source requestor id
	 * @param aTargetRequestorId - target requestor id
	 * @param aSettings - tracer config settings 
	 * @return - the (new) tracer session
	 */
	public static synchronized TracerSession establishSession (
			String aSourceRequestorId,
			String aTargetRequestorId,
			TracerSettings aSettings) {
		// As above, an existing session keeps its original settings; aSettings applies only when a
		// new session is created.
		TracerSession session = (TracerSession)theRack.get(aTargetRequestorId);
		if (session == null) {
			session = new TracerSession(aSourceRequestorId, aTargetRequestorId, aSettings);
			theRack.put(aTargetRequestorId, session);
		}
		session.setClientConnected(true);
		return session;
	}


	/**
	 * Tries to get a trace session based on the target requestor id.
	 * If none is found, returns null.
	 * @param targetRequestorId - the target requestor id
	 * @return - the tracer session or null
	 */
	public static synchronized TracerSession getSession(String targetRequestorId) {
		return (TracerSession)theRack.get(targetRequestorId);
	}
	
	/**
	 * Gets a trace session based on the target requestor id.
	 * If none is found, checks for 'rule' watches.
	 * @param targetRequestor - the target requestor
	 * @param pzInsKey - current instance pzInsKey
	 * @return - the tracer session or null
	 */
	public static synchronized TracerSession getSessionWithWatch(PRRequestor targetRequestor, String pzInsKey) {
		TracerSession session = getSession (targetRequestor.getId());
		if (session == null) {
			session = TracerRuleWatchRack.checkRuleWatch(targetRequestor, pzInsKey);
		}
		return session;
	}

  /**
   * Gets the tracer session for the specified requestor.  If the session does not currently exist
   * it is created if the authenticated user is being watched in the background.
   *
   *
   * @param requestor - The requestor.
   *
   * @return the tracer session or null.
   */
  public static synchronized TracerSession getSessionWithWatch(PRRequestorImpl requestor) {
    TracerSession session = (TracerSession)theRack.get(requestor.getId());
    if (session == null) {

      Authentication auth = requestor.getAuthentication();
      // removeUser consumes the watch entry, so a background session is created at most once per
      // watched user; an unauthenticated requestor never gets one here.
      if (auth.isAuthenticated() && TracerUserWatchRack.getInstance().removeUser(auth.getUserName())) {
        session = new TracerSession(requestor.getId());
        session.initialWait = true;
        session.backgroundWatch = true;
        try {
          // If the put fails, null is returned and a warning is logged, so callers see no session
          // rather than a half-registered one.
          theRack.put(session.getTargetRequestorId(),session);
        } catch (Throwable e) {
          session = null;
          oLog.warn("Unable to create tracer session for user " + auth.getUserName() + ".",e);
        }
      }
    }
    return session;
  }


  /**
	 * Gathers statistics about all the sessions and returns them.
	 * @return - a bean with the session statistics
	 */
	public static TracerSessionStatisticsBean getSessionStatistics() {
		TracerSessionStatisticsBean stats = new TracerSessionStatisticsBean();
		long sizes = 0; 
		int sessions=0;
		int depths=0;
		Map map = cloneRack();
		Iterator it = map.values().iterator();
		while(it.hasNext()) {
			TracerSession session = (TracerSession)it.next();
			sizes += session.getApproximateEventQueueSize();
			sessions++;
			depths += session.getEventQueueDepth();
		}
		stats.setApproximateTotalQueueSizes(sizes);
		stats.setTotalQueueDepths(depths);
		stats.setTotalSessionCount(sessions);
		return stats;
	}

	private static synchronized Map cloneRack() {
		// Shallow copy; the TracerSession objects themselves are shared with the live map.
		return (Map)theRack.clone();
	}
	
	/**
	 * Removes sessions that haven't been touched in a while.
	 * See the "tracer/timeout" setting.
	 */
	public static synchronized void deleteOldSessions() {
		long curTime = new Date().getTime();
		// Keep the ids of all TracerQueues that are still needed, i.e., queues for which there is an active TracerSession.
		List protectedList = null;
		if (theRack.size()>0) {
			// Values are copied first because deleteSession removes entries from theRack while
			// this loop runs, which would break iteration over the live map.
			Set sessions = new HashSet(theRack.values());
			protectedList = new ArrayList(theRack.size());
			for(Iterator it=sessions.iterator(); it.hasNext();) {
				TracerSession session = (TracerSession)it.next();
				String sourceId = session.getSourceRequestorId();
				// A session is expired when its queue has not been read for longer than TIMEOUT
				// ms; e.g. last read 3,700,000 ms ago against the 3,600,000 default removes it.
				long deltaTime = curTime - session.getLastQueueRead();
				if (deltaTime > TIMEOUT) {
					deleteSession(session.getTargetRequestorId(), sourceId, true);									
				} else if (sourceId != null){
					protectedList.add(sourceId);
				}
			}
	  	}
		// Call destroySessionlessQueues() even if protectedList is null here, because there might
		// be queues that don't have a corresponding TracerSession.
		TracerQueueFactory.destroySessionlessQueues(protectedList, curTime, TIMEOUT);
	}

}
