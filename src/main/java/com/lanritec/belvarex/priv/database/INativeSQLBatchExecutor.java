package com.lanritec.belvarex.priv.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Map;

/**
 * This class acts as a sink for a collection of records and executes them as a batch update
 *
 */
public interface INativeSQLBatchExecutor {

	public static final String COPYRIGHT = "Copyright (c) 2016 Example Corp."; //$NON-NLS-1$

	public static final String VERSION = ModuleVersion.register("$Id: INativeSQLBatchExecutor.java 0 2019-10-10 14:59:42Z - $"); //$NON-NLS-1$

	/**
	 * Each map holds one record of column name to value; nothing is written until executeBatch is
	 * called.
	 */
	public void addToBatch(Map<String, String> insertionMap);

	public int[] executeBatch() throws DatabaseException;

	public int getBatchSize();

	public String getClassName();

	/**
	 * The bForce flag lets the caller execute the batch even when it has not reached getBatchSize;
	 * the overload without it leaves that rule to the implementation.
	 */
	public int[] executeBatch(Boolean bForce) throws DatabaseException;
}
