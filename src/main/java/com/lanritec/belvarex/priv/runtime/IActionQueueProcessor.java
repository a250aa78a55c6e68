package com.lanritec.belvarex.priv.runtime;

import java.util.Iterator;

/**
 * Interface for incremental data sync action processing during datasync request
 * handling
 * 
 */
public interface IActionQueueProcessor {
	String COPYRIGHT = "Copyright (c) 2018  Pegasystems Inc.";
	String VERSION = "$Id: IActionQueueProcessor.java 0 2019-10-10 14:59:48Z - $";

	/**
	 * Process action queue - iterator should be processed as a whole to provide
	 * transaction handling
	 * 
	 * @param aDataSyncContext
	 * @param aActions
	 */
	void process(IDataSyncContext aDataSyncContext, Iterator<IAction> aActions);
}
