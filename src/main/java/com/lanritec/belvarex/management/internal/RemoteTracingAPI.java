package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.common.PREngineProvider;

import com.lanritec.belvarex.monitor.external.tracer.TracerRuleWatch;
import com.lanritec.belvarex.monitor.external.tracer.TracerRuleWatchRack;
import com.lanritec.belvarex.monitor.external.tracer.TracerSessionRack;
import com.lanritec.belvarex.monitor.external.tracer.TracerSessionStatisticsBean;
import com.lanritec.belvarex.monitor.internal.tracer.TracerUserWatchRack;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.tracer.TracerUserWatchList;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Static entry points that change the user and rule watch lists and return XML snapshots rooted at
 * RemoteTracing. Every operation builds its reply from the live racks at call time.
 */
public class RemoteTracingAPI extends ManagementAPIHelper  {

	public static final String COPYRIGHT = "Copyright (c) 2005 Pegasystems Inc.";
	
	public static final String VERSION = ModuleVersion.register("$Id: RemoteTracingAPI.java,v 1.6 2006/04/26 21:10:09 devone Exp $");

	/**
	 * The logger needs the Class object before the static field below is assigned, so the field is
	 * filled here on first use and reused after that.
	 */
	private static final LogHelper oLog = new LogHelper(RemoteTracingAPI.remoteTracingAPIClass == null ? (remoteTracingAPIClass = loadClass("com.lanritec.belvarex.management.internal.RemoteTracingAPI")): RemoteTracingAPI.remoteTracingAPIClass);

	// Top level element in XML returned from API calls
	private static final String REMOTE_TRACING = "RemoteTracing";

	private static final String ALL_ACTIVE_WATCH_INFO = "AllActiveWatchInfo";

	// Elements in XML which list the active users/rule watches
	private static final String ACTIVE_WATCH_LIST = "ActiveWatchList";

	private static final String WATCH = "Watch";

	private static final String ACTIVE_RULEWATCH_LIST = "ActiveRuleWatchList";

	private static final String RULEWATCH  = "RuleWatch";

	private static final String RULEWATCH_STATE  = "State";

	private static final String RULEWATCH_INSKEY  = "InsKey";

	private static final String RULEWATCH_CLIENT  = "Client";

	private static final String RULEWATCH_TARGET  = "Target";

	// Element with statistics about Tracer
	private static final String STATISTICS = "Statistics";

	// Session count -- number of currently active Tracer sessions
	private static final String SESSIONS = "Sessions";

	// Total number of Tracer events waiting to be consumed
	private static final String TOTAL_EVENT_COUNT = "TotalEventCount";

	// Total approximate byte total of the Tracer events waiting to be consumed
	private static final String TOTAL_EVENT_SIZES = "TotalEventSizes";

	/**
	 * Show list of active Watches and Rule Watches
	 * @return XML text
	 */
	public static String ShowAllWatchInfo() {
		// Both racks are read separately, so a watch added between the two reads may show in one
		// list and not in the other.
		TracerUserWatchList uwl = TracerUserWatchRack.getInstance();		
		Map ruleWatchRack= PREngineProvider.getMon().getTracerRuleWatchRack().getRuleWatchRack();
		return getAllWatchInfo(uwl, ruleWatchRack);		
	}
	
	
	/**
	 * Show list of active Watches
	 * @return XML text
	 */
	public static String ShowWatchList() {
		TracerUserWatchList uwl = TracerUserWatchRack.getInstance();		
		return getWatchList(uwl);
	}

	/**
	 * Show list of active Rule Watches
	 * @return XML text
	 */
	public static String ShowRuleWatchList() {
		Map ruleWatchRack= PREngineProvider.getMon().getTracerRuleWatchRack().getRuleWatchRack();
		return getRuleWatchList(ruleWatchRack);
	}

	/**
	 * Remove all Watches
	 * @return XML text representing active Watches
	 */
	public static String RemoveAll() {
		TracerUserWatchList uwl = TracerUserWatchRack.getInstance();
		// The reply is built after the removal, so it shows the list as it stands once every user
		// watch is gone.
		uwl.removeAllUsers();
		return getWatchList(uwl);
	}

