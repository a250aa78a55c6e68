/*
 * Holds the outcome of a queue management action: a status code, an optional error message, and
 * either one item id or, for bulk runs, a class name with item count, error count and elapsed
 * time. Which shape you get depends on the constructor called. Fields the chosen constructor does
 * not set keep Java defaults (null, 0 or false). There are no setters, so values are fixed once
 * built.
 */
package com.lanritec.belvarex.priv.management;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 *
 * POJO to return an action execution response to Java clients for queue management action
 *
 */
public class QueueManagementActionResponse implements Serializable
{
	public static final String VERSION = ModuleVersion.register( "$Id: QueueManagementActionResponse.java 0 2019-10-10 14:59:46Z - $" );
	private static final long serialVersionUID = 1L;
	public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";
	
    // Status values of the action
    public static final int STATUS_SUCCESS = 1;    // it was successful - no errors
    public static final int STATUS_FAIL = 2;       // failed
    public static final int STATUS_UNKNOWN = 3;    // unknown

	/**
	 * Set only by the single-item constructor; null in bulk responses.
	 */
	private String itemId;
	/**
	 * Set only by the bulk constructor; null in single-item responses.
	 */
	private String className;
	private int status;
	private String errorMessage;

	private boolean bulkOperation;
	// set only for bulk operations
	private int totalItem;
	private int errorCount;
	/**
	 * Returned as-is by getTotalTimeMillis; no unit conversion is done.
	 */
	private long totalTime;
	
	public QueueManagementActionResponse(final String itemId, final int status, final String errorMessage ) 
	{
		this.itemId=itemId;
		this.status=status;
		this.errorMessage=errorMessage;
		
	}

	public QueueManagementActionResponse(final String aClassName, final int aStatus, final String aErrorMessage, final int totalItem, final int errorCount, final long totalTime, final boolean aBulkOperation) 
	{
		this.className=aClassName;
		this.status=aStatus;
		this.errorMessage=aErrorMessage;
		this.bulkOperation=aBulkOperation;
		this.totalItem=totalItem;
		this.errorCount=errorCount;
		this.totalTime=totalTime;
	}
	
    /**
     * Only STATUS_FAIL counts as an error. STATUS_UNKNOWN, any other code, and a bulk response
     * whose errorCount is above zero but whose status is STATUS_SUCCESS all return false.
     */
    public boolean hasError()
    {
    	if(QueueManagementActionResponse.STATUS_FAIL==this.status)
    	{
    		return true;	
    	}
    	return false;
    }
    
	public String getItemId() 
	{
		return this.itemId;
	}

	public int getStatus() 
	{
		return this.status;
	}

	public String getErrorMessage() 
	{
		return this.errorMessage;
	}

	public String getClassName() 
	{
		return className;
	}

	public boolean isBulkOperation()
	{
		return bulkOperation;
	}

	public int getTotalItem()
	{
		return totalItem;
	}

	public int getErrorCount() 
	{
		return errorCount;
	}
	
	public long getTotalTimeMillis()
	{
		return totalTime;
	}
}
