package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This API contains the interfaces which can be used for the Index administration
 * 
 *
 */
public interface IndexAdmin {
	
	public static final String COPYRIGHT = "Copyright (c) 2017  Example Vendor Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: IndexAdmin.java 0 2019-10-10 14:59:50Z - $");
	
	/**
	 * API to create a custom index from the given builder
	 * 
	 * @param indexBuilder
	 *            - Specify the index configuration
	 */
	public boolean createCustomIndex(IndexRequestBuilder indexBuilder);

	/**
	 * API to mark the given index as a current index of the class
	 * 
	 * @param indexName
	 */
	public void markAsCurrent(String indexName);
	
	/**
	 * Get the information about the indexes configured in the system.
	 */
	public IndexesInfo getIndicesInfo();
	
	 /**
	   * API to create a dedicated index for the class with the given class name
	   * 
	   * @param className
	   *            - Installation class name where dedicated index needs to be created
	   */
	  public String createDedicatedIndex(String className);

	  /**
	   * API to get the name of the dedicated index for the given class name
	   * 
	   * @param className
	   *            - Installation class
	   */
	  public String getDedicatedIndexName(String className);

	  /**
	   * API to get the status of mapping for the given class
	   * 
	   * @param className
	   *            - Installation class
	   */
	  public String getDedicatedIndexMappingStatus(String className);

	  /**
	   * Returns the class that contains an index definition for the given class and index
	   */
	  public String getClassWithIndexDefinition(String className, String applyIndex);
	  
	/**
	 * This api will delete the Given index from the cluster with the given Index Name.
	 * @param indexName
	 */
	public void deleteIndex(String indexName);
	
	/**
	 * This api will truncate the Given index from the cluster with the given Index Name.
	 * @param indexName
	 */
	public boolean truncateIndex(String indexName);
	
	/**
	 * This api will refresh the Given index from the cluster with the given Index Name.
	 * @param indexName
	 */
	public void refreshIndex(String indexName);
	
}
