package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.monitor.tracer.ITracerEvent;
import com.lanritec.belvarex.priv.monitor.tracer.ITracerSettings;
import com.lanritec.belvarex.priv.monitor.tracer.ITracerSettingsBuilder;
import com.lanritec.belvarex.priv.monitor.tracer.TracerSessionStatus;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;

/**
 * Tracer sessions are addressed by node id and requestor id together, so every call that acts on a
 * session must pass the same pair that started it.
 */
public interface ITracerAPI{

	public static final String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";
	public static final String VERSION = "$Id: ITracerAPI.java 0 2019-10-10 14:59:46Z - $";

	// Returns a Builder for constructed ITracerSettings
	ITracerSettingsBuilder getTracerSettingsBuilder();

	// Start tracing a Requestor
	// Return error message if any
	String startRequestorTrace(String theNodeId, String theRequestorId, ITracerSettings theSettingsForTheNewTraceSession);

	// Update settings on running Tracer Session
	void updateSettings(String theNodeId, String theRequestorId, ITracerSettings theSettingsForTheNewTraceSession);

	// Stop tracing a Requestor
	// Returns the buffered trace events for the requestor as a list.  
	//If requestor has been restarted or being initialized, the list will be empty
	List<ITracerEvent> stopRequestorTrace(String theNodeId, String theRequestorId);

	// Get live trace events for a requestor as a list
	// The activity trace will be "live" only when the stack for the requestor is in use. 
	//If the requestor isn't currently in use, then no events will be queued for retrieval. 
	//If a requestor is actively busy, tracing has been enabled, and requestor stack is being used, then events will begin to accrue in the cache for retrieval as above.
	// theFrequency attribute is not used at this time
	List<ITracerEvent> getEvents(String theNodeId, String theRequestorId, int theFrequency);

	// Does a requestor trace session exist
	boolean doesTracerSessionExist(String theRequestorPoolName, String theRequestorId);

	// Sets up the parameter page needed by the activity
	// Creates a new ExecutionContext, tranfers &amp; Clipboard pages, executes the activity, and then pass the ExecutionContext to the original thread
	@Deprecated
	public void executeActivityInCurrentThreadWithNewExecutionContext(StringMap aMap,  ClipboardPage aNewTransferPage, ParameterPage theParamPage);

	// This will be handled by the requestor and conditionally end the Tracer Session. The Tracing session is associated with a RuleWatch handle
	boolean terminateRuleWatch(String RuleWatchHandle);

	// pause the running tracer session
	void pauseRequestorTracerSession(String theNodeId, String theRequestorId);

	// resume a paused tracer session
	void resumeRequestorTracerSession(String theNodeId, String theRequestorId);

	// returns status for the tracer session
	TracerSessionStatus getTracerSessionStatus(String theNodeId, String theRequestorId);
	
}
