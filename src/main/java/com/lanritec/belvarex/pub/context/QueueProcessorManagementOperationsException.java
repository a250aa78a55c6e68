package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Thrown to handle an unexpected exception
 */
public class QueueProcessorManagementOperationsException extends Exception {

	public static final String COPYRIGHT = "Copyright (c) 2016 Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: QueueProcessorManagementOperationsException.java 0 2019-10-10 14:59:54Z - $");
	/**
	 * Fixed at 1; change it only if the serialized form must stop matching older instances.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message Message of exception.
	 */
	public QueueProcessorManagementOperationsException(String message) {
		super(message);
	}

	/**
	 * @param message Message of exception.
	 * @param cause Exception to be set as a cause.
	 */
	public QueueProcessorManagementOperationsException(String message, Throwable cause) {
		// Keeps the cause so the original stack trace shows up when this is logged.
		super(message, cause);
	}

}