	/**
	 * Remove all Rule Watches
	 * @return XML text representing active Rule Watches
	 */
	public static String RemoveAllRuleWatches() {
		// This goes back through ShowRuleWatchList so the rack is fetched again and the reply
		// reflects the removal.
		PREngineProvider.getMon().getTracerRuleWatchRack().removeAllWatches();
		return ShowRuleWatchList();
	}

	/**
	 * Remove a Watch for the specified user
	 * @param aUsername a username to remove
	 * @return XML text representing active Watches
	 */
	public static String Remove(String aUsername) {
		TracerUserWatchList uwl = TracerUserWatchRack.getInstance();
		// The list is rebuilt from uwl after the change, so the caller sees the result of this
		// removal. What happens for an unknown or null name is left to removeUser.
		uwl.removeUser(aUsername);
		return getWatchList(uwl);
	}

	/**
	 * Add a Watch for the specified user
	 * @param aUsername a username to add
	 * @return XML text representing active Watches
	 */
	public static String Add(String aUsername) {
		TracerUserWatchList uwl = TracerUserWatchRack.getInstance();
		// Adding a user who is already watched depends on addUser. The reply only lists what
		// getUsers returns afterwards.
		uwl.addUser(aUsername);
		return getWatchList(uwl);
	}
	
	/**
	 * Generate XML text representing active Watches
	 * @param uwl <code>TracerUserWatchList</code> with list of active Watches
	 * @return XML text representing active Watches
	 */
	private static String getWatchList(TracerUserWatchList uwl) {
		// The buffer comes from the pool and goes back through exchangeForString at the end. An
		// exception before that point leaves it unreturned.
		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, REMOTE_TRACING);
		
		appendElementStart(sb, ACTIVE_WATCH_LIST);
		
		// Add all active user watches
		Set ws = uwl.getUsers();
		// Each user becomes an empty Watch element with a Name attribute. An empty set still
		// yields the ActiveWatchList start and end tags.
		Iterator it = ws.iterator();
		
		while (it.hasNext()) {
			String user = (String) it.next();
			appendElementWithAtts(sb, WATCH);
			appendAttribute(sb, "Name", user);
			appendElementWithAttsEnd(sb);
		}
		
		appendElementEnd(sb, ACTIVE_WATCH_LIST);
			

		// Add Statistics info
		TracerSessionStatisticsBean tssb = PREngineProvider.getMon().getTracerSessionRack().getSessionStatistics();
		// Statistics sits after the watch list and inside the root element. Its three counts come
		// from a single statistics snapshot.
		appendElementWithAtts(sb, STATISTICS);
		appendAttribute(sb, SESSIONS, Long.toString(tssb.getTotalSessionCount()));
		appendAttribute(sb, TOTAL_EVENT_COUNT, Long.toString(tssb.getTotalQueueDepths()));
        appendAttribute(sb, TOTAL_EVENT_SIZES, Long.toString(tssb.getApproximateTotalQueueSizes()));
		appendElementWithAttsEnd(sb);
		
		finish(sb, REMOTE_TRACING);
		
		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * Generate XML text representing active Rule Watches
	 * @param ruleWatchRack Map with active Rule Watches
	 * @return XML text representing active Rule Watches
	 */
	private static String getRuleWatchList(Map ruleWatchRack) {
		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, REMOTE_TRACING);
		
		appendElementStart(sb, ACTIVE_RULEWATCH_LIST);

		// Add any active rule watches
		if (ruleWatchRack != null) {
			for (Iterator it = ruleWatchRack.values().iterator(); it.hasNext(); ) {
				TracerRuleWatch ruleWatch = (TracerRuleWatch) it.next();
				appendElementStart(sb, RULEWATCH);
				appendSimpleElement(sb, RULEWATCH_INSKEY, ruleWatch.getInsKey());
		    	// The checks run in this order, so a watch that reports more than one state is
		    	// labelled by the first match. Anything matching none is reported as Unknown.
		    	if (ruleWatch.isActivated()) {
		    		appendSimpleElement(sb, RULEWATCH_STATE, "Activated");
		    	} else if (ruleWatch.isWaiting()) {
		    		appendSimpleElement(sb, RULEWATCH_STATE, "Waiting");
		    	} else {
		    		appendSimpleElement(sb, RULEWATCH_STATE, "Unknown");
		    	}
				appendSimpleElement(sb, RULEWATCH_CLIENT, ruleWatch.getClientRequestorId());
				appendSimpleElement(sb, RULEWATCH_TARGET, String.join(",", ruleWatch.getTargetRequestorIds()));
		    	appendElementEnd(sb, RULEWATCH);
			}
		}
		
