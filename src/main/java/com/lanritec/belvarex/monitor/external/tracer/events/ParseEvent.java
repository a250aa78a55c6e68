package com.lanritec.belvarex.monitor.external.tracer.events;

import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Interface for logging the Parse process.
 */
public interface ParseEvent 
{
	/**
	 * Registers this file's revision string with the module version registry when the interface is
	 * first initialized.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: ParseEvent.java 28680 2012-06-04 11:39:03Z AlexMorgan $");
	
	/*
	 * Event types and event names for the parse operations
	 */
	String EVENT_TYPE_PARSERULES  = "Parse Rules";
	/**
	 * Begin and end names are shared by the delimited and XML parse events; the parse kind is
	 * carried by the method that is called, not by the name.
	 */
	String EVENT_NAME_PARSE_BEGIN = "Parse Start";
	String EVENT_NAME_PARSE_END   = "Parse End";
	/**
	 * Same text as ServiceEvent.EVENT_TYPE_MAPPING, so parse mapping events fall under the same
	 * type as service mapping events.
	 */
	String EVENT_TYPE_MAPPING     = "Service Mapping";

	    /**
	     * Logs the ParseDelimited begin event.
	     */
	void logParseDelimitedBegin(TracerSession tracerSession, ClipboardPage source, ClipboardPage target);

	    /**
	     * Logs the ParseDelimited end event.
	     */		
	void logParseDelimitedEnd(TracerSession tracerSession, ClipboardPage source, ClipboardPage target, Throwable exception);

	    /**
	     * Logs the ParseXML begin event.
	     */	
	void logParseXMLBegin(TracerSession tracerSession, ClipboardPage source, ClipboardPage target);

	    /**
	     * Logs the ParseXML end event.
	     */
    void logParseXMLEnd(TracerSession tracerSession, ClipboardPage source, ClipboardPage target, Throwable exception);

}
