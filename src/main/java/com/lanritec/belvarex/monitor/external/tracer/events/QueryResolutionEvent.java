package com.lanritec.belvarex.monitor.external.tracer.events;

import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface for logging Query Resolution Events
 */
public interface QueryResolutionEvent
{
	/** Copyright notice */
	public static final String COPYRIGHT = "Copyright (c) 2018 Example Corp.";

	/** Revision */
	public static final String VERSION = ModuleVersion.register("$Id:$");

	/** Logs the Query Resolution Event */
	public void logQueryResolutionEvent(TracerSession tracerSession, String queryName, String eventName, String queryValue, String clipboardPath, String stringVal);

}
