/*
 * A checked exception for the data synchronization protocol, with message, message-and-cause and
 * cause-only constructors.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Main exception for data synchronization protocol
 * 
 */
public class DataSyncProtocolException extends Exception {

	/**
	 * A fixed serialization version for this serializable exception.
	 */
	private static final long serialVersionUID = 1L;
	
	public static final String COPYRIGHT = "Copyright (c) 2018  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: DataSyncProtocolException.java 0 2019-10-10 14:59:48Z - $");

	/**
	 * @param aMessage
	 */
	public DataSyncProtocolException(String aMessage) {
		super(aMessage);
	}

	/**
	 * @param aMessage
	 * @param aCause
	 */
	public DataSyncProtocolException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
	
	/**
	 * @param aCause
	 */
	public DataSyncProtocolException(Throwable aCause) {
		// When the cause is not null, Exception takes the message from the cause's toString.
		super(aCause);
	}

}
