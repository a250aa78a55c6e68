package com.lanritec.platform.indexer.engine.configuration;

import com.lanritec.platform.search.TimeoutDefinition;

import java.time.Duration;
import java.util.Set;

/**
 * Configuration interface of the indexer engine
 * 
 */
public interface IndexerSettings {
	
	/**
	 * Getter of indexer engine settings, indicating the maximal size of bulk sent to search service
	 * @return the maximal indexer bulk size
	 */
	public int getMaxBulkSize();
	
	/**
	 * Getter of indexer engine settings, indicating how many times can be single indexer event split when batches not fitting into MaxBulkSize are sent
	 * @return the maximal divisor of indexer bulk size splits
	 */
	public int getMaxBulkDivisionSteps();
	
	/**
	 * Returns the maximum number of unstructured properties in a JSON number.
	 * @return the maximum number of unstructured properties in an index.
	 */  
    public int getMaxUnstructuredPropertyCount();

    /**
     * Returns the maximum traversal depth in values retrieved from json.
     * It cuts the hierarchy of object after defined depth.
     * 
     * @return the maximum traversal depth in values retrieved from json.
     */
    public int getMaxUnstructuredTraversalDepth();
    
    /**
    * Returns the set of properties ignored during unstructured indexing.
    * @return the set if properties ignored during unstructured indexing.
    */
    public Set<String> getIgnoredUnstructuredProperties();

	/**
	 * Returns true if the automatic model update on content property changes is enabled.
	 * @return true if the automatic model update on content property changes is enabled.
	 */
	public boolean isModelAutomaticUpdateEnabled();

	/**
	 * Returns the propertySet of rulesets for which the model will not be automaically updated on property changes.
	 * @return the ignored rulesets
	 */
	public Set<String> getModelIgnoredRulesets();

	/**
	 * Setter of indexer engine settings, indicating whether the attachments are added to the index.
	 * @param enableAttachments if true indexing attachments is enabled, otherwise not.
	 */
	public void setEnableAttachments(boolean enableAttachments);
	
	/**
	 * Getter of indexer engine settings, indicating whether the attachments are added to the index.
	 * @return if true indexing attachments is enabled, otherwise not.
	 */
	public boolean isAttachmentsEnabled();
	
	/**
	 * Setter of indexer engine settings, indicating maximal size of a single attachment. All attachments bigger than this value will be ignored during the indexing.
	 * @param maximalSizeOfAttachmentInMB maximal size of a single attachment in MB
	 */
	public void setMaximalSizeOfAttachmentInMB(int maximalSizeOfAttachmentInMB);

	/**
	 * Getter of indexer engine settings, indicating maximal size of a single attachment. All attachments bigger than this value will be ignored during the indexing.
	 * @return maximal size of a single attachment in MB
	 */
	public int getMaximalSizeOfAttachmentInMB();

	/**
	 * Setter of indexer engine settings, indicating maximal size of a case instance. All case instances bigger than this value will be ignored during the indexing.
	 * @param maximalSizeOfCaseInstanceInMB maximal size of a case instance in MB
	 */
	public void setMaximalSizeOfCaseInstanceInMB(int maximalSizeOfCaseInstanceInMB);

	/**
	 * Getter of indexer engine settings, indicating maximal size of a case instance. All case instances bigger than this value will be ignored during the indexing.
	 * @return maximal size of a case instance in MB
	 */
	public int getMaximalSizeOfCaseInstanceInMB();

	/**
	 * Setter of indexer engine settings which sets the attachments overflow policy.
	 * @param policy overflow policy
	 */
	public void setAttachmentsOverflowPolicy(AttachmentsOverflowPolicy policy);
	
	/**
	 * Getter of indexer engine settings which returns the attachments overflow policy.
	 * @return overflow policy
	 */
	public AttachmentsOverflowPolicy getAttachmentsOverflowPolicy();


  /**
  * Returns the threshold for long queue item alerts.
  *
  * @param thresholdDefinition the timeout definition the threshold is taken from
  * @return the alert threshold
  */
  Duration getLongQueueItemAlertThreshold(TimeoutDefinition thresholdDefinition);
}
