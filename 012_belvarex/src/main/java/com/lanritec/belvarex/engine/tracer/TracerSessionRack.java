package com.lanritec.belvarex.engine.tracer;

import com.lanritec.belvarex.authentication.Authentication;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRRequestor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
* TracerSessionRack enables creation of TracerSession instances and provides access to them by means of a requestor id key.
* Call establishSession() to create and get a TracerSession instance or getSession() to get an existing one.
*/
public class TracerSessionRack
{

    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";
    public static final String VERSION = ModuleVersion.register("$Id: TracerSessionRack.java,v 1.10 2006/05/17 12:49:01 usera Exp $");

    private static final LogHelper    oLog                     = new LogHelper(TracerSessionRack.rackClass == null ? (TracerSessionRack.rackClass = loadClass("com.lanritec.belvarex.engine.tracer.TracerSessionRack")) : TracerSessionRack.rackClass);

    // This map contains all TracerSession instances, keyed by target requestor id.
    private static final HashMap theRack = new HashMap();

    /**
     * A session counts as tracing from establishSession until deleteSession or removeSession,
     * whether or not a client is connected.
     */
    public static synchronized boolean isTracing(String targetRequestorId) {
        return theRack.containsKey(targetRequestorId);
    }
    
    // Removes the trace session of the requestor, disconnects and resets it and tells its command loop to exit.
    public static synchronized boolean deleteSession(String requestorId) {
        if (oLog.isInfoEnabled())
            oLog.info("Tracer session *remove* " + requestorId);
        // Removing under the lock first means a concurrent getSession never sees a session that is
        // being torn down.
        TracerSession aSession = (TracerSession)theRack.remove(requestorId);
        if (aSession == null)
            return false;

        aSession.setClientConnected(false);
        aSession.reset();
        // The exit command lets the session's command loop end; it is queued after reset so the
        // loop does not resume traced work.
        TraceCommand traceCommand = new TraceCommand(1); // exit command
        aSession.commandQueue.putCommand(traceCommand);
        aSession.closeEventWriter();
        return true;
    }
    
    // Removes and returns the session registered under the requestor id, without further cleanup.
    protected static synchronized TracerSession removeSession(String requestorId) {
        return (TracerSession)theRack.remove(requestorId);
    }
    
    /**
     * An existing session for the target is reused, so aParamMap and aSourceRequestorId only apply
     * when a new session is created.
     */
    public static synchronized TracerSession establishSession(String aSourceRequestorId, String aTargetRequestorId, Map aParamMap) {
        
        TracerSession aSession = (TracerSession)theRack.get(aTargetRequestorId);

        if (aSession == null) {
            // Session doesn't yet exist for requestor, create new one.
            aSession = new TracerSession(aSourceRequestorId, aTargetRequestorId, aParamMap);
            theRack.put(aTargetRequestorId, aSession);
        }
        // Reconnecting marks the session connected again even if it was created by an earlier
        // caller.
        aSession.setClientConnected(true);   
        return aSession;
    }

    public static synchronized TracerSession establishSession(String aSourceRequestorId, String aTargetRequestorId, TracerSettings aSettings) {
        
        TracerSession aSession = (TracerSession)theRack.get(aTargetRequestorId);

        if (aSession == null) {
            // Session doesn't yet exist for requestor, create new one.
            aSession = new TracerSession(aSourceRequestorId, aTargetRequestorId, aSettings);
            theRack.put(aTargetRequestorId, aSession);
        }
        aSession.setClientConnected(true);
        return aSession;
    }

    public static synchronized TracerSession getSession(String targetRequestorId) {
        return (TracerSession)theRack.get(targetRequestorId);
    }

    /**
     * If no session exists, a rule watch on pzInsKey may create one; null means neither applies.
     */
    public static synchronized TracerSession getSessionWithWatch(PRRequestor targetRequestor, String pzInsKey) {
        TracerSession aSession = getSession(targetRequestor.getId());
        if (aSession == null)
            aSession = TracerRuleWatchRack.checkRuleWatch(targetRequestor, pzInsKey);
        return aSession;
    }

    // Creates a background-watch session if the requestor's authenticated user is on the user watch list.
    public static synchronized TracerSession getSessionWithWatch(PRRequestorImpl requestor) {
        TracerSession aSession = (TracerSession)theRack.get(requestor.getId());
        if (aSession == null) {
            Authentication auth = requestor.getAuthentication();
            // removeUser both tests and consumes the watch entry, so a watched user triggers at
            // most one background session per addUser.
            if (auth.isAuthenticated() && TracerUserWatchRack.getInstance().removeUser(auth.getUserName())) {
                aSession = new TracerSession(requestor.getId());
                // The session starts waiting and in background mode, so traced work pauses until a
                // client attaches.
                aSession.initialWait = true;
                aSession.backgroundWatch = true;
                try {
                    theRack.put(aSession.getTargetRequestorId(), aSession);
                } catch (Throwable th) {
                    // A failed registration leaves the requestor untraced rather than failing the
                    // request.
                    aSession = null;
                    oLog.warn("Unable to create tracer session for user " + auth.getUserName() + ".", th);
                    // continue without trace session
                }
            }
        }
        return aSession;
    }
    
    /**
     * Not synchronized: it works on a snapshot so the per-session queue calls run without holding
     * the rack lock. An empty rack yields all zeros.
     */
    public static TracerSessionStatisticsBean getSessionStatistics(){
        
        TracerSessionStatisticsBean stats = new TracerSessionStatisticsBean();
        
        long sizes = 0;
        int sessions = 0;
        int depths = 0;
        
    	Map map = cloneRack();
    	
        Iterator iter = map.values().iterator();
        
        while(iter.hasNext()){
            TracerSession session = (TracerSession) iter.next();
            sizes += session.getApproximateEventQueueSize();
            sessions++;
            // Depths are summed in an int, so a very large total would overflow before being
            // stored as a long.
            depths += session.getEventQueueDepth();
        }
        
        stats.setApproximateTotalQueueSizes(sizes);
        stats.setTotalQueueDepths(depths);
        stats.setTotalSessionCount(sessions);
    
        return stats;    
    }
    
    /**
     * Shallow copy: the sessions are shared, only the map is new.
     */
    private synchronized static Map cloneRack(){
    	return (Map) theRack.clone();
    }
    
    
    static Class rackClass;
    /**
     * Turns a missing class into NoClassDefFoundError so the static logger initializer fails as a
     * linkage error.
     */
    static Class loadClass(String className) {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new java.lang.NoClassDefFoundError(e.getMessage());
        }
    }
    
    
}
