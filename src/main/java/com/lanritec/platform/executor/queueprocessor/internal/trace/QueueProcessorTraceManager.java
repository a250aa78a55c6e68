/*
 * Runs one trace request end to end for a caller, and answers the matching question on the
 * processing side. trace registers the request through the injected TraceRequestRegistrar and
 * polls with the registrar's poll task once per second until an answer appears or the counter
 * ends. It turns the answered info into a tracer-start URL and always deregisters afterwards.
 * getSourceRequestorIDToTraceIfApplicable runs for each processed item and claims a pending
 * request for the current node and requestor.
 */
package com.lanritec.platform.executor.queueprocessor.internal.trace;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PollForUpdate;
import com.lanritec.belvarex.pub.TimeCounter;
import com.lanritec.belvarex.pub.context.QueueProcessorTraceException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.executor.queueprocessor.IQueueProcessorTraceInfo;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 *
 * This class is the entry point for Tracer
 * It coordinates between trace registrar and helps the caller trace a requestor
 *
 */
public class QueueProcessorTraceManager implements IQueueProcessorTraceManager {
	
	private static final String VERSION = ModuleVersion.register("$Id:$");

	private static LogHelper oLog = new LogHelper("QueueProcessorTrace");
	
	private TraceRequestRegistrar traceRegistrar;
	
	/**
	 * Our polling logic is simple. 
	 * We watch for update in distributed map at an interval of every second
	 * until the given time counter runs out.
	 */
	private static Long unitTime = TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS);
	
	@Inject
	public QueueProcessorTraceManager(final TraceRequestRegistrar traceRegistrar) {
		this.traceRegistrar = traceRegistrar;
	}
	
	/**
	 * It delegates to the registration to registrar which will be responsible to 
	 * register the request for tracing with all synchronizers required.
	 * Then, it keeps polling until it gets some information or until it timeouts.
	 */
	@Override
	public String trace(final String tracerKey, final IQueueProcessorTraceInfo traceInfo, final TimeCounter counter)
			throws QueueProcessorTraceException {

		oLog.debug("Requested trace for %s", tracerKey);
		// Either returns true or throws; when it throws, the try block is never entered and
		// nothing is deregistered here.
		boolean traceRequestRegistered = traceRegistrar.registerTraceRequest(tracerKey, traceInfo);
		
		oLog.debug("Trace request registered for %s", tracerKey);
		
		try {
			final IQueueProcessorTraceInfo updatedTracerInfo = new PollForUpdate<>(
					traceRegistrar.getPollTask(traceInfo), counter, unitTime).execute();
			
			// A null result means no node claimed the item before polling stopped.
			if (updatedTracerInfo == null) {
				 throw new QueueProcessorTraceException("No queue item found to trace");
			}
			
			oLog.debug("Trace request for %s has been answered", tracerKey);
			
			return constructTraceURL(updatedTracerInfo);
		} finally {
			// Runs on success, timeout and exceptions alike. This frees the key for the next trace
			// and removes the requestor's tracking entry and poll task.
			if (traceRequestRegistered) {
				traceRegistrar.deregisterTraceRequest(tracerKey, traceInfo);
			}
		}
	}
	
	
	@Override
	public void stopTraceRequest(String requestorID) {
		// A null requestorID fails with NullPointerException inside the registrar.
		traceRegistrar.checkAndStopOngoingRequest(requestorID);
	}
	

	@VisibleForTesting
	String constructTraceURL(final IQueueProcessorTraceInfo info) {
		StringBuilder url = new StringBuilder("?pyActivity=RedirectAndRun&ThreadName=Tracer&bPurgeTargetThread=true&Location=pyActivity%3DData-TRACERSettings.pzStartTracerSession%26pzFromFrame%3Dtracer%26ConnectionID%3D");
		
		// StringBuilder writes a null value as the text null.
		url.append(info.getTargetRequestor());

		url.append("%26NodeID%3D");
		
		url.append(info.getTargetNodeID());
		
		url.append("%26pzTraceAllRulesets%3Dtrue%26pzTraceAllEventTypes%3Dtrue");
		
		return url.toString();
	}


    @Override
    public String getSourceRequestorIDToTraceIfApplicable(String sKey, String sNodeID, final String sRequestorID) {
        String targetRequestor = null;
        
        //To collect information from items which are of type tracer
        oLog.debug("Item came for processing: %s",sKey);
        
        // The local cache check touches no distributed state, so items nobody asked to trace cost
        // only one map lookup.
        if (traceRegistrar.checkForTraceRequest(sKey)) {
            oLog.debug("Found a trace request in local cache: %s", sKey);
			targetRequestor = traceRegistrar.updateTargetNodeIDAndRequestorID(sKey, sNodeID, sRequestorID);
			
			// isDebugEnabled is tested first so the blank check is skipped when debug logging is
			// off.
			if (oLog.isDebugEnabled() && !StringUtils.isBlank(targetRequestor)) {
				oLog.debug("Trace request answered for %s", sKey);
			}
		} 
		
		return targetRequestor;
    }
}
