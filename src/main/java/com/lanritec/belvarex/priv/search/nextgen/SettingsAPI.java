package com.lanritec.belvarex.priv.search.nextgen;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Defines a common SettingsAPI to support fulltext search functionality.
 */
public interface SettingsAPI {
	
	public static final String COPYRIGHT = "Copyright (c) 2014 Example Vendor Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: SettingsAPI.java 0 2019-10-10 14:59:50Z - $");
	
	/**
	 * Returns {@code true} if running in distributed mode; {@code false} otherwise.
	 * 
	 */
	public boolean isDistributedMode();


	/**
	 * Returns the Elastic search end point url.
	 * 
	 */
	public String getESRestEndPoint();


	/**
	 * Returns true if running on cloud
	 * @return boolean
	 */
	public boolean isOnCloud();
	
	/**
	 * Set whether the app is running on distributed mode. A mode can be SINGLE server or DISTRIBUTED mode.
	 * @param isDistributedMode boolean
	 */
	public void setDistributedMode(boolean isDistributedMode);


	
	/**
	 * Returns {@code true} for a mode where an indexing service node indexes an attached attachment.
	 * @return boolean
	 */
	public boolean isDistributedIndexMode();


	/**
	 * Set whether indexing service node can index an attached attachment.
	 * @param value boolean
	 */
	public void setDistributedIndexMode(boolean value);


	/**
	 * Returns {@code true} for a mode where an web node searches an attached attachment.
	 * @return boolean
	 */
	public boolean isDistributedSearchMode();


	/**
	 * Set whether a web node can search an attached attachment.
	 * @param value boolean
	 */
	public void setDistributedSearchMode(boolean value);


	/**
	 * Returns maximum limit of the attachment size to be indexed.
	 *
	 * @return int max configured size of an attachment to be indexed on a node.
	 */
	public int getAttachmentSizeThreshold();


	/**
	 *  Set maximum limit of the attachment size to be indexed.
	 * 
	 * @param threshold An integer value representing the size of an attachment to be indexed on a node.
	 */
	public void setAttachmentSizeThreshold(int threshold);


	/**
	 * Returns {@code true} if indexing is enabled for all index types; {@code false} otherwise.
	 *
	 * @return boolean
	 */
	public boolean isIndexingEnabled();


	/**
	 * Enable or disable the indexing feature for all index types.
	 *
	 * @param isEnabled A {@code boolean} value
	 */
	public void setIndexingEnabled(boolean isEnabled);
	
	
	/**
	 * Return {@code true} if indexing is enabled for a given index type; {@code false} otherwise.
	 *
	 * @param indexType IndexType
	 * @return boolean
	 */
	public boolean isIndexingEnabled(IndexType indexType);
	 
	
	/**
	 * Enable or disable the indexing feature for a given index type.
	 *
	 * @param indexType IndexType
	 * @param isEnabled boolean
	 */
	public void setIndexingEnabled(IndexType indexType, boolean isEnabled);


	/**
	 * Return {@code true} if indexing of attachment is enabled; {@code false} otherwise.
	 *
	 * @return boolean
	 */
	public boolean isAttachmentIndexingEnabled();


	/*
	 * Enable or disable indexing of attachment.
	 * 
	 * @param enabled whether attachment indexing is enabled
	 */
	public void setAttachmentIndexingEnabled(boolean enabled);


	/**
	 * @return int queueMaxRecords
	 */
	public int getQueueMaxRecords();


	public boolean isFileMonitoringEnabled();
	
	
	public void setFileMonitoringEnabled(boolean enabled);
	
	
	public boolean isEmailNotificationsEnabled();
 	

	public void setEmailNotificationsEnabled(boolean enabled);	
	
	
	/** @return the monitoringFrequency */
	public String getMonitoringFrequency();


	/** @param frequency the monitoringFrequency to set */
	public void setMonitoringFrequency(String frequency);	

	
	/** @return the dayOfWeek */
	public int getMonitoringDayOfWeek();


	/** @param value the dayOfWeek to set */
	public void setMonitoringDayOfWeek(int value);
	
	
	public String getEmailAccount();
	
	
	public void setEmailAccount(String value);


	public String getEmailAddresses();


	public void setEmailAddresses(String string);


	public boolean isSearchHostNodeMonitoringEnabled();
	
	
	public void setSearchHostNodeMonitoringEnabled(boolean value);
	
	
	public void setFuzzySearch(boolean enabled);
	
	
	public boolean isFuzzySearchEnabled();
	
	
	/**
	 * Fuzziness is set and read as a String, while prefix length and max expansions are set as
	 * Strings but read back as ints.
	 */
	void setFuzziness(String fuzzy);
	
	
	String getFuzziness();

	
	/**
	 * Set from a String but read back as an int through getFuzzyPrefixLength.
	 */
	void setFuzzyPrefixLength(String maxFuzzyPrefixLength);
	
	
	int getFuzzyPrefixLength();


	/**
	 * Set from a String but read back as an int through getFuzzyMaxExpansions.
	 */
	void setFuzzyMaxExpansions(String maxFuzzyMaxExpansions);


	int getFuzzyMaxExpansions();
	

    public boolean useDataInstances();
    
    public void setUseDataInstances(boolean useDataInstances);	

	public String getReBuildIndexesOnUpgrade();


	public boolean isEncryptionEnabledForSearch();


	public void setEncryptionForSearch(boolean encryptionEnabledForSearch);


	public boolean includeOnlySelectedFieldsInFullTextSearch();
	

	public void setOnlySelectedFieldsInFullTextSearch(boolean onlySelectionFieldsEnabled);
	
	
    public boolean isObfuscationForSecuredProperties();


	void setObfuscationForSecuredProperties(boolean enableObuscationForSecuredProperties);


	public boolean isConflictsAgentProcessing();
	
	
	/**
	 * @return true when search runs against a search server over its REST end point rather than
	 *         embedded in the node
	 */
	public boolean isClientServerMode();

	/**
	 * @return how search is deployed, for instance "EmbeddedElasticSearch" or
	 *         "ExternalSearchService"
	 */
	public String getSearchDeploymentType();

	/**
	 * @return true when the external search service is used
	 * @deprecated the deployment type tells it: {@link #getSearchDeploymentType()}
	 */
	@Deprecated
	public boolean isSearchServiceEnabled();

	/**
	 * @return true when searches go to the search service's searcher
	 */
	public boolean isSRSSearcherEnabled();

	/**
	 * @return true when the experimental search features are switched on
	 */
	public boolean isExperimentalFeatureEnabled();
}
