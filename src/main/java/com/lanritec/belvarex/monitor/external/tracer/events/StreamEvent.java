package com.lanritec.belvarex.monitor.external.tracer.events;

import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

/**
 * Interface for logging the Stream rules process.
 */
public interface StreamEvent 
{
	/**
	 * Registers this file's revision string with the module version registry when the interface is
	 * first initialized.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: StreamEvent.java 28680 2012-06-04 11:39:03Z AlexMorgan $");
	
	/*
	 * Event type for the stream operations
	 */
	String EVENT_TYPE_STREAMRULES = "Stream Rules";

	/**
	 * Logs the StreamRule begin event.
	 *
	 * @param tracerSession Tracer session being used for logging the stream event.
	 * @param rule The rule being executed.
	 * @param thread The executable running the rule.
	 */
    void logStreamBegin(TracerSession tracerSession, RuleTraceInfo rule, IExecutable thread);

	/**
	 * Logs the StreamRule end event.
	 *
	 * @param tracerSession Tracer session being used for logging the stream event.
	 * @param rule The rule being executed.
	 * @param thread The executable running the rule.
	 */
    void logStreamEnd(TracerSession tracerSession, RuleTraceInfo rule, IExecutable thread);

}