		appendElementEnd(sb, ACTIVE_RULEWATCH_LIST);
			
		finish(sb, REMOTE_TRACING);
		
		return StringBufferFactory.exchangeForString(sb);
	}

	/**
	 * Generate XML text representing active Rule Watches and Watches
	 * @param ruleWatchRack Map with active Rule Watches
	 * @param uwl <code>TracerUserWatchList</code> with list of active Watches
	 * @return XML text representing active Rule Watches and Watches
	 */
	private static String getAllWatchInfo(TracerUserWatchList uwl, Map ruleWatchRack) {
		StringBuffer sb = StringBufferFactory.acquire(3000);
		initialize(sb, REMOTE_TRACING);
		
		// This wraps both lists and the statistics, unlike the separate calls, which each have
		// their own root content.
		appendElementStart(sb, ALL_ACTIVE_WATCH_INFO);

		appendElementStart(sb, ACTIVE_WATCH_LIST);
		
		// Add all active user watches
		Set ws = uwl.getUsers();
		Iterator it = ws.iterator();
		
		while (it.hasNext()) {
			String user = (String) it.next();
			appendElementWithAtts(sb, WATCH);
			appendAttribute(sb, "Name", user);
			appendElementWithAttsEnd(sb);
		}
		
		appendElementEnd(sb, ACTIVE_WATCH_LIST);
		
		// Now do rule watches
		appendElementStart(sb, ACTIVE_RULEWATCH_LIST);
		
		// Add any active rule watches
		if (ruleWatchRack != null) {
			for (Iterator itr = ruleWatchRack.values().iterator(); itr.hasNext(); ) {
				TracerRuleWatch ruleWatch = (TracerRuleWatch) itr.next();
				appendElementStart(sb, RULEWATCH);
				appendSimpleElement(sb, RULEWATCH_INSKEY, ruleWatch.getInsKey());
		    	if (ruleWatch.isActivated()) {
		    		appendSimpleElement(sb, RULEWATCH_STATE, "Activated");
		    	} else if (ruleWatch.isWaiting()) {
		    		appendSimpleElement(sb, RULEWATCH_STATE, "Waiting");
		    	} else {
		    		appendSimpleElement(sb, RULEWATCH_STATE, "Unknown");
		    	}
				appendSimpleElement(sb, RULEWATCH_CLIENT, ruleWatch.getClientRequestorId());
				appendSimpleElement(sb, RULEWATCH_TARGET, String.join(",", ruleWatch.getTargetRequestorIds()));
		    	appendElementEnd(sb, RULEWATCH);
			}
		}
		
		appendElementEnd(sb, ACTIVE_RULEWATCH_LIST);
			

		// Add Statistics info
		TracerSessionStatisticsBean tssb = PREngineProvider.getMon().getTracerSessionRack().getSessionStatistics();
		appendElementWithAtts(sb, STATISTICS);
		appendAttribute(sb, SESSIONS, Long.toString(tssb.getTotalSessionCount()));
		appendAttribute(sb, TOTAL_EVENT_COUNT, Long.toString(tssb.getTotalQueueDepths()));
        appendAttribute(sb, TOTAL_EVENT_SIZES, Long.toString(tssb.getApproximateTotalQueueSizes()));
		appendElementWithAttsEnd(sb);
		
		appendElementEnd(sb, ALL_ACTIVE_WATCH_INFO);
			
		finish(sb, REMOTE_TRACING);
		
		return StringBufferFactory.exchangeForString(sb);
	}	

	
	/**
	 * This holds the Class object for the logger and is assigned lazily in the initializer of
	 * oLog.
	 */
	static Class remoteTracingAPIClass;
    /**
     * Loads a class by name, turning a missing class into a NoClassDefFoundError.
     */
	static Class loadClass(String className) {
        // A missing class is rethrown as an Error, so static initialization fails instead of
        // handing the logger a null.
        try {
            return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
    }
	
	
}
