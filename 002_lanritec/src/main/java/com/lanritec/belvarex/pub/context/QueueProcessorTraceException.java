package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Exception/Error is thrown by QueueProcessorTrace methods when something goes wrong with the service
 */
public class QueueProcessorTraceException extends Exception  {
	public static final String COPYRIGHT = "Copyright (c) 2016 Pegasystems Inc.";
	/**
	 * Registers the version string when the class loads.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: QueueProcessorTraceException.java 0 2019-10-10 14:59:54Z - $");
	/**
	 * Fixed serial id, so the serialized form stays stable across builds.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * @param message Message of exception
	 */
	public QueueProcessorTraceException(String message) {
		super(message);
	}
}
