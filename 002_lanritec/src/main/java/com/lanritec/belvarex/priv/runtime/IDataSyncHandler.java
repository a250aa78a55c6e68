package com.lanritec.belvarex.priv.runtime;

/**
 * Data sync handler - executed for each contract of data synchronization protocol
 * (i.e S2C, C2S, SendStats, etc.) 
 * 
 */
public interface IDataSyncHandler {
	String COPYRIGHT = "Copyright (c) 2018  Pegasystems Inc.";
	String VERSION = "$Id: IDataSyncHandler.java 0 2019-10-10 14:59:49Z - $";

	/**
	 * Called once for each protocol contract.
	 */
	void handle();
}
