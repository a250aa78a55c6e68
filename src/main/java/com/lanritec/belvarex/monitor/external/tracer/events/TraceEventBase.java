/*
 * Declares what a serializable trace event must offer: code that builds an event fills it in
 * through the setters below, and readers take back the trace message, the trace header and the
 * sequence number. The setters cover the thread and activity, the event key, name and type, rule
 * and session state, step details, timing, exception, status, pages and optional properties. Being
 * Serializable, implementations can only be serialized if the fields they keep can be serialized
 * too.
 */
package com.lanritec.belvarex.monitor.external.tracer.events;

import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.monitor.external.tracer.TracerSessionState;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.monitor.tracer.ITracerEvent;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.Serializable;
import java.util.Map;
import java.util.Vector;

/** 
 * Base interface of trace events
 *
 */  public interface TraceEventBase extends Serializable, ITracerEvent 
 {
	    /** Revision */
	    public static final String VERSION = ModuleVersion.register("$Id: TraceEventBase.java 93988 2014-06-17 07:35:04Z ChrisTaylor $");
	
	    /** Retrieve the trace message associated with this event. */
	    public String getTraceMessage();
	    public String getTraceHeader();
	    
	    /**
	     * Identity setters that place the event in a trace: thread, activity, event key, name and
	     * type, rule info and session state.
	     */
	    public void setThreadName(String threadName);
	    public void setActivityNumber(String activity_number);
	    public void setEventKey(String key);
	    public void setEventName(String str);
	    public void setEventType(String str);	
	    public void setRuleTraceInfo(RuleTraceInfo rule);
	    public void setSessionState(TracerSessionState state);
	
	    /**
	     * Step details; setWatchChanges takes a raw Vector, so the compiler does not check its
	     * element type.
	     */
	    public void setWatchChanges(Vector watchChanges);
	    public void setStackTrace(String stacktrace);
	    public void setStepMethod(String method);
	    public void setStepNumber(String number);
	    public void setElapsed(long elapsed);
	    public void setException(Throwable exception);
	    public void setSequence(int number);
	    
	    /**
	     * Status can be given either as a ProcessingStatus or, through the next method, as plain
	     * status text plus extra info.
	     */
	    public void setStepStatus(ProcessingStatus theStatus);
	    public void setStepStatusTextInfo(String status, String info);
	
	    public void setPalPage(ClipboardPage page);
	
	    public void setAccessDumpPage(ClipboardPage aPage);
	    public void setAccessDesc(String desc);
	    public void setWhenStatus(boolean b);
	    public long approximateSize();
	
	    public void setPrimaryPageData(ClipboardPage page);
	    public void setActionSourceData(ClipboardObject obj);
	    public void setActionTargetData(ClipboardObject obj);
	    public void setParameterPageName(String pageName);
	    public void setActivityName(String activityName);
	    public void setParameterPage(StringMap page);
	    /**
	     * Takes a raw Map plus an option string; setOptionalPropertiesContent and
	     * setOptionalPropertiesDescription set further optional-property text.
	     */
	    public void setOptionalProperties(Map parent,String option);
	    
	    public void setOptionalPropertiesContent(String value);
	    
	    /**
	     * Overload of setStackTrace(String) that takes no argument, so the implementation has to
	     * supply the trace text itself.
	     */
	    public void setStackTrace();
	    
	    public void setOptionalPropertiesDescription(String value);
	    
	    /**
	     * Redeclares getSequence from ITracerEvent; it pairs with setSequence(int) above.
	     */
	    @Override
	    public int getSequence();
 }
