/*
 * Declares the tracing contract for queue items. A caller registers a request to trace one queue
 * item key and blocks until a node processing that item answers or the time counter runs out, then
 * gets back a tracer-start URL. Processing code asks, for each item it handles, whether a trace is
 * pending and claims it. A requestor's ongoing request can also be stopped on its own.
 */
package com.lanritec.platform.executor.queueprocessor.internal.trace;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.TimeCounter;
import com.lanritec.belvarex.pub.context.QueueProcessorTraceException;
import com.lanritec.platform.executor.queueprocessor.IQueueProcessorTraceInfo;

public interface IQueueProcessorTraceManager {
    
    /**
     * Interface fields are implicitly public, static and final, so this initializer runs once when
     * the interface is initialized.
     */
    public static final String VERSION = ModuleVersion.register("$Id: $");
    
	/**
	 * Registers the trace request and waits for it to be set
	 * @param tracerKey the string of queue item to trace
	 * @param traceInfo - additional information of tracer request
	 * @param counter counts the timeout
	 * @return the URL that starts the tracer session on the target requestor
	 * @throws QueueProcessorTraceException thrown when it is unable to register request
	 * or after it has timed out
	 */
	public String trace(String tracerKey, final IQueueProcessorTraceInfo traceInfo, final TimeCounter counter)
			throws QueueProcessorTraceException;

	/**
	 * When a request comes to stop trace - it stops the ongoing trace request
	 * started by the given requestor
	 * @param requestorID - ID of the requestor whose trace request should be stopped
	 */
	public void stopTraceRequest(String requestorID);
	
	/**
	 * Searches for queueItem if traced at all 
	 * @return source requestor ID from tracer info. 
	 * A null value means either it is not traced or the trace request was already answered.
	 */
	public String getSourceRequestorIDToTraceIfApplicable(String sKey,String sNodeID, String sRequestorID);
}
