package com.lanritec.belvarex.priv.search;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public interface IndexerAPI
{
	public static final String COPYRIGHT = "Copyright (c) 2006 Example Vendor Corp.";
	/**
	 * Registers this file's version string with ModuleVersion when the interface is first loaded.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: IndexerAPI.java 0 2019-10-10 14:59:50Z - $");

	/**
	 * The index type codes accepted by every method here that takes an int type; other values are
	 * not defined by this interface.
	 */
	public static final int TYPE_RULE = 1;
	public static final int TYPE_WORK = 2;
	public static final int TYPE_DATA = 3;

	/*
	 * Returns whether index of specified type exists on node
	 */
	public boolean isIndexAvailable(int type);

	/*
	 * Returns age of the specified index on the node
	 */
	public long getAgeOfIndex(int type);

	/*
	 * Builds and/or updates specified index.
	 */
	public void buildIndex(int type);

	
	/*
	* Builds and/or updates specified index.
	*/
   public void buildIndex(int type,List<String> excludeCadmeMaintClsList,String indexParentDir);
	
   /**
    * Gives the directory used when no parent directory is passed, as with the single-argument
    * buildIndex.
    */
   public String getDefaultIndexDir();
	
	/*
	* returns true if previous indexing request errored, false otherwise
	*/
	public boolean isErrorReported();

	/*
	* returns Number of rules Indexed
	*/
	public int getIndexedRulesCount();

	/*
	* returns the current indexing status(index or queued)
	*/
	public boolean getIndexingStatus();

	/*
	* returns the indexing type(full/incremental)
	*/
	public String getIndexingType();

	/*
	* returns the error text, if any
	*/
	public String getErrorText();

	/*
	 * returns the total number of rules
	 */
	public int getTotalRulesCount();

	/*
	 * reset settings in indexer
	 */
	public void reloadIndexingSettings();
	
	/*
	 * returns the first queued index request
	 */
	
	public String getFirstQueuedIndex();
	
	
	/*
	 * enqueue index request
	 */
	
	public void addQueuedIndex(int type);
	
	/*
	 * returns the last modified time of indexes
	 */
	
	public Date getLastModifiedTime(int type);

	/*
	 * returns the size of indexes
	 */

	public long getIndexSize(int type);

	/*
	 * Optimizes index of specified type
	 */
	public void optimizeIndex(int type);
	
	/*
	 * interrupt the indexing
	 */
	
	public void interruptIndexing();
	

	/*
	 * returns whether indexing was interrupted
	 */
	
	public boolean isInterrupted();
	
	
	/*
	 * executes dummy search for index warmup.
	 */
	
	public int dummySearch(String query);
	
	
	/*
	 * executes the diagnostic to check the index_availability,
	 */
	
	public String getIndexAvailabilty();
	

	/*
	 * executes the diagnostic to get the index_Status,
	 */
	
	public String getIndexStatus(String requestedPage) throws IOException;


	/*
	 * executes the diagnostic to get the index_diagnostic status,
	 */
	public String getDiagnosticCheckIndexStatus();

	/*
	 * executes the diagnostic to get the index type,
	 */
	public String getDiagnosticIndexType();

	/**
	 * Splits a query into the list of terms the indexer works with.
	 */
	List<String> tokenizeString(String query);

}
